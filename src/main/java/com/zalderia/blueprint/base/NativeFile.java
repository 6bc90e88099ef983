/*
 * Carries one file reference from a page to native code as two independent strings, either of
 * which may be null. The accessors copy values in and out without any checks.
 */
package com.zalderia.blueprint.base;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 页面传给原生的一个文件：资源 id 和/或地址（页面的 http 本地地址、file:// 或网络地址）。
 */
@WithoutProguard
public class NativeFile {

	/**
	 * 服务器上的资源 id（本地没有文件时据此下载）。
	 */
	public String resourceId;

	/**
	 * 文件地址。
	 */
	public String url;

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
