/*
 * Serialises an UpdateBody to JSON, posts it to one of two endpoints chosen by the PushManager
 * debug flag, and turns the reply into callback calls. A parsed reply with status 200 gives
 * onSuccess, carrying the config only when its refresh flag is set and null otherwise. An empty
 * body, unparsable JSON, any other status or a transport failure gives onFailure. The callback may
 * be null, and a null body or null app list returns without a request or any callback.
 */
package com.transsion.push.data.remote;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.core.CoreUtil;
import com.transsion.http.HttpClient;
import com.transsion.http.impl.StringCallback;
import com.transsion.json.Tson;
import com.transsion.push.PushManager;
import com.transsion.push.data.bean.ConfigResponse;
import com.transsion.push.data.bean.PushConfig;
import com.transsion.push.data.bean.UpdateBody;
import com.transsion.pushui.tracker.Tracker;
import com.transsion.pushui.utils.PushLogUtils;

/**
 * 上报活跃数据，成功时通过回调返回服务端下发的配置
 */
public final class ActiveReporter {

    public void reportActive(UpdateBody body, final ReportCallback<PushConfig> callback) {
        if (body == null || body.appInfos == null) {
            PushLogUtils.LOG.w("上报活跃body为空");
            return;
        }
        PushLogUtils.LOG.d("上报活跃条数：" + body.appInfos.size());
        String content = Tson.toJson(body);
        PushLogUtils.LOG.d("上报内容：" + content);
        String activeUrl;
        // The endpoint follows PushManager's debug flag, while request logging below follows
        // CoreUtil.isDebug, so the two settings are independent.
        if (PushManager.getInstance().getDebug()) {
            activeUrl = "http://pre.push-service.example/tcm/instance";
        } else {
            activeUrl = "https://push-service.example/tcm/instance";
        }
        PushLogUtils.LOG.d("上报Url：" + activeUrl);

        HttpClient.postJson()
                .content(content)
                .log(CoreUtil.isDebug())
                .addHeader("Content-Type", "application/json;charset=utf-8")
                .url(activeUrl)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(int code, String result) {
                        PushLogUtils.LOG.d("上报活跃响应 success,code：" + code + ", " + result);
                        // An HTTP success with an empty body still counts as a failure and is
                        // passed on with the HTTP code.
                        if (TextUtils.isEmpty(result)) {
                            PushLogUtils.LOG.w("上报活跃成功，响应为空，code:" + code);
                            if (callback != null) {
                                callback.onFailure(code, result);
                            }
                            return;
                        }
                        ConfigResponse response = null;
                        // A parse exception is sent to Tracker with the raw reply and stack trace,
                        // then falls through as a null response to the check below.
                        try {
                            response = Tson.fromJson(result, ConfigResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Tracker.getInstance().trackTrace(result + ", " + Log.getStackTraceString(e));
                            PushLogUtils.LOG.e("响应解析错误" + e.getMessage() + ", " + result);
                        }
                        if (response == null) {
                            PushLogUtils.LOG.w("上报活跃成功，响应为config为空，code:" + code);
                            if (callback != null) {
                                callback.onFailure(code, result);
                            }
                            return;
                        }
                        // This is the status inside the JSON body, not the HTTP code; for example
                        // HTTP 200 with a body status of 500 goes to onFailure with code 200.
                        if (response.status == 200) {
                            // onSuccess(null) means the report was accepted but no new config came
                            // back, so callers must handle a null config.
                            if (response.refresh) {
                                PushLogUtils.LOG.d("更新配置");
                                if (callback != null) {
                                    callback.onSuccess(response.config);
                                }
                            } else {
                                PushLogUtils.LOG.d("不需要更新配置");
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(code, result);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, String message, Throwable exception) {
                        PushLogUtils.LOG.d("上报活跃响应 fail,code：" + code + ", " + message);
                        if (callback != null) {
                            // The callback gets the transport message and the exception's message
                            // joined by two spaces.
                            callback.onFailure(code, message + "  " + exception.getMessage());
                        }
                    }
                });
    }
}
