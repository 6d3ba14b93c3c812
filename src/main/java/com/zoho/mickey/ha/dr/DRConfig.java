/*
 * Reads this node's settings from conf/dr.properties under the server.home system property, or the
 * working directory when that is unset. The getters answer only from what initializeNodeDetails
 * last loaded, so it must run first. isDC1 and getOtherDC instead ask the shared DCNodeDetails
 * table through DRUtil.
 */
package com.zoho.mickey.ha.dr;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Settings of this node from conf/dr.properties under its home, and its place in the setup.
 */
public class DRConfig {

    private final Properties properties = new Properties();

    public void initializeNodeDetails() throws IOException {
        properties.clear();
        try (Reader reader = Files.newBufferedReader(conf("dr.properties"))) {
            properties.load(reader);
        }
    }

    public static boolean hasEntryInModuleStartStopProcessor(String name) throws IOException {
        // Matches a processor tag whose name attribute equals name exactly, taken literally by
        // Pattern.quote: FOS matches name="FOS" but not name="FOSX".
        return Pattern.compile("<processor\\b[^>]*\\bname=\"" + Pattern.quote(name) + "\"")
                .matcher(Files.readString(conf("module-startstop-processors.xml"))).find();
    }

    private static Path conf(String name) {
        return Paths.get(System.getProperty("server.home", "."), "conf", name);
    }

    public String getIpaddr() {
        return properties.getProperty("ipaddr");
    }

    public boolean isPublicIPEnabled() {
        return getPublicIP() != null;
    }

    public String getPublicIP() {
        return properties.getProperty("publicip");
    }

    public int getUpdateCounterInterval() {
        return Integer.parseInt(properties.getProperty("updatecounterinterval"));
    }

    public int getTotalPollTime() {
        return Integer.parseInt(properties.getProperty("totalpolltime"));
    }

    public Path getReplicationFolder(String role) {
        // Role source reads the key replication.source; a missing key makes Paths.get throw
        // NullPointerException.
        return Paths.get(properties.getProperty("replication." + role));
    }

    public boolean isDC1() {
        // A node with no row in DCNodeDetails reads as not DC1.
        return Boolean.TRUE.equals(DRUtil.first("SELECT ISDC1 FROM DCNodeDetails WHERE IP = ?", getIpaddr()));
    }

    public Set<String> getOtherDC() {
        return new HashSet<>(DRUtil.execute("SELECT IP FROM DCNodeDetails WHERE NOT ISDR").stream().map(String.class::cast).toList());
    }

    public VersionHandler getVersionHandler() {
        // The value is parsed on each call, so a bad buildnumber fails only when the build number
        // is asked for.
        return () -> Long.parseLong(properties.getProperty("buildnumber"));
    }
}
