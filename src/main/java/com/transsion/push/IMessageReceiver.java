/*
 * Declares callbacks for Firebase messaging events: received or deleted messages, new tokens, and
 * send outcomes.
 */
package com.transsion.push;

import com.google.firebase.messaging.RemoteMessage;

public interface IMessageReceiver {
    void onMessageReceived(RemoteMessage message);

    void onNewToken(String token);

    void onDeletedMessages();

    void onMessageSent(String msgId);

    void onSendError(String msgId, Exception exception);
}
