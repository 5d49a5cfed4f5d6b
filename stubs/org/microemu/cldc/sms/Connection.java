/*
 * Stand-in for the phone's SMS service (the "sms://" connection of JSR-120), which MicroEmulator's
 * Connector finds by this class name. Pay-by-SMS is billing: this stand-in answers unpaid, so send
 * refuses every message unless a test's own call has set accepting; an accepted message is kept
 * as the last address and text sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    public static boolean accepting;
    public static String lastAddress;
    public static String lastText;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (!accepting) {
            throw new SecurityException("SMS refused: not paid");
        }
        lastAddress = ((Text) message).address;
        lastText = ((Text) message).text;
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address;
        String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
