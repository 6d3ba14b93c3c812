package com.zoho.mickey.ha.dr.monitoring;

import com.adventnet.mfw.message.*;
import com.zoho.mickey.ha.dr.*;

import java.util.*;

/**
 * Records the web server's ports for the HTTP poll of the DR servers.
 */
public class HttpStartupNotificationListener implements MessageListener {

    @Override
    public void onMessage(Object message) {
        ((Properties) message).forEach((scheme, port) -> DRUtil.setProperty(scheme.toString().toUpperCase() + "_PORT", port));
    }
}
