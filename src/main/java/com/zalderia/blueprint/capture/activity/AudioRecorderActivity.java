package com.zalderia.blueprint.capture.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.blueprint.capture.capture.DefaultAudioCapture;
import com.zalderia.blueprint.capture.util.MediaPlayerCenter;
import com.zalderia.blueprint.capture.util.VoicePlayer;
import com.zalderia.blueprint.capture.util.VoiceSensorUtil;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 录音与语音播放 (openVoiceRecorder / openVoicePlayer)。
 * 入参: "urls" 已有录音的 file:// 地址 (可含 null), "option" 0 录音 / 1 只播放。
 * 录音时可新录、播放、删除, 完成时返回 (RESULT_OK) "pick_record": 列表中全部录音的 file:// 地址。
 * 播放由 VoicePlayer 进行, VoiceSensorUtil 在贴近耳朵时切到听筒并黑屏。
 */
public class AudioRecorderActivity extends Activity implements VoicePlayer.IVoicePlayerListener {

    public static final String EXTRA_URLS = "urls";
    public static final String EXTRA_OPTION = "option";
    public static final String RESULT_PICK_RECORD = "pick_record";

    /**
     * Either DefaultAudioCapture.OPTION_RECORD or another value; anything else is treated as
     * play-only.
     */
    public int option;
    /**
     * Addresses shown as rows, in order; the row position is also the index used for playback and
     * deletion.
     */
    public final List<String> urls = new ArrayList<>();
    /**
     * 本界面新录的文件: 删除或取消时一并删掉文件
     */
    public final Set<String> newRecordings = new HashSet<>();

    /**
     * Non-null only between startRecording and releaseRecorder.
     */
    public MediaRecorder recorder;
    public File recordingFile;
    public boolean recording;
    public long startTime;
    /**
     * Row currently playing, or -1 when nothing plays; set only from VoicePlayer callbacks.
     */
    public int playingIndex = -1;

    public VoiceSensorUtil voiceSensorUtil;
    public RecordAdapter adapter;
    public TextView emptyView;
    public TextView timerView;
    public Button recordButton;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every second while recording, and stops on its next run once recording is
     * false.
     */
    public final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                return;
            }
            // E.g. 125 seconds elapsed gives "02:05"; minutes are not capped at 59.
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            timerView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bp_audio_recorder);

        Intent intent = getIntent();
        option = intent.getIntExtra(EXTRA_OPTION, DefaultAudioCapture.OPTION_RECORD);
        String[] given = intent.getStringArrayExtra(EXTRA_URLS);
        if (given != null) {
            for (String url : given) {
                // Null and empty entries from the caller are dropped, so list indices refer only
                // to usable addresses.
                if (!TextUtils.isEmpty(url)) {
                    urls.add(url);
                }
            }
        }
        boolean recordMode = option == DefaultAudioCapture.OPTION_RECORD;

        ((TextView) findViewById(R.id.bp_audio_title)).setText(recordMode ? R.string.bp_audio_record_title : R.string.bp_audio_play_title);
        emptyView = (TextView) findViewById(R.id.bp_audio_empty);
        timerView = (TextView) findViewById(R.id.bp_audio_timer);
        recordButton = (Button) findViewById(R.id.bp_audio_record);
        recordButton.setVisibility(recordMode ? View.VISIBLE : View.GONE);
        timerView.setVisibility(recordMode ? View.VISIBLE : View.GONE);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });
        View doneView = findViewById(R.id.bp_audio_done);
        doneView.setVisibility(recordMode ? View.VISIBLE : View.GONE);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        findViewById(R.id.bp_audio_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        adapter = new RecordAdapter();
        ((ListView) findViewById(R.id.bp_audio_list)).setAdapter(adapter);
        updateEmpty();

        // The proximity sensor stays enabled for the whole screen; acquire and release follow
        // playback in onVoiceStateChanged.
        voiceSensorUtil = new VoiceSensorUtil(this, null).attachBlackScreen(this);
        voiceSensorUtil.setSensorEnabled(true);
        // Must be paired with removeListener in onDestroy, since the player is a shared instance.
        VoicePlayer.getInstance().addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends a recording in progress so its file is kept as a row rather than
        // left open.
        if (recording) {
            stopRecording();
        }
        VoicePlayer.getInstance().stop();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(ticker);
        VoicePlayer.getInstance().removeListener(this);
        VoicePlayer.getInstance().stop();
        voiceSensorUtil.release();
        releaseRecorder();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public void onVoiceStateChanged(final long voiceId, Bundle extras, final MediaPlayerCenter.PlayState state) {
        // The callback may arrive off the main thread, while the adapter and views must be changed
        // on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == MediaPlayerCenter.PlayState.Playing) {
                    // togglePlay passes the row index as the voice id, so it is cast back to a row
                    // index here.
                    playingIndex = (int) voiceId;
                    voiceSensorUtil.acquire();
                } else {
                    playingIndex = -1;
                    // Any state other than Playing, including Error, clears the playing row.
                    voiceSensorUtil.releaseWhenHidden();
                    if (state == MediaPlayerCenter.PlayState.Error) {
                        UIUtil.showToast(R.string.bp_audio_play_fail);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    public static File toFile(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : null;
        return path == null ? null : new File(path);
    }

    /**
     * 播放第 index 条; 正在播放它时停止。
     */
    public final void togglePlay(int index) {
        if (playingIndex == index) {
            VoicePlayer.getInstance().stop();
            return;
        }
        // Playback is refused while recording; stopping the current clip above is still allowed.
        if (recording) {
            return;
        }
        File file = toFile(urls.get(index));
        if (file == null || !file.isFile()) {
            UIUtil.showToast(R.string.bp_audio_play_fail);
            return;
        }
        // Picks speaker or earpiece from the proximity sensor before playback starts.
        voiceSensorUtil.switchAudioOutput();
        VoicePlayer.getInstance().play(index, file, null);
    }

    public final void delete(int index) {
        // Playback is stopped first because removing a row shifts later indices, and playingIndex
        // would then point at the wrong clip.
        if (playingIndex >= 0) {
            VoicePlayer.getInstance().stop();
        }
        String url = urls.remove(index);
        // Only files recorded on this screen are deleted from disk; files passed in by the caller
        // are just removed from the list.
        if (newRecordings.remove(url)) {
            File file = toFile(url);
            if (file != null) {
                file.delete();
            }
        }
        adapter.notifyDataSetChanged();
        updateEmpty();
    }

    public final void startRecording() {
        if (playingIndex >= 0) {
            VoicePlayer.getInstance().stop();
        }
        String guid = GuidController.newGuid();
        // A fresh guid gives each recording its own file, so earlier clips are never overwritten.
        recordingFile = LantuFileLocationConfig.newInstance().getFile(guid, guid + ".m4a");
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingFile.getPath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // On any setup failure the half-built recorder and its empty file are discarded and
            // the state stays not recording.
            ExceptionHandler.getInstance().handle(e);
            releaseRecorder();
            recordingFile.delete();
            UIUtil.showToast(R.string.bp_audio_record_fail);
            return;
        }
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        recordButton.setText(R.string.bp_audio_record_stop);
        handler.post(ticker);
    }

    /**
     * 停止录音, 有效的录音加到列表末尾。
     */
    public final void stopRecording() {
        if (!recording) {
            return;
        }
        // Cleared before stopping so the ticker ends and a second call returns at once.
        recording = false;
        handler.removeCallbacks(ticker);
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // 刚开始就停止时没有有效数据
            ok = false;
        }
        releaseRecorder();
        recordButton.setText(R.string.bp_audio_record_start);
        timerView.setText("");
        // Only a recording that stopped cleanly is added as a row and marked as new.
        if (ok) {
            String url = Uri.fromFile(recordingFile).toString();
            urls.add(url);
            newRecordings.add(url);
            adapter.notifyDataSetChanged();
            updateEmpty();
        } else {
            recordingFile.delete();
        }
    }

    public final void releaseRecorder() {
        if (recorder != null) {
            // reset before release returns the recorder to its idle state; nulling it lets
            // releaseRecorder run again without effect.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    public final void finishWithResult() {
        // A recording in progress is stopped first so it is included in the result.
        if (recording) {
            stopRecording();
        }
        Intent data = new Intent();
        // Returns both the given and the newly recorded addresses, in row order, and keeps the new
        // files on disk.
        data.putExtra(RESULT_PICK_RECORD, urls.toArray(new String[0]));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * 取消: 本次新录的文件都删掉。
     */
    public final void cancel() {
        if (recording) {
            stopRecording();
        }
        // Deletes every file recorded on this screen, including ones the user kept, since the
        // caller gets no result to use them.
        for (String url : newRecordings) {
            File file = toFile(url);
            if (file != null) {
                file.delete();
            }
        }
        newRecordings.clear();
        setResult(RESULT_CANCELED);
        finish();
    }

    public final void updateEmpty() {
        emptyView.setVisibility(urls.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public final int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * 每行: 名称与大小、播放/停止、(录音时) 删除。
     */
    public class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public Object getItem(int position) {
            return urls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is built on every call and convertView is not reused, so the play label
            // always reflects the current playingIndex.
            LinearLayout row = new LinearLayout(AudioRecorderActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(4), dp(8), dp(4));

            File file = toFile(urls.get(position));
            // Size shows as 0 when the address is not a local file; rows are numbered from 1.
            String size = Formatter.formatShortFileSize(AudioRecorderActivity.this, file != null ? file.length() : 0);
            TextView name = new TextView(AudioRecorderActivity.this);
            name.setText(getString(R.string.bp_audio_item, position + 1, size));
            name.setTextColor(getResources().getColor(R.color.bp_media_text));
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Button play = new Button(AudioRecorderActivity.this);
            play.setText(playingIndex == position ? R.string.bp_media_stop : R.string.bp_media_play);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlay(position);
                }
            });
            row.addView(play);

            // The delete button is added only in record mode, so play-only screens cannot change
            // the list.
            if (option == DefaultAudioCapture.OPTION_RECORD) {
                Button delete = new Button(AudioRecorderActivity.this);
                delete.setText(R.string.bp_media_delete);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delete(position);
                    }
                });
                row.addView(delete);
            }
            return row;
        }
    }
}
