/*
 * Posts an UpdateBody as JSON to the push service and turns the reply into one ReportCallback
 * outcome. The endpoint depends on PushManager's debug flag. The request runs through HttpClient
 * with a StringCallback, so results arrive asynchronously. A reply whose JSON status is 200 yields
 * onSuccess, with the new config when refresh is set or with null when it is not; every other
 * outcome calls onFailure.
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

public final class ReportApi {

    /**
     * A null body or a null app list returns at once without calling the callback. A null callback
     * is allowed and simply drops the result.
     */
    public void reportActive(UpdateBody body, final ReportCallback<PushConfig> callback) {
        if (body == null || body.appInfos == null) {
            PushLogUtils.LOG.w("上报活跃body为空");
            return;
        }
        PushLogUtils.LOG.d("上报活跃条数：" + body.appInfos.size());
        String content = Tson.toJson(body);
        PushLogUtils.LOG.d("上报内容：" + content);

        String url;
        // With the debug flag on, the staging endpoint is used; otherwise the regular one is used.
        if (PushManager.getInstance().getDebug()) {
            url = "http://staging.push-service.example/tcm/instance";
        } else {
            url = "https://push-service.example/tcm/instance";
        }
        PushLogUtils.LOG.d("上报Url：" + url);
        HttpClient.postJson()
                .content(content)
                .log(CoreUtil.isDebug())
                .addHeader("Content-Type", "application/json;charset=utf-8")
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        PushLogUtils.LOG.d("上报活跃响应 success,code：" + statusCode + ", " + content);
                        // An empty reply counts as a failure even when the HTTP code signals
                        // success.
                        if (TextUtils.isEmpty(content)) {
                            PushLogUtils.LOG.w("上报活跃成功，响应为空，code:" + statusCode);
                            if (callback != null) {
                                callback.onFailure(statusCode, content);
                            }
                            return;
                        }

                        ConfigResponse configResponse = null;
                        try {
                            // A parse error is logged and traced and leaves configResponse null,
                            // which the next check reports as a failure.
                            configResponse = Tson.fromJson(content, ConfigResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Tracker.getInstance().trackTrace(configResponse + ", " + Log.getStackTraceString(e));
                            PushLogUtils.LOG.e("响应解析错误" + e.getMessage() + ", " + configResponse);
                        }
                        if (configResponse == null) {
                            PushLogUtils.LOG.w("上报活跃成功，响应为config为空，code:" + statusCode);
                            if (callback != null) {
                                callback.onFailure(statusCode, content);
                            }
                            return;
                        }

                        // Compares the status inside the JSON, not the HTTP code. For example,
                        // HTTP 200 with a body status of 500 goes to onFailure with code 200.
                        if (configResponse.status == 200) {
                            if (configResponse.refresh) {
                                PushLogUtils.LOG.d("更新配置");
                                if (callback != null) {
                                    callback.onSuccess(configResponse.config);
                                }
                            } else {
                                PushLogUtils.LOG.d("不需要更新配置");
                                if (callback != null) {
                                    // Null here means the server asked for no config change, so
                                    // callers must accept a null value on success.
                                    callback.onSuccess(null);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(statusCode, content);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String content, Throwable error) {
                        PushLogUtils.LOG.d("上报活跃响应 fail,code：" + statusCode + ", " + content);
                        if (callback != null) {
                            // The message joins the response text and the error's message with two
                            // spaces.
                            callback.onFailure(statusCode, content + "  " + error.getMessage());
                        }
                    }
                });
    }

}
