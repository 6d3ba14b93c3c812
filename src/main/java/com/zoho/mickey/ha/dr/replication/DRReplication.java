/*
 * Copies each regular file under the source folder to the same relative path under the target when
 * its modification time is later than the copy's. A single scheduler thread repeats the pass one
 * update interval after each pass ends. The synchronized methods share status, so a pass and a
 * stop can't overlap.
 */
package com.zoho.mickey.ha.dr.replication;

import com.zoho.mickey.ha.dr.*;
import com.zoho.mickey.ha.dr.DisasterRecovery.*;

import java.io.*;
import java.nio.file.*;
import java.util.concurrent.*;
import java.util.logging.*;
import java.util.stream.*;

/**
 * Pulls the files of the DC's replication source that are newer than their copy in this node's target.
 */
public class DRReplication {

    private static final Logger LOG = Logger.getLogger(DRReplication.class.getName());

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private ReplStatus status = ReplStatus.REPL_NO_OP;

    public synchronized void initialize() {
        status = ReplStatus.REPL_READY;
        executor.scheduleWithFixedDelay(this::completePendingReplication, 0, DRUtil.getConfig().getUpdateCounterInterval(), TimeUnit.SECONDS);
    }

    /**
     * Being synchronized, this waits for a pull under way.
     */
    public synchronized void stopReplication() {
        // A scheduled executor drops periodic tasks on shutdown by default, so no further pass
        // starts.
        executor.shutdown();
        status = ReplStatus.REPL_NO_OP;
    }

    public synchronized void completePendingReplication() {
        status = ReplStatus.REPL_IN_PROGRESS;
        Path source = DRUtil.getConfig().getReplicationFolder("source");
        Path target = DRUtil.getConfig().getReplicationFolder("target");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = target.resolve(source.relativize(file));
                // A missing copy has lastModified 0, so any source file with a real timestamp is
                // copied, while equal times skip the file.
                if (Files.isRegularFile(file) && file.toFile().lastModified() > copy.toFile().lastModified()) {
                    Files.createDirectories(copy.getParent());
                    // COPY_ATTRIBUTES carries the modification time over, so the next pass sees
                    // equal times and skips the file.
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (IOException exception) {
            // An IOException, for example from a source folder that doesn't exist yet, ends this
            // pass and is only logged; the next scheduled pass tries again.
            LOG.log(Level.WARNING, "Replication from " + source + " failed.", exception);
        } finally {
            status = ReplStatus.REPL_READY;
        }
    }
}
