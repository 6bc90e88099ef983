/*
 * Creates client channels on a Netty 3 NIO bootstrap and sends socket events back to the channel
 * object that owns each socket. Channels are looked up by socket id in the shared channelMap,
 * which registerChannel fills. The pipeline handlers use that map to forward decoded packages,
 * receive progress and disconnects, and events for an unmapped socket are dropped. Each new socket
 * gets a pipeline from GdpPipeLineFactory: idle timer, idle processing, a frame decoder that
 * reports partial receives, an encoder, and a final handler that dispatches to this builder.
 * buildBindChannel and buildSecureChannel stack wrappers around a GDChannel, each wrapper acting
 * as the listener of the layer inside it.
 */
package com.zalderia.blueprint.net.message.core.channelv2;

import com.zalderia.blueprint.net.message.core.handler.GdpFrameEncoder;
import com.zalderia.blueprint.net.message.core.handler.IdleStateProcessHandler;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.util.LogUtil;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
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
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class GDNioChannelBuilder implements IChannelManager {
	/**
	 * Shared instance returned by share(); creating it when the class is initialized also builds
	 * the bootstrap and its thread pools.
	 */
	public static GDNioChannelBuilder instance = new GDNioChannelBuilder();
	/**
	 * Timer handed to every IdleStateHandler this builder creates; its worker thread carries a
	 * fixed name.
	 */
	public Timer timer = new HashedWheelTimer(new ThreadFactory() {
		
		@Override
		public Thread newThread(Runnable runnable) {
			
			return new Thread(runnable, "GDNioChannelBuilder-timer");
		}
	});
	public ClientBootstrap bootstrap;
	/**
	 * Maps a Netty channel id to the IChannel that owns it. registerChannel fills it, and
	 * unregisterChannel or a disconnect empties it. It is concurrent because I/O threads read it
	 * while callers register and unregister.
	 */
	public Map<Integer,IChannel> channelMap = new ConcurrentHashMap<Integer, IChannel>();
	public GDNioChannelBuilder(){
		initBootStrap();
	}
	
	private void initBootStrap(){
		// Both pools are unbounded cached pools; NIO uses them for the boss and the worker
		// threads.
		this.bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		ChannelPipelineFactory pipelineFactory = new GdpPipeLineFactory();
		bootstrap.setPipelineFactory(pipelineFactory);
		bootstrap.setOption("tcpNoDelay", true);
		// Connect attempts fail after 5000 ms. Send and receive socket buffers are each requested
		// at 1*1024*1024 = 1048576 bytes.
		bootstrap.setOption("connectTimeoutMillis", 5000);
		bootstrap.setOption("sendBufferSize", 1*1024*1024);
		bootstrap.setOption("receiveBufferSize", 1*1024*1024);
	}
	private void onChannelDisconnected(Channel channel){
		// The entry is removed before the owner is notified, so a second disconnect for the same
		// id finds nothing and onDisconnected runs at most once.
		IChannel ch = channelMap.remove(channel.getId());
		if(ch != null){
			ch.onDisconnected();
			return;
		}
	}
	private void onMessage(Channel channel, GdpPackage gdpPkg){
		
		// Packages for a socket that is no longer mapped are dropped silently.
		IChannel c = channelMap.get(channel.getId());
		if(c != null){
			c.onReceivePackage(gdpPkg);
		}
	}
	
	/**
	 * percent is a fraction, not a percentage: the decoder passes buffered/expected bytes (always
	 * below 1 here) or 0 after a failure.
	 */
	private void onReceiveProgress(Channel channel, int packageId, double percent){
		IChannel c = channelMap.get(channel.getId());
		if(c!=null){
			c.onReceiveProgress(packageId, percent);
		}
	}
	
	public static GDNioChannelBuilder share(){
		return instance;
	}

	
	public IChannel build(IChannelListener channelListener){
		// Builds an unwrapped GDChannel with this builder as its manager.
		return new GDChannel(this, channelListener);
	}

	@Override
	public IChannel buildBindChannel(IChannelListener channelListener, int connectType, String serverKey) {
		GDBindChannel bindChannel = new GDBindChannel(channelListener);
		IChannel innerChannel = null;
		// connectType 1 gives the stack GDBindChannel -> GDSecureChannel -> GDChannel. Any other
		// value gives GDBindChannel -> GDChannel.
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
		// The secure wrapper is the inner channel's listener, so it sees the connected event first
		// and can run its handshake before channelListener hears anything.
		GDChannel channel = new GDChannel(this, secureChannel);
		secureChannel.setInnerChannel(channel);
		return secureChannel;
	}

	

	@Override
	public ChannelFuture connect(InetSocketAddress addr) {
		// Returns a pending future right away; the new socket's pipeline comes from
		// GdpPipeLineFactory.
		return bootstrap.connect(addr);
	}
	
	public class GdpPipeLineFactory implements ChannelPipelineFactory{

		private GdpPipeLineFactory() {
		}

		@Override
		public ChannelPipeline getPipeline() {
			ChannelPipeline pipeline = Channels.pipeline();
			// Only all-idle is watched: after 60 seconds with no reads or writes, an idle event
			// goes to the next handler.
			pipeline.addLast("idle", new IdleStateHandler(timer, 0, 0, 60));
			pipeline.addLast("idleprocess", new IdleStateProcessHandler());
			// The decoder sits ahead of onmsg, so messageReceived sees decoded objects rather than
			// raw buffers.
			pipeline.addLast("decoder", new GdpFrameProgressDecoder());
			pipeline.addLast("encoder", new GdpFrameEncoder());
			pipeline.addLast("onmsg", new SimpleChannelUpstreamHandler(){
				@Override
				public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
					// The event is passed on first; after that, the owner is removed from the map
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
						// Objects other than GdpPackage are logged and discarded.
						LogUtil.debug("BLUEPRINT_NET", "not a gdpPkg:"+obj);
					}
					
				}

				@Override
				public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
					// Exceptions are only logged, and the channel stays open here.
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

	/**
	 * Splits the byte stream into GdpPackage objects. A header frame is at least 32 bytes, starts
	 * with the bytes of "BPTP", and has ints at buffer indexes 16 (package id) and 20 (body
	 * length). A separate 4-byte frame matching GdpPackage.EMPTY's raw bytes is handled on its
	 * own.
	 */
	public class GdpFrameProgressDecoder extends FrameDecoder {
		
		
		private GdpFrameProgressDecoder() {
			super();
		}


		@Override
		public Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) {
			
			// Returning null tells FrameDecoder to wait for more bytes; nothing is consumed.
			if (buffer.readableBytes() < 4) {
				return null;
			}
			// Peeks the first four bytes and restores the reader index, so the later checks read
			// from the same start.
			buffer.markReaderIndex();
			byte[] frame4 = new byte[4];
			buffer.readBytes(frame4);
			buffer.resetReaderIndex();
			// The EMPTY check comes before the 32-byte check so a lone 4-byte frame is consumed
			// and returned without waiting for a full header. A match needs EMPTY's raw bytes to
			// be exactly four long.
			if (Arrays.equals(GdpPackage.EMPTY.getRaw(), frame4)) {
				buffer.readBytes(frame4);
				return GdpPackage.EMPTY;
			}

			if (buffer.readableBytes() < 32) {
				return null;
			}
			// A magic mismatch disconnects the socket and returns null without consuming the
			// bytes.
			if(!Arrays.equals("BPTP".getBytes(), frame4)){
				// ensure session lose and need reconnect.
				channel.disconnect();
				return null;
			}
			int lastLength = buffer.getInt(20);
			// The upper bound keeps lastLength + 32 from overflowing: the largest allowed value,
			// Integer.MAX_VALUE - 32, gives exactly Integer.MAX_VALUE.
			if (lastLength < 0 || lastLength > Integer.MAX_VALUE - 32) {
				// ensure session lose and need reconnect.
				channel.disconnect();
				return null;
			}
			int packageLength = lastLength + 32;
			// Partial package: progress is reported on each call until the package is complete.
			// Example: a 968-byte body gives packageLength 1000, and with 250 bytes buffered the
			// progress is 250*1.0/1000 = 0.25.
			if (buffer.readableBytes() < packageLength) {

				int packageId = buffer.getInt(16);
				onReceiveProgress(channel, packageId, buffer.readableBytes()*1.0/packageLength);
				return null;
			}
			int packageId = 0;
			try {
				packageId = buffer.getInt(16);
				GdpPackage pack = new GdpPackage();
				// When parse returns false, packageLength bytes are read and wrapped raw, so a
				// caller still gets a package.
				if (pack.parse(buffer)){
					return pack;
				}else{
					byte[] raw = new byte[packageLength];
					buffer.readBytes(raw);
					return new GdpPackage(raw);
				}
					
			} catch (Throwable e) {
				// Any failure reports progress 0 for the package id read so far, which is 0 if the
				// failure came first, and returns no package.
				onReceiveProgress(channel, packageId, 0);
				return null;
			}

		}

	}

	@Override
	public void unregisterChannel(IChannel channel, Channel innerChannel) {
		// A null socket is accepted and leaves the map unchanged.
		if(innerChannel != null){
			channelMap.remove(innerChannel.getId());
		}
		
	}
	
	/**
	 * The bootstrap is kept and every mapped channel is only closed. Closing can
	 * remove entries during the loop, which ConcurrentHashMap iteration tolerates.
	 */
	public synchronized void closeAllChannels(){
		for (IChannel channel : channelMap.values()) {
			channel.close();
		}
	}



}
