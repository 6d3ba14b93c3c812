package com.zoho.mickey.ha.dr;

/**
 * An event published on the disaster-recovery topic.
 */
public record DRStatus(DRStatusCode code, String ipaddr, String message) {
}
