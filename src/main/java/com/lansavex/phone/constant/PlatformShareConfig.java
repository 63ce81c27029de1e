/*
 * Name strings for two sharing targets, friend chat and moments.
 */
package com.lansavex.phone.constant;

public class PlatformShareConfig {

    //微信好友分享
    public static final String WechatShare = "Wechat";
    //微信朋友圈分享
    public static final String WechatMomentsShare = "WechatMoments";
}
