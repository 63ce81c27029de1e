package com.lansavex.phone;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.lansavex.phone.shop.weex.WXAddressPickView;
import com.lansavex.phone.shop.weex.WXBridgeModule;
import com.lansavex.phone.shop.weex.WXImageAdapterImpl;
import com.lansavex.phone.shop.weex.WXJSNotifyModule;
import com.lansavex.phone.shop.weex.WXStorageAdapterImpl;
import com.mob.MobSDK;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;

import org.xutils.x;

/**
 * The manifest's application: keeps itself and its context where the helpers reach them.
 */
public class XmgApplication extends Application {

    private static XmgApplication sApplication;

    public Context mContext;

    public static XmgApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        mContext = getApplicationContext();
        initLibraries();
    }

    /**
     * Set-up of the outside libraries: xUtils (the update download), ShareSDK, and Fresco, whose images are decoded
     * in Java so that no native library is needed (where the app has no native library folder, as on the JVM,
     * SoLoader is told so), and Weex with the shop's adapters, modules and address-picker component under the names
     * its pages use.
     */
    private void initLibraries() {
        x.Ext.init(this);
        MobSDK.init(this);
        if (getApplicationInfo().nativeLibraryDir == null) {
            SoLoader.setInTestMode();
        }
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
        WXSDKEngine.initialize(this, new InitConfig.Builder()
                .setImgAdapter(new WXImageAdapterImpl(this))
                .setStorageAdapter(new WXStorageAdapterImpl())
                .build());
        WXSDKEngine.registerModule("bridge", WXBridgeModule.class);
        WXSDKEngine.registerModule("eventPlugin", WXJSNotifyModule.class);
        WXSDKEngine.registerComponent("address-picker", WXAddressPickView.class);
    }
}
