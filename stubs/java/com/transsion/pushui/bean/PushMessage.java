package com.transsion.pushui.bean;

/**
 * Replacement for the push UI library's PushMessage (stubs/): a parsed FCM message.
 */
public class PushMessage {
    public long messageId;
    public int type;
    public String packageName;
    public int notiType;
    public int notiExType;
    public String notiTitle;
    public String notiDes;
    public String notiImg;
    public String notiIcon;
    public String notiBtn;
    public String notiImgEx;
    public String notiTitleEx;
    public String notiTxtEx;
    public String notiMarkerEx;
    public int notiOpenType;
    public String notiOpenContent;
    public String downloadName;
    public String downloadTitle;
    public String downloadContent;
    public String downloadImgUrl;
    public String transData;
    public String enliveData;
    public String enlivePackage;
    public String enliveActivity;
    public String timeStamp;

    @Override
    public String toString() {
        return "PushMessage{messageId=" + messageId + ", type=" + type + ", packageName='" + packageName
                + "', notiTitle='" + notiTitle + "', notiDes='" + notiDes + "', timeStamp='" + timeStamp + "'}";
    }
}
