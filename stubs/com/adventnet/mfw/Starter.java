// Stands in for the host framework: starts one node's module processors, then its web server.
package com.adventnet.mfw;

import com.adventnet.mfw.message.*;
import com.adventnet.mfw.modulestartup.*;
import com.sun.net.httpserver.*;

import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public final class Starter {

    public static void main(String[] args) throws Exception {
        Matcher classes = Pattern.compile("class=\"(.+?)\"").matcher(Files.readString(
                Paths.get(System.getProperty("server.home", "."), "conf/module-startstop-processors.xml")));
        while (classes.find()) {
            ModuleStartStopProcessor processor = (ModuleStartStopProcessor) Class.forName(classes.group(1)).getConstructor().newInstance();
            processor.initialize();
            processor.preStartProcess();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    processor.stopProcess();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }));
            processor.postStartProcess();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(System.getProperty("http.address", "127.0.0.1"),
                Integer.getInteger("http.port", 8080)), 0);
        server.start();
        Properties ports = new Properties();
        ports.setProperty("http", String.valueOf(server.getAddress().getPort()));
        Messenger.publish("startupNotification", ports);
    }
}
