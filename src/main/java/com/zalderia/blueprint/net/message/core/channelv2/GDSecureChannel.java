/*
 * Wraps a GDChannel and puts an init handshake between the socket connecting and the outer
 * listener hearing that it is connected. On the inner ChannelConnected it sends an
 * InitConnectionRequest, and the reply in onResponse decides the outcome. Success sets the
 * connected state, posts the server version on RxBus and notifies the listener. State code 17
 * invalidates a certificate and resends. Any other result reports ChannelConnectFail and closes.
 * Other inner state changes are stored and passed on unchanged. Outgoing packages get encrypt type
 * 1 if they have none.
 */
package com.zalderia.blueprint.net.message.core.channelv2;

import com.zalderia.blueprint.net.message.core.MessageSendHelper;
import com.zalderia.blueprint.net.message.core.SecurityUtil;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.net.message.model.InitConnectionRequest;
import com.zalderia.blueprint.net.message.model.InitConnectionResponse;
import com.zalderia.blueprint.util.DeviceUtil;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.RxBus;

import java.net.InetSocketAddress;

public class GDSecureChannel implements IChannel,IChannelListener, IProtocolListener{
	public GDChannel innerChannel;
	public IChannelListener listener;
	/**
	 * Starts at ChannelInit. Non-connected inner states are copied here, and the connected state
	 * is set only after a successful init reply.
	 */
	public IChannelListener.State state = IChannelListener.State.ChannelInit;
	/**
	 * Set on the first ChannelConnected so the handshake goes out once per connection. Cleared by
	 * close, onDisconnected and onError, so a reconnect sends it again. It is set before the reply
	 * arrives, so it marks the handshake as started.
	 */
	public volatile boolean didCompleteInitSecure = false;
	public String serverKey;
	public String serverVersion;
	public GDSecureChannel(IChannelListener listener,String serverKey){
		this.listener = listener;
		this.serverKey = serverKey;
	}
	public GDChannel getInnerChannel() {
		return innerChannel;
	}

	/**
	 * Must be set before connect, sendPackage, close or connectAddress, which all use it without a
	 * null check.
	 */
	public void setInnerChannel(GDChannel channel) {
		this.innerChannel = channel;
	}

	private void initConnect(){
		InitConnectionRequest request = new InitConnectionRequest();
		request.setInitSeq(GdpPackage.getSecretToken());
		request.setClientInfo(DeviceUtil.getClientInfo());
		GdpPackage pack = MessageSendHelper.createJsonPackage(request.operationCode(), JsonUtil.toJson(request));
		// This wrapper is the response listener, so the reply reaches onResponse or onError here,
		// not the outer listener. The timeout array is null.
		innerChannel.sendPackage(pack, this, null);
		
	}
	
	@Override
	public void close() {
		if(didCompleteInitSecure){
			didCompleteInitSecure = false;
		}
		innerChannel.close();
	}

	@Override
	public void connect(InetSocketAddress addr) {
		
		innerChannel.connect(addr);
	}

	@Override
	public void onDisconnected() {
		if(didCompleteInitSecure){
			didCompleteInitSecure = false;
		}
		
	}

	@Override
	public void onReceivePackage(GdpPackage pkg) {
		
		
	}

	@Override
	public void onReceiveProgress(int packageId, double progress) {
		
		
	}

	@Override
	public ISendTask sendPackage(GdpPackage pack,
			IProtocolListener protocolListener, int[] connectTimeout) {
		// Only encrypt type 0 is raised to 1; any other type is kept.
		if(pack.getEncryptType() == 0){
			pack.setEncryptType((byte)1);
		}
		return innerChannel.sendPackage(pack, protocolListener, connectTimeout);
	}

	@Override
	public int getSendingTaskCount() {
		return innerChannel.getSendingTaskCount();
	}

	@Override
	public void onChannelStateChanged(IChannel channel, int errCode,
			String errDesc, State state) {
		// The inner connected event is held back. The outer listener hears ChannelConnected only
		// from onResponse after a successful reply.
		if(state == IChannelListener.State.ChannelConnected){
			if(didCompleteInitSecure){
				return;
			}else{
				if(didCompleteInitSecure == false){
					didCompleteInitSecure = true;
				}
			
			}
			initConnect();
		}else{
			this.state = state;
			listener.onChannelStateChanged(this, errCode, errDesc, state);
		}
	}

	@Override
	public void onReceive(IChannel channel, GdpPackage pkg) {
		// Forwards with this wrapper as the channel, so the listener never sees the inner
		// GDChannel.
		listener.onReceive(this, pkg);
		
	}

	@Override
	public void onResponse(GdpPackage reqPkg, GdpPackage respPkg) {
		
		LogUtil.info("BLUEPRINT_NET", "init channel response ! " + respPkg.toString());
		InitConnectionResponse response = JsonUtil.fromJson(respPkg.getBodyText(), InitConnectionResponse.class);
		// A body that does not parse is treated as NET_ERR and goes through the same checks as a
		// server reply.
		if(response == null){
			response = new InitConnectionResponse();
			response.setStateCode(NetResponse.NET_ERR.getStateCode());
			response.setStateDesc(NetResponse.NET_ERR.getStateDesc());
		}
		if(response.isSuccess()){
			this.state = IChannelListener.State.ChannelConnected;
			this.serverVersion = response.getServerVersion();
			//通知服务器版本
			RxBus.getInstance().post(new ServerVersionAction(serverKey, serverVersion));
			LogUtil.info("BLUEPRINT_NET", "init channel success ! "+this.serverKey);
			listener.onChannelStateChanged(this, 0, "", state);
		}else if(response.getStateCode() == 17){
			SecurityUtil.invalidateCertificate(response.getCertSerialNo());
			initConnect();
		}else{
			onError(reqPkg, response.getStateCode(), response.getStateDesc());
		}
		
	}

	@Override
	public void onError(GdpPackage pkg, int errCode, String errDesc) {
		if(didCompleteInitSecure){
			didCompleteInitSecure = false;
		}
		// The listener hears ChannelConnectFail before the inner channel is closed.
		listener.onChannelStateChanged(this, errCode, errDesc, IChannelListener.State.ChannelConnectFail);
		close();
		
	}

	@Override
	public void onProcess(GdpPackage pkg, double progress) {
		
	}
	
	public IChannelListener.State state(){
		return this.state;
	}
	
	@Override
	public InetSocketAddress connectAddress() {
		return this.innerChannel.connectAddress();
	}
	public IChannelListener getListener() {
		return listener;
	}
	public void setListener(IChannelListener listener) {
		this.listener = listener;
	}
	public IChannelListener.State getState() {
		return state;
	}
	public void setState(IChannelListener.State state) {
		this.state = state;
	}

}
