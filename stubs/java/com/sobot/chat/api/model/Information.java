// Stand-in for the Sobot chat SDK's Information (com.sobot.chat.api.model; not served): the user details a chat opens with.
package com.sobot.chat.api.model;

public class Information {
    private String appkey;
    private String uid;
    private String uname;
    private String remark;
    private String face;
    private boolean showSatisfaction;

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public void setShowSatisfaction(boolean showSatisfaction) {
        this.showSatisfaction = showSatisfaction;
    }
}
