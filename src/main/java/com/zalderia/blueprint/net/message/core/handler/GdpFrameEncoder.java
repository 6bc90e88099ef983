/*
 * Turns each outgoing GdpPackage into a buffer wrapping its raw bytes. Any other message passes
 * through unchanged.
 */
package com.zalderia.blueprint.net.message.core.handler;

import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * GdpPackage 写出为一帧：未打包的先打包（压缩、加密），然后写出 raw。其它对象原样传下去。
 */
public class GdpFrameEncoder extends OneToOneEncoder {

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (msg instanceof GdpPackage) {
			GdpPackage pkg = (GdpPackage) msg;
			// seal() runs here as well, so a package written without sealing is still packed
			// before its raw bytes are read.
			pkg.seal();
			return ChannelBuffers.wrappedBuffer(pkg.getRaw());
		}
		return msg;
	}
}
