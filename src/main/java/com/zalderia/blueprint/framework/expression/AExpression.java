/*
 * Resolves an app expression key against the page context. "version" comes straight from the
 * context, and the four id keys read the context's AppID object. A null context, a missing AppID
 * or an unknown key gives null.
 */
package com.zalderia.blueprint.framework.expression;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.framework.contract.IExpression;
import com.zalderia.blueprint.util.AppID;

/**
 * 应用表达式 [a$key]：appId、domain、serverId、appIdWithDomainServer、version
 */
public class AExpression implements IExpression {

	public static final String TYPE = "a";

	public String key;

	public AExpression(String body) {
		this.key = body == null ? "" : body.trim();
	}

	@Override
	public Object evaluate(IPageContext context) {
		if (context == null) {
			return null;
		}
		// Checked before the AppID lookup, so "version" still resolves when the context has no
		// AppID.
		if ("version".equals(key)) {
			return context.getVersion();
		}
		AppID appID = context.getAppIdObj();
		if (appID == null) {
			return null;
		}
		switch (key) {
			case "appId":
				return appID.getAppId();
			case "domain":
				return appID.getDomain();
			case "serverId":
				return appID.getServerID();
			case "appIdWithDomainServer":
				return appID.getAppIdWithDomainServer();
			default:
				return null;
		}
	}
}
