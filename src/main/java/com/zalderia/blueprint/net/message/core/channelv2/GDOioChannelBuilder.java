/*
 * Does the same job as the NIO builder on Netty 3 blocking (OIO) sockets. It builds layered
 * channels, connects through one shared bootstrap, and routes pipeline events to owners looked up
 * by socket id in channelMap. Idle detection is added to a new pipeline only when
 * GDChannelMaintainer reports host long sessions in use. An idle socket is then closed through its
 * owning IChannel. This builder has no receive-progress path.
 */
package com.zalderia.blueprint.net.message.core.channelv2;

import com.zalderia.blueprint.net.message.core.channelv2.buz.GDChannelMaintainer;
import com.zalderia.blueprint.net.message.core.handler.GdpFrameDecoder;
import com.zalderia.blueprint.net.message.core.handler.GdpFrameEncoder;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.util.LogUtil;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class GDOioChannelBuilder implements IChannelManager {
	public static GDOioChannelBuilder instance = new GDOioChannelBuilder();
	/**
	 * Idle threshold in seconds, 3 * 60 = 180, used for reader, writer and all-idle alike.
	 */
	public final int IDLE_TIME = 3 * 60;
	public ClientBootstrap bootstrap;
	public Map<Integer,IChannel> channelMap = new ConcurrentHashMap<Integer, IChannel>();
	/**
	 * Timer for the IdleStateHandlers created when long sessions are on.
	 */
	public Timer trigger = new HashedWheelTimer(new ThreadFactory() {
		
		@Override
		public Thread newThread(Runnable runnable) {
			
			return new Thread(runnable, "GDOioChannelBuilder-timer");
		}
	});
	
	/**
	 * Acts only on ALL_IDLE, which means 180 s with neither reads nor writes; reader-idle and
	 * writer-idle events are ignored. Closing goes through the mapped IChannel so its own close
	 * logic runs, and an unmapped idle socket stays open.
	 */
	public class IdleHandler extends IdleStateAwareChannelHandler{

		@Override
		public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e)
				throws Exception {
			if (e.getState() == IdleState.ALL_IDLE) {
				IChannel channel = channelMap.get(e.getChannel().getId());
				if (channel != null) {
					channel.close();
				}
			}

		}
		
	}
	
	public GDOioChannelBuilder(){
		initBootStrap();
	}
	
	private void initBootStrap(){
		// OIO serves each socket with its own thread from this unbounded cached pool.
		this.bootstrap = new ClientBootstrap(new OioClientSocketChannelFactory(Executors.newCachedThreadPool()));
		ChannelPipelineFactory pipelineFactory = new GdpPipeLineFactory();
		bootstrap.setPipelineFactory(pipelineFactory);
		bootstrap.setOption("tcpNoDelay", true);
		// No buffer sizes are set here, so socket defaults apply.
		bootstrap.setOption("connectTimeoutMillis", 5000);
	}
	private void onChannelDisconnected(Channel channel){
		
		// Removing before notifying means a repeated disconnect for the same id reaches the owner
		// at most once.
		IChannel ch = channelMap.remove(channel.getId());
		if(ch != null){
			ch.onDisconnected();
		}
	}
	/**
	 * Returns whether an owner was found; the pipeline handler ignores the result.
	 */
	private boolean onMessage(Channel channel, GdpPackage gdpPkg){
		IChannel c = channelMap.get(channel.getId());
		if(c != null){
			c.onReceivePackage(gdpPkg);
			return true;
		}
		return false;
	}
	
	public static GDOioChannelBuilder share(){
		return instance;
	}
	

	

	
	public IChannel build(IChannelListener channelListener){
		return new GDChannel(this, channelListener);
	}

	@Override
	public IChannel buildBindChannel(IChannelListener channelListener, int connectType, String serverKey) {
		GDBindChannel bindChannel = new GDBindChannel(channelListener);
		IChannel innerChannel = null;
		// connectType 1 adds the secure layer between the bind wrapper and GDChannel; any other
		// value leaves it out.
		if(connectType == 1){
			innerChannel = buildSecureChannel(bindChannel, serverKey);
		}else{
			innerChannel = build(bindChannel);
		}
		bindChannel.setInnerChannel(innerChannel);
		return bindChannel;
	}

	@Override
	public IChannel buildSecureChannel(IChannelListener channelListener, String serverKey) {
		GDSecureChannel secureChannel = new GDSecureChannel(channelListener, serverKey);
		GDChannel channel = new GDChannel(this, secureChannel);
		secureChannel.setInnerChannel(channel);
		return secureChannel;
	}

	

	@Override
	public ChannelFuture connect(InetSocketAddress addr) {
		return bootstrap.connect(addr);
	}
	
	/**
	 * Iteration over the concurrent map's values does not throw when close() removes entries
	 * mid-loop. synchronized only serializes callers of this method.
	 */
	public synchronized void closeAllChannels(){
		for (IChannel channel : channelMap.values()) {
			channel.close();
		}
	}
	
	public class GdpPipeLineFactory implements ChannelPipelineFactory{

		private GdpPipeLineFactory() {
		}

		@Override
		public ChannelPipeline getPipeline() {
			ChannelPipeline pipeline = Channels.pipeline();
			// The setting is read for each new pipeline, so a change affects only sockets created
			// afterwards.
			if(GDChannelMaintainer.shared().isUseHostLongSession()){
				pipeline.addLast("ideltime", new IdleStateHandler(trigger, IDLE_TIME,IDLE_TIME,IDLE_TIME));
				pipeline.addLast("idleprocess", new IdleHandler());
			}
			pipeline.addLast("decoder", new GdpFrameDecoder());
			pipeline.addLast("encoder", new GdpFrameEncoder());
			pipeline.addLast("onmsg", new SimpleChannelUpstreamHandler(){
				@Override
				public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
					LogUtil.warn("BLUEPRINT_NET", "oio channelDisconnected" + e);
					// The event is forwarded first; after that, the owner is removed from the map
					// and notified.
					ctx.sendUpstream(e);
					onChannelDisconnected(ctx.getChannel());
				}
				
				@Override
				public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
					Object obj = e.getMessage();
					if(obj instanceof GdpPackage){
						LogUtil.debug("BLUEPRINT_NET", "received:" + obj);
						onMessage(ctx.getChannel(), (GdpPackage)obj);
					}else{
						LogUtil.debug("BLUEPRINT_NET", "not a gdpPkg:"+obj);
					}
					
				}

				@Override
				public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
					// Exceptions are only logged; the socket is not closed here.
					LogUtil.error("BLUEPRINT_NET", ctx.getName() + "\n" + e.getCause().getMessage());
				}
				
			});
			return pipeline;
		}
		
	}




	@Override
	public void registerChannel(IChannel channel, Channel innerChannel) {
		// Registering the same socket id again replaces the earlier owner.
		channelMap.put(innerChannel.getId(), channel);
		
	}

	@Override
	public void unregisterChannel(IChannel channel, Channel innerChannel) {
		if(innerChannel != null){
			channelMap.remove(innerChannel.getId());
		}
		
	}
	

}
