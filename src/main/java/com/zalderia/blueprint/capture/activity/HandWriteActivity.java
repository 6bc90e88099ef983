/*
 * Signature screen: the user draws on a SignatureView, optionally gives a star rating, and on
 * confirm the drawing is saved as a PNG and returned as an http address with the star count.
 * Saving runs on an io thread and delivers the result on the main thread, with a saving flag
 * blocking repeated taps until it fails or the screen finishes. The saved image gets an EXIF
 * DateTime first, and a watermark is added afterwards unless the mode is "No", in which case the
 * watermarked file replaces the plain one.
 */
package com.zalderia.blueprint.capture.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;

import com.zalderia.blueprint.capture.util.ImageCompressUtil;
import com.zalderia.blueprint.capture.util.WaterMarkUtil;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.util.BitmapUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.ProgressDialogHelper;
import com.zalderia.blueprint.util.UIUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 手写签名 (handWrite): 在白板上签名, 可选打分, 完成时把签名存成图片 (按需加水印)。
 * 入参: "watermarkMode" 水印位置 ("No"/"Edge"/"Full"), "watermarkContent" 水印内容 ("TimeAddress"/"UserInfo"/"All"),
 * "maxStars" 星数 (0 不打分)。
 * 返回 (RESULT_OK): "handWriteUrl" 签名图片的 http 地址, "stars" 所打的星数 (不打分时为 0)。
 */
public class HandWriteActivity extends Activity {

    public static final String EXTRA_WATERMARK_MODE = "watermarkMode";
    public static final String EXTRA_WATERMARK_CONTENT = "watermarkContent";
    public static final String EXTRA_MAX_STARS = "maxStars";
    public static final String RESULT_HAND_WRITE_URL = "handWriteUrl";
    public static final String RESULT_STARS = "stars";

    /**
     * Null extras fall back to "No" and "TimeAddress" in onCreate, so these are never null after
     * it.
     */
    public String watermarkMode;
    public String watermarkContent;
    /**
     * Zero or less means no rating; the rating bar is then left as the layout defines it and 0 is
     * returned.
     */
    public int maxStars;

    public SignatureView board;
    public RatingBar ratingBar;
    /**
     * True from the start of a save until it fails; on success the screen finishes instead.
     */
    public boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bp_hand_write);

        Intent intent = getIntent();
        watermarkMode = intent.getStringExtra(EXTRA_WATERMARK_MODE);
        if (watermarkMode == null) {
            watermarkMode = "No";
        }
        watermarkContent = intent.getStringExtra(EXTRA_WATERMARK_CONTENT);
        if (watermarkContent == null) {
            watermarkContent = "TimeAddress";
        }
        maxStars = intent.getIntExtra(EXTRA_MAX_STARS, 0);

        board = (SignatureView) findViewById(R.id.bp_handwrite_board);
        ratingBar = (RatingBar) findViewById(R.id.bp_handwrite_stars);
        if (maxStars > 0) {
            ratingBar.setNumStars(maxStars);
            ratingBar.setMax(maxStars);
            ratingBar.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.bp_handwrite_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.bp_handwrite_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                board.clear();
            }
        });
        findViewById(R.id.bp_handwrite_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * 保存签名 (加水印时要定位, 所以在后台进行), 成功后返回结果。
     */
    public final void save() {
        if (saving) {
            return;
        }
        // A board with no strokes cannot be saved, so an empty result is never returned.
        if (board.isEmpty()) {
            UIUtil.showToast(R.string.bp_handwrite_empty);
            return;
        }
        saving = true;
        // The bitmap is drawn on the main thread from the view before work moves to the io thread.
        final Bitmap bitmap = board.getSignatureBitmap();
        // Rounded to a whole star, e.g. a rating of 3.5 returns 4.
        final int stars = maxStars > 0 ? Math.round(ratingBar.getRating()) : 0;
        final ProgressDialogHelper dialog = new ProgressDialogHelper(this);
        dialog.setCancelable(false);
        dialog.show();

        // saveSignature runs on an io thread and the result is handled on the main thread, where
        // the dialog and result intent are touched.
        Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return saveSignature(bitmap);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<String>() {
                    @Override
                    public void onSuccess(String url) {
                        dialog.dismiss();
                        Intent data = new Intent();
                        data.putExtra(RESULT_HAND_WRITE_URL, url);
                        data.putExtra(RESULT_STARS, stars);
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onError(Throwable error) {
                        ExceptionHandler.getInstance().handle(error);
                        dialog.dismiss();
                        // Cleared only on failure so the user can try again.
                        saving = false;
                        UIUtil.showToast(R.string.bp_handwrite_save_fail);
                    }
                });
    }

    /**
     * 签名存为 PNG, 写入签名时间 (EXIF DateTime, 水印的时间行取自它), 需要时加水印。返回图片的 http 地址。
     */
    public final String saveSignature(Bitmap bitmap) throws IOException {
        File file = LantuFileLocationConfig.newInstance().getImageFile(GuidController.newGuid());
        try {
            BitmapUtil.saveBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
        } finally {
            // Recycled in a finally block so the bitmap is freed whether or not the PNG write
            // succeeds; it is not used afterwards.
            bitmap.recycle();
        }
        Uri uri = Uri.fromFile(file);

        // EXIF DateTime uses this colon-separated date layout.
        String dateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date());
        try {
            ImageCompressUtil.writeExifAttributes(uri, Collections.singletonMap(ExifInterface.TAG_DATETIME, dateTime));
        } catch (IOException e) {
            // 没有时间也能保存签名, 只是水印少了时间行
            ExceptionHandler.getInstance().handle(e);
        }

        if (!"No".equals(watermarkMode)) {
            Uri watermarked = new WaterMarkUtil().addWatermark(true, this, uri, watermarkMode, watermarkContent);
            // The plain file is removed only when watermarking produced a different file; a null
            // result or the same address keeps the unwatermarked image.
            if (watermarked != null && !watermarked.equals(uri)) {
                file.delete();
                uri = watermarked;
            }
        }
        // Converted so the page receives an address it can load.
        return FileUtil.fileUrl2HttpUrl(uri.toString());
    }

    /**
     * 签名板: 手指划过的轨迹画成黑色线条。
     */
    public static class SignatureView extends View {
        /**
         * Round caps and joins with a 3 dp stroke width make the line look the same at every
         * screen density.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path path = new Path();
        /**
         * Set by any drawn segment or finished touch, cleared only by clear.
         */
        public boolean empty = true;
        /**
         * Last touch point, used as the control point for the next smoothed segment.
         */
        public float lastX;
        public float lastY;

        public SignatureView(Context context) {
            this(context, null);
        }

        public SignatureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (getParent() != null) {
                        // Stops an enclosing scrolling container from taking over the gesture
                        // mid-stroke.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    path.moveTo(x, y);
                    lastX = x;
                    lastY = y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Points batched between move events are drawn too, so fast strokes follow the
                    // finger instead of cutting corners.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    lineTo(x, y);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    // 只点一下也留下一个点
                    path.lineTo(x + 0.1f, y + 0.1f);
                    empty = false;
                    invalidate();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        public final void lineTo(float x, float y) {
            // Curves to the midpoint using the previous point as control, e.g. last (0,0) and new
            // (10,4) end the curve at (5,2), which smooths the line.
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            empty = false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        public void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        public boolean isEmpty() {
            return empty;
        }

        /**
         * 白底黑字的签名图, 与签名板一样大。
         */
        public Bitmap getSignatureBitmap() {
            // Sizes are clamped to at least 1 because Bitmap.createBitmap rejects zero sizes,
            // which a board not yet laid out would have.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new ARGB_8888 bitmap starts transparent, so white is painted first to keep the
            // saved signature on a white background.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
