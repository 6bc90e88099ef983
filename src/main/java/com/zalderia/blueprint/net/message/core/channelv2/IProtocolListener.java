/*
 * Per-request callbacks. GDChannel calls at most one of onResponse or onError for each request,
 * and none for a reply that has been sent.
 */
package com.zalderia.blueprint.net.message.core.channelv2;

import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;

/**
 * 一次请求的结果：应答、错误（错误码见 IChannel）或接收进度。
 */
public interface IProtocolListener {

	void onError(GdpPackage request, int errCode, String errDesc);

	void onResponse(GdpPackage request, GdpPackage response);

	void onProcess(GdpPackage request, double progress);
}
