/*
 * Holds an app identifier split into appId, domain and serverID, and converts between those parts
 * and text joined by '@' and '#'. fromFormatString splits text into the parts, the getAppIdWith
 * methods join them back, and toString gives the fullest form. Every setter stores an empty string
 * as null, so each part is either null or non-empty.
 */
package com.zalderia.blueprint.util;

import android.text.TextUtils;

/**
 * 应用标识：appId + 所在域 domain + 服务器 serverID。
 * <p>
 * 文本格式（fromFormatString / getXxx 生成的都是这种）：
 * <ul>
 * <li>appIdWithDomain = {@code appId@domain}（没有域时就是 appId）</li>
 * <li>appIdWithServer = {@code appId#serverID}（没有 serverID 时就是 appId）</li>
 * <li>appIdWithDomainServer = {@code appId@domain#serverID}（没有 serverID 时等于 appIdWithDomain）</li>
 * </ul>
 * 用户 id 的格式是 {@code user@domain}（见 StringUtil.getDomain），域的写法与这里相同。
 */
public class AppID {

	public static final char DOMAIN_SEPARATOR = '@';

	public static final char SERVER_SEPARATOR = '#';

	private String appId;

	private String domain;

	private String serverID;

	public AppID() {
	}

	public static AppID build(String appId, String domain, String serverId) {
		AppID id = new AppID();
		id.setAppId(appId);
		id.setDomain(domain);
		id.setServerID(serverId);
		return id;
	}

	/**
	 * 解析 appId、appId@domain、appId#serverID 或 appId@domain#serverID；null 得到各部分都为空的 AppID。
	 */
	public static AppID fromFormatString(String formatString) {
		AppID id = new AppID();
		if (TextUtils.isEmpty(formatString)) {
			return id;
		}
		// serverID is cut at the last '#' before the domain is looked for, so an '@' in the server
		// part stays there: "a@b#c" gives appId a, domain b, serverID c, and "a#s@t" gives appId
		// a, serverID s@t.
		String rest = formatString.trim();
		int index = rest.lastIndexOf(SERVER_SEPARATOR);
		if (index >= 0) {
			// A separator with nothing after it, as in "a#", leaves that part null through the
			// setter.
			id.setServerID(rest.substring(index + 1));
			rest = rest.substring(0, index);
		}
		index = rest.lastIndexOf(DOMAIN_SEPARATOR);
		if (index >= 0) {
			id.setDomain(rest.substring(index + 1));
			rest = rest.substring(0, index);
		}
		id.setAppId(rest);
		return id;
	}

	/**
	 * null 或没有 appId 的都是无效的。
	 */
	public static boolean isInValid(AppID appID) {
		// Text such as "@b" parses to a null appId and so counts as invalid.
		return appID == null || TextUtils.isEmpty(appID.getAppId());
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * 空串和 null 都视为没有。
	 */
	public void setAppId(String appId) {
		this.appId = TextUtils.isEmpty(appId) ? null : appId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = TextUtils.isEmpty(domain) ? null : domain;
	}

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = TextUtils.isEmpty(serverID) ? null : serverID;
	}

	public boolean isAppIdWithDomain() {
		return !TextUtils.isEmpty(domain);
	}

	public String getAppIdWithDomain() {
		// StringBuilder rejects a null String, so a missing appId starts from an empty string
		// instead.
		StringBuilder sb = new StringBuilder(nonNull(appId));
		if (!TextUtils.isEmpty(domain)) {
			sb.append(DOMAIN_SEPARATOR).append(domain);
		}
		return sb.toString();
	}

	public String getAppIdWithServer() {
		StringBuilder sb = new StringBuilder(nonNull(appId));
		if (!TextUtils.isEmpty(serverID)) {
			sb.append(SERVER_SEPARATOR).append(serverID);
		}
		return sb.toString();
	}

	public String getAppIdWithDomainServer() {
		// Building on getAppIdWithDomain keeps the order appId@domain#serverID that
		// fromFormatString splits.
		StringBuilder sb = new StringBuilder(getAppIdWithDomain());
		if (!TextUtils.isEmpty(serverID)) {
			sb.append(SERVER_SEPARATOR).append(serverID);
		}
		return sb.toString();
	}

	/**
	 * 检查 serverID：用户本域的应用使用账号自己的服务器（serverID 可以为空）；
	 * 外域应用没有 serverID 时，用应用所在的域作为它的 serverID。
	 *
	 * @param accountDomain 账号所在的域
	 * @return this
	 */
	public AppID validServerIDWithAccountDomain(String accountDomain) {
		// With domain b, account domain c and no serverID, serverID becomes b. With account domain
		// b, or a serverID already set, nothing changes, and a null accountDomain never equals a
		// non-empty domain.
		if (TextUtils.isEmpty(serverID) && !TextUtils.isEmpty(domain)
				&& !TextUtils.equals(domain, accountDomain)) {
			serverID = domain;
		}
		return this;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	@Override
	public String toString() {
		return getAppIdWithDomainServer();
	}
}
