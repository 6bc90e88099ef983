/*
 * Robolectric tests that drive the media page calls through the ltsdk plugin of a launched
 * MainActivity. Each test sends a nativeCall with a sign and JSON args and takes the activity the
 * driver starts for a result (picker, recorder, preview or hand-write pad). It then either feeds
 * back a made-up result or builds and runs that screen and returns the screen's own result, and
 * finally checks the answer the page gets. A MediaMetadataRetriever shadow stands in for the video
 * decoder. Each test launches the app in setUp and drops the SDK's static state in tearDown, so
 * the next test's Application sets the SDK up again.
 */
package com.norvaza.kuaixiao;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;
import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.capture.activity.AudioRecorderActivity;
import com.zalderia.blueprint.capture.activity.HandWriteActivity;
import com.zalderia.blueprint.capture.driver.impl.ChooseVideoDriver;
import com.zalderia.blueprint.capture.util.MediaPlayerCenter;
import com.zalderia.blueprint.capture.util.VoicePlayer;
import com.zalderia.blueprint.capture.util.VoiceSensorUtil;
import com.zalderia.blueprint.capture.util.WaterMarkUtil;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.util.FileProviderUtil;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Media jobs from the app's start: the page calls a driver, the driver starts a picker, recorder or
 * screen, and the test completes it with the result the real one returns (the app's own screens are
 * run and give their own result).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaJobsTest.VideoDecoder.class)
public class MediaJobsTest {

    /** The device's video decoder: every file reads as a 320x240 video of videoMs. */
    @Implements(MediaMetadataRetriever.class)
    public static class VideoDecoder extends ShadowMediaMetadataRetriever {
        /**
         * Static, so every retriever the app creates reports the same duration; tests set it
         * before the call that reads it, and it keeps its last value into later tests.
         */
        static long videoMs;

        /**
         * Duration comes from videoMs, width and height are fixed at 320 and 240, and any other
         * key reads as null.
         */
        @Implementation
        protected String extractMetadata(int key) {
            return key == MediaMetadataRetriever.METADATA_KEY_DURATION ? String.valueOf(videoMs)
                    : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? "320"
                    : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? "240" : null;
        }

        /**
         * A blank 320x240 frame for any time and option, so thumbnail code always gets a bitmap to
         * scale.
         */
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            return Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * JUnit makes a new test instance per method, so each test has its own harness, controller and
     * activity.
     */
    private final AppHarness h = new AppHarness();

    @Before
    public void setUp() {
        h.launch();
    }

    /**
     * Without reset, the SDK's singletons would keep the previous test's Application, folders and
     * listeners.
     */
    @After
    public void tearDown() {
        AppHarness.reset();
    }

    /** A page call left waiting for its answer. */
    private PluginResult[] start(String sign, String args) throws Exception {
        // Keeps the raw PluginResult rather than an Answer, so a test can also check that no
        // answer came at all; the slot stays null until sendPluginResult fills it. args must be
        // JSON object text, "{}" for none.
        final PluginResult[] result = new PluginResult[1];
        JSONObject data = new JSONObject().put("sign", sign).put("args", new JSONObject(args)).put("host", "");
        h.plugin().execute("nativeCall", new CordovaArgs(new JSONArray().put(data)),
                new CallbackContext("media" + System.nanoTime(), h.webView()) {
                    @Override
                    public void sendPluginResult(PluginResult r) {
                        result[0] = r;
                    }
                });
        // Lets the driver's posted work run, so its startActivityForResult or permission request
        // is recorded before the test looks for it.
        AppHarness.idle(100);
        return result;
    }

    private AppHarness.Answer answer(final PluginResult[] result) throws Exception {
        // Drives the main looper for up to 20 s and fails the test, rather than returning null, if
        // the page never got an answer.
        assertTrue("no answer", AppHarness.waitFor(() -> result[0] != null, 20000));
        return new AppHarness.Answer(result[0]);
    }

    private ShadowActivity.IntentForResult started() {
        // Each call takes the next recorded start off the shadow's queue, so a second call sees
        // only activities started since.
        ShadowActivity.IntentForResult started = shadowOf(h.activity).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        return started;
    }

    /** Completes a started activity as the real one does: its result reaches the page's onActivityResult. */
    private void finish(ShadowActivity.IntentForResult started, int code, Intent data) {
        // The shadow matches the intent to the request code recorded at start and calls
        // MainActivity's onActivityResult, which passes it on to the waiting driver; the idle lets
        // the driver finish its work.
        shadowOf(h.activity).receiveResult(started.intent, code, data);
        AppHarness.idle(100);
    }

    /** Runs the app's own screen that a driver started. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T screen(ShadowActivity.IntentForResult started) throws Exception {
        // The screen class comes from the started intent's component, and the screen is built with
        // that same intent so it reads the extras the driver put in; setup runs it through create,
        // start and resume.
        Class<T> type = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** The screen's own result handed back to the page. */
    private void closed(ShadowActivity.IntentForResult started, Activity screen) throws Exception {
        // Waits up to 10 s for the screen to finish itself, then passes its own result code and
        // data to the page as the system would.
        assertTrue("screen still open", AppHarness.waitFor(screen::isFinishing, 10000));
        finish(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Only the length matters here: the file holds the given number of zero bytes.
     */
    private File file(String name, int bytes) throws Exception {
        File file = new File(h.activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /**
     * A real JPEG of w by hgt pixels, so decoders can read its size back.
     */
    private File image(String name, int w, int hgt) throws Exception {
        File file = new File(h.activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, hgt, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The http-style local URL the page uses for a file.
     */
    private static String http(File file) {
        return FileUtil.path2HttpUri(file);
    }

    /**
     * Checks that the URL has the local-file prefix, then maps it back through a file URL to the
     * path on disk.
     */
    private static File local(String httpUrl) {
        assertTrue(httpUrl, httpUrl.startsWith(FileUtil.LOCAL_FILE_HTTP_PREFIX));
        return new File(Uri.parse(FileUtil.httpUrl2FileUrl(httpUrl)).getPath());
    }

    /**
     * Granted on the Application shadow, so later permission checks anywhere in the app see them.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void chooseImageCopiesPickedImagesAndMakesThumbnails() throws Exception {
        // maxCount 2 and thumbnailSize 100 go to the picker; the driver starts it with request
        // code 11002.
        PluginResult[] pending = start("chooseImage", "{\"maxCount\":2,\"thumbnailSize\":100}");
        ShadowActivity.IntentForResult picker = started();
        assertEquals(11002, picker.requestCode);
        LocalMedia picked = new LocalMedia();
        picked.setPath("content://media/external/images/media/1");
        picked.setCompressed(true);
        // The compressed path is what gets copied: a 400x300 JPEG.
        picked.setCompressPath(image("a.jpg", 400, 300).getPath());
        finish(picker, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(picked))));

        // localIds holds the copy in the configured image folder at its full 400 px width;
        // thumbnailUrls holds one scaled to the 100 px thumbnailSize.
        JSONObject value = answer(pending).json();
        File copy = local(value.getJSONArray("localIds").getString(0));
        File thumb = local(value.getJSONArray("thumbnailUrls").getString(0));
        assertEquals(LantuFileLocationConfig.newInstance().getImageFile(copy.getName()), copy);
        assertEquals(400, BitmapFactory.decodeFile(copy.getPath()).getWidth());
        assertEquals(100, BitmapFactory.decodeFile(thumb.getPath()).getWidth());

        // a user taps again later than the picker's 800 ms double-tap guard
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        // A second pick that the user cancels answers fail.
        pending = start("chooseImage", "{}");
        finish(started(), Activity.RESULT_CANCELED, null);
        assertEquals("fail", answer(pending).status);
    }

    @Test
    public void previewImageDeletesTheCurrentImageAndReturnsTheRemains() throws Exception {
        // Three small images, each turned into the URL form the page passes.
        String a = http(image("a.jpg", 40, 30)), b = http(image("b.jpg", 40, 30)), c = http(image("c.jpg", 40, 30));
        PluginResult[] pending = start("previewImage",
                new JSONObject().put("urls", new JSONArray(Arrays.asList(a, b, c))).put("current", b).put("enableDeletion", true).toString());
        ShadowActivity.IntentForResult started = started();
        assertEquals(11016, started.requestCode);
        Activity preview = screen(started);
        // current is b, the second of three, so the index reads 2/3; delete then drops b and back
        // closes the screen.
        assertEquals("2/3", ((TextView) preview.findViewById(R.id.bp_preview_index)).getText().toString());
        preview.findViewById(R.id.bp_preview_delete).performClick();
        preview.findViewById(R.id.bp_preview_back).performClick();
        closed(started, preview);
        // remains keeps the order of urls, with b gone: [a, c].
        assertEquals(new JSONArray(Arrays.asList(a, c)).toString(), answer(pending).json().getJSONArray("remains").toString());

        // A current that is not in urls fails at once with the not-in-array text, and no screen
        // starts.
        AppHarness.Answer notIn = h.call("previewImage", new JSONObject().put("urls", new JSONArray().put(a)).put("current", b));
        assertEquals("fail " + h.activity.getString(R.string.bp_preview_pic_not_in_array), notIn.toString());

        // without "current" the preview opens at the first image
        start("previewImage", new JSONObject().put("urls", new JSONArray().put(a).put(c)).toString());
        // With no current the first image is shown, so two urls read 1/2.
        assertEquals("1/2", ((TextView) screen(started()).findViewById(R.id.bp_preview_index)).getText().toString());
    }

    @Test
    public void previewImage2ReturnsTheDeletedIds() throws Exception {
        String a = http(image("a.jpg", 40, 30)), b = http(image("b.jpg", 40, 30));
        // current is a 0-based index, so 1 opens b; only b has a resourceId.
        PluginResult[] pending = start("previewImage2", "{\"images\":[{\"url\":\"" + a + "\"},{\"resourceId\":\"r2\",\"url\":\"" + b
                + "\"}],\"current\":1,\"enableDeletion\":true}");
        ShadowActivity.IntentForResult started = started();
        assertEquals(11022, started.requestCode);
        Activity preview = screen(started);
        preview.findViewById(R.id.bp_preview_delete).performClick();
        preview.findViewById(R.id.bp_preview_back).performClick();
        closed(started, preview);
        // Deleting b answers its resourceId, r2, in deleteIds.
        assertEquals("[\"r2\"]", answer(pending).json().getJSONArray("deleteIds").toString());
    }

    @Test
    public void watermarkWritesTimeAndAddressOfASavedPhoto() throws Exception {
        File photo = image("photo.jpg", 600, 400);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:06 07:08:09");
        // Degree, minute, second rationals: 39 + 54/60 + 7.2/3600 = 39.902 and 116 + 24/60 +
        // 21.6/3600 = 116.406, the numbers the second line must show.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "39/1,54/1,72/10");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "116/1,24/1,216/10");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        Uri source = Uri.fromFile(photo);

        // The TimeAddress text has three lines: the EXIF time as written, the coordinates in
        // decimal degrees, then the address the app finds for them.
        String[] lines = new WaterMarkUtil().buildWatermarkText(false, source, "TimeAddress").split("\n");
        assertEquals("2024:05:06 07:08:09", lines[0]);
        assertEquals("39.902,116.406", lines[1]);
        assertTrue(lines[2], lines[2].contains("东交民巷21号"));

        // The Edge style writes a new file and carries the source's DATETIME tag over to it.
        Uri marked = new WaterMarkUtil().addWatermark(false, h.activity, source, "Edge", "TimeAddress");
        assertNotEquals(source, marked);
        assertEquals("2024:05:06 07:08:09", new ExifInterface(marked.getPath()).getAttribute(ExifInterface.TAG_DATETIME));
        // Style No leaves the photo alone and hands back the source Uri itself.
        assertEquals(source, new WaterMarkUtil().addWatermark(false, h.activity, source, "No", "TimeAddress"));

        // the source's EXIF can't be read, so nothing is saved: the source comes back, not a missing file
        AccountManager.getInstance().addAccount(BpAccount.newInstanceFromUserId("zhangsan@0.blueprint"));
        Uri gone = Uri.fromFile(new File(h.activity.getCacheDir(), "gone.jpg"));
        // A file that does not exist still gives back its own Uri.
        assertEquals(gone, new WaterMarkUtil().addWatermark(false, h.activity, gone, "Edge", "UserInfo"));
    }

    @Test
    public void recordVideoAnswersTheRecordedFileWithSizeAndThumbnail() throws Exception {
        // With camera and microphone not granted, the driver first asks for both with request code
        // 12004.
        PluginResult[] denied = start("recordVideo", "{}");
        assertEquals(12004, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        h.activity.onRequestPermissionsResult(12004, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denying both answers fail and shows an alert dialog.
        assertEquals("fail", answer(denied).status);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PluginResult[] pending = start("recordVideo", "{\"thumbnailSize\":100,\"durationLimit\":10}");
        ShadowActivity.IntentForResult recorder = started();
        assertEquals(11013, recorder.requestCode);
        // The durationLimit arg reaches the recorder as EXTRA_DURATION_LIMIT; EXTRA_OUTPUT names
        // the file the recording must land in.
        assertEquals(10, recorder.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        File video = new File(recorder.intent.getStringExtra(MediaStore.EXTRA_OUTPUT));
        Activity camera = screen(recorder);
        // The first tap starts recording and the second stops it; the bytes written between them
        // stand for the camera's output.
        camera.findViewById(R.id.bp_recorder_start).performClick();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[4096]);      // what the camera gave
        }
        camera.findViewById(R.id.bp_recorder_start).performClick();
        closed(recorder, camera);

        JSONObject value = answer(pending).json();
        // url points at the EXTRA_OUTPUT file, size is its 4096 bytes, and the thumbnail is scaled
        // to the 100 px width.
        assertEquals(video, local(value.getString("url")));
        assertEquals(4096, value.getLong("size"));
        assertEquals(100, BitmapFactory.decodeFile(local(value.getString("thumbnailUrl")).getPath()).getWidth());
    }

    @Test
    public void chooseVideoCopiesThePickedVideo() throws Exception {
        // 12400 ms is within the 15 s durationLimit, and the answer gives it as 12.
        VideoDecoder.videoMs = 12400;
        File picked = file("clip.mp4", 2048);
        PluginResult[] pending = start("chooseVideo", "{\"thumbnailSize\":100,\"durationLimit\":15}");
        // the driver's own source choice, the dialog with a list: another screen's alert may have come since
        Dialog sourceChoice = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && ((AlertDialog) d).getListView() != null)
                .reduce((earlier, later) -> later).get();
        // Item 1 of the source list is the album; the driver then starts the picker with request
        // code 11023.
        shadowOf((AlertDialog) sourceChoice).clickOnItem(1);     // album, not camera
        ShadowActivity.IntentForResult album = started();
        assertEquals(11023, album.requestCode);
        // The picked video comes back as a FileProvider content URI, as a gallery would give it.
        finish(album, Activity.RESULT_OK, new Intent().setData(FileProviderUtil.getUriForFile(h.activity, picked)));

        JSONObject video = answer(pending).json().getJSONArray("videoInfos").getJSONObject(0);
        File copy = local(video.getString("url"));
        // The answer holds a copy at another path with the same 2048 bytes, and a thumbnail file
        // is made from the decoder's frame.
        assertNotEquals(picked, copy);
        assertEquals(2048, copy.length());
        assertEquals(2048, video.getLong("size"));
        assertEquals(12, video.getLong("duration"));
        assertTrue(local(video.getString("thumbnailUrl")).isFile());

        VideoDecoder.videoMs = 20000;
        // sourceType album skips the source dialog, so the picker starts at once; 20000 ms is over
        // the 15 s limit, so the answer is fail with the limit text filled with 15.
        pending = start("chooseVideo", "{\"sourceType\":[\"album\"],\"durationLimit\":15}");
        finish(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("fail " + h.activity.getString(R.string.bp_video_duration_extends_limit, "15"), answer(pending).toString());
    }

    @Test
    public void chooseVideoDialogSurvivesRecreation() throws Exception {
        // A bare FragmentActivity, not MainActivity, holds the driver's dialog fragment.
        ActivityController<FragmentActivity> page = Robolectric.buildActivity(FragmentActivity.class).setup();
        new ChooseVideoDriver.ChooseVideoDialogFragment(new ChooseVideoDriver()).show(page.get().getSupportFragmentManager(), "dialog");
        AppHarness.idle(10);
        // No asserts follow: the test passes when restoring and cancelling the dialog throw
        // nothing.
        page.recreate();        // rotated: the fragment manager restores the dialog
        ((DialogFragment) page.get().getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().cancel();
        AppHarness.idle(10);
    }

    @Test
    public void openVideoHandsTheFileToAPlayer() throws Exception {
        File video = file("movie.mp4", 10);
        assertEquals("success ", h.call("openVideo", new JSONObject().put("url", http(video))).toString());
        Intent view = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(FileProviderUtil.getUriForFile(h.activity, video), view.getData());

        // From here startActivity fails when no installed activity handles the intent, so
        // openVideo answers fail and shows the no-player toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("fail", h.call("openVideo", new JSONObject().put("url", http(video))).status);
        assertEquals(h.activity.getString(R.string.bp_no_play_video_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openVoiceRecorderAnswersTheRecordingsWithSizes() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        File old = file("old.m4a", 300);
        // The clip passed in urls is listed first, and a new recording is added after it.
        PluginResult[] pending = start("openVoiceRecorder", new JSONObject().put("urls", new JSONArray().put(http(old))).toString());
        ShadowActivity.IntentForResult started = started();
        assertEquals(11014, started.requestCode);
        AudioRecorderActivity recorder = screen(started);
        // The record button toggles: the first tap starts and sets recording, the second stops it;
        // done then closes the screen.
        recorder.findViewById(R.id.bp_audio_record).performClick();
        assertTrue(recorder.recording);
        try (FileOutputStream out = new FileOutputStream(recorder.recordingFile)) {
            out.write(new byte[700]);       // what the microphone gave
        }
        recorder.findViewById(R.id.bp_audio_record).performClick();
        recorder.findViewById(R.id.bp_audio_done).performClick();
        closed(started, recorder);

        JSONObject value = answer(pending).json();
        // urls keeps the passed clip first and the new recording second, and sizes gives their
        // byte counts, 300 and 700, in the same order.
        assertEquals(new JSONArray(Arrays.asList(http(old), http(recorder.recordingFile))).toString(), value.getJSONArray("urls").toString());
        assertEquals("[300,700]", value.getJSONArray("sizes").toString());
    }

    @Test
    public void openVoicePlayerShowsTheClipsToPlay() throws Exception {
        File clip = file("clip.m4a", 300);
        // openVoicePlayer answers success as soon as the player screen starts, without waiting for
        // it to close.
        assertEquals("success ", h.call("openVoicePlayer", new JSONObject().put("urls", new JSONArray().put(http(clip)))).toString());
        ShadowActivity.IntentForResult started = started();
        AudioRecorderActivity player = screen(started);
        // In player mode the record button is hidden.
        assertEquals(View.GONE, player.findViewById(R.id.bp_audio_record).getVisibility());
        // ShadowMediaPlayer only prepares a source it knows: this gives the clip a 1000 ms length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tapPlay(player);
        // A tap on the row plays it, a second tap stops it, and a tap after the file is deleted
        // shows the play-fail toast.
        assertEquals(MediaPlayerCenter.PlayState.Playing, VoicePlayer.getInstance().mediaPlayerCenter.getPlayState());

        tapPlay(player);
        assertEquals(MediaPlayerCenter.PlayState.Stopped, VoicePlayer.getInstance().mediaPlayerCenter.getPlayState());

        clip.delete();
        tapPlay(player);
        assertEquals(player.getString(R.string.bp_audio_play_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voicePlayerFollowsHeadsetsAndReleasesTheSensor() throws Exception {
        File clip = file("clip.m4a", 300);
        h.call("openVoicePlayer", new JSONObject().put("urls", new JSONArray().put(http(clip))));
        AudioRecorderActivity player = screen(started());
        // The sensor helper is taken from the screen, and the static Bluetooth adapter it uses is
        // set up as a connected headset before play starts.
        VoiceSensorUtil sensor = player.voiceSensorUtil;
        shadowOf(VoiceSensorUtil.bluetoothAdapter).setEnabled(true);
        shadowOf(VoiceSensorUtil.bluetoothAdapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tapPlay(player);
        assertTrue(sensor.isHeadsetInUse());
        // Losing the headset profile service clears the headset state.
        sensor.profileListener.onServiceDisconnected(BluetoothProfile.HEADSET);     // Bluetooth switched off
        assertFalse(sensor.isHeadsetInUse());

        // at the ear the screen goes black and playback ends; a wired headset is plugged in, then the phone moves away
        sensor.proximityScreen.onNear();
        tapPlay(player);
        VoiceSensorUtil.audioManager.setWiredHeadsetOn(true);
        sensor.headsetReceiver.onReceive(player, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        sensor.proximityScreen.onFar();
        // Once the phone moves away, the proximity listener is off and the headset receiver is
        // gone, so the sensor and receiver are released.
        assertFalse(sensor.proximityScreen.listening);
        assertNull(sensor.headsetReceiver);
    }

    private static void tapPlay(AudioRecorderActivity player) {
        ListView list = player.findViewById(R.id.bp_audio_list);
        // Robolectric does not lay out list rows by itself; populateItems makes them, and the
        // second child of the first row is the play control.
        shadowOf(list).populateItems();
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        // Lets the player's posted state changes run before the test reads the play state.
        AppHarness.idle(100);
    }

    @Test
    public void handWriteSavesTheSignature() throws Exception {
        // maxStars 5 sets the pad's rating range; the driver starts it with request code 11011.
        PluginResult[] pending = start("handWrite", "{\"maxStars\":5}");
        ShadowActivity.IntentForResult started = started();
        assertEquals(11011, started.requestCode);
        HandWriteActivity pad = screen(started);
        // OK on a blank board shows the empty toast and leaves the pad open.
        pad.findViewById(R.id.bp_handwrite_ok).performClick();
        assertEquals(pad.getString(R.string.bp_handwrite_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());

        View board = pad.findViewById(R.id.bp_handwrite_board);
        long t = SystemClock.uptimeMillis();
        // One stroke of down, move and up events, each at the same x and y: 10, 60 and 90.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_UP, 90}}) {
            board.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], e[1], 0));
        }
        ((RatingBar) pad.findViewById(R.id.bp_handwrite_stars)).setRating(4);
        pad.findViewById(R.id.bp_handwrite_ok).performClick();
        closed(started, pad);

        JSONObject value = answer(pending).json();
        // stars is the rating set on the bar, and the saved signature image is as wide as the
        // board view.
        assertEquals(4, value.getInt("stars"));
        File signature = local(value.getString("handWriteUrl"));
        assertEquals(board.getWidth(), BitmapFactory.decodeFile(signature.getPath()).getWidth());
    }

    @Test
    public void resultCodesOkCanceledAndOthers() throws Exception {
        PluginResult[] pending = start("handWrite", "{}");
        // Cancelling the pad answers fail.
        finish(started(), Activity.RESULT_CANCELED, null);
        assertEquals("fail", answer(pending).status);

        // previewImage closes with CANCELED as a plain success
        pending = start("previewImage", new JSONObject().put("urls", new JSONArray().put("a")).put("current", "a").toString());
        // previewImage treats CANCELED as a success with an empty object.
        finish(started(), Activity.RESULT_CANCELED, null);
        assertEquals("success {}", answer(pending).toString());

        // another code ends the call unanswered, and a later result finds nothing pending
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        pending = start("recordVideo", "{}");
        ShadowActivity.IntentForResult recorder = started();
        // RESULT_FIRST_USER ends the call without an answer, so the OK sent after it finds no
        // pending call and the slot stays null.
        finish(recorder, Activity.RESULT_FIRST_USER, null);
        finish(recorder, Activity.RESULT_OK, null);
        AppHarness.idle(300);
        assertNull(pending[0]);
    }
}
