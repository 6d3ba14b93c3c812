package com.zoho.mickey.ha.dr;

/**
 * Codes of the events published on the disaster-recovery topic.
 */
public enum DRStatusCode {
    DR_TAKEOVER_SUCCESS
}
