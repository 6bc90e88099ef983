/*
 * Checks Android-dependent helpers: JsonUtil's handling of org.json values and of text it cannot
 * parse, ThreadUtil.execute's hand-over from a worker thread to the main thread, and the paths
 * LantuFileLocationConfig builds after init. packageFile reads a single entry out of the bundled
 * H5 package zip in the assets, so the parsing checks run on the real dataModel.json. tearDown
 * resets the harness after each test.
 */
package com.zalderia.blueprint.util;

import android.net.Uri;
import android.os.Looper;

import com.norvaza.kuaixiao.AppHarness;
import com.zalderia.blueprint.apppackage.model.AppDataModelInfo;
import com.zalderia.blueprint.datamanager.protocol.model.QueryStatisticsDataResponse;
import com.zalderia.blueprint.util.inter.Consumer;
import com.zalderia.blueprint.util.inter.Producer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Scanner;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Rules the jobs rest on that need Android: JsonUtil, ThreadUtil's hand-over, the file layout. */
@RunWith(RobolectricTestRunner.class)
public class HelperAndroidRulesTest {

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    @Test
    public void jsonUtilRoundTrips() throws Exception {
        // org.json values inside beans and maps are written as JSON and read back into their fields
        QueryStatisticsDataResponse response = new QueryStatisticsDataResponse();
        response.setData(new JSONArray("[{\"n\":1}]"));
        String text = JsonUtil.toJson(response);
        assertTrue(text, text.contains("\"data\":[{\"n\":1}]"));
        // Reading back gives a JSONArray again, not only text.
        assertEquals(1, JsonUtil.fromJson(text, QueryStatisticsDataResponse.class).getData().getJSONObject(0).getInt("n"));
        assertEquals("{\"o\":{\"a\":[true]}}",
                JsonUtil.toJson(Collections.singletonMap("o", new JSONObject("{\"a\":[true]}"))));
        // an IJsonEncode class reads itself: the bundled package's dataModel.json
        String dataModel = packageFile("dataModel.json");
        AppDataModelInfo info = JsonUtil.fromJson(dataModel, AppDataModelInfo.class);
        assertEquals("kx_customer", info.getModels().get(0).getModelId());
        // The first model of the bundled package has four properties.
        assertEquals(4, info.getModels().get(0).getProperties().size());
        // text it can't parse gives null
        assertNull(JsonUtil.fromJson("{not json", QueryStatisticsDataResponse.class));
        // Truncated JSON gives null also for a class that reads itself.
        assertNull(JsonUtil.fromJson("{\"models\":", AppDataModelInfo.class));
        assertNull(JsonUtil.toJSONObject("<html>"));
    }

    /** A file of the bundled H5 package. */
    static String packageFile(String name) throws Exception {
        try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("app/1.zip"))) {
            // Entries are compared by their full name within the zip, so `name` must be the
            // entry's path; with no match the method returns null.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) {
                    // A ZipInputStream reads only the current entry, and the "\A" delimiter makes
                    // next() return all of it.
                    return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                }
            }
        }
        return null;
    }

    @Test
    public void executeHandsTheResultToTheUiThread() throws Exception {
        final Thread[] threads = new Thread[2];
        // "none" marks a slot as not yet answered; it differs from null, so a null result can be
        // told apart from no answer.
        final Object[] got = {"none", "none"};
        ThreadUtil.execute(new Producer<String>() {
            @Override
            public String produce() {
                threads[0] = Thread.currentThread();
                return "made";
            }
        }, new Consumer<String>() {
            @Override
            public void accept(String s) {
                threads[1] = Thread.currentThread();
                got[0] = s;
            }
        });
        ThreadUtil.execute(new Producer<String>() {
            @Override
            public String produce() {
                // Checks what the consumer receives when the producer throws.
                throw new IllegalStateException("producer fails");
            }
        }, new Consumer<String>() {
            @Override
            public void accept(String s) {
                got[1] = s;
            }
        });
        // The check compares references with the same "none" literal, so any value the consumer
        // stores, including null, ends the wait.
        assertTrue(AppHarness.waitFor(() -> got[0] != "none" && got[1] != "none", 5000));
        assertEquals("made", got[0]);
        // The producer ran off the main thread, and the consumer on the main thread.
        assertTrue(threads[0] != Looper.getMainLooper().getThread());
        assertSame(Looper.getMainLooper().getThread(), threads[1]);
        // a failed producer still answers, with null
        assertNull(got[1]);
    }

    @Test
    public void fileLayoutFollowsInit() {
        File base = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x");
        // With this base and root "r", every path below is under base/r.
        LantuFileLocationConfig.init(RuntimeEnvironment.getApplication(), base.getPath(), "r");
        LantuFileLocationConfig config = LantuFileLocationConfig.newInstance();
        // Per user, application folders take the user id as an extra level.
        config.setAppFileStorageDistinguishByUser(true);
        File root = new File(base, "r");
        assertEquals(new File(root, "config/bp_config.db").getPath(), config.getConfigDB());
        assertEquals(new File(root, "log").getPath(), config.getLogDir());
        String appDir = config.getApplicationDir("u1@d1", "shop@d1#s1");
        assertEquals(new File(root, "app/u1@d1/shop@d1#s1").getPath(), appDir);
        // getApplicationDir also creates the folder.
        assertTrue(new File(appDir).isDirectory());
        // the home URL leads back to the version's index.html (MainActivity.loadUrl reads it so)
        assertEquals(new File(appDir, "3/index.html").getPath(),
                Uri.parse(config.getAppHomeUrl("u1@d1", "shop@d1#s1", 3)).getPath());
        // Videos go under file/<guid>/ with the extension kept.
        assertEquals(new File(root, "file/g1/g1.mp4"), config.getVideoFileByExt("g1", "mp4"));
        // A thumbnail's name is the guid, then "_thumb", then the size.
        assertEquals(new File(root, "image/g1_thumb200"), config.getThumbnailFile("g1", 200));
        // not per user (as the app sets it), and init's defaults
        config.setAppFileStorageDistinguishByUser(false);
        // Without per-user storage, the user id drops out of the path.
        assertEquals(new File(root, "app/shop@d1#s1").getPath(), config.getApplicationDir("u1@d1", "shop@d1#s1"));
        // With a null base and root, files go under the app's files folder in "blueprint".
        LantuFileLocationConfig.init(RuntimeEnvironment.getApplication(), null, null);
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "blueprint/log").getPath(),
                LantuFileLocationConfig.newInstance().getLogDir());
    }
}
