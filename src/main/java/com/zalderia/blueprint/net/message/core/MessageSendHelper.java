/*
 * Builds packages whose body is JSON and sends requests over the session channel of the account's
 * server, looked up in GDChannelMaintainer. sendRequest registers a listener whose error and
 * response paths both feed one callback, guarded so that only the first outcome is delivered.
 * Responses go through parseResponse, and transport errors become failed responses of the
 * requested class through errorResponse.
 */
package com.zalderia.blueprint.net.message.core;

import com.zalderia.blueprint.net.message.core.channelv2.IChannel;
import com.zalderia.blueprint.net.message.core.channelv2.IProtocolListener;
import com.zalderia.blueprint.net.message.core.channelv2.buz.GDChannelMaintainer;
import com.zalderia.blueprint.net.message.core.channelv2.buz.IGDServerNetMaintainer;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.net.message.core.protocol.NetRequest;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.util.IJsonEncode;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.inter.Consumer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 生成请求包（包体为 JSON），以及发送一个请求并把应答解析成返回对象。
 */
public class MessageSendHelper {

	public static final String TAG = "BLUEPRINT_NET";

	/**
	 * 包体是已经序列化好的 JSON 文本
	 */
	public static GdpPackage createJsonPackage(int opcode, String json) {
		// Every package gets the same fixed header values and the current time; only the opcode,
		// body and attachment vary.
		return new GdpPackage(opcode, (byte) 0, (byte) 1, (byte) 1, 0, (byte) 1, (byte) 1,
				System.currentTimeMillis(), (short) 0, json, null);
	}

	/**
	 * 包体是对象（发送时序列化成 JSON；字符串按 JSON 文本原样发送），附件可以为 null
	 */
	public static GdpPackage createJsonPackage(int opcode, Object body, byte[] attachment) {
		// A String body takes the text constructor, so pre-serialized JSON is kept as text; any
		// other body takes the Object constructor.
		if (body instanceof String) {
			return new GdpPackage(opcode, (byte) 0, (byte) 1, (byte) 1, 0, (byte) 1, (byte) 1,
					System.currentTimeMillis(), (short) 0, (String) body, attachment);
		}
		return new GdpPackage(opcode, (byte) 0, (byte) 1, (byte) 1, 0, (byte) 1, (byte) 1,
				System.currentTimeMillis(), (short) 0, body, attachment);
	}

	/**
	 * 经请求账户所用的服务（会话通道）发送请求，应答按 responseClass 解析。
	 * callback 只调用一次：传输错误时 stateCode 为负（isNetErr），应答无法解析时为 NetResponse.fail。
	 */
	public static void sendRequest(NetRequest request, Class<? extends NetResponse> responseClass,
								   Consumer<NetResponse> callback) {
		sendRequest(request, null, responseClass, callback);
	}

	/**
	 * 同上，附件随请求发送
	 */
	public static void sendRequest(NetRequest request, byte[] attachment,
								   final Class<? extends NetResponse> responseClass,
								   final Consumer<NetResponse> callback) {
		// The flag lets the callback run at most once even if the channel reports both an error
		// and a response; compareAndSet lets only the first through.
		final AtomicBoolean called = new AtomicBoolean(false);
		IGDServerNetMaintainer server = GDChannelMaintainer.shared().getServer(request.getAccountId());
		// With no server for the account, the callback runs synchronously with a disconnect error,
		// before any package is built.
		if (server == null) {
			callback.accept(errorResponse(responseClass, IChannel.ERR_CODE_DISCONNECT, "网络连接没有建立"));
			return;
		}
		GdpPackage pkg = createJsonPackage(request.operationCode(), request, attachment);
		server.sendPackage(pkg, new IProtocolListener() {
			@Override
			public void onError(GdpPackage req, int errCode, String errDesc) {
				if (called.compareAndSet(false, true)) {
					callback.accept(errorResponse(responseClass, errCode, errDesc));
				}
			}

			@Override
			public void onResponse(GdpPackage req, GdpPackage resp) {
				if (called.compareAndSet(false, true)) {
					// parseResponse never returns null, so the callback always gets a response
					// object, possibly a failed one.
					callback.accept(parseResponse(resp.getBodyText(), responseClass));
				}
			}

			@Override
			public void onProcess(GdpPackage req, double progress) {
			}
		}, null, IChannel.Type.ChannelSession);
	}

	/**
	 * 应答包体解析成 responseClass。自己解析（IJsonEncode）的类只读自己的字段，基本字段在这里补上。
	 */
	public static NetResponse parseResponse(String body, Class<? extends NetResponse> responseClass) {
		// When fromJson yields null, the caller still gets a failed response of the requested
		// class, and the raw body is logged.
		NetResponse response = JsonUtil.fromJson(body, responseClass);
		if (response == null) {
			LogUtil.warn(TAG, "response can't be parsed as " + responseClass.getSimpleName() + ": " + body);
			return NetResponse.fail(responseClass);
		}
		// IJsonEncode classes fill only their own fields, so the base fields are read again from
		// the raw JSON. A missing stateCode defaults to success, a JSON-null stateDesc stays null,
		// and sessionId is set only on session responses that carry one.
		if (response instanceof IJsonEncode) {
			try {
				JSONObject json = new JSONObject(body);
				response.setStateCode(json.optInt("stateCode", NetResponse.STATE_CODE_SUCCESS));
				response.setStateDesc(json.isNull("stateDesc") ? null : json.optString("stateDesc"));
				if (response instanceof SessionNetResponse && !json.isNull("sessionId")) {
					((SessionNetResponse) response).setSessionId(json.optString("sessionId"));
				}
			} catch (Exception e) {
				// A body that fromJson accepted but JSONObject rejects still gives a failed
				// response rather than a half-filled one.
				return NetResponse.fail(responseClass);
			}
		}
		return response;
	}

	/**
	 * Turns a transport error into a failed response of the requested class carrying the channel's
	 * code and description.
	 */
	private static NetResponse errorResponse(Class<? extends NetResponse> responseClass, int errCode, String errDesc) {
		NetResponse response = NetResponse.fail(responseClass);
		// 0 来自本端关闭连接时取消的请求，不能当作成功
		response.setStateCode(errCode != 0 ? errCode : IChannel.ERR_CODE_DISCONNECT);
		response.setStateDesc(errDesc);
		return response;
	}
}
