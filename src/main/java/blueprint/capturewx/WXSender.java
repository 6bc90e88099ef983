package blueprint.capturewx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.norvaza.kuaixiao.wxapi.AbsWXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalderia.blueprint.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 微信分享：把一条消息交给微信（SendMessageToWX）。分享结果由微信回调 WXEntryActivity，这里不等待。
 */
public class WXSender {

    /**
     * msgType: 网页（content 为链接，带标题、描述、缩略图）
     */
    public static final int MSG_TYPE_WEBPAGE = 0;
    /**
     * msgType: 文字（content 为文字）
     */
    public static final int MSG_TYPE_TEXT = 1;
    /**
     * msgType: 图片（content 为本地图片路径）
     */
    public static final int MSG_TYPE_IMAGE = 2;

    /**
     * Thumbnail edge in pixels; WeChat also limits its size in bytes.
     */
    public static final int THUMB_SIZE = 150;

    public static IWXAPI wxApi;

    /**
     * Creates the API with the app's WeChat AppID and registers the app with WeChat, once.
     */
    public static synchronized void init(Context context) {
        if (wxApi == null) {
            Context appContext = context.getApplicationContext();
            String appId = AbsWXEntryActivity.getKey(appContext);
            wxApi = WXAPIFactory.createWXAPI(appContext, appId, false);
            wxApi.registerApp(appId);
        }
    }

    /**
     * @param target  场景：0 会话，1 朋友圈，2 收藏（SendMessageToWX.Req.WXScene*）
     * @param msgType {@link #MSG_TYPE_WEBPAGE} / {@link #MSG_TYPE_TEXT} / {@link #MSG_TYPE_IMAGE}
     * @return true when WeChat took the request
     */
    public static boolean send(int target, int msgType, String title, String description, String thumbPath, String content) {
        if (wxApi == null) {
            return false;
        }
        WXMediaMessage message = new WXMediaMessage();
        switch (msgType) {
            case MSG_TYPE_TEXT:
                message.mediaObject = new WXTextObject(content);
                message.description = TextUtils.isEmpty(description) ? content : description;
                break;
            case MSG_TYPE_IMAGE:
                WXImageObject imageObject = new WXImageObject();
                imageObject.setImagePath(content);
                message.mediaObject = imageObject;
                if (TextUtils.isEmpty(thumbPath)) {
                    thumbPath = content;
                }
                break;
            case MSG_TYPE_WEBPAGE:
            default:
                message.mediaObject = new WXWebpageObject(content);
                break;
        }
        if (!TextUtils.isEmpty(title)) {
            message.title = title;
        }
        if (!TextUtils.isEmpty(description)) {
            message.description = description;
        }
        byte[] thumb = makeThumb(thumbPath);
        if (thumb != null) {
            message.thumbData = thumb;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "send" + System.currentTimeMillis();
        req.message = message;
        req.scene = target;
        boolean sent = wxApi.sendReq(req);
        LogUtil.info("KX_WX", "send target=" + target + ", msgType=" + msgType + ", sent=" + sent);
        return sent;
    }

    /**
     * JPEG of the local image scaled to {@link #THUMB_SIZE}, smaller in quality until it fits
     * WeChat's limit; null when there is no such image.
     */
    public static byte[] makeThumb(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        int quality = 90;
        byte[] bytes;
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bytes = out.toByteArray();
            quality -= 20;
        } while (bytes.length > WXMediaMessage.THUMB_LENGTH_LIMIT && quality > 0);
        return bytes.length > WXMediaMessage.THUMB_LENGTH_LIMIT ? null : bytes;
    }
}
