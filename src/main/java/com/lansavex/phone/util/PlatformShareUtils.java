/*
 * Shares a web page to WeChat friends or to WeChat Moments through ShareSDK, with this object
 * registered as the platform's listener. Each share outcome (success, cancel or error) is turned
 * into a toast, delivered through a `Handler` field. Because that handler is created during
 * construction, it is bound to the constructing thread's looper. The constructor initialises
 * MobSDK before any share can run.
 */
package com.lansavex.phone.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.mob.MobSDK;

import java.util.HashMap;

/**
 * A single instance acts as both the caller's share entry point and the SDK callback target.
 */
public class PlatformShareUtils implements PlatformActionListener {

    private static final String TAG = PlatformShareUtils.class.getSimpleName();
    private String successNotifyUrl;
    private String shareKey;

    private Context context;

    public PlatformShareUtils(Context context) {
        // MobSDK must be initialised before `ShareSDK.getPlatform` is used in `share`.
        MobSDK.init(context);
        this.context = context;
    }


    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

        LogUtils.d("name== " + platform.getName());

        // The callback is told apart by platform name. Friends posts a runnable that toasts after
        // 500 ms, while Moments sends message `what` 2 to the handler.
        if (platform.getName().equals(Wechat.NAME)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.getInstance().showToast("微信好友分享成功");
                }
            }, 500);

        } else if (platform.getName().equals(WechatMoments.NAME)) {
            handler.sendEmptyMessage(2);
        }

    }


    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        LogUtils.d("onError== " + throwable);
        Message message = new Message();
        message.what = 4;
        message.obj = throwable.getMessage();

        // The shown text depends only on the exception type: a missing WeChat client gets its own
        // message, and every other error gets a generic failure text.
        if (throwable instanceof WechatClientNotExistException) {
            message.obj = "请安装微信";
        } else {
            message.obj = "分享失败";
        }

        handler.sendMessage(message);
    }


    @Override
    public void onCancel(Platform platform, int i) {
        handler.sendEmptyMessage(3);
    }


    /**
     * Codes map to toasts as follows: 1 is friends success, 2 is Moments success, 3 is cancel, and
     * 4 shows the string in `obj`. Other codes are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ToastUtil.getInstance().showToast("微信好友分享成功");
                    break;
                case 2:
                    ToastUtil.getInstance().showToast("微信朋友圈分享成功");
                    break;
                case 3:
                    ToastUtil.getInstance().showToast("取消分享");
                    break;
                case 4:
                    String info = msg.obj.toString();
                    ToastUtil.getInstance().showToast(info);
                    break;
            }
        }
    };

    /**
     * 微信及朋友圈分享接口
     */
    public void share(String shareType, String shareTitle, String shareText, String shareImageUrl, String shareUrl, String successNotifyUrls, String shareKeys) {
        // These two values are stored on the instance and are overwritten by each call.
        this.successNotifyUrl = successNotifyUrls;
        this.shareKey = shareKeys;


        LogUtils.d("shareType=" + shareType + "\n" + "shareTitle=" + shareTitle + "\n" + "shareText=" + shareText + "\n"
                + "shareImageUrl=" + shareImageUrl + "\n" + "shareUrl=" + shareUrl + "\n" + "successNotifyUrls=" + successNotifyUrls + "\n"
                + "shareKeys=" + shareKeys);

        Platform.ShareParams sharePlatform = new Platform.ShareParams();
        // `shareType` is matched ignoring case against "WechatMoments" and "Wechat". Any other
        // value builds the params but shares nothing, so no callback fires.
        if (shareType.equalsIgnoreCase("WechatMoments")) {
            sharePlatform.setShareType(Platform.SHARE_WEBPAGE);
            setSharePlatform(sharePlatform, shareTitle, shareText, shareImageUrl);
            sharePlatform.setImagePath("");
            // The link is set only when it is non-null and non-empty.
            if (shareUrl != null && !shareUrl.equalsIgnoreCase("")) {
                sharePlatform.setUrl(shareUrl);
            }
            Platform platform = ShareSDK.getPlatform(WechatMoments.NAME);
            //监听回调
            platform.setPlatformActionListener(this);
            //执行图文分享
            platform.share(sharePlatform);
        } else if (shareType.equalsIgnoreCase("Wechat")) {
            sharePlatform.setShareType(Platform.SHARE_WEBPAGE);
            setSharePlatform(sharePlatform, shareTitle, shareText, shareImageUrl);
            sharePlatform.setImagePath("");
            if (shareUrl != null && !shareUrl.equalsIgnoreCase("")) {
                sharePlatform.setUrl(shareUrl);
            }
            Platform platform = ShareSDK.getPlatform(Wechat.NAME);
            //监听回调
            platform.setPlatformActionListener(this);
            //执行图文分享
            platform.share(sharePlatform);
        }
    }

    private void setSharePlatform(Platform.ShareParams sharePlatform, String shareTitle, String shareText, String shareImageUrl) {
        // The title is always set, even when null. Text and image URL are set only when they are
        // non-empty, so blank inputs leave those params untouched.
        sharePlatform.setTitle(shareTitle);
        if (shareText != null && !shareText.equalsIgnoreCase("")) {
            sharePlatform.setText(shareText);
        }
        if (shareImageUrl != null && !shareImageUrl.equalsIgnoreCase("")) {
            sharePlatform.setImageUrl(shareImageUrl);
        }
    }
}
