/*
 * Collects the Uris from a picker result Intent into one list, so a multi-select result and a
 * single result are handled the same way. ClipData items are read first and the data Uri last, and
 * duplicates are skipped.
 */
package com.zalderia.blueprint.util;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Intent 工具。
 */
public class IntentHelper {

	/**
	 * 选择结果中的所有 Uri（多选时在 ClipData 中，单选时是 data）；没有结果时返回空列表。
	 */
	public static List<Uri> getUris(Intent intent) {
		List<Uri> uris = new ArrayList<Uri>();
		if (intent == null) {
			return uris;
		}
		ClipData clipData = intent.getClipData();
		if (clipData != null) {
			for (int i = 0; i < clipData.getItemCount(); i++) {
				Uri uri = clipData.getItemAt(i).getUri();
				if (uri != null && !uris.contains(uri)) {
					uris.add(uri);
				}
			}
		}
		// A single-choice result carries its Uri here. If the same Uri also appears in ClipData,
		// the contains check keeps only the first copy.
		Uri data = intent.getData();
		if (data != null && !uris.contains(data)) {
			uris.add(data);
		}
		return uris;
	}
}
