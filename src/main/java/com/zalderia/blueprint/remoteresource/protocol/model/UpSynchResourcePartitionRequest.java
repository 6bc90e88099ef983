/*
 * A session request with operation code 1101 for one partition. resourceId holds a partition id
 * such as base@3, and md5 is meant for that single partition's bytes.
 */
package com.zalderia.blueprint.remoteresource.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

@WithoutProguard
public class UpSynchResourcePartitionRequest extends SessionNetRequest {

	public String resourceId;
	public String controlParams;
	public String md5;



	public String getControlParams() {
		return controlParams;
	}

	public String getMd5() {
		return md5;
	}


	public String getResourceId() {
		return resourceId;
	}

	public void setControlParams(String controlParams) {
		this.controlParams = controlParams;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	@Override
	public int operationCode() {
		return 1101;
	}

}
