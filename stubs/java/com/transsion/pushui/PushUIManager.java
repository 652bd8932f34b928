package com.transsion.pushui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.transsion.core.CoreUtil;
import com.transsion.pushui.bean.PushMessage;

/**
 * Replacement for the push UI library's PushUIManager (stubs/): shows a message as a notification
 * with its title and text, under an id taken from the message id.
 */
public final class PushUIManager {
    private static final String CHANNEL_ID = "push";
    private static final PushUIManager INSTANCE = new PushUIManager();

    public static PushUIManager getInstance() {
        return INSTANCE;
    }

    public void handlerMessage(PushMessage message) {
        Context context = CoreUtil.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.notiTitle)
                .setContentText(message.notiDes)
                .setAutoCancel(true);
        manager.notify((int) message.messageId, builder.build());
    }
}
