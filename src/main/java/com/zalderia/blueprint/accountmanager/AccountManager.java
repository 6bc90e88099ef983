/*
 * Keeps the host's accounts for this process in one shared instance, keyed by userId in insertion
 * order, and tracks which one is current. Methods synchronize on that instance. The first add sets
 * the current id, as do focusing and opening an app, and removing the current account moves it to
 * the oldest one left.
 */
package com.zalderia.blueprint.accountmanager;

import android.text.TextUtils;

import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.host.model.BpAppServerInfo;
import com.zalderia.blueprint.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 宿主添加的账号（进程内），以及当前使用的账号
 */
public class AccountManager {

	private static final AccountManager instance = new AccountManager();

	public static AccountManager getInstance() {
		return instance;
	}

	/**
	 * userId -> 账号，按添加顺序
	 */
	public final Map<String, BpAccount> accounts = new LinkedHashMap<>();

	/**
	 * 当前账号：最近一次设定的焦点账号；没有设定时为第一个添加的账号
	 */
	public String currentUserId;

	/**
	 * 添加或替换账号。null 或没有 userId 的账号不添加，返回 false。
	 * 替换时，新账号没有服务信息就沿用旧账号的服务信息。
	 */
	public synchronized boolean addAccount(BpAccount account) {
		if (account == null || !account.validAccount()) {
			return false;
		}
		account.makeRight();
		BpAccount old = accounts.get(account.getUserId());
		// Re-adding a userId keeps its place in the map, since LinkedHashMap.put on an existing
		// key does not reorder. Its old server infos carry over only when the new account brings
		// none.
		if (old != null && account.serverInfos.isEmpty()) {
			account.serverInfos.putAll(old.serverInfos);
		}
		accounts.put(account.getUserId(), account);
		// Only the first account added becomes current on its own; later adds never move it.
		if (TextUtils.isEmpty(currentUserId)) {
			currentUserId = account.getUserId();
		}
		LogUtil.info("BLUEPRINT", "AccountManager:addAccount:" + account.getUserId());
		return true;
	}

	public synchronized BpAccount getAccount(String userId) {
		if (userId == null) {
			return null;
		}
		return accounts.get(userId);
	}

	public synchronized boolean hasAccount(String userId) {
		return userId != null && accounts.containsKey(userId);
	}

	/**
	 * 移除账号；移除的是当前账号时，当前账号改为剩下的第一个（没有则为 null）
	 */
	public synchronized void removeAccount(String userId) {
		if (userId == null) {
			return;
		}
		accounts.remove(userId);
		if (TextUtils.equals(userId, currentUserId)) {
			// Example: with accounts A, B, C and C current, removing C makes A current, the oldest
			// left.
			currentUserId = accounts.isEmpty() ? null : accounts.keySet().iterator().next();
		}
	}

	public synchronized void removeAllAccount() {
		accounts.clear();
		currentUserId = null;
	}

	/**
	 * 全部账号的 userId（副本）
	 */
	public synchronized List<String> getUserIds() {
		return new ArrayList<>(accounts.keySet());
	}

	public synchronized void setFocusUserId(String userId) {
		// Any value is taken, including null or an id not in the map; getCurrentUser then returns
		// null.
		currentUserId = userId;
	}

	public synchronized String getCurrentUserId() {
		return currentUserId;
	}

	public synchronized BpAccount getCurrentUser() {
		return getAccount(currentUserId);
	}

	/**
	 * 打开了该账号下的应用，此后它就是当前账号
	 */
	public synchronized void onAppOpened(String userId) {
		if (!TextUtils.isEmpty(userId)) {
			currentUserId = userId;
		}
	}

	/**
	 * 用 serverInfos 替换账号的应用服务信息（以 serverId 为键）。账号不存在时返回 false。
	 */
	public synchronized boolean updateServerInfos(String userId, List<BpAppServerInfo> serverInfos) {
		BpAccount account = getAccount(userId);
		if (account == null) {
			return false;
		}
		// The old infos are cleared first, so a null or empty list leaves the account with none.
		// Null entries are skipped.
		account.serverInfos.clear();
		if (serverInfos != null) {
			for (BpAppServerInfo info : serverInfos) {
				if (info != null) {
					account.addServerInfo(info.getServerId(), info);
				}
			}
		}
		return true;
	}
}
