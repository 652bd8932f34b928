/*
 * Firebase messaging service that turns each incoming data message into a PushMessage and passes
 * it to the UI module. parseMessage reads fixed keys from the data map, turning missing or bad
 * numbers into -1 and Base64-decoding two payload fields; findPackageKey maps the package field
 * back to a config key. onMessageReceived then handles the message on the main thread, at once
 * when that key equals this app's package name and otherwise after a random delay, and reports
 * each outcome to the tracker. onNewToken resyncs the app info only when the token differs from
 * the stored one. The send and deletion callbacks only record tracker events.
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

import java.util.Map;

public final class PushReceiveService extends FirebaseMessagingService {
    /**
     * Returns null only when the data map is null; an empty map yields a PushMessage with -1
     * numbers, a notiExType of 1 and null strings.
     */
    private PushMessage parseMessage(RemoteMessage remoteMessage) {
        PushMessage pushMessage = new PushMessage();
        // 获取消息内容，以String类型返回
        Map<String, String> data = remoteMessage.getData();
        if (data == null) {
            return null;
        }
        // Every key and value is logged, including the payload fields before they are decoded.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            PushLogUtils.LOG.d(entry.getKey() + ", " + entry.getValue());
        }
        pushMessage.messageId = parseLongOrDefault(data.get("tcm_msg_id"));
        pushMessage.type = parseIntOrDefault(data.get("tcm_msg_type"));
        pushMessage.packageName = findPackageKey(data.get("tcm_msg_pkg"));
        pushMessage.notiType = parseIntOrDefault(data.get("noti_type"));
        pushMessage.notiExType = parsePositiveInt(data.get("noti_ex_type"));
        pushMessage.notiTitle = data.get("noti_title");
        pushMessage.notiDes = data.get("noti_desc");
        pushMessage.notiImg = data.get("noti_img");
        pushMessage.notiIcon = data.get("noti_icon");
        pushMessage.notiBtn = data.get("noti_btn");
        pushMessage.notiImgEx = data.get("noti_img_ex");
        pushMessage.notiTitleEx = data.get("noti_title_ex");
        pushMessage.notiTxtEx = data.get("noti_txt_ex");
        pushMessage.notiMarkerEx = data.get("noti_marker_ex");
        pushMessage.notiOpenType = parseIntOrDefault(data.get("noti_open_type"));
        pushMessage.notiOpenContent = data.get("noti_open_content");
        pushMessage.downloadName = data.get("download_name");
        pushMessage.downloadTitle = data.get("download_title");
        pushMessage.downloadContent = data.get("download_content");
        pushMessage.downloadImgUrl = data.get("download_img_url");
        pushMessage.transData = decodeBase64(data.get("trans_data"));
        pushMessage.enliveData = decodeBase64(data.get("enlive_data"));
        pushMessage.enlivePackage = data.get("enlive_package");
        pushMessage.enliveActivity = data.get("enlive_activity");
        pushMessage.timeStamp = data.get("tcm_msg_timestamp");
        return pushMessage;
    }

    /**
     * Null, empty or malformed Base64 input returns null.
     */
    private String decodeBase64(String dataEncode) {
        if (!TextUtils.isEmpty(dataEncode)) {
            try {
                // new String(byte[]) decodes the bytes with the platform default charset.
                return new String(Base64.decode(dataEncode, Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reverse lookup in the local config's appMap that returns the key whose value equals
     * packageValue, or null when the value is empty, the config or map is missing, or nothing
     * matches. For example, appMap {"com.a" -> "x"} with value "x" gives "com.a"; if several keys
     * share the value, the first in the map's iteration order wins.
     */
    private String findPackageKey(String packageValue) {
        if (TextUtils.isEmpty(packageValue)) {
            return null;
        }
        PushConfig config = PushRepository.getInstance().getLocalConfig();
        if (config == null) {
            return null;
        }
        if (config.appMap == null) {
            return null;
        }
        if (!config.appMap.containsValue(packageValue)) {
            return null;
        }
        for (Map.Entry<String, String> entry : config.appMap.entrySet()) {
            if (packageValue.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns -1 for null, empty or unparseable input, so a failure cannot be told apart from a
     * sent "-1"; parseIntOrDefault below follows the same rule.
     */
    private long parseLongOrDefault(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        long retLong = -1;
        try {
            retLong = Long.parseLong(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retLong;
    }

    private int parseIntOrDefault(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        int retInt = -1;
        try {
            retInt = Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retInt;
    }

    /**
     * Maps anything not above zero to 1: "3" gives 3, while "0", "-5" and a missing or bad value
     * (-1 from parseIntOrDefault) all give 1.
     */
    private int parsePositiveInt(String value) {
        int type = parseIntOrDefault(value);
        return type > 0 ? type : 1;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final PushMessage pushMessage = parseMessage(remoteMessage);
        PushLogUtils.LOG.d("接收到FCM消息 packageName:" + this.getPackageName() + "  " + pushMessage);
        if (pushMessage == null) {
            PushLogUtils.LOG.w("Map消息为空");
            // A null map is still tracked before returning, with zero id and type and a "null"
            // label.
            Tracker.getInstance().trackMessage(0, 0, "", "null", 0);
            return;
        }
        // Compares this app's package name with the config key from findPackageKey; a null key
        // never equals it, so unmapped messages always take the delayed path.
        final boolean isPackageEqual = this.getApplicationContext().getPackageName().equals(pushMessage.packageName);
        // The handler posts to the main looper, so checkMessage, the UI handling and the tracking
        // all run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // When checkMessage returns false, the UI is not called; the message is logged as
                // already handled and tracked with a final flag of 0 instead of 1.
                if (PushRepository.getInstance().checkMessage(pushMessage.messageId)) {
                    // 交给UI模块处理消息
                    PushUIManager.getInstance().handlerMessage(pushMessage);
                    Tracker.getInstance().trackMessage(
                            pushMessage.messageId,
                            pushMessage.type,
                            pushMessage.timeStamp,
                            "success",
                            1);
                } else {
                    PushLogUtils.LOG.d("消息已经被处理，messageId:" + pushMessage.messageId);
                    Tracker.getInstance().trackMessage(pushMessage.messageId, pushMessage.type, pushMessage.timeStamp, "success", 0);
                }
            }
        };
        if (isPackageEqual) {
            handler.postDelayed(runnable, 0);
        } else {
            // Delay of 500 ms up to just under 2000 ms; for example, Math.random() returning 0.5
            // gives 500 + 750 = 1250 ms.
            long delay = (long) (500 + (1500 * Math.random()));
            handler.postDelayed(runnable, delay);
        }
    }

    @Override
    public void onNewToken(final String token) {
        PushLogUtils.LOG.d("service token:" + token);
        AppInfo appInfo = PushRepository.getInstance().getLocalAppInfo();
        // The sync is skipped only when a stored app info has a non-empty token equal to the new
        // one; a missing app info or a changed token goes on to resync.
        if (appInfo != null && !TextUtils.isEmpty(appInfo.token) && appInfo.token.equals(token)) {
            PushLogUtils.LOG.d("立即上报活跃,token没有修改不需要上报");
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // Sync, save and tracking run on the main thread, and the app info is saved only after
        // immediatelySyncActive has been called with it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppInfo info = new AppInfo(CoreUtil.getContext().getPackageName(), AppUtil.getVersionName(), "1.0.3.1", token);
                // 立即上报token
                PushRepository.getInstance().immediatelySyncActive(info);
                PushRepository.getInstance().saveAppInfo(info);
                Tracker.getInstance().trackToken(token);
                Tracker.getInstance().trackTrigger(2);
            }
        });
    }

    /**
     * These three callbacks call the superclass, then record a tracker event with zero id and type
     * and the callback name as the label; the message id and exception are not passed on.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Tracker.getInstance().trackMessage(0, 0, "", "onDeletedMessages", 1);
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Tracker.getInstance().trackMessage(0, 0, "", "onMessageSent", 1);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
        Tracker.getInstance().trackMessage(0, 0, "", "onSendError", 1);
    }
}
