/*
 * Receives Firebase data messages and token refreshes. onMessageReceived builds a PushMessage from
 * the data map through buildMessage. The parse helpers turn missing or malformed numbers into -1,
 * and base64 fields are decoded to text. Messages that pass the repository's checkMessage go to
 * PushUIManager on the main thread and are tracked with status 1; the others are tracked with
 * status 0. onNewToken follows the same path as PushManager's token fetch: it skips a token equal
 * to the stored one, and otherwise syncs, saves and tracks it on the main thread.
 */
package com.transsion.push;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.transsion.core.CoreUtil;
import com.transsion.core.utils.AppUtil;
import com.transsion.push.data.PushRepository;
import com.transsion.push.data.bean.AppInfo;
import com.transsion.push.data.bean.PushConfig;
import com.transsion.pushui.PushUIManager;
import com.transsion.pushui.bean.PushMessage;
import com.transsion.pushui.tracker.Tracker;
import com.transsion.pushui.utils.PushLogUtils;

import java.util.HashMap;
import java.util.Map;

public final class PushReceiveService extends FirebaseMessagingService {

    /**
     * Returns null only when getData returns null; any other map yields a message, with absent
     * string keys left null and absent numeric keys defaulted.
     */
    private PushMessage buildMessage(RemoteMessage remoteMessage) {
        PushMessage pushMessage = new PushMessage();
        Map<String, String> map = remoteMessage.getData();
        if (map == null) {
            return null;
        }

        // Example: "42" gives 42, while a missing value, "" or "abc" gives -1.
        pushMessage.messageId = parseLongSafe(map.get("tcm_msg_id"));
        pushMessage.type = parseIntSafe(map.get("tcm_msg_type"));
        // The field does not receive the package name itself but the appMap key whose value equals
        // it, or null when there is no match.
        pushMessage.packageName = getAppKey(map.get("tcm_msg_pkg"));

        pushMessage.notiType = parseIntSafe(map.get("noti_type"));
        // Unlike the other numeric fields, this one never stays at -1: "3" gives 3, while "0",
        // "-5", a missing value or garbage all give 1.
        pushMessage.notiExType = parsePositiveInt(map.get("noti_ex_type"));
        pushMessage.notiTitle = map.get("noti_title");
        pushMessage.notiDes = map.get("noti_desc");
        pushMessage.notiImg = map.get("noti_img");
        pushMessage.notiIcon = map.get("noti_icon");
        pushMessage.notiBtn = map.get("noti_btn");
        pushMessage.notiImgEx = map.get("noti_img_ex");
        pushMessage.notiTitleEx = map.get("noti_title_ex");
        pushMessage.notiTxtEx = map.get("noti_txt_ex");
        pushMessage.notiMarkerEx = map.get("noti_marker_ex");

        pushMessage.notiOpenType = parseIntSafe(map.get("noti_open_type"));
        pushMessage.notiOpenContent = map.get("noti_open_content");

        pushMessage.downloadName = map.get("download_name");
        pushMessage.downloadTitle = map.get("download_title");
        pushMessage.downloadContent = map.get("download_content");
        pushMessage.downloadImgUrl = map.get("download_img_url");

        // Decoding uses the platform default charset. Malformed input gives null.
        pushMessage.transData = decodeBase64(map.get("trans_data"));

        pushMessage.enliveData = decodeBase64(map.get("enlive_data"));
        pushMessage.enlivePackage = map.get("enlive_package");
        pushMessage.enliveActivity = map.get("enlive_activity");
        return pushMessage;
    }

    /**
     * A null or empty value returns null without decoding; an IllegalArgumentException from bad
     * base64 is printed and also yields null.
     */
    private String decodeBase64(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return new String(Base64.decode(value, Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Looks up the key for a package value in the local config's appMap. A missing config, a null
     * map or an unknown package all give null. If several keys map to the same package, the first
     * one in HashMap iteration order wins, and that order is unspecified.
     */
    private String getAppKey(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        PushConfig pushConfig = PushRepository.getInstance().getLocalConfig();

        if (pushConfig == null) {
            return null;
        }

        HashMap<String, String> appMap = pushConfig.appMap;
        if (appMap != null && appMap.containsValue(packageName)) {
            for (Map.Entry<String, String> entry : pushConfig.appMap.entrySet()) {
                if (packageName.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }

        return null;
    }

    private long parseLongSafe(String longValue) {
        long messageId = -1;
        if (!TextUtils.isEmpty(longValue)) {
            try {
                messageId = Long.parseLong(longValue);
            } catch (Exception e) {
                e.printStackTrace();
                messageId = -1;
            }
        }
        return messageId;
    }

    private int parseIntSafe(String intValue) {
        int value = -1;
        if (!TextUtils.isEmpty(intValue)) {
            try {
                // Overflow also falls back: "2147483648" throws NumberFormatException and gives
                // -1.
                value = Integer.parseInt(intValue);
            } catch (Exception e) {
                e.printStackTrace();
                value = -1;
            }
        }
        return value;
    }

    private int parsePositiveInt(String intValue) {
        int value = parseIntSafe(intValue);
        return value > 0 ? value : 1;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final PushMessage pushMessage = buildMessage(remoteMessage);
        // The message is logged before the null check, so a null message logs as "null".
        PushLogUtils.LOG.d("接收到FCM消息 packageName:" + getPackageName() + "  " + pushMessage);
        if (pushMessage == null) {
            PushLogUtils.LOG.w("Map消息为空");
            return;
        }

        // A missing or malformed id reaches checkMessage as -1.
        if (PushRepository.getInstance().checkMessage(pushMessage.messageId)) {
            // Handling and tracking are posted to the main looper, so PushUIManager always runs on
            // the main thread regardless of which thread delivers the message.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PushUIManager.getInstance().handlerMessage(pushMessage);
                    Tracker.getInstance().trackMessage(pushMessage.messageId, pushMessage.type, 1);
                }
            });
        } else {
            PushLogUtils.LOG.d("消息已经被处理，messageId:" + pushMessage.messageId);
            // The last argument of trackMessage tells the outcomes apart: 1 for a handed-off
            // message and 0 for one that is not handled.
            Tracker.getInstance().trackMessage(pushMessage.messageId, pushMessage.type, 0);
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);

    }

    @Override
    public void onNewToken(final String token) {
        PushLogUtils.LOG.d("service token:" + token);
        AppInfo info = PushRepository.getInstance().getLocalAppInfo();
        // Same duplicate rule as PushManager.fetchToken: an equal non-empty stored token skips
        // everything, including tracking.
        if (info != null && !TextUtils.isEmpty(info.token) && info.token.equals(token)) {
            PushLogUtils.LOG.d("立即上报活跃,token没有修改不需要上报");
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppInfo appInfo = new AppInfo(CoreUtil.getContext().getPackageName(), AppUtil.getVersionName(), "1.0.2.2", token);
                PushRepository.getInstance().immediatelySyncActive(appInfo);
                PushRepository.getInstance().saveAppInfo(appInfo);
                // Unlike the init path, the token is tracked only after it is synced and saved, so
                // an unchanged token is never tracked here.
                Tracker.getInstance().trackToken(token);
                // trigger 2: token refreshed by the messaging service
                Tracker.getInstance().trackTrigger(2);
            }
        });
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
