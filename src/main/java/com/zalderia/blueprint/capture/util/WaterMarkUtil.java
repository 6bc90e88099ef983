/*
 * Stamps text onto a captured image file. addWatermark asks buildWatermarkText for the text, which
 * can hold EXIF time, GPS coordinates or the current location, an address, and the current user's
 * name. embedWatermark then decodes the source, and applyWatermark draws the text either at the
 * bottom-left edge or tiled over the whole image, depending on pos. The result is saved as a PNG
 * in a new file and the source's EXIF tags are copied onto it. Modes are plain strings: "No",
 * "TimeAddress", "UserInfo" and "All" for info, and "No", "Edge" and "Full" for pos.
 */
package com.zalderia.blueprint.capture.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.capture.capture.Capture;
import com.zalderia.blueprint.capture.model.BpLocation;
import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.uibase.WatermarkView;
import com.zalderia.blueprint.util.BitmapUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LantuFileLocationConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import lombok.SneakyThrows;

public class WaterMarkUtil {
    public WaterMarkUtil() {
    }

    /**
     * Returns imageUri unchanged when pos or info is "No", the text comes out empty or the new file
     * can't be written. Otherwise it writes a new file named by a fresh guid and returns that
     * file's uri, and the source file is left as is.
     */
    public Uri addWatermark(boolean useLocation, Context context, Uri imageUri, String pos, String info) {
        if(imageUri == null) {
            // A null uri returns null, unlike the other early exits, which return the input uri.
            return null;
        } else if(!"No".equals(pos) && !"No".equals(info)) {
            String text = this.buildWatermarkText(useLocation, imageUri, info);
            if(TextUtils.isEmpty(text)) {
                return imageUri;
            } else {
                String gid = GuidController.newGuid();
                File newFile = LantuFileLocationConfig.newInstance().getImageFile(gid);
                return this.embedWatermark(context, imageUri, Uri.fromFile(newFile), text, pos) ? Uri.fromFile(newFile) : imageUri;
            }
        } else {
            return imageUri;
        }
    }

    @SneakyThrows
    public void saveWatermarkedBitmap(Context context, Bitmap bitmap, Uri target, String text, String pos) {
        // Holds the bitmap actually saved, which may be a mutable copy made by applyWatermark, so
        // the finally block recycles it even when saving throws.
        Bitmap watermarked = null;

        try {
            if(!TextUtils.isEmpty(text)) {
                // With empty text the bitmap is saved undrawn.
                bitmap = this.applyWatermark(context, bitmap, text, pos);
            }

            watermarked = bitmap;
            // Always PNG, whatever the source format was.
            BitmapUtil.saveBitmap(watermarked, new File(target.getPath()), Bitmap.CompressFormat.PNG);
        } finally {
            if(watermarked != null) {
                watermarked.recycle();
            }

        }

    }

    /**
     * EXIF tags are read from the source before saving and written to the destination afterwards,
     * because re-encoding the bitmap does not carry them over. Returns whether dest was written.
     */
    public final boolean embedWatermark(Context context, Uri src, Uri dest, String text, String pos) {
        // decodeFile returns null when the file cannot be decoded.
        Bitmap origin = BitmapFactory.decodeFile(src.getPath());
        boolean saved = false;

        try {
            Map<String, String> info = ImageCompressUtil.readExifAttributes(src);
            this.saveWatermarkedBitmap(context, origin, dest, text, pos);
            // saved is set before the EXIF write, so an IOException while writing the tags still
            // returns true. An IOException while reading them returns false before anything is
            // saved.
            saved = true;
            ImageCompressUtil.writeExifAttributes(dest, info);
        } catch (IOException e) {
            ExceptionHandler.getInstance().handle(e);
        }

        if(origin != null) {
            origin.recycle();
        }

        return saved;
    }

    public final void appendTimeAndLocation(boolean useLocation, StringBuilder text, Uri imageUri) {
        // readExifDateTime gives "" on a read error and null when the tag is absent; isEmpty skips
        // both.
        String datetime = this.readExifDateTime(imageUri);
        if(!TextUtils.isEmpty(datetime)) {
            text.append(datetime);
            text.append('\n');
        }

        BpLocation loc = null;
        float[] latLong = this.readGpsLatLong(imageUri);
        // The live location is used only when the image carries no GPS tags and useLocation is
        // set.
        if(latLong == null && useLocation) {
            try {
                loc = Capture.getLocation(null);
            } catch (Exception e) {
                ExceptionHandler.getInstance().handle(e);
            }

            if(loc != null) {
                // Latitude and longitude are narrowed from double to float before formatting.
                latLong = new float[]{(float) loc.getLatitude(), (float) loc.getLongitude()};
            }
        }

        if(latLong != null) {
            // Latitude comes first, for example {31.25f, 121.5f} appends the line "31.25,121.5".
            text.append(latLong[0] + "," + latLong[1]);
            text.append('\n');
            String addrDesc = null;
            // loc is non-null here only when it came from Capture.getLocation, so its address is
            // reused. Coordinates from EXIF are reverse-geocoded instead.
            if(loc != null) {
                addrDesc = loc.getAddress();
            } else {
                try {
                    loc = Capture.decodeLocation(null, latLong[0], latLong[1]);
                    if(loc != null && !TextUtils.isEmpty(loc.getAddress())) {
                        addrDesc = loc.getAddress();
                    }
                } catch (Exception e) {
                    ExceptionHandler.getInstance().handle(e);
                }
            }

            if(!TextUtils.isEmpty(addrDesc)) {
                text.append(addrDesc);
                text.append('\n');
            }
        }

    }

    public final void appendUserInfo(StringBuilder text) {
        // Adds one line with the current user's name.
        text.append(AccountManager.getInstance().getCurrentUser().getName());
        text.append('\n');
    }

    public final Bitmap drawEdgeText(Context context, Bitmap bitmap, String text) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
        if(text != null) {
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            // Text size is one fiftieth of the height with a floor of 10. A 4000 px tall image
            // gives 80, and a 400 px one gives 8, raised to 10. The shadow's radius and offset are
            // a tenth of that, 8 in the first case.
            int textSize = height / 50;
            if(textSize <= 10) {
                textSize = 10;
            }

            int shadowSize = textSize / 10;
            Typeface tf = Typeface.create("宋体", Typeface.BOLD);
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(tf);
            textPaint.setTextSize(textSize);
            textPaint.setShadowLayer(shadowSize, shadowSize, shadowSize, Color.GRAY);
            textPaint.setFakeBoldText(true);
            // The layout width is the full bitmap width, so long lines wrap at the image edge.
            StaticLayout lay = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            // The block sits 10 px from the left, with its bottom 10 px above the image's bottom
            // edge. For a 4000 px tall image and a 300 px block, drawing starts at y = 3690.
            canvas.translate(10.0F, bitmap.getHeight() - lay.getHeight() - 10);
            lay.draw(canvas);
        }

        canvas.save();
        canvas.restore();
        return bitmap;
    }

    public final Bitmap drawFullTiledText(Context context, Bitmap bitmap, String text) {
        // The gap is one twentieth of the height with a floor of 10: 4000 px gives 200, and 150 px
        // gives 7, raised to 10.
        int gap = bitmap.getHeight() / 20 > 10?bitmap.getHeight() / 20:10;
        WatermarkView.WatermarkDrawable drawable = new WatermarkView.WatermarkDrawable(context, Color.argb(15, 0, 0, 0), Color.argb(25, 255, 255, 255), 3, gap, 30, 30);
        // Each newline-separated line of the text becomes one line of the tiled pattern.
        drawable.setLines(text.split("\n"));
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    public float[] readGpsLatLong(Uri imageUri) {
        if(imageUri == null) {
            return null;
        } else {
            ExifInterface exif = null;

            try {
                exif = new ExifInterface(imageUri.getPath());
            } catch (IOException e) {
                ExceptionHandler.getInstance().handle(e);
                return null;
            }

            float[] latLong = new float[2];
            // getLatLong fills the array and returns false when the GPS tags are missing, which
            // this method maps to null.
            return exif.getLatLong(latLong)?latLong:null;
        }
    }

    public String readExifDateTime(Uri imageUri) {
        if(imageUri == null) {
            return null;
        } else {
            ExifInterface exif = null;

            try {
                exif = new ExifInterface(imageUri.getPath());
            } catch (IOException e) {
                ExceptionHandler.getInstance().handle(e);
                return "";
            }

            return exif.getAttribute(ExifInterface.TAG_DATETIME);
        }
    }

    public String buildWatermarkText(boolean useLocation, Uri imageUri, String info) {
        if(imageUri == null) {
            return "";
        } else {
            StringBuilder text = new StringBuilder();
            // An unrecognised mode yields empty text, which addWatermark treats the same as "No".
            switch(info) {
                case "No":
                    return "";
                case "TimeAddress":
                    this.appendTimeAndLocation(useLocation, text, imageUri);
                    return text.toString();
                case "UserInfo":
                    this.appendUserInfo(text);
                    return text.toString();
                case "All":
                    // "All" puts time and location first, then the user's name.
                    this.appendTimeAndLocation(useLocation, text, imageUri);
                    this.appendUserInfo(text);
                    return text.toString();
                default:
                    return text.toString();
            }
        }
    }

    public final Bitmap applyWatermark(Context context, Bitmap bitmap, String text, String pos) {
        if(bitmap == null) {
            return null;
        } else if(!"No".equals(pos) && !TextUtils.isEmpty(text)) {
            if(!bitmap.isMutable()) {
                // Canvas can only draw into a mutable bitmap, so an immutable one, such as a
                // decoded file, is first copied to a mutable ARGB_8888 bitmap.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            if("Edge".equals(pos)) {
                this.drawEdgeText(context, bitmap, text);
                return bitmap;
            } else {
                // A pos other than "Edge" or "Full" returns the bitmap undrawn, possibly as the
                // new copy.
                if("Full".equals(pos)) {
                    this.drawFullTiledText(context, bitmap, text);
                }

                return bitmap;
            }
        } else {
            return bitmap;
        }
    }
}
