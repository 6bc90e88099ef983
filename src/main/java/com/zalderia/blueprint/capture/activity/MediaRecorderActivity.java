/*
 * Records a video from the default back camera into a file, previewed on a SurfaceView, and
 * returns the file to the caller. onCreate reads the output path and time limit and asks for
 * camera and microphone permission if needed. The camera is opened from surfaceCreated or, once
 * permission arrives, from onRequestPermissionsResult. The button toggles startRecording and
 * stopRecording, and a per-second ticker shows elapsed time while the shared recording flag is
 * set. stopRecording(true) returns the file and finishes. cancel and the back key stop without
 * keeping anything.
 */
package com.zalderia.blueprint.capture.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.UIUtil;

import java.io.File;
import java.util.Locale;

/**
 * 录制视频 (recordVideo / chooseVideo 的录制): 后置摄像头预览, 点按开始、再点停止。
 * 入参: MediaStore.EXTRA_OUTPUT 输出文件路径 (String), MediaStore.EXTRA_DURATION_LIMIT 最长秒数 (0 不限)。
 * 返回 (RESULT_OK): data 为输出文件的 file:// Uri, 并带回 EXTRA_OUTPUT 路径; 取消或失败为 RESULT_CANCELED。
 */
public class MediaRecorderActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Request code for the camera and microphone request in onCreate; onRequestPermissionsResult
     * ignores any other code.
     */
    public static final int REQUEST_PERMISSIONS = 1;

    public String outputPath;
    /**
     * Limit in seconds from EXTRA_DURATION_LIMIT; 0 or below sets no limit on the recorder.
     */
    public int durationLimit;

    public SurfaceHolder surfaceHolder;
    public Camera camera;
    public MediaRecorder recorder;
    /**
     * True only between a successful recorder.start() and the next stop or cancel; the button,
     * onPause, the ticker and stopRecording all branch on it.
     */
    public boolean recording;
    /**
     * elapsedRealtime at start, so the shown time is unaffected by changes to the wall clock.
     */
    public long startTime;

    public TextView timeView;
    public Button startButton;

    /**
     * Main-looper handler, so the ticker updates the TextView on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                return;
            }
            // Example: 125 s elapsed gives "02:05"; minutes are not capped, so 6000 s shows
            // "100:00".
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            timeView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            // Reschedules itself each second; the chain ends when recording is false or the
            // callbacks are removed.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bp_media_recorder);

        outputPath = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
        if (TextUtils.isEmpty(outputPath)) {
            // Without a caller path, a new mp4 path is built from a fresh GUID.
            outputPath = LantuFileLocationConfig.newInstance().getVideoFileByExt(GuidController.newGuid(), "mp4").getPath();
        }
        durationLimit = getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0);

        timeView = (TextView) findViewById(R.id.bp_recorder_time);
        startButton = (Button) findViewById(R.id.bp_recorder_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    stopRecording(true);
                } else {
                    startRecording();
                }
            }
        });
        findViewById(R.id.bp_recorder_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.bp_recorder_preview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // The SDK check guards requestPermissions, which exists only from API 23; the answer
        // arrives in onRequestPermissionsResult.
        if (!hasPermissions() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSIONS);
        }
    }

    public final boolean hasPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Both permissions are needed; missing either counts as no permission.
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Re-checks the granted state instead of reading grantResults; a refusal shows a toast and
        // ends with RESULT_CANCELED.
        if (hasPermissions()) {
            openCamera();
        } else {
            UIUtil.showToast(R.string.bp_no_camera_record_permission);
            cancel();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera waits for the surface because its preview is bound to this holder; while
        // permission is pending, the permission callback opens it instead.
        if (hasPermissions()) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // With the surface gone the preview target is invalid, so the camera is released;
        // surfaceCreated opens it again.
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 离开界面时保留已录下的内容并返回
        if (recording) {
            // Leaving the screen mid-recording keeps the clip: the result is delivered and the
            // activity finishes.
            stopRecording(true);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(ticker);
        releaseRecorder();
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    public final void openCamera() {
        // Early return lets surfaceCreated, the permission callback and startRecording all call
        // this without opening twice.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() with no id opens the first back-facing camera and returns null when
            // there is none.
            camera = Camera.open();
            if (camera == null) {
                throw new RuntimeException("no back camera");
            }
            // Rotates the preview 90 degrees for portrait; setOrientationHint(90) below tags the
            // file the same way.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            releaseCamera();
            UIUtil.showToast(R.string.bp_recorder_fail);
            cancel();
        }
    }

    public final void startRecording() {
        if (camera == null) {
            openCamera();
            // openCamera failed and has already called cancel, so there is nothing to record with.
            if (camera == null) {
                return;
            }
        }
        File file = new File(outputPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Any earlier file at the path is removed before the recorder writes there.
        if (file.exists()) {
            file.delete();
        }
        try {
            recorder = new MediaRecorder();
            // unlock hands the camera to MediaRecorder. The steps follow MediaRecorder's setup
            // order: camera, sources, then format and encoders, output file, prepare, start.
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            setOutputProfile(recorder);
            recorder.setOutputFile(outputPath);
            recorder.setOrientationHint(90);
            if (durationLimit > 0) {
                // Seconds to milliseconds: a limit of 15 becomes 15000.
                recorder.setMaxDuration(durationLimit * 1000);
            }
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        // Hitting the limit is handled like pressing stop: the file is returned
                        // and the activity finishes.
                        stopRecording(true);
                    }
                }
            });
            recorder.setPreviewDisplay(surfaceHolder.getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            // The recorder is dropped and recording stays false, so the button can start another
            // attempt.
            releaseRecorder();
            UIUtil.showToast(R.string.bp_recorder_fail);
            return;
        }
        // The state changes only after start() succeeded.
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        startButton.setText(R.string.bp_recorder_stop);
        handler.post(ticker);
    }

    /**
     * 设备的高质量配置; 取不到时用 MPEG-4 / H.264 / AAC。
     */
    public final void setOutputProfile(MediaRecorder recorder) {
        CamcorderProfile profile = null;
        try {
            // hasProfile and get refer to the default camera; a RuntimeException there is treated
            // as no profile.
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            }
        } catch (RuntimeException e) {
            profile = null;
        }
        if (profile != null) {
            // setProfile sets format, encoders, frame size, frame rate and bit rates at once.
            recorder.setProfile(profile);
        } else {
            // The fallback sets only container and codecs, leaving size and rates to the
            // recorder's defaults.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
    }

    /**
     * 停止录制。录下的文件有效且 deliver 时返回结果并结束界面。
     */
    public final void stopRecording(boolean deliver) {
        // Repeat calls from the button, onPause or the max-duration listener do nothing once
        // recording is false.
        if (!recording) {
            return;
        }
        recording = false;
        handler.removeCallbacks(ticker);
        boolean ok = true;
        try {
            // stop() throws RuntimeException when no valid data was captured, such as a stop right
            // after start.
            recorder.stop();
        } catch (RuntimeException e) {
            // 刚开始就停止时没有有效数据
            ok = false;
        }
        releaseRecorder();
        if (camera != null) {
            try {
                // lock takes the camera back from MediaRecorder so the preview and a later
                // recording can use it again.
                camera.lock();
            } catch (RuntimeException e) {
                ExceptionHandler.getInstance().handle(e);
            }
        }
        startButton.setText(R.string.bp_recorder_start);

        File file = new File(outputPath);
        if (!ok) {
            // An empty recording is deleted and the activity stays open for another try.
            file.delete();
            return;
        }
        if (deliver) {
            Intent data = new Intent();
            data.setData(Uri.fromFile(file));
            data.putExtra(MediaStore.EXTRA_OUTPUT, outputPath);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public final void cancel() {
        // When not recording, it only sets RESULT_CANCELED and finishes.
        if (recording) {
            recording = false;
            handler.removeCallbacks(ticker);
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // 放弃的录制, 结果不要了
            }
            releaseRecorder();
            // The partial file is deleted because the caller gets no result.
            new File(outputPath).delete();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    public final void releaseRecorder() {
        if (recorder != null) {
            // Nulling the field makes later calls from stop, failure and onDestroy no-ops.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    public final void releaseCamera() {
        if (camera != null) {
            try {
                // stopPreview throws if the preview never started; the camera is released either
                // way.
                camera.stopPreview();
            } catch (RuntimeException e) {
                // 预览未开始
            }
            camera.release();
            camera = null;
        }
    }
}
