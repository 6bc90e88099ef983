/*
 * A session response whose only added payload is one ResourceInfo, available as a public field and
 * through a getter and setter.
 */
package com.zalderia.blueprint.remoteresource.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.remoteresource.model.ResourceInfo;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class DownloadResourceResponse extends SessionNetResponse {
	public ResourceInfo resourceInfo;

	public ResourceInfo getResourceInfo() {
		return resourceInfo;
	}

	public void setResourceInfo(ResourceInfo resourceInfo) {
		this.resourceInfo = resourceInfo;
	}
}
