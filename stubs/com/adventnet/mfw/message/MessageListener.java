// Stands in for the host framework.
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object message);
}
