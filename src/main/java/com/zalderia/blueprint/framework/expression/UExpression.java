/*
 * Resolves a user expression. "userId" and "userUniId" return the page's user id as is, even when
 * it is empty or null. Any other key is read as a property of the host's user record for that id.
 */
package com.zalderia.blueprint.framework.expression;

import android.text.TextUtils;

import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.framework.contract.IExpression;
import com.zalderia.blueprint.host.Hoster;
import com.zalderia.blueprint.host.model.BpUser;

/**
 * 用户表达式 [u$key]：userId（userUniId）为页面的用户，其它 key 取宿主提供的用户信息
 */
public class UExpression implements IExpression {

	public static final String TYPE = "u";

	public String key;

	public UExpression(String body) {
		this.key = body == null ? "" : body.trim();
	}

	@Override
	public Object evaluate(IPageContext context) {
		if (context == null) {
			return null;
		}
		String userId = context.getUserUniId();
		if ("userId".equals(key) || "userUniId".equals(key)) {
			return userId;
		}
		// The host lookup needs a user id, so on a page with no user every other key gives null.
		if (TextUtils.isEmpty(userId)) {
			return null;
		}
		BpUser user = Hoster.getUserInfo(AccountManager.getInstance().getAccount(userId), userId);
		return user == null ? null : user.getProperty(key);
	}
}
