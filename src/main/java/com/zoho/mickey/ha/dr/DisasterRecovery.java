/*
 * Runs this node's disaster-recovery lifecycle as a module start/stop processor. initialize loads
 * the configuration and preStartProcess rejects startup unless an HA or FOS processor entry exists
 * and the OS is Windows. postStartProcess registers the node and its HTTP properties, then splits:
 * a DC server only checks for migration, while a DR server records itself alive, sends heartbeats
 * on a private thread, starts replication and blocks until every other DC server fails its health
 * checks. It then takes over, using a DR_TAKEOVER row in HADRProperties as a lock between DR
 * servers. stopProcess marks the node down and, on a DR server, stops heartbeats and replication.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.dr.migration.DRServerMigration;
import com.zoho.mickey.ha.dr.monitoring.HttpStartupNotificationListener;
import com.zoho.mickey.ha.dr.replication.DRReplication;
import com.zoho.toolkit.commons.OSUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

/**
 * Module start/stop processor for disaster recovery. The node runs either as a DC server or as a DR server;
 * a DR server waits until the other DC servers are down and then takes over as DC server.
 */
public class  DisasterRecovery implements ModuleStartStopProcessor {

	/**
	 * Messenger Topic for DR events.
	 */
	public static final String DISASTER_RECOVERY_TOPIC = "DisasterRecoveryTopic";
    /**
     * Null until initialize runs, so every other lifecycle method depends on initialize having
     * been called first.
     */
    protected DRConfig config;

    /**
     * Started only on the DR path, and stopped either before takeover or in stopProcess.
     */
    DRReplication drReplication = new DRReplication();

    /**
     * Heart beat future to cancel the task.
     */
    private ScheduledFuture<?> future;

    /**
     * Created only on the DR path, together with future, so both stay null on a DC server.
     */
    private ScheduledExecutorService counter;

    private static final Logger LOG = Logger.getLogger(DisasterRecovery.class.getName());

    /**
     * Must run before the other lifecycle methods, since they all read config.
     */
    @Override
    public void initialize() throws Exception {
        config = DRUtil.getConfig();
    }

    /**
     * Either check throws, which aborts module startup before any node registration happens.
     */
    @Override
    public void preStartProcess() throws Exception {
        if (!checkIfHAorFOSEnabled()) {
            throw new IllegalStateException("HA or FOS not enabled.");
        }
        if (!OSUtil.isWindows()) {
            throw new UnsupportedOperationException("Linux is not supported yet.");
        }
    }

    @Override
    public void postStartProcess() throws Exception {
        // Loads the node details that getIpaddr and the later DC checks read, so it has to come
        // first.
        config.initializeNodeDetails();
        // Registration happens only when this IP is not yet in the DC table. At least two FOS rows
        // are required, and the node is marked DC1 when its IP is also configured in FOS.
        if (!DRUtil.isCurrentNodeConfiguredInDC(config.getIpaddr())) {
            boolean isDC1 = false;
            if (getFOSEntries() < 2) {
                throw new IllegalStateException("There are no two entries in FOSNodeDetails. HA/FOS must be enabled.");
            }
            if (DRUtil.isCurrentNodeConfiguredInFOS(config.getIpaddr())) {
                isDC1 = true;
            }
            DRUtil.addDCNodeEntry(config.getIpaddr(), isDC1);
        }

        if (config.isPublicIPEnabled()) {
            DRUtil.addPublicIP(config.isDC1());
        }

        // Subscription failures are only logged, so startup continues without the HTTP listener.
        insertHttpProps();

        // On a DC server the method returns here, so no heartbeat task is scheduled and future
        // stays null.
        if (!DRUtil.isDRServer()) {
            LOG.log(Level.INFO, "Current node is now acting as a DC server.");
            DRServerMigration.checkAndMigrateToDR(config);
            return;
        }

        LOG.log(Level.INFO, "Current node is now acting as a DR server.");
        // Clears any DR_TAKEOVER row left by an earlier run. Because the takeover insert ignores
        // duplicate keys, a stale row holding another IP would otherwise make this node lose the
        // lock.
        cleanUpTakeoverEntries();
        // Throws when build numbers differ, which stops startup before this node is recorded as
        // alive.
        assertBuildNumber();
        DRUtil.addDREntry(config.getIpaddr(), NodeStatus.NODE_ALIVE);
        TimerTask task = new HeartBeatUpdate();
        counter = Executors.newSingleThreadScheduledExecutor((runnable) -> {
            return new Thread(runnable, "dr_self_counter");
        });
        // An initial delay of zero sends the first heartbeat at once; after that it repeats every
        // getUpdateCounterInterval seconds.
        future = counter.scheduleAtFixedRate(task, 0, config.getUpdateCounterInterval(), TimeUnit.SECONDS);
        drReplication.initialize();
        // Blocks the startup thread, possibly indefinitely, and takeover begins only once this
        // returns.
        waitTillBothServersDown();
        // cancel(false) lets a heartbeat update that is already running finish, and shutdown then
        // releases the executor thread.
        future.cancel(false);
        counter.shutdown();
        drReplication.stopReplication();
        drTakeOver();

        // Published whenever drTakeOver returns normally, which includes the branch where this
        // node did not win the lock.
        DRStatus drStatus = new DRStatus(DRStatusCode.DR_TAKEOVER_SUCCESS, config.getIpaddr(), "DR server [" + config.getIpaddr() + "] is taking over as DC server.");
        Messenger.publish(DISASTER_RECOVERY_TOPIC, drStatus);
    }

    @Override
    public void stopProcess() throws Exception {
        LOG.log(Level.INFO, "Stopping HADR...");
        // Runs on DC and DR nodes alike, and before the DR-only cleanup below.
        DRUtil.updateDREntry(config.getIpaddr(), NodeStatus.NODE_DOWN);
        // A non-null future means the DR path ran, so counter and replication were set up as well.
        if (future != null) {
            future.cancel(false);
            counter.shutdown();
            drReplication.stopReplication();
        }
    }

    /**
     * For each other DC IP, the check repeats until that IP's HTTP poll fails. It then sleeps
     * getTotalPollTime seconds and checks every heartbeat again with the second argument set to
     * true. If any heartbeat has not failed, the whole round starts over. For example, a total
     * poll time of 30 gives a 30000 ms sleep between the first round and the recheck. With an
     * empty IP set, it sleeps once and returns.
     */
    private void waitTillBothServersDown() throws InterruptedException {
        Set<String> ips = config.getOtherDC();
        while (true) {
            for (String ipaddr : ips) {
                LOG.log(Level.INFO, "Checking health status for IP:: {0}.", ipaddr);
                do {
                    // Its result is discarded, and the inner loop ends only once the HTTP poll
                    // reports failure.
                    DRUtil.isHeartBeatFailed(ipaddr, false);
                    LOG.log(Level.INFO, "HeartBeat health check failed for IP [{0}].", ipaddr);
                } while (!DRUtil.isHttpPollFailed(ipaddr));
                LOG.log(Level.INFO, "Http health check failed for IP [{0}].", ipaddr);
                LOG.log(Level.INFO, "Health status for IP [{0}]. isServerDown :: [true]", ipaddr);
            }
            Thread.sleep(config.getTotalPollTime() * 1000L); // multiplying with 1000 for ms conversion.
            boolean retryNeeded = false;
            // One IP whose heartbeat still succeeds is enough to send every IP through another
            // round.
            for (String ip : ips) {
                if (!DRUtil.isHeartBeatFailed(ip, true)) {
                    retryNeeded = true;
                    break;
                }
            }
            if (!retryNeeded) {
                break;
            }
        }
    }

    /**
     * The first DR server whose insert lands owns DR_TAKEOVER. Each server reads the value back,
     * and only the server whose IP matches completes pending replication and swaps the table
     * entries. The others wait for the winner. Any exception becomes a RuntimeException, which
     * propagates out of postStartProcess.
     */
    private void drTakeOver() {
        try {
            // DR server updates its IP in DR_Take over property - Act as lock between DR servers.
            InsertQueryImpl insertQuery = new InsertQueryImpl("HADRProperties", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
            Row row = new Row("HADRProperties");
            row.set("KEY", "DR_TAKEOVER");
            row.set("VALUE", config.getIpaddr());
            insertQuery.addRow(row);
            DataAccess.add(insertQuery);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRProperties"));
            selectQuery.addSelectColumn(new Column("HADRProperties", "VALUE"));
            Criteria criteria = new Criteria(new Column("HADRProperties", "KEY"), "DR_TAKEOVER", 0);
            selectQuery.setCriteria(criteria);
            boolean takeover = false;

            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                Record record = Records.query(selectQuery).connection(connection).stream()
                        .findFirst()
                        .orElse(null);
                // With no row found, takeover stays false and this node takes the waiting path.
                if (record != null) {
                    takeover = record.getString("VALUE").equals(config.getIpaddr());
                }
            }

            if (!takeover) {
                LOG.log(Level.INFO, "Heart beat check failed for the other set of servers. Current node is starting as Slave.");
                // Polls once a second for up to 30 seconds for this node's DC/DR entry to
                // disappear, which signals that the partner finished its takeover. The fallback
                // check runs only after the 30th sleep. If the partner's heartbeat has failed and
                // this node's entry is still present, this node takes over itself.
                for (int i = 1; i <= 30; i++) {
                    if (!DRUtil.checkEntryInDCDR(config.getIpaddr())) {
                        LOG.log(Level.INFO, "Take over is completed.");
                        break;
                    }
                    Thread.sleep(1000);
                    if (i == 30) {
                        boolean isHeartBeatFailed = DRUtil.isHeartBeatFailed(DRUtil.getPartnerIP(config.getIpaddr()), true);
                        if (isHeartBeatFailed && DRUtil.checkEntryInDCDR(config.getIpaddr())) {
                            LOG.log(Level.INFO, "Partner IP did not take over as DC, hence current node is starting as master.");
                            drReplication.completePendingReplication();
                            DRUtil.swapTableEntries();
                        }
                    }
                }
                // Only the waiting path deletes the lock row. The winner leaves it in place until
                // cleanUpTakeoverEntries runs on a later DR start.
                DataAccess.delete("HADRProperties", criteria);
                return;
            }
            LOG.log(Level.INFO, "Heart beat check failed for the other set of servers. Current node is starting as Master.");
            drReplication.completePendingReplication();
            DRUtil.swapTableEntries();
        } catch (Exception exception) {
            throw new RuntimeException("Exception occurred during take over.", exception);
        }
    }

    /**
     * A value of -1 from getMaxBuildNumber skips the check. Equal numbers are written back. A
     * local build lower than the stored maximum runs checkMigrationStatus and then throws, and a
     * higher local build throws as well.
     */
    private void assertBuildNumber() throws DataAccessException, SQLException, DRException {
        long latestBuildNumberInFOS = DRUtil.getMaxBuildNumber();
        LOG.log(Level.FINER, " Build number check : {0}.", latestBuildNumberInFOS);
        if (latestBuildNumberInFOS == -1) {
            return;
        }

        long currentBuildNumber = config.getVersionHandler().getCurrentBuildNumber();
        if (latestBuildNumberInFOS == currentBuildNumber) {
            LOG.log(Level.INFO, "Pulling has been done. Hence updating the build number.");
            DRUtil.updateBuildNumber(latestBuildNumberInFOS);
        } else if (currentBuildNumber < latestBuildNumberInFOS) {
            DRUtil.checkMigrationStatus();
            throw new IllegalStateException("Other node in the system has higher build number ["
                    + latestBuildNumberInFOS
                    + "]. Pull the changes from the other node using Replication script and restart the product.");
        } else {
            throw new IllegalStateException("Build number returned by version handler is greater than DB's value. This may be due to PPM revert failure.");
        }
    }

    /**
     * The listener is registered for the startupNotification topic. Any exception is logged as a
     * warning and swallowed.
     */
    private void insertHttpProps() {
        try {
            LOG.log(Level.INFO, "Going to subscribe to startup notification for HTTP/HTTPS entries.");
            Messenger.subscribe("startupNotification", new HttpStartupNotificationListener(), true, null);
        } catch (Exception exception) {
            LOG.log(Level.WARNING, "Exception occurred while subscribing to start up notification for http props.");
        }
    }

    private boolean checkIfHAorFOSEnabled() throws IOException, SAXException {
        return DRConfig.hasEntryInModuleStartStopProcessor("HA") || DRConfig.hasEntryInModuleStartStopProcessor("FOS");
    }

    /**
     * Counts FOSNodeDetails rows by streaming the IP column, and the count is narrowed to int.
     */
    private int getFOSEntries() throws SQLException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        selectQuery.addSelectColumn(new Column("FOSNodeDetails", "IP"));
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return (int) Records.query(selectQuery).connection(connection).stream().count();
        }
    }

    /**
     * Failures are only logged, so a leftover takeover row can survive into drTakeOver.
     */
    private void cleanUpTakeoverEntries() {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("HADRProperties");
            deleteQuery.setCriteria(new Criteria(new Column("HADRProperties", "KEY"), "DR_TAKEOVER", 0));
            DataAccess.delete(deleteQuery);
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception occurred while cleaning Takeover properties in DCDRProperties table.");
        }
    }

    public DRConfig getConfig() {
        return config;
    }

    /**
     * Runs on the dr_self_counter thread every interval until the future is cancelled.
     */
    private class HeartBeatUpdate extends TimerTask {

        @Override
        public void run() {
            DRUtil.updateHeartBeat();
        }
    }

    /**
     * NODE_ALIVE - Server is alive. <br>
     * NODE_DOWN - Server is shutdown normally. <br>
     * NODE_SERVING - Server is in serving mode. <br>
     */
    public static enum NodeStatus {
        
        NODE_ALIVE("alive"), 
        NODE_DOWN("down"),
        NODE_SERVING("serving");

        private final String status;

        /**
         * Each constant carries the lowercase label that getStatus returns.
         */
        private NodeStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

    }

    /**
     * REPL_NO_OP - No pending replication. <br>
     * REPL_READY - Replication is ready. <br>
     * REPL_IN_PROGRESS - Replication going on. <br>
     */
    public static enum ReplStatus {
        
        REPL_NO_OP("none"), 
        REPL_READY("ready"),
        REPL_IN_PROGRESS("progress");

        private final String status;

        /**
         * Each constant carries the short label that getStatus returns.
         */
        private ReplStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

    }

}
