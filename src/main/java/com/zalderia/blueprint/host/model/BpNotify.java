/*
 * A plain holder for the notification type sent to the host; callers read the public field
 * directly.
 */
package com.zalderia.blueprint.host.model;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * SDK 发给宿主的通知（BpHost.onBpNotify）。type 1 为账号上线，2 为账号下线。
 */
@WithoutProguard
public class BpNotify {

	public int type;

	public BpNotify(int type) {
		this.type = type;
	}
}
