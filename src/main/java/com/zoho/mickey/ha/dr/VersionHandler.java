package com.zoho.mickey.ha.dr;

/**
 * Tells the build that this node runs.
 */
public interface VersionHandler {

    long getCurrentBuildNumber();
}
