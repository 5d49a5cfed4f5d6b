/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no registry
 * serves: only the members the game's sendSms calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
