package com.zalderia.blueprint.remoteresource.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

/**
 * Operation 1104. Asks for length bytes of a resource's file from offset on. The answer is a
 * DownloadResourceResponse whose resourceInfo carries the resource's info (size = the whole
 * file's length, md5 of the whole file) and those bytes in content.
 */
@WithoutProguard
public class DownloadResourceRequest extends SessionNetRequest {

	public String resourceId;
	public long offset;
	public int length;

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public int operationCode() {
		return 1104;
	}
}
