package com.norvaza.kuaixiao.driver;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norvaza.kuaixiao.R;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.ThreadUtil;
import com.zalderia.blueprint.util.UIUtil;

import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫：相机预览，逐帧用 zxing 识别二维码。识别到后以 RESULT_OK 返回，文字在 extra "resultStr"；
 * 返回键或相机打不开时为 RESULT_CANCELED。
 */
public class QRCodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String EXTRA_RESULT = "resultStr";

    public SurfaceView surfaceView;
    public Camera camera;
    public boolean surfaceReady = false;
    /**
     * A frame is decoded only when the previous one is done, and nothing after a result.
     */
    public volatile boolean decoding = false;
    public volatile boolean finished = false;
    public final QRCodeReader reader = new QRCodeReader();
    public final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");

        FrameLayout root = new FrameLayout(this);
        surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView hint = new TextView(this);
        hint.setText(R.string.kx_scan_hint);
        hint.setTextColor(0xFFFFFFFF);
        hint.setBackgroundColor(getResources().getColor(R.color.kx_scan_mask));
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 32, 0, 32);
        root.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        surfaceView.getHolder().addCallback(this);
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (Exception e) {
            LogUtil.error("KX_SCAN", "open camera", e);
        }
        if (camera == null) {
            UIUtil.showToastRes(R.string.kx_scan_camera_fail);
            finish();
            return;
        }
        if (surfaceReady) {
            startPreview(surfaceView.getHolder());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releaseCamera();
    }

    public final void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            LogUtil.error("KX_SCAN", "start preview", e);
            UIUtil.showToastRes(R.string.kx_scan_camera_fail);
            finish();
        }
    }

    public final void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Frames are NV21 (the preview default): the first width*height bytes are the luminance zxing
     * reads.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (decoding || finished || data == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decoding = true;
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                decoding = false;
                if (text != null) {
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deliver(text);
                        }
                    });
                }
            }
        });
    }

    /**
     * Text of the QR code in the frame, or null when none is found.
     */
    public final String decode(byte[] data, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result;
            synchronized (reader) {
                result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                reader.reset();
            }
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }

    public final void deliver(String text) {
        if (finished) {
            return;
        }
        finished = true;
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, text);
        setResult(RESULT_OK, data);
        finish();
    }
}
