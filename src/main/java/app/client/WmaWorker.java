/*
 * Sends one SMS text message to the given number over a WMA message connection, returning an empty
 * string, or text describing the exception on any failure.
 */
package app.client;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class WmaWorker extends ScriptError {
    
    protected final String wmaRequest(String number, String text) {
        try {
            final MessageConnection smsconn = (MessageConnection) Connector.open("sms://" + number);
            // The connection is closed in finally whether or not sending succeeds.
            try {
                final TextMessage msg = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setPayloadText(text);
                smsconn.send(msg);
            }
            finally { smsconn.close(); }
            return "";
        }
        catch (Exception e) {
            return "Failed to SMS, reason " + e + ", message " + e.getMessage();
        }
    }
    
}
