// Stands in for the host framework, within one process.
package com.adventnet.mfw.message;

import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

public final class Messenger {

    private static final Logger LOG = Logger.getLogger(Messenger.class.getName());

    private static final Map<MessageListener, String> TOPICS = new ConcurrentHashMap<>();

    public static void subscribe(String topic, MessageListener listener, boolean durable, Object filter) {
        TOPICS.put(listener, topic);
    }

    public static void publish(String topic, Object message) {
        LOG.log(Level.INFO, "Published on {0}: {1}", new Object[] {topic, message});
        TOPICS.forEach((listener, subscribed) -> {
            if (subscribed.equals(topic)) {
                listener.onMessage(message);
            }
        });
    }
}
