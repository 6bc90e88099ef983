/*
 * A session request with operation code 1102 that closes a partitioned upload. It names the base
 * resource and the ordered partition ids to join, along with an md5, file name, mime type,
 * thumbnail flag and behavior parameters.
 */
package com.zalderia.blueprint.remoteresource.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;

@WithoutProguard
public class UpSynchResourceCompleteRequest extends SessionNetRequest {

	public String resourceId;
	public String fileName;
	/**
	 * Partition ids of the form base id, @, partition number, which is how UploadLocalFileTask
	 * builds them.
	 */
	public List<String> partResourceIdList;
	public String md5;
	public String mimeType;
	/**
	 * A plain boolean, so it stays false unless setThumbnail is called.
	 */
	public boolean thumbnail;
	public String behaviorParams;

	public String getBehaviorParams() {
		return behaviorParams;
	}

	public String getFileName() {
		return fileName;
	}


	public String getMd5() {
		return md5;
	}


	public String getMimeType() {
		return mimeType;
	}

	public List<String> getPartResourceIdList() {
		return partResourceIdList;
	}

	public String getResourceId() {
		return resourceId;
	}

	public boolean isThumbnail() {
		return thumbnail;
	}

	public void setBehaviorParams(String behaviorParams) {
		this.behaviorParams = behaviorParams;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}


	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setPartResourceIdList(List<String> partResourceIdList) {
		this.partResourceIdList = partResourceIdList;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void setThumbnail(boolean thumbnail) {
		this.thumbnail = thumbnail;
	}

	@Override
	public int operationCode() {
		return 1102;
	}

}
