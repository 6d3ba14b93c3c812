package com.zoho.mickey.ha.dr;

/**
 * A disaster-recovery step that can't go on yet.
 */
public class DRException extends Exception {

    public DRException(String message) {
        super(message);
    }
}
