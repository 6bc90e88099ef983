/*
 * Exercises drivers that work with files under LantuFileLocationConfig's directories, with the
 * logged-in user and the app record, and with signs that only a host could serve. Answers that
 * name a file carry a URI string, which file() turns back into a File so the test can read the
 * bytes. Drivers that open a chooser use h.start, and the chooser is answered before await.
 * login() goes through the app's server and waits until it has finished, so the user-dependent
 * drivers can be checked both before and after it.
 */
package com.norvaza.kuaixiao.drivers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norvaza.kuaixiao.AppHarness;
import com.norvaza.kuaixiao.AppHarness.Answer;
import com.norvaza.kuaixiao.FlavorAppConfig;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.database.AppConfigModel;
import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.util.LantuFileLocationConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Files, the logged-in user and app, and the host's functions. */
@RunWith(RobolectricTestRunner.class)
public class FileAndAppDriversTest extends DriverTestBase {

    /**
     * A base64 PNG image, which saveDataURL is expected to store as exactly its decoded bytes.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private static File file(JSONObject answer, String key) throws Exception {
        return new File(Uri.parse(answer.getString(key)).getPath());
    }

    @Test
    public void saveDataURL() throws Exception {
        // guid names the saved file, and the answer's url points at it.
        File saved = file(ok("saveDataURL", "{\"guid\":\"sign01\",\"dataURL\":\"data:image/png;base64," + PNG + "\"}"), "url");
        assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), Files.readAllBytes(saved.toPath()));
        // A guid holding a parent-directory step is refused with 参数错误 rather than written.
        fails("saveDataURL", "{\"guid\":\"../sign01\",\"dataURL\":\"data:image/png;base64," + PNG + "\"}", "参数错误");
    }

    @Test
    public void fileExist() throws Exception {
        // The image is put where the driver looks for resource res42. mkdirs is needed because the
        // image directory need not exist on a fresh test filesystem.
        File image = LantuFileLocationConfig.newInstance().getImageFile("res42");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[2048]);
        JSONObject found = ok("fileExist", "{\"resourceId\":\"res42\"}");
        assertTrue(found.getBoolean("exist"));
        // totalSize is the file's length, the 2048 bytes written above, and status is 1 when the
        // file is present.
        assertEquals(2048, found.getLong("totalSize"));
        assertEquals(1, found.getInt("status"));

        // res43 was never written, yet the call still succeeds, with exist false and status 0.
        JSONObject missing = ok("fileExist", "{\"resourceId\":\"res43\"}");
        assertFalse(missing.getBoolean("exist"));
        assertEquals(0, missing.getInt("status"));
    }

    @Test
    public void makeCode() throws Exception {
        // The saved image is decoded and read back with ZXing's QRCodeReader, so the test checks
        // the encoded text and not just that a file exists.
        Bitmap code = BitmapFactory.decodeFile(file(ok("makeCode", "{\"codeValue\":\"KX-0001\"}"), "localId").getPath());
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // RGBLuminanceSource takes the ARGB ints from getPixels, and HybridBinarizer turns them
        // into the black and white matrix the reader needs.
        RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
        assertEquals("KX-0001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        // An empty code value fails with no value, which fails() compares as "null".
        fails("makeCode", "{\"codeValue\":\"\"}", "null");
    }

    @Test
    public void exploreFileCopiesThePickedFile() throws Exception {
        // The URI only has to be known to the ContentResolver shadow: registerInputStream serves
        // these bytes when the driver opens it.
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/report.pdf");
        byte[] content = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));
        Answer[] copied = h.start("exploreFile", null);
        IntentForResult chooser = shadowOf(h.activity).getNextStartedActivityForResult();
        // The chooser is an ACTION_GET_CONTENT intent started for a result from the page activity.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(h.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The file named by url must hold the registered bytes, so the driver copies the picked
        // document into its own file rather than handing back the content URI.
        assertArrayEquals(content, Files.readAllBytes(file(ok(await(copied)), "url").toPath()));

        // The picked document cannot be read.
        Answer[] unreadable = h.start("exploreFile", null);
        // gone.pdf below has no registered stream, so reading it fails and the driver answers with
        // its file-choice failure message.
        chooser = shadowOf(h.activity).getNextStartedActivityForResult();
        shadowOf(h.activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/gone.pdf")));
        assertEquals("文件选择失败！", await(unreadable).value);
    }

    @Test
    public void openFileHandsItToAViewer() throws Exception {
        // Registering the pdf extension in the MimeTypeMap shadow lets the driver derive
        // application/pdf from the file name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File pdf = new File(LantuFileLocationConfig.newInstance().getFileDir(), "order.pdf");
        Files.write(pdf.toPath(), new byte[]{'%', 'P', 'D', 'F'});
        ok("openFile", new JSONObject().put("url", Uri.fromFile(pdf).toString()).toString());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.norvaza.kuaixiao.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The .bak path was never written, so the call fails with 文件不存在!.
        fails("openFile", new JSONObject().put("url", pdf.getPath() + ".bak").toString(), "文件不存在!");
    }

    @Test
    public void hostFunctionsAnswerHostNotSupported() throws Exception {
        // Each of these signs fails with the same host-not-supported message, whatever
        // contentObject they are given.
        for (String sign : new String[]{"transferMess", "shareMessage", "transferOrder", "chooseReceiver", "openCard"}) {
            fails(sign, "{\"contentObject\":{\"title\":\"订单\"}}", "宿主不支持!");
        }
    }

    private void login() throws Exception {
        // The login call answers before its work is done, so the wait below is what makes later
        // calls see a logged-in user.
        ok("login", "{\"loginName\":\"13800000001\",\"password\":\"zhangsan123\",\"salt\":\"k7Qp2x\",\"domainId\":\"0.blueprint\"}");
        // Logged in when the page has the user and the app's record is made (login's last step).
        assertTrue(AppHarness.waitFor(() -> h.activity.getUserUniId() != null
                && AppUtil.getAppInfo("zhangsan@0.blueprint", FlavorAppConfig.appIdWithDomain) != null, 15000));
    }

    @Test
    public void getUserInfo() throws Exception {
        // Before login the driver refuses instead of answering with an empty user.
        fails("getUserInfo", "{}", "未登录！");
        login();
        JSONObject user = ok("getUserInfo", "{}");
        assertEquals("zhangsan@0.blueprint", user.getString("userId"));
        assertEquals("zhangsan@0.blueprint", user.getString("userUniId"));
        // another user is not given the current user's account name
        JSONObject other = ok("getUserInfo", "{\"userUniId\":\"lisi@0.blueprint\"}");
        // Asking for another userUniId returns that id as its userName instead of the current
        // account's name.
        assertEquals("lisi@0.blueprint", other.getString("userUniId"));
        assertEquals("lisi@0.blueprint", other.getString("userName"));
    }

    @Test
    public void getAppSetting() throws Exception {
        fails("getAppSetting", "{}", "未登录或没有应用信息!");
        login();
        // The settings the app-info sync stores for the page's app.
        AppInfo info = AppUtil.getAppInfo("zhangsan@0.blueprint", FlavorAppConfig.appIdWithDomain);
        AppConfigModel theme = new AppConfigModel();
        theme.setKey("theme");
        theme.setValue("blue");
        info.setAppSettings(Collections.singletonList(theme));
        // The record is saved back through the user's storage, which is where getAppSetting reads
        // the settings from.
        AppUtil.getAppInfoStorage("zhangsan@0.blueprint").save(info);
        // appSetting is an array, and the single stored entry comes back first.
        JSONObject setting = ok("getAppSetting", "{}").getJSONArray("appSetting").getJSONObject(0);
        assertEquals("theme", setting.getString("key"));
        assertEquals("blue", setting.getString("value"));
    }

    @Test
    public void updateNative() throws Exception {
        // Like getAppSetting, updateNative fails until there is a user and an app record.
        fails("updateNative", "{}", "未登录或没有应用信息!");
        login();
        // The server holds no newer package of the page's app than the bundled one.
        JSONObject update = ok("updateNative", "{}");
        assertFalse(update.getBoolean("updated"));
        // updated is false, and version reports the installed package's version, 1.
        assertEquals(1, update.getInt("version"));
    }
}
