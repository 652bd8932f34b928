/*
 * Receives FCM data messages and token refreshes through Firebase's messaging service. A message's
 * data map is mapped to a PushMessage with the same keys the broadcast receiver uses, then
 * validated, tracked, serialised to JSON and forwarded to the target intent service. A new
 * non-empty token is passed to PushUtils.updateToken. Unlike the receiver, there is no action
 * filter and no ordered-broadcast result handling.
 */
package com.transsion.push.broadcast;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.transsion.core.CoreUtil;
import com.transsion.json.Tson;
import com.transsion.push.PushManager;
import com.transsion.push.bean.PushMessage;
import com.transsion.push.tracker.Tracker;
import com.transsion.push.utils.PushLogUtils;
import com.transsion.push.utils.PushUtils;
import com.transsion.push.utils.ServiceUtils;
import com.transsion.push.utils.StringUtils;

import java.util.Map;

public class FCMMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PushLogUtils.LOG.d("Receiving FCM messages by FirebaseMessagingService:" + remoteMessage.getData());
        // The superclass handler runs first; everything after it uses only
        // remoteMessage.getData().
        super.onMessageReceived(remoteMessage);
        Context context = getApplicationContext();
        // CoreUtil is initialised before mapping because remoteMessageToPushMessage reads
        // CoreUtil.getContext() for rpkg.
        CoreUtil.init(context);
        PushManager.getInstance().init(context.getApplicationContext());

        // 统计到达量 info eye
        Tracker.getInstance().trackBroadcastInfoeye();
        // Both arrival counters run for every message, since nothing here filters by action the
        // way the receiver does.
        Tracker.getInstance().trackBroadcastGcmInfoeye();

        PushMessage pushMessage = remoteMessageToPushMessage(remoteMessage);

        PushLogUtils.LOG.d("Receiving FCM messages packageName:" + context.getPackageName() + "  " + pushMessage);
        // An invalid message is dropped without being tracked or forwarded. For example, a message
        // lacking "tcm_msg_pkg" leaves pkgId null and returns here.
        if (!checkPushMessage(pushMessage)) { return; }

        // Tracking precedes serialisation, so a message counts here even if Tson fails below.
        Tracker.getInstance().trackMessage(pushMessage.messageId, pushMessage.type,
                pushMessage.timeStamp, "all", 0);

        String messageContent = null;
        try {
            // A serialisation exception is only logged, which leaves messageContent null, and the
            // next check then returns.
            messageContent = Tson.toJson(pushMessage);
        } catch (Exception e) {
            PushLogUtils.LOG.e("Receiving FCM messages to messageContent fail, e:" + e.getMessage());
        }
        if (TextUtils.isEmpty(messageContent)) { return; }

        Bundle bundle = new Bundle();
        bundle.putString("message", messageContent);
        bundle.putString("service_type", "message");
        // context is already the application context, so it is passed directly.
        ServiceUtils.startTargetIntentService(context, bundle);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushLogUtils.LOG.d("FCM MessageService onNewToken: " + token);
        // A null or empty token is logged but not stored.
        if(!TextUtils.isEmpty(token)){
            PushUtils.updateToken(token);
        }
    }

    /**
     * A null or empty data map returns a PushMessage with no fields set, which then still has to
     * pass checkPushMessage.
     */
    private PushMessage remoteMessageToPushMessage(RemoteMessage remoteMessage) {
        PushMessage pushMessage = new PushMessage();
        Map<String, String> bundle = remoteMessage.getData();
        if (bundle == null || bundle.isEmpty()) {
            return pushMessage;
        }

        // Map.get returns null for an absent key. The key-to-field mapping matches the receiver's
        // dataToMessage, so both delivery paths build the same PushMessage from the same payload.
        pushMessage.messageId = StringUtils.stringToLong(bundle.get("tcm_msg_id"));
        pushMessage.type = StringUtils.stringToInt(bundle.get("tcm_msg_type"));
        pushMessage.pkgId = bundle.get("tcm_msg_pkg");
        pushMessage.packageName = bundle.get("tcm_msg_pkgname");
        try {
            // If CoreUtil.getContext() fails, rpkg becomes an empty string and mapping continues.
            pushMessage.rpkg = CoreUtil.getContext().getPackageName();
        } catch (Exception e) {
            pushMessage.rpkg = "";
        }
        pushMessage.notiType = StringUtils.stringToInt(bundle.get("noti_type"));
        pushMessage.notiExType = StringUtils.getNotiExType(bundle.get("noti_ex_type"));
        pushMessage.msgTtl = StringUtils.stringToInt(bundle.get("tcm_msg_ttl"));
        pushMessage.ignoreExpire = StringUtils.stringToInt(bundle.get("noti_ignore_expire"));
        pushMessage.groupId = bundle.get("noti_group_id");
        pushMessage.groupMaxCount = bundle.get("noti_group_max_count");
        pushMessage.notiTitle = bundle.get("noti_title");
        pushMessage.notiDes = bundle.get("noti_desc");
        pushMessage.notiImg = bundle.get("noti_img");
        pushMessage.notiIcon = bundle.get("noti_icon");
        pushMessage.notiBtn = bundle.get("noti_btn");
        pushMessage.notiImgEx = bundle.get("noti_img_ex");
        pushMessage.notiTitleEx = bundle.get("noti_title_ex");
        pushMessage.notiTxtEx = bundle.get("noti_txt_ex");
        pushMessage.notiOpenType = StringUtils.stringToInt(bundle.get("noti_open_type"));
        pushMessage.notiOpenContent = bundle.get("noti_open_content");
        pushMessage.transData = StringUtils.getBase64Data(bundle.get("trans_data"));
        pushMessage.timeStamp = bundle.get("tcm_msg_timestamp");
        pushMessage.notiSmallIcon = bundle.get("noti_small_icon");
        pushMessage.displayPolicy = StringUtils.stringToInt(bundle.get("display_policy"));
        pushMessage.appName = bundle.get("app_name");
        pushMessage.layoutStyleId = StringUtils.stringToInt(bundle.get("noti_layout_id"));
        pushMessage.channelId = bundle.get("noti_channel_id");
        pushMessage.channelName = bundle.get("noti_channel_name");
        pushMessage.iconColor = bundle.get("noti_small_icon_color");
        pushMessage.impUrlList = bundle.get("noti_imp_urls");
        pushMessage.clickUrlList = bundle.get("noti_click_urls");
        pushMessage.isHeadsUp = StringUtils.stringToInt(bundle.get("noti_is_headsup"));

        pushMessage.retraceMsgId = StringUtils.stringToLong(bundle.get("tcm_target_msg_id"));

        pushMessage.notiExtensionBtn = bundle.get("noti_btn_ex");
        pushMessage.notiBtnBgColor = bundle.get("noti_btn_background_color");
        pushMessage.notiBtnTxtColor = bundle.get("noti_btn_word_color");
        pushMessage.notiOptionalIcon = bundle.get("noti_optional_icon");

        pushMessage.priority = StringUtils.stringToInt(bundle.get("tcm_msg_priority"));
        pushMessage.sdkShow = StringUtils.stringToInt(bundle.get("tcm_msg_sdkshow"));
        pushMessage.floatNotice = bundle.get("noti_float");
        pushMessage.materialId = bundle.get("tcm_material_id");
        pushMessage.seq = bundle.get("tcm_seq");
        pushMessage.sourceType = bundle.get("tcm_source_type");
        pushMessage.scheduleDate = bundle.get("tcm_schedule_date");
        pushMessage.tag = bundle.get("tcm_tag");
        return pushMessage;
    }

    /**
     * A message is accepted only when messageId > 0, type > 0 and pkgId is non-empty, the same
     * rule the broadcast receiver applies.
     */
    private boolean checkPushMessage(PushMessage pushMessage) {
        return pushMessage.messageId > 0 && pushMessage.type > 0 && !TextUtils.isEmpty(pushMessage.pkgId);
    }
}
