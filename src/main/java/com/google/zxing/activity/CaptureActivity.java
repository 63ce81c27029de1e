package com.google.zxing.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lansavex.phone.BaseActivity;
import com.lansavex.phone.R;
import com.lansavex.phone.activity.OpenDoorActivity;
import com.lansavex.phone.dialog.NoticeDialog;
import com.lansavex.phone.entity.ScanResultHttpEntity;
import com.lansavex.phone.http.BaseCallback;
import com.lansavex.phone.http.OkHttpUtils;
import com.lansavex.phone.http.UrlManager;
import com.lansavex.phone.util.LogUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫一扫: shows the back camera's preview and reads its frames for a cabinet's QR code. The code
 * holds the cabinet number (sim), as plain text or as the "sim" parameter of a link. A read code
 * is reported to the server (scanCode), and the number is stored as the scanned cabinet; when the
 * server has unlocked the door, OpenDoorActivity follows that cabinet's door, otherwise the reason
 * shows (a cabinet fault, no password-free payment, an unpaid order). A refused code shows the
 * server's message and scanning goes on after a pause.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";

    /**
     * Pause before scanning again after a refused code, so the same code is not sent at once again.
     */
    private static final int RESCAN_DELAY = 2000;

    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    private boolean mHasSurface;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private final QRCodeReader mReader = new QRCodeReader();
    private final Handler mHandler = new Handler();

    private final Runnable mRescan = new Runnable() {
        @Override
        public void run() {
            requestFrame();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        initNavigatorBar("扫一扫");
        SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
        mSurfaceHolder = previewView.getHolder();
        mSurfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mRescan);
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            LogUtils.e(e.toString());
        }
        if (mCamera == null) {
            toast("无法打开相机");
            finish();
            return;
        }
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        // The frame callback is armed at once; frames arrive when the preview runs on the surface.
        requestFrame();
        if (mHasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch (IOException e) {
            LogUtils.e(e.toString());
        }
        // The screen is portrait while the camera sensor is landscape.
        mCamera.setDisplayOrientation(90);
        mCamera.startPreview();
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Asks for the next preview frame; each frame is decoded before the next one is asked for.
     */
    private void requestFrame() {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Preview frames are NV21: their first width x height bytes are the luminance plane.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth, mPreviewHeight,
                0, 0, mPreviewWidth, mPreviewHeight, false);
        Result result = null;
        try {
            result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No QR code in this frame.
        } finally {
            mReader.reset();
        }
        if (result == null) {
            requestFrame();
        } else {
            LogUtils.d("scan result = " + result.getText());
            scanCode(cabinetNumber(result.getText()));
        }
    }

    /**
     * The cabinet number of a scanned code: the "sim" parameter of a link, or else the whole text.
     */
    private String cabinetNumber(String text) {
        Uri uri = Uri.parse(text);
        if (uri.isHierarchical() && !TextUtils.isEmpty(uri.getQueryParameter("sim"))) {
            return uri.getQueryParameter("sim");
        }
        return text.trim();
    }

    private void scanCode(final String sim) {
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        params.put("sim", sim);
        OkHttpUtils.getInstance().post(TAG, UrlManager.scanCode(), params, new BaseCallback<ScanResultHttpEntity>() {
            @Override
            public void onFailure(int code, Exception e) {
                LogUtils.e("scanCode " + code + " " + e);
                dismissProgressDialog();
                toast(e.getMessage());
                mHandler.postDelayed(mRescan, RESCAN_DELAY);
            }

            @Override
            public void onSuccess(ScanResultHttpEntity response) {
                dismissProgressDialog();
                // Kept as the scanned cabinet: fault reports from the door session name it.
                SharedPreferencesUtils.getInstance().setSimNumber(sim);
                ScanResultHttpEntity.ScanResultEntity data = response.data;
                // The server unlocks the door only for a working cabinet, with password-free
                // payment on and no unpaid order; otherwise it says which of them stopped it.
                if (data.dtype != 0) {
                    // Closing the notice closes this screen too.
                    new NoticeDialog(CaptureActivity.this, "该小卖柜暂时无法使用，请换一台试试", null).show();
                } else if (!data.appNoPwd) {
                    toast("使用小卖柜前，您需要开通至少一项小额免密服务");
                    finish();
                } else if (!TextUtils.isEmpty(data.notPayNum) && Integer.parseInt(data.notPayNum) > 0) {
                    toast("你有一单木有结算哦！快去结算再拿拿拿~");
                    finish();
                } else {
                    Intent intent = new Intent(CaptureActivity.this, OpenDoorActivity.class);
                    intent.putExtra("sim", sim);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!mHasSurface) {
            mHasSurface = true;
            if (mCamera != null) {
                startPreview();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancel(TAG);
    }
}
