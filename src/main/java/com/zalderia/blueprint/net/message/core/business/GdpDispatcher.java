/*
 * Routes each incoming server request by opcode. A handler registered for that opcode comes first,
 * then the fallback serverRequestOperation; with neither, the request is logged and dropped. The
 * handler's NetResponse is sent back through the server named by serKey as an answer that carries
 * the request's opcode and seq, and send failures are only logged. The single shared instance
 * holds both the map and the fallback, and the static registration methods write to it.
 */
package com.zalderia.blueprint.net.message.core.business;

import com.zalderia.blueprint.net.message.core.MessageSendHelper;
import com.zalderia.blueprint.net.message.core.channelv2.IChannel;
import com.zalderia.blueprint.net.message.core.channelv2.IProtocolListener;
import com.zalderia.blueprint.net.message.core.channelv2.buz.GDChannelMaintainer;
import com.zalderia.blueprint.net.message.core.channelv2.buz.IGDServerNetMaintainer;
import com.zalderia.blueprint.net.message.core.handler.IOperation;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.net.message.core.protocol.SessionNetResponse;
import com.zalderia.blueprint.netnotify.DefaultServerRequestOperation;
import com.zalderia.blueprint.util.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务端发来的请求（推送）按操作码交给登记的 IOperation；没有登记的交给服务端请求的默认处理。
 * 处理结果作为应答（messageType 2，原 seq 和操作码）经同一个服务发回。
 */
public class GdpDispatcher {

	public static final String TAG = "BLUEPRINT_NET";

	public static final GdpDispatcher instance = new GdpDispatcher();

	/**
	 * ConcurrentHashMap allows registration on any thread while dispatch reads. It rejects null
	 * values, which is why registering null removes the entry instead.
	 */
	public final Map<Integer, IOperation> operations = new ConcurrentHashMap<Integer, IOperation>();

	/**
	 * Volatile, so a fallback set on one thread is seen by dispatching threads.
	 */
	public volatile IOperation serverRequestOperation;

	public static GdpDispatcher getInstance() {
		return instance;
	}

	public static void registerOperation(int opcode, IOperation operation) {
		if (operation == null) {
			instance.operations.remove(opcode);
		} else {
			instance.operations.put(opcode, operation);
		}
	}

	/**
	 * 没有登记操作码的服务端请求的处理
	 */
	public static void setServerRequestOperation(IOperation operation) {
		instance.serverRequestOperation = operation;
	}

	public void dispatch(String serKey, GdpPackage pkg) {
		// EMPTY is compared by identity, so only that exact instance is skipped.
		if (pkg == null || pkg == GdpPackage.EMPTY) {
			return;
		}
		int opcode = pkg.getOpcode();
		IOperation operation = operations.get(opcode);
		if (operation == null) {
			operation = serverRequestOperation;
		}
		if (operation == null) {
			LogUtil.warn(TAG, "no operation for server request " + opcode);
			return;
		}
		NetResponse response;
		try {
			if (operation instanceof DefaultServerRequestOperation) {
				// 默认处理需要知道请求的类型（操作码）
				response = ((DefaultServerRequestOperation) operation).handle(opcode, serKey, pkg.getBodyText());
			} else {
				response = operation.handle(serKey, pkg.getBodyText());
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "server request " + opcode + " failed", e);
			// A handler that throws still produces an answer, a generic failed session response,
			// so the server gets a reply.
			response = SessionNetResponse.failSessionNetResponse();
		}
		// A handler returning null sends no answer at all.
		if (response != null) {
			reply(serKey, pkg, response);
		}
	}

	private void reply(String serKey, final GdpPackage request, NetResponse response) {
		// The answer goes back on the server that delivered the request; if that server is gone,
		// the answer is dropped with a warning.
		IGDServerNetMaintainer server = GDChannelMaintainer.shared().getServer(serKey);
		if (server == null) {
			LogUtil.warn(TAG, "no server to answer " + request.getOpcode());
			return;
		}
		GdpPackage answer = MessageSendHelper.createJsonPackage(request.getOpcode(), response, null);
		answer.messageType = 2;
		// Copying the request's seq pairs the answer with the request it answers.
		answer.setSeq(request.getSeq());
		server.sendPackage(answer, new IProtocolListener() {
			@Override
			public void onError(GdpPackage pkg, int errCode, String errDesc) {
				LogUtil.warn(TAG, "answer to server request " + request.getOpcode() + " not sent: " + errCode + " " + errDesc);
			}

			@Override
			public void onResponse(GdpPackage pkg, GdpPackage resp) {
			}

			@Override
			public void onProcess(GdpPackage pkg, double progress) {
			}
		}, null, IChannel.Type.ChannelSession);
	}
}
