/*
 * Cuts the incoming byte stream into frames for FrameDecoder. Returning null means waiting for
 * more bytes, and a returned object is passed on as one decoded package. The checks run in order:
 * heartbeat, label, full header, length, then full frame. Bytes are consumed only for a complete
 * frame, or discarded when the connection is dropped.
 */
package com.zalderia.blueprint.net.message.core.handler;

import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.util.LogUtil;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * 从字节流里每次切出一帧：4 个 0 字节是心跳（返回 GdpPackage.EMPTY），否则是 32 字节包头加 length 字节。
 * 只读本帧的字节（几帧一起到或一帧分几次到都可以）；偏移都相对 readerIndex。
 * 包头标识不是 "BPTP" 或长度不合法时断开连接；一帧解析失败只丢掉这一帧。
 */
public class GdpFrameDecoder extends FrameDecoder {

	public static final String TAG = "BLUEPRINT_NET";

	public static final int HEADER_LENGTH = 32;

	/**
	 * 帧长度上限（包头之后的字节数）
	 */
	public static final int MAX_LENGTH = 64 * 1024 * 1024;

	private static final byte[] LABEL = {'B', 'P', 'T', 'P'};

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		if (buffer.readableBytes() < 4) {
			return null;
		}
		int start = buffer.readerIndex();
		// Four zero bytes form a whole heartbeat frame, so only those four bytes are consumed.
		if (buffer.getInt(start) == 0) {
			buffer.skipBytes(4);
			return GdpPackage.EMPTY;
		}
		for (int i = 0; i < LABEL.length; i++) {
			if (buffer.getByte(start + i) != LABEL[i]) {
				LogUtil.warn(TAG, "GdpFrameDecoder: bad label, closing " + channel);
				buffer.skipBytes(buffer.readableBytes());
				channel.close();
				return null;
			}
		}
		if (buffer.readableBytes() < HEADER_LENGTH) {
			return null;
		}
		int length = buffer.getInt(start + 20);
		// The int at header offset 20 counts the body bytes that follow the header. A value under
		// 4 or over MAX_LENGTH closes the connection.
		if (length < 4 || length > MAX_LENGTH) {
			LogUtil.warn(TAG, "GdpFrameDecoder: bad length " + length + ", closing " + channel);
			buffer.skipBytes(buffer.readableBytes());
			channel.close();
			return null;
		}
		// For example, a length of 100 needs 132 readable bytes. With fewer, null waits for the
		// rest.
		int frameLength = HEADER_LENGTH + length;
		if (buffer.readableBytes() < frameLength) {
			return null;
		}
		byte[] raw = new byte[frameLength];
		buffer.readBytes(raw);
		try {
			return new GdpPackage(raw);
		} catch (RuntimeException e) {
			LogUtil.error(TAG, "GdpFrameDecoder: frame dropped, seq=" + GdpPackage.fromBytes(raw).getSeq(), e);
			return null;
		}
	}
}
