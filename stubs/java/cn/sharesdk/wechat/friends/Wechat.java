// Stand-in for ShareSDK's Wechat platform (cn.sharesdk.wechat.friends; not served): a share to a WeChat friend.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatShare;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void share(ShareParams params) {
        WechatShare.share(this, params, listener);
    }
}
