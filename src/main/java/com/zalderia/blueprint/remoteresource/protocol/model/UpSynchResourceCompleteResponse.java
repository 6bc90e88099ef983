/*
 * The reply to the commit request. When a successful reply has this type, UploadLocalFileTask
 * passes its ResourceInfo to onUploaded; otherwise it calls onUploadCompleted.
 */
package com.zalderia.blueprint.remoteresource.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.remoteresource.model.ResourceInfo;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class UpSynchResourceCompleteResponse extends SessionNetResponse {


	public ResourceInfo resourceInfo;

	public ResourceInfo getResourceInfo() {
		return resourceInfo;
	}

	public void setResourceInfo(ResourceInfo resourceInfo) {
		this.resourceInfo = resourceInfo;
	}



}
