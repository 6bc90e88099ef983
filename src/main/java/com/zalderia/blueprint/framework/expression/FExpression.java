/*
 * Parses "resourceId" or "resourceId,variant" and maps it to a local image file location.
 * Evaluation turns that file into a URI only when it exists as a regular file, so a resource not
 * yet on disk evaluates to null.
 */
package com.zalderia.blueprint.framework.expression;

import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.framework.contract.IExpression;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;

import java.io.File;

/**
 * 文件表达式 [f$resourceId] 或 [f$resourceId,variant]，指向资源在本地的图片文件
 */
public class FExpression implements IExpression {

	public static final String TYPE = "f";

	public String resourceId;
	public String variant;

	public FExpression(String body) {
		String text = body == null ? "" : body.trim();
		// Only the first comma splits, and both halves are trimmed: "img,b,c" gives resourceId
		// "img" and variant "b,c". Without a comma, variant stays null.
		int index = text.indexOf(',');
		if (index >= 0) {
			resourceId = text.substring(0, index).trim();
			variant = text.substring(index + 1).trim();
		} else {
			resourceId = text;
		}
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getVariant() {
		return variant;
	}

	/**
	 * 资源在本地的位置（不一定已经下载）
	 */
	public File getFile() {
		// An empty variant, as from "img," after trimming, uses the single-argument lookup, the
		// same as having no variant.
		if (TextUtils.isEmpty(variant)) {
			return LantuFileLocationConfig.newInstance().getImageFile(resourceId);
		}
		return LantuFileLocationConfig.newInstance().getImageFile(resourceId, variant);
	}

	/**
	 * 文件已在本地时为它的地址，否则为 null
	 */
	@Override
	public Object evaluate(IPageContext context) {
		File file = getFile();
		if (file != null && file.isFile()) {
			return FileUtil.path2HttpUri(file);
		}
		return null;
	}
}
