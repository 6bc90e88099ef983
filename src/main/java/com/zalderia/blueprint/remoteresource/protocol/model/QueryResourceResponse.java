/*
 * The reply to the resource query. The upload task reads entry 0 as the whole resource and later
 * entries as its partitions, in order.
 */
package com.zalderia.blueprint.remoteresource.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.remoteresource.model.ResourceInfo;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;

@WithoutProguard
public class QueryResourceResponse extends SessionNetResponse {


	public List<ResourceInfo> dataInfoList;

	public List<ResourceInfo> getDataInfoList() {
		return dataInfoList;
	}

	public void setDataInfoList(List<ResourceInfo> dataInfoList) {
		this.dataInfoList = dataInfoList;
	}
}
