/*
 * Closes a connection when an IdleStateHandler earlier in the pipeline reports it fully idle.
 */
package com.zalderia.blueprint.net.message.core.handler;

import com.zalderia.blueprint.util.LogUtil;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * 连接全空闲（既没有读也没有写）时关闭它；断线事件再交给登记了这条连接的通道。
 */
public class IdleStateProcessHandler extends IdleStateAwareChannelHandler {

	@Override
	public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {
		// Only ALL_IDLE closes the connection. Reader-only or writer-only idle events go to the
		// default handling, which passes them upstream.
		if (e.getState() == IdleState.ALL_IDLE) {
			LogUtil.info("BLUEPRINT_NET", "channel idle, closing " + e.getChannel());
			e.getChannel().close();
			return;
		}
		super.channelIdle(ctx, e);
	}
}
