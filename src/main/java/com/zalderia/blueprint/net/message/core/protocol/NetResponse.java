/*
 * Base result type. stateCode classifies every outcome, isSuccess and isNetErr test its value, and
 * fail builds a failure of a requested subclass. equals and hashCode use only stateCode and
 * stateDesc.
 */
package com.zalderia.blueprint.net.message.core.protocol;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 返回基类。stateCode 为 0 表示成功；负数是本地/传输错误（-1 未连接、-2 连接失败、-4 断线、-6 取消、-12 超时，
 * 见 IChannel），正数是服务端的业务错误（如 104 会话失效、17 证书失效）。
 */
@WithoutProguard
public class NetResponse {

	public static final int STATE_CODE_SUCCESS = 0;

	public static final int STATE_CODE_NET_ERR = -1;

	/**
	 * 网络异常
	 */
	public static final NetResponse NET_ERR = new NetResponse(STATE_CODE_NET_ERR, "网络异常，请稍后重试");

	public int stateCode;

	public String stateDesc;

	public NetResponse() {
	}

	public NetResponse(int stateCode, String stateDesc) {
		this.stateCode = stateCode;
		this.stateDesc = stateDesc;
	}

	/**
	 * 返回包无法解析等失败：得到 cls 的一个实例（不能实例化时为 NetResponse），状态为失败。
	 */
	public static NetResponse fail(Class<? extends NetResponse> cls) {
		NetResponse response;
		try {
			// newInstance needs an accessible no-argument constructor. Any failure falls back to a
			// plain NetResponse, so the result may not be of type cls.
			response = cls.newInstance();
		} catch (Exception e) {
			response = new NetResponse();
		}
		response.setStateCode(STATE_CODE_NET_ERR);
		response.setStateDesc("请求失败，返回数据无法解析");
		return response;
	}

	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	public String getStateDesc() {
		return stateDesc;
	}

	public void setStateDesc(String stateDesc) {
		this.stateDesc = stateDesc;
	}

	public boolean isSuccess() {
		return stateCode == STATE_CODE_SUCCESS;
	}

	/**
	 * 本地或传输错误（没有得到服务端的业务答复）
	 */
	public boolean isNetErr() {
		// For example, -12 gives true and 104 gives false, though 104 is not a success either.
		return stateCode < 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Classes are compared exactly, so a subclass instance never equals a NetResponse with the
		// same code and text.
		if (o == null || getClass() != o.getClass()) return false;

		NetResponse that = (NetResponse) o;

		if (stateCode != that.stateCode) return false;
		return stateDesc != null ? stateDesc.equals(that.stateDesc) : that.stateDesc == null;
	}

	@Override
	public int hashCode() {
		int result = stateCode;
		result = 31 * result + (stateDesc != null ? stateDesc.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "NetResponse{stateCode=" + stateCode + ", stateDesc='" + stateDesc + "'}";
	}
}
