/*
 * The reply to one partition upload, carrying a ResourceInfo. UploadLocalFileTask checks only
 * isSuccess and getStateDesc on the reply and does not read this field.
 */
package com.zalderia.blueprint.remoteresource.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.remoteresource.model.ResourceInfo;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class UpSynchResourcePartitionResponse extends SessionNetResponse {



	public ResourceInfo resourceInfo;

	public ResourceInfo getResourceInfo() {
		return resourceInfo;
	}

	public void setResourceInfo(ResourceInfo resourceInfo) {
		this.resourceInfo = resourceInfo;
	}
}
