package com.zoho.mickey.ha.dr.monitoring;

import com.adventnet.mfw.message.*;
import com.zoho.mickey.ha.dr.*;

import java.util.*;

/**
 * Records the web server's ports from the host's startup notification, for the DR servers' HTTP poll.
 */
public class HttpStartupNotificationListener implements MessageListener {

    @Override
    public void onMessage(Object message) {
        ((Properties) message).forEach((scheme, port) -> DRUtil.setProperty(scheme.toString().toUpperCase() + "_PORT", port));
    }
}
