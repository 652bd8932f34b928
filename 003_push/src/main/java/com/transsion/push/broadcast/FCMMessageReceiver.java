/*
 * Turns legacy C2DM/GCM broadcast intents into PushMessage objects and hands valid ones, as JSON,
 * to the SDK's target intent service. onReceive sets up CoreUtil, and onMessageReceived then
 * initialises PushManager and bumps an arrival counter. It drops intents without extras or with
 * another action, maps the extras through dataToMessage and validates the result with
 * checkPushMessage. A valid message aborts an ordered broadcast, is tracked and serialised with
 * Tson, then is sent to ServiceUtils.startTargetIntentService under the keys "message" and
 * "service_type".
 */
package com.transsion.push.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.transsion.core.CoreUtil;
import com.transsion.json.Tson;
import com.transsion.push.PushManager;
import com.transsion.push.bean.PushMessage;
import com.transsion.push.tracker.Tracker;
import com.transsion.push.utils.PushLogUtils;
import com.transsion.push.utils.ServiceUtils;
import com.transsion.push.utils.StringUtils;

@Deprecated
public class FCMMessageReceiver extends BroadcastReceiver {

    /**
     * Either action passes isGcmMessage; a registration intent is still forwarded only if its
     * extras also pass checkPushMessage.
     */
    private static final String GCM_RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    private static final String GCM_REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * CoreUtil.init must run before onMessageReceived because dataToMessage reads
     * CoreUtil.getContext() for the receiving package name.
     */
    public void onReceive(Context context, Intent intent) {
        CoreUtil.init(context.getApplicationContext());
        onMessageReceived(context, intent);
    }

    private void onMessageReceived(Context context, Intent intent) {
        // This runs before any early return, so every delivered intent initialises the SDK, and
        // the general arrival counter below also counts intents that are later dropped.
        PushManager.getInstance().init(context.getApplicationContext());

        // 统计到达量 info eye
        Tracker.getInstance().trackBroadcastInfoeye();

        // An intent without extras has no message fields to map, so it stops here after the
        // general counter but before the GCM-specific one.
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        // Only the two GCM actions continue, so the GCM arrival counter below counts fewer intents
        // than the general one.
        if (!isGcmMessage(intent)) {
            return;
        }
        // 统计到达量 info eye
        Tracker.getInstance().trackBroadcastGcmInfoeye();
        PushMessage pushMessage = dataToMessage(intent.getExtras());

        PushLogUtils.LOG.d("Receiving FCM messages packageName:"+context.getPackageName()+ "  " + pushMessage);
        // An invalid message still sets RESULT_OK but does not abort, so an ordered broadcast
        // keeps going to the next receivers. For example, a "tcm_msg_type" of "0" gives type 0 and
        // lands here.
        if (!checkPushMessage(pushMessage)) {
            if(isOrderedBroadcast()){
                setResultCode(Activity.RESULT_OK);
            }
            return;
        }

        // Abort the broadcast.
        if (isOrderedBroadcast()) {
            // Aborting stops lower-priority receivers from getting a message this one has
            // accepted. The isOrderedBroadcast guard limits both calls to ordered broadcasts.
            abortBroadcast();
            setResultCode(Activity.RESULT_OK);
        }

        // Tracking happens before serialisation, so a message whose JSON conversion fails is still
        // counted.
        Tracker.getInstance().trackMessage(pushMessage.messageId, pushMessage.type,
                pushMessage.timeStamp,"all",0);

        String messageContent = null;
        // A Tson exception is only logged. messageContent then stays null, and the empty check
        // below ends processing with nothing forwarded.
        try {
            messageContent = Tson.toJson(pushMessage);
        } catch (Exception e) {
            PushLogUtils.LOG.e("Receiving FCM messages to messageContent fail, e:" + e.getMessage());
        }
        if (TextUtils.isEmpty(messageContent)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("message", messageContent);
        bundle.putString("service_type", "message");
        // The whole PushMessage travels as one JSON string; "service_type" is set to "message"
        // here.
        ServiceUtils.startTargetIntentService(context.getApplicationContext(), bundle);
    }

    /**
     * Each field is read with Bundle.getString, which gives null for a missing key or a non-String
     * value. Numeric fields go through the StringUtils converters, and the string fields are
     * stored unchanged.
     */
    private PushMessage dataToMessage(Bundle bundle) {
        PushMessage pushMessage = new PushMessage();
        pushMessage.messageId = StringUtils.stringToLong(bundle.getString("tcm_msg_id"));
        pushMessage.type = StringUtils.stringToInt(bundle.getString("tcm_msg_type"));
        pushMessage.pkgId = bundle.getString("tcm_msg_pkg");
        pushMessage.packageName = bundle.getString("tcm_msg_pkgname");
        try {
            // If CoreUtil has no usable context, the exception is caught and rpkg falls back to an
            // empty string instead of ending the mapping.
            pushMessage.rpkg = CoreUtil.getContext().getPackageName();
        } catch (Exception e) {
            pushMessage.rpkg = "";
        }
        pushMessage.notiType = StringUtils.stringToInt(bundle.getString("noti_type"));
        pushMessage.notiExType = StringUtils.getNotiExType(bundle.getString("noti_ex_type"));
        pushMessage.msgTtl = StringUtils.stringToInt(bundle.getString("tcm_msg_ttl"));
        pushMessage.ignoreExpire = StringUtils.stringToInt(bundle.getString("noti_ignore_expire"));
        pushMessage.groupId = bundle.getString("noti_group_id");
        pushMessage.groupMaxCount = bundle.getString("noti_group_max_count");
        pushMessage.notiTitle = bundle.getString("noti_title");
        pushMessage.notiDes = bundle.getString("noti_desc");
        pushMessage.notiImg = bundle.getString("noti_img");
        pushMessage.notiIcon = bundle.getString("noti_icon");
        pushMessage.notiBtn = bundle.getString("noti_btn");
        pushMessage.notiImgEx = bundle.getString("noti_img_ex");
        pushMessage.notiTitleEx = bundle.getString("noti_title_ex");
        pushMessage.notiTxtEx = bundle.getString("noti_txt_ex");
        pushMessage.notiOpenType = StringUtils.stringToInt(bundle.getString("noti_open_type"));
        pushMessage.notiOpenContent = bundle.getString("noti_open_content");
        // trans_data goes through StringUtils.getBase64Data instead of being stored as received.
        pushMessage.transData = StringUtils.getBase64Data(bundle.getString("trans_data"));
        pushMessage.timeStamp = bundle.getString("tcm_msg_timestamp");
        pushMessage.notiSmallIcon = bundle.getString("noti_small_icon");
        pushMessage.displayPolicy = StringUtils.stringToInt(bundle.getString("display_policy"));
        pushMessage.appName = bundle.getString("app_name");
        pushMessage.layoutStyleId = StringUtils.stringToInt(bundle.getString("noti_layout_id"));
        pushMessage.channelId = bundle.getString("noti_channel_id");
        pushMessage.channelName = bundle.getString("noti_channel_name");
        pushMessage.iconColor = bundle.getString("noti_small_icon_color");
        pushMessage.impUrlList = bundle.getString("noti_imp_urls");
        pushMessage.clickUrlList = bundle.getString("noti_click_urls");
        pushMessage.isHeadsUp = StringUtils.stringToInt(bundle.getString("noti_is_headsup"));

        pushMessage.retraceMsgId = StringUtils.stringToLong(bundle.getString("tcm_target_msg_id"));

        pushMessage.notiExtensionBtn = bundle.getString("noti_btn_ex");
        pushMessage.notiBtnBgColor = bundle.getString("noti_btn_background_color");
        pushMessage.notiBtnTxtColor = bundle.getString("noti_btn_word_color");
        pushMessage.notiOptionalIcon = bundle.getString("noti_optional_icon");

        pushMessage.priority = StringUtils.stringToInt(bundle.getString("tcm_msg_priority"));
        pushMessage.sdkShow = StringUtils.stringToInt(bundle.getString("tcm_msg_sdkshow"));
        pushMessage.floatNotice = bundle.getString("noti_float");
        pushMessage.materialId = bundle.getString("tcm_material_id");
        pushMessage.seq = bundle.getString("tcm_seq");
        pushMessage.sourceType = bundle.getString("tcm_source_type");
        pushMessage.scheduleDate = bundle.getString("tcm_schedule_date");
        pushMessage.tag = bundle.getString("tcm_tag");
        return pushMessage;
    }
    /**
     * A message is valid only when messageId and type are both positive and pkgId is non-empty.
     * For example, id "42", type "1" and an empty "tcm_msg_pkg" gives false.
     */
    private boolean checkPushMessage(PushMessage pushMessage) {
        return pushMessage.messageId > 0 && pushMessage.type > 0 && !TextUtils.isEmpty(pushMessage.pkgId);
    }

    /**
     * Check whether this intent is a gcm message.
     *
     * @param intent The gcm intent.
     * @return true or false.
     */
    private static boolean isGcmMessage(Intent intent) {
        // The action is compared with equals on the constant, so an intent with a null action
        // gives false.
        return GCM_RECEIVE_ACTION.equals(intent.getAction())
                || GCM_REGISTRATION_ACTION.equals(intent.getAction());
    }
}
