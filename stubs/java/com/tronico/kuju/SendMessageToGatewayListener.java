/*
 * Stand-in for the USB Z-Wave dongle driver's message callback (com.tronico.kuju), which is not
 * served by any package registry.
 */
package com.tronico.kuju;

import android.os.Message;

public interface SendMessageToGatewayListener {
    void sendMessageToGateway(Message msg);
}
