package com.zoho.mickey.ha.dr.migration;

import com.zoho.mickey.ha.dr.*;

/**
 * Records the build of an upgraded DC server, so that the DR servers see that they must pull it.
 */
public final class DRServerMigration {

    public static void checkAndMigrateToDR(DRConfig config) {
        long buildNumber = config.getVersionHandler().getCurrentBuildNumber();
        DRUtil.execute("UPDATE FOSNodeDetails SET BUILDNUMBER = ? WHERE IP = ? AND BUILDNUMBER < ?", buildNumber, config.getIpaddr(), buildNumber);
    }
}
