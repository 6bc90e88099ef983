/*
 * Plays a video through any app that handles ACTION_VIEW, and starts MediaRecorderActivity to
 * record one for a result. On Android N and above, playback converts the Uri to a content Uri
 * built from its path.
 */
package com.zalderia.blueprint.capture.capture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalderia.blueprint.capture.activity.MediaRecorderActivity;
import com.zalderia.blueprint.capture.driver.exception.BpCaptureException;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.util.FileProviderUtil;
import com.zalderia.blueprint.util.OsVersionUtils;
import com.zalderia.blueprint.util.UIUtil;

import java.io.File;

public class DefaultVideoCapture {
	public void playVideo(Activity context, Uri uri){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(OsVersionUtils.isAtLeastN()){ 
			// The new content Uri is built from uri.getPath(), so the input is expected to name a
			// local file.
			uri = FileProviderUtil.getUriForFile(context, new File(uri.getPath())); 
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		// Data and type are set together because setting either one alone clears the other on
		// Intent.
		intent.setDataAndType(uri, "video/*");

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// The toast tells the user no player was found, and the exception is still rethrown so
			// the caller sees the failure.
			UIUtil.showToast(R.string.bp_no_play_video_app);
			throw e;
		}
	}

	public void startRecording(Context context, int requestCode, long durationLimit,Uri uri) throws BpCaptureException{
		Intent intent = new Intent(context, MediaRecorderActivity.class);
		if (uri != null) {
			// The output goes as a path string, not as a Uri; with a null uri no output extra is
			// set.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri.getPath());
		}
		// Seconds; 0 means no limit. The cast wraps values above Integer.MAX_VALUE; for example,
		// 2147483648 becomes -2147483648.
		if (durationLimit != 0) {
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,(int)durationLimit);
		}

		// A non-Activity context cannot start for a result, so nothing is launched and no error is
		// raised.
		if (context instanceof Activity) {
			try{
				((Activity)context).startActivityForResult(intent, requestCode);
			}catch(Exception e){
				// Any launch failure is wrapped so callers deal only with BpCaptureException.
				throw new BpCaptureException(e);
			}
		}
	}
}
