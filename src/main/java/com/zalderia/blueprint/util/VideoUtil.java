/*
 * Starts the system camera or a content picker for videos, and writes a scaled JPEG thumbnail for
 * a video path. Both launchers use startActivityForResult with fixed request codes, so the calling
 * activity's onActivityResult receives the outcome. createThumbnail extracts a frame and shrinks
 * it to fit size. It saves the frame under a name built from the video file name and recycles the
 * bitmaps afterwards.
 */
package com.zalderia.blueprint.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 录像、选视频和视频缩略图。
 */
public class VideoUtil {

	/**
	 * 录像的请求码。
	 */
	private static final int REQUEST_RECORD_VIDEO = 11013;

	/**
	 * 选视频的请求码。
	 */
	private static final int REQUEST_CHOOSE_VIDEO = 11023;

	/**
	 * 用系统相机录像，结果写到 output。
	 *
	 * @param durationLimit 最长秒数，0 表示不限
	 */
	public static void recordVideo(Activity activity, long durationLimit, Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		Uri target = output;
		if (output != null && "file".equals(output.getScheme()) && OsVersionUtils.isAtLeastN()) {
			target = FileProviderUtil.getUriForFile(activity, new File(output.getPath()));
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		if (target != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, target);
		}
		if (durationLimit > 0) {
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, (int) durationLimit);
		}
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		activity.startActivityForResult(intent, REQUEST_RECORD_VIDEO);
	}

	/**
	 * 从相册选择视频（可多选）。
	 */
	public static void chooseVideo(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		activity.startActivityForResult(intent, REQUEST_CHOOSE_VIDEO);
	}

	/**
	 * 生成视频的缩略图（最长边不超过 size），返回缩略图的 file:// 地址；生成失败时返回 null。
	 */
	@SuppressWarnings("deprecation")
	public static String createThumbnail(String videoPath, int size) {
		if (videoPath == null) {
			return null;
		}
		Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (frame == null) {
			return null;
		}
		Bitmap thumbnail = frame;
		int width = frame.getWidth();
		int height = frame.getHeight();
		int longest = Math.max(width, height);
		if (size > 0 && longest > size) {
			float scale = (float) size / longest;
			// The scale keeps the aspect ratio: a 512x384 frame with size 200 is scaled by 200/512
			// to 200x150. Math.max stops a very thin side from rounding to 0 pixels.
			thumbnail = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(width * scale)),
					Math.max(1, Math.round(height * scale)), true);
		}
		String name = new File(videoPath).getName();
		int dot = name.lastIndexOf('.');
		// Only the last extension is dropped: "clip.v1.mp4" gives "clip.v1", while ".mp4" keeps
		// its whole name because the dot is at index 0.
		String id = dot > 0 ? name.substring(0, dot) : name;
		File file = LantuFileLocationConfig.newInstance().getThumbnailFile(id, size);
		try {
			BitmapUtil.saveBitmap(thumbnail, file, Bitmap.CompressFormat.JPEG);
			return Uri.fromFile(file).toString();
		} catch (Exception e) {
			ExceptionHandler.getInstance().handle(e);
			return null;
		} finally {
			if (thumbnail != frame) {
				thumbnail.recycle();
			}
			frame.recycle();
		}
	}
}
