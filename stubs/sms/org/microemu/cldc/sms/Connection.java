/*
 * Stand-in for the phone's SMS radio: MicroEmulator's sms:// connection, whose send prints the
 * address and text of each message to standard output. Put it before microemu-jsr-120 on the
 * classpath.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(final String name) throws IOException {
        final Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(final String type) {
        return newMessage(type, address);
    }

    public Message newMessage(final String type, final String to) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("Only text messages: " + type);
        return new Text(to);
    }

    public int numberOfSegments(final Message message) {
        // Always 1, where JSR 120 counts the segments the message needs and gives 0 if it cannot
        // be sent.
        return 1;
    }

    public Message receive() throws IOException {
        // Fails at once, where JSR 120 blocks until a message arrives.
        throw new IOException("Receiving is not supported");
    }

    public void send(final Message message) throws IOException {
        if (message.getAddress() == null) throw new IllegalArgumentException("No address");
        System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
        System.out.flush();
    }

    /**
     * The listener is ignored.
     */
    public void setMessageListener(final MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        Text(final String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(final String address) {
            this.address = address;
        }

        public java.util.Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(final String text) {
            this.text = text;
        }
    }

}
