// Stand-in for ShareSDK's WechatMoments platform (cn.sharesdk.wechat.moments; not served): a share to WeChat Moments.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatShare;

public class WechatMoments extends Platform {

    public static final String NAME = "WechatMoments";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void share(ShareParams params) {
        WechatShare.share(this, params, listener);
    }
}
