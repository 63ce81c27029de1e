/*
 * Loads images for Weex image components. Strings starting with "http" go through Glide with a
 * default placeholder; any other string is treated as a file name under the assets folder
 * www/assets/images. The work is posted to the UI thread because it touches the ImageView.
 */
package com.lansavex.phone.shop.weex;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;
import com.lansavex.phone.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * @describe WeexImageAdapter
 */
public class WXImageAdapterImpl implements IWXImgLoaderAdapter {

    /**
     * Taken once from the constructor's context and reused for every asset load.
     */
    private AssetManager assetManager;
    private Context context;

    public WXImageAdapterImpl(Context _context){
        assetManager=_context.getAssets();
        context=_context;
    }

    @Override
    public void setImage(String url, ImageView view, WXImageQuality quality, WXImageStrategy strategy) {
        WXSDKManager.getInstance().postOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Views not yet laid out are skipped without changing the image.
                if (view == null || view.getLayoutParams() == null) {
                    return;
                }
                // An empty url clears any previous image.
                if (TextUtils.isEmpty(url)) {
                    view.setImageBitmap(null);
                    return;
                }
                String tempUrl=url;
                // 非网络地址从本地assets加载图片
                if(!TextUtils.isEmpty(tempUrl)&&!tempUrl.startsWith("http")){
                    // Only the last path segment is kept, so "./img/logo.png" opens
                    // "www/assets/images/logo.png"; a "https" url counts as network because it
                    // starts with "http".
                    try (InputStream in = assetManager.open("www/assets/images/"+url.substring(url.lastIndexOf("/")+1,url.length()),AssetManager.ACCESS_STREAMING)) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        view.setImageBitmap(bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                        view.setImageBitmap(null);
                    }
                }else{
                    Glide.with(context).load(tempUrl).asBitmap().placeholder(R.drawable.bg_goods_default).into(view);
                }
                if (view.getLayoutParams().width <= 0 && view.getLayoutParams().height <= 0) {
                } else if (view.getLayoutParams().width <= 0) {
                } else if (view.getLayoutParams().height <= 0) {
                }
            }
        }, 0);
    }
}
