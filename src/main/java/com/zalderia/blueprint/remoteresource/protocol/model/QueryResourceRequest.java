/*
 * A session request that lists resource ids to look up. The upload task sends a base id followed
 * by its partition ids, with type TYPE_RESOURCE.
 */
package com.zalderia.blueprint.remoteresource.protocol.model;

import com.zalderia.blueprint.net.message.core.protocol.SessionNetRequest;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.List;

@WithoutProguard
public class QueryResourceRequest extends SessionNetRequest {

	public final static int TYPE_RESOURCE = 1;

	public List<String> idList;
	public int type;

	public List<String> getIdList() {
		return idList;
	}

	public int getType() {
		return type;
	}

	public void setIdList(List<String> idList) {
		this.idList = idList;
	}

	public void setType(int type) {
		this.type = type;
	}


	@Override
	public int operationCode() {
		// Identifies this request type; it differs from 1101 and 1102, which the partition and
		// commit requests use.
		return 1103;
	}

}
