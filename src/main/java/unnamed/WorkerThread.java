/*
 * Opens an SMS connection to the configured number, sends the configured text and marks it sent;
 * any failure is logged instead.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the SMS that GameConfig.sendSms asked for, then clears ScriptRunner.threadRunning.
 */
final class WorkerThread extends Thread {
    public void run() {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + GameConfig.smsNumber);
            try {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(GameConfig.smsText);
                connection.send(message);
                GameConfig.smsSent = true;
            } finally {
                // Closed in finally, so the connection is released even when creating or sending
                // the message throws.
                connection.close();
            }
        } catch (Exception e) {
            GameConfig.log("sms:" + e);
        }
        // Outside the try, so the flag is cleared after success and failure alike.
        ScriptRunner.threadRunning = false;
    }
}
