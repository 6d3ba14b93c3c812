/*
 * Runs each read and write of the shared tables as one JDBC statement through execute, on its own
 * connection, and turns SQLException into IllegalStateException. first builds on it and gives the
 * first column of the first row, or null. The local IP and the intervals come from the one static
 * DRConfig, which callers must load first. A peer counts as down when the HEARTBEAT counter of its
 * DRNodeDetails row stops moving, or when an HTTP request to the port kept in HADRProperties
 * fails.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.db.api.*;

import java.io.*;
import java.net.*;
import java.sql.*;
import java.util.*;
import java.util.logging.*;

/**
 * Reads and writes the disaster-recovery tables that all nodes share.
 */
public final class DRUtil {

    private static final Logger LOG = Logger.getLogger(DRUtil.class.getName());

    private static final DRConfig CONFIG = new DRConfig();

    private static final String HEARTBEAT = "SELECT HEARTBEAT FROM DRNodeDetails WHERE IP = ?";

    public static DRConfig getConfig() {
        return CONFIG;
    }

    public static boolean isCurrentNodeConfiguredInDC(String ip) {
        return has("DCNodeDetails", ip);
    }

    public static boolean isCurrentNodeConfiguredInFOS(String ip) {
        return has("FOSNodeDetails", ip);
    }

    public static void addDCNodeEntry(String ip, boolean isDC1) {
        // ISDR is always the opposite of ISDC1, so a DC1 row joins the DC side and any other row
        // the DR side.
        execute("INSERT INTO DCNodeDetails (IP, ISDC1, ISDR) VALUES (?, ?, ?)", ip, isDC1, !isDC1);
    }

    public static void addPublicIP(boolean isDC1) {
        setProperty(isDC1 ? "DC1_PUBLIC_IP" : "DC2_PUBLIC_IP", CONFIG.getPublicIP());
    }

    public static boolean isDRServer() {
        return Boolean.TRUE.equals(first("SELECT ISDR FROM DCNodeDetails WHERE IP = ?", CONFIG.getIpaddr()));
    }

    public static void addDREntry(String ip, DisasterRecovery.NodeStatus status) {
        execute("MERGE INTO DRNodeDetails VALUES (?, ?, 0)", ip, status.getStatus());
    }

    public static void updateDREntry(String ip, DisasterRecovery.NodeStatus status) {
        execute("UPDATE DRNodeDetails SET STATUS = ? WHERE IP = ?", status.getStatus(), ip);
    }

    public static void updateHeartBeat() {
        try {
            execute("UPDATE DRNodeDetails SET HEARTBEAT = HEARTBEAT + 1 WHERE IP = ?", CONFIG.getIpaddr());
        } catch (IllegalStateException exception) {
            LOG.log(Level.WARNING, "Heartbeat not updated.", exception);
        }
    }

    /**
     * Samples the counter, sleeps one update interval and samples again, and equal values mean
     * failed. Without checkOnce it loops until that happens and never returns false: counts 5 then
     * 6 loop again, while 6 then 6 return true. A missing row reads null both times and so counts
     * as failed.
     */
    public static boolean isHeartBeatFailed(String ip, boolean checkOnce) throws InterruptedException {
        do {
            Object before = first(HEARTBEAT, ip);
            Thread.sleep(CONFIG.getUpdateCounterInterval() * 1000L);
            if (Objects.equals(before, first(HEARTBEAT, ip))) {
                return true;
            }
        } while (!checkOnce);
        return false;
    }

    public static boolean isHttpPollFailed(String ip) {
        // Any HTTP status, even an error one, means the peer answered; only an IOException, such
        // as a timeout or a refused connection, counts as failed.
        Object port = first("SELECT VALUE FROM HADRProperties WHERE KEY = 'HTTP_PORT'");
        try {
            URLConnection connection = new URL("http://" + ip + ":" + port).openConnection();
            int timeout = CONFIG.getUpdateCounterInterval() * 1000;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            ((HttpURLConnection) connection).getResponseCode();
            return false;
        } catch (IOException exception) {
            // Also when no port is recorded.
            return true;
        }
    }

    public static boolean checkEntryInDCDR(String ip) {
        return has("DRNodeDetails", ip);
    }

    public static String getPartnerIP(String ip) {
        // Gives another node with the same ISDC1 as ip, or null when it has none.
        return (String) first("SELECT P.IP FROM DCNodeDetails P JOIN DCNodeDetails N ON P.ISDC1 = N.ISDC1 WHERE N.IP = ? AND P.IP <> N.IP", ip);
    }

    public static void swapTableEntries() {
        // Makes the local node's side the DC side. For a DC2 node, ISDR = (ISDC1 <> false) sets
        // the DC2 rows to false and the DC1 rows to true. The delete must come after this update,
        // so that it drops the heartbeat rows of the nodes now on the DC side.
        execute("UPDATE DCNodeDetails SET ISDR = (ISDC1 <> ?)", CONFIG.isDC1());
        execute("DELETE FROM DRNodeDetails WHERE IP IN (SELECT IP FROM DCNodeDetails WHERE NOT ISDR)");
    }

    public static long getMaxBuildNumber() {
        return (Long) first("SELECT COALESCE(MAX(BUILDNUMBER), -1) FROM FOSNodeDetails");
    }

    public static void updateBuildNumber(long buildNumber) {
        execute("UPDATE DCNodeDetails SET BUILDNUMBER = ? WHERE IP = ?", buildNumber, CONFIG.getIpaddr());
    }

    public static void checkMigrationStatus() throws DRException {
        // COUNT(DISTINCT) ignores nulls, so rows on builds 1 and 2 throw, but build 1 plus rows
        // with no build number passes.
        if ((Long) first("SELECT COUNT(DISTINCT BUILDNUMBER) FROM FOSNodeDetails") > 1) {
            throw new DRException("The FOS servers run different builds: the DC upgrade is still under way.");
        }
    }

    public static void setProperty(String key, Object value) {
        execute("MERGE INTO HADRProperties VALUES (?, ?)", key, value);
    }

    /**
     * Gives the first column of each selected row; errors are unchecked, as the waits can't declare them.
     */
    public static List<Object> execute(String sql, Object... values) {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            List<Object> rows = new ArrayList<>();
            // execute returns true only when a result set comes back, so updates give an empty
            // list.
            if (statement.execute()) {
                ResultSet result = statement.getResultSet();
                while (result.next()) {
                    rows.add(result.getObject(1));
                }
            }
            return rows;
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static boolean has(String table, String ip) {
        return first("SELECT IP FROM " + table + " WHERE IP = ?", ip) != null;
    }

    static Object first(String sql, Object... values) {
        List<Object> rows = execute(sql, values);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
