package com.zalderia.blueprint.host;

import android.content.Context;

import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.host.model.BpNotify;
import com.zalderia.blueprint.host.model.BpUser;

/**
 * 宿主App需要实现的接口，通过 BpSDKInstance.init 交给SDK
 */
public interface BpHost {

	/**
	 * 宿主的 Application Context
	 */
	Context getContext();

	/**
	 * 加密数据库的密钥
	 */
	String getSqliteKey();

	/**
	 * 查询用户信息，找不到时返回null
	 */
	BpUser getUserInfo(BpAccount account, String userId);

	/**
	 * SDK 通知宿主（账号上线、下线等），notify.type 区分类型
	 */
	void onBpNotify(BpAccount account, BpNotify notify);

	/**
	 * SDK 调用宿主的功能（如 1001：按 resourceId 取文件，结果为 InputStream）。
	 * 不支持该 key 时返回 false，此时不会回调。
	 */
	boolean execFunc(int key, String param, Callback callback);
}
