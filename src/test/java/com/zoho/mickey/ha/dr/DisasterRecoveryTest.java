/*
 * Drives DisasterRecovery nodes in one JVM through initialize, preStartProcess and
 * postStartProcess, over one shared database that setUp empties. The nodes differ only by the
 * ipaddr written to dr.properties before each start. The tests change host.os and the processors
 * file to steer the start checks. The last test runs a DR node's blocking start on another thread,
 * against a local HTTP server that plays the DC.
 */
package com.zoho.mickey.ha.dr;

import static com.zoho.mickey.ha.dr.DRUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mfw.message.*;
import com.sun.net.httpserver.*;

import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;

/**
 * Runs nodes as the host does.
 */
class DisasterRecoveryTest {

    @TempDir
    Path home;

    @BeforeEach
    void setUp() throws Exception {
        // Every node reads server.home, so pointing it at the fresh temporary folder keeps each
        // test's conf and replication folders apart.
        System.setProperty("server.home", home.toString());
        System.setProperty("host.os", "Windows");
        execute("DELETE FROM DCNodeDetails; DELETE FROM DRNodeDetails; DELETE FROM HADRProperties; RUNSCRIPT FROM 'stubs/fos.sql'");
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/module-startstop-processors.xml"), "<processor name=\"FOS\"/>");
    }

    private DisasterRecovery node(String ip, String settings) throws Exception {
        // Intervals of one second keep the waits short. The extra settings come last, so a
        // repeated key such as buildnumber=2 overrides the default, because Properties keeps the
        // last value.
        Files.writeString(home.resolve("conf/dr.properties"), "ipaddr=" + ip + "\nupdatecounterinterval=1\ntotalpolltime=1\n"
                + "buildnumber=1\nreplication.source=" + home + "/source\nreplication.target=" + home + "/target\n" + settings);
        DisasterRecovery node = new DisasterRecovery();
        node.initialize();
        node.preStartProcess();
        return node;
    }

    @Test
    void startIsRefusedWithFewFOSRowsOffWindowsOrWithoutHAorFOS() throws Exception {
        execute("DELETE FROM FOSNodeDetails WHERE IP = '127.0.0.2'");
        assertThrows(IllegalStateException.class, node("127.0.0.3", "")::postStartProcess);
        System.setProperty("host.os", "Linux");
        assertThrows(UnsupportedOperationException.class, () -> node("127.0.0.1", ""));
        Files.writeString(home.resolve("conf/module-startstop-processors.xml"), "<processor name=\"DR\"/>");
        assertThrows(IllegalStateException.class, () -> node("127.0.0.1", ""));
    }

    @Test
    void dcNodeJoinsAsDC1AndItsUpgradeRefusesDRNodesOnTheOldBuild() throws Exception {
        node("127.0.0.1", "publicip=10.0.0.1\nbuildnumber=2").postStartProcess();
        assertEquals("127.0.0.1", first("SELECT IP FROM DCNodeDetails WHERE ISDC1 AND NOT ISDR"));
        assertEquals("10.0.0.1", first("SELECT VALUE FROM HADRProperties WHERE KEY = 'DC1_PUBLIC_IP'"));
        assertEquals(2L, first("SELECT BUILDNUMBER FROM FOSNodeDetails WHERE IP = '127.0.0.1'"));
        assertThrows(DRException.class, node("127.0.0.3", "")::postStartProcess);
        execute("UPDATE FOSNodeDetails SET BUILDNUMBER = 2");
        assertTrue(assertThrows(IllegalStateException.class, node("127.0.0.3", "")::postStartProcess).getMessage().contains("higher build number"));
    }

    @Test
    void drNodeReplicatesAndWaitsWhileDCAnswersThenTakesOver() throws Exception {
        // Port 0 picks a free port. With no contexts the server answers every request with 404,
        // which the HTTP poll counts as alive.
        HttpServer dc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dc.start();
        node("127.0.0.1", "").postStartProcess();
        Properties ports = new Properties();
        ports.setProperty("http", String.valueOf(dc.getAddress().getPort()));
        Messenger.publish("startupNotification", ports);
        List<Object> events = new CopyOnWriteArrayList<>();
        Messenger.subscribe(DisasterRecovery.DISASTER_RECOVERY_TOPIC, events::add, false, null);
        Files.createDirectories(home.resolve("source"));
        DisasterRecovery node = node("127.0.0.3", "");
        // postStartProcess of a DR node blocks while the DC answers, so it runs on its own thread
        // and the test watches it from here.
        Future<?> start = Executors.newSingleThreadExecutor().submit(() -> {
            node.postStartProcess();
            return null;
        });
        Thread.sleep(2500);
        assertEquals("alive", first("SELECT STATUS FROM DRNodeDetails"));
        assertTrue((Long) first("SELECT HEARTBEAT FROM DRNodeDetails") >= 2);
        Files.writeString(home.resolve("source/a"), "a");
        Thread.sleep(1500);
        assertEquals("a", Files.readString(home.resolve("target/a")));

        node.stopProcess();
        Object heartBeat = first("SELECT HEARTBEAT FROM DRNodeDetails");
        Thread.sleep(1500);
        // After stopProcess the counter stays put and the row reads down, yet the start keeps
        // waiting, since the DC still answers.
        assertEquals(heartBeat, first("SELECT HEARTBEAT FROM DRNodeDetails WHERE STATUS = 'down'"));
        assertFalse(Thread.getAllStackTraces().toString().contains("dr_self_counter"));
        assertFalse(start.isDone());

        dc.stop(0);
        // With the DC gone, the takeover must finish within 9 seconds, and the DR node then
        // records its build 1.
        start.get(9, TimeUnit.SECONDS);
        assertEquals(1L, first("SELECT BUILDNUMBER FROM DCNodeDetails WHERE IP = '127.0.0.3'"));
        for (int swap = 0; swap < 2; swap++) {
            assertEquals(List.of("127.0.0.1"), execute("SELECT IP FROM DCNodeDetails WHERE ISDR"));
            assertNull(first("SELECT IP FROM DRNodeDetails"));
            DRUtil.swapTableEntries();
        }
        assertTrue(events.get(0).toString().contains("DR_TAKEOVER_SUCCESS"));
    }
}
