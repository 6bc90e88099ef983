/*
 * Runs one client connection over a Netty channel that IChannelManager opens. connect moves the
 * state from ChannelInit to ChannelConnected or ChannelConnectFail, and close or onDisconnected
 * moves it to ChannelClosed, which is never left. sendPackage wraps each send in a SendTask:
 * requests are numbered and kept in pendingTasks by seq, heartbeats wait in a FIFO queue, and a
 * timeout is armed on a shared timer. onReceivePackage matches incoming replies to those tasks and
 * hands everything else to the listener. Each SendTask ends once, by reply, write failure,
 * timeout, cancel or failAll, and state changes happen under the object's own lock.
 */
package com.zalderia.blueprint.net.message.core.channelv2;

import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.util.LogUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * 一条 TCP 连接（Netty 连接由建立本通道的 IChannelManager 给出）。
 * <ul>
 * <li>发出的请求各得一个序列号 seq，应答（messageType 2）按 seq 交给对应的请求；</li>
 * <li>心跳（4 个 0 字节）没有 seq，回来的心跳按发出的先后交给最早的一个；</li>
 * <li>对服务端请求的应答（messageType 2）保留原 seq，不等回包；</li>
 * <li>其余收到的包（推送、服务端请求）交给监听者的 onReceive；</li>
 * <li>请求超时为 -12，断线为 -4，取消为 -6；本端关闭报 ChannelClosed(0)，断线报 ChannelClosed(-4)。</li>
 * </ul>
 * 每次发送都从调用者的包复制出一个新包来打包（压缩、加密），调用者的包保持明文，
 * 会话失效（104）后同一个包可以带新的 sessionId 和新的 seq 再发。
 * 应答、推送和超时的回调在回调线程里执行，不占用读连接的线程。
 */
public class GDChannel implements IChannel {

	public static final String TAG = "BLUEPRINT_NET";

	/**
	 * 默认的请求超时（秒）
	 */
	public static final int DEFAULT_TIMEOUT = 30;

	/**
	 * 本端请求的 seq 在 1..0x3FFFFFFF 之间循环
	 */
	public static final int MAX_SEQ = 0x3FFFFFFF;

	/**
	 * One daemon thread is shared by every GDChannel. A timeout task only detaches and fails its
	 * SendTask, and fail posts the user callback to callbackExecutor, so a slow callback does not
	 * hold up other timeouts.
	 */
	private static final ScheduledExecutorService timeoutTimer = Executors.newSingleThreadScheduledExecutor(
			new NamedThreadFactory("GDChannel-timeout"));

	private static final ExecutorService callbackExecutor = Executors.newCachedThreadPool(
			new NamedThreadFactory("GDChannel-callback"));

	public final IChannelManager manager;
	public final IChannelListener listener;

	public volatile IChannelListener.State state = IChannelListener.State.ChannelInit;
	public volatile Channel channel;
	public volatile InetSocketAddress address;

	private final AtomicInteger seqGenerator = new AtomicInteger(0);
	/**
	 * Requests waiting for a response, keyed by seq. A task is put here before its bytes are
	 * written, so even an immediate response finds it.
	 */
	private final Map<Integer, SendTask> pendingTasks = new ConcurrentHashMap<Integer, SendTask>();
	private final Queue<SendTask> heartbeatTasks = new ConcurrentLinkedQueue<SendTask>();

	public GDChannel(IChannelManager manager, IChannelListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void connect(InetSocketAddress addr) {
		synchronized (this) {
			// Only a fresh channel may connect. After ChannelConnectFail or ChannelClosed the
			// state never returns to ChannelInit, so a failed or closed channel cannot be reused
			// and a new one is needed.
			if (state != IChannelListener.State.ChannelInit) {
				LogUtil.warn(TAG, "GDChannel.connect ignored, state=" + state);
				return;
			}
			address = addr;
		}
		// 地址可能是 createUnresolved 得到的，Socket 不接受未解析的地址
		InetSocketAddress target = addr;
		if (addr.isUnresolved()) {
			target = new InetSocketAddress(addr.getHostString(), addr.getPort());
		}
		ChannelFuture future;
		try {
			future = manager.connect(target);
		} catch (Exception e) {
			onConnectFailed(e);
			return;
		}
		future.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture f) {
				if (f.isSuccess()) {
					onConnected(f.getChannel());
				} else {
					onConnectFailed(f.getCause());
				}
			}
		});
	}

	private void onConnected(Channel ch) {
		synchronized (this) {
			if (state == IChannelListener.State.ChannelClosed) {
				// 连接过程中已被关闭
				ch.close();
				return;
			}
			channel = ch;
			// The channel is registered before the state turns ChannelConnected, so the manager
			// can route this connection's events here by the time sendPackage accepts work.
			manager.registerChannel(this, ch);
			state = IChannelListener.State.ChannelConnected;
		}
		if (!ch.isConnected()) {
			// 登记之前对方已经断开，不会再有断线事件
			onDisconnected();
			return;
		}
		LogUtil.info(TAG, "GDChannel connected " + address);
		notifyState(ERR_CODE_SUCCESS, "", IChannelListener.State.ChannelConnected);
	}

	private void onConnectFailed(Throwable cause) {
		synchronized (this) {
			if (state == IChannelListener.State.ChannelClosed) {
				return;
			}
			state = IChannelListener.State.ChannelConnectFail;
		}
		String desc = "连接服务器失败" + (cause == null ? "" : ": " + cause.getMessage());
		LogUtil.warn(TAG, "GDChannel " + address + " " + desc);
		notifyState(ERR_CODE_CONNECT_FAIL, desc, IChannelListener.State.ChannelConnectFail);
	}

	@Override
	public ISendTask sendPackage(GdpPackage pkg, IProtocolListener protocolListener, int[] timeout) {
		SendTask task = new SendTask(pkg, protocolListener);
		Channel ch = channel;
		if (state != IChannelListener.State.ChannelConnected || ch == null) {
			task.fail(ERR_CODE_DISCONNECT, "网络连接没有建立");
			return task;
		}
		if (pkg == GdpPackage.EMPTY) {
			// 心跳
			heartbeatTasks.add(task);
			task.startTimer(timeoutOf(timeout));
			write(ch, GdpPackage.EMPTY, task);
			return task;
		}
		task.reply = pkg.getMessageType() == 2;
		if (!task.reply) {
			task.seq = nextSeq();
			pkg.setSeq(task.seq);
		}
		GdpPackage wire;
		try {
			// A package without a body, or an exception while sealing, ends the task with the
			// cancel code before anything is registered or written.
			wire = copyForWire(pkg);
			wire.seal();
		} catch (Exception e) {
			LogUtil.error(TAG, "GDChannel seal failed", e);
			task.fail(ERR_CODE_CANCEL, "数据打包失败");
			return task;
		}
		if (!task.reply) {
			pendingTasks.put(task.seq, task);
			task.startTimer(timeoutOf(timeout));
			// The state is checked again after registering. A close or disconnect whose failAll
			// already ran would never see this task, so the task is removed and failed here
			// instead.
			if (state != IChannelListener.State.ChannelConnected) {
				// 登记的同时连接已关闭
				task.detach();
				task.fail(ERR_CODE_DISCONNECT, "网络连接没有建立");
				return task;
			}
		}
		write(ch, wire, task);
		return task;
	}

	private void write(Channel ch, GdpPackage wire, final SendTask task) {
		ch.write(wire).addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture f) {
				// When a write fails, the task is detached and ended with the disconnect code.
				// When it succeeds, a request keeps waiting for its response or its timer, and
				// only a reply to a server request is finished here, with no callback.
				if (!f.isSuccess()) {
					LogUtil.warn(TAG, "GDChannel write failed: " + f.getCause());
					task.detach();
					task.fail(ERR_CODE_DISCONNECT, "发送失败");
				} else if (task.reply) {
					// 对服务端请求的应答：发出即完成，不等回包
					task.finish();
				}
			}
		});
	}

	/**
	 * 从调用者的包（明文，或已打包但保留了明文）复制出要发送的包
	 */
	private static GdpPackage copyForWire(GdpPackage pkg) {
		GdpPackage.BodyWrapper body = pkg.body;
		// A structured body object is used first, then the body text. A package with neither
		// throws, and sendPackage reports that as a packing failure.
		if (body != null && body.object != null) {
			Object object = body.object;
			return new GdpPackage(pkg.opcode, pkg.encryptType, pkg.compressType, pkg.messageType, pkg.seq,
					pkg.reserved, pkg.bodyFormat, pkg.time, pkg.statusCode, object, pkg.attachment);
		}
		if (body == null || body.text == null) {
			throw new IllegalArgumentException("package without body, opcode=" + pkg.opcode);
		}
		return new GdpPackage(pkg.opcode, pkg.encryptType, pkg.compressType, pkg.messageType, pkg.seq,
				pkg.reserved, pkg.bodyFormat, pkg.time, pkg.statusCode, body.text, pkg.attachment);
	}

	private int nextSeq() {
		int seq;
		do {
			// Masking keeps the value within 0..MAX_SEQ even after the counter overflows. For
			// example, a counter value of 0x40000000 masks to 0, which is skipped. Seqs still held
			// by pending requests are skipped as well.
			seq = seqGenerator.incrementAndGet() & MAX_SEQ;
		} while (seq == 0 || pendingTasks.containsKey(seq));
		return seq;
	}

	private static int timeoutOf(int[] timeout) {
		// A positive first element wins. Null, an empty array or {0} all give DEFAULT_TIMEOUT, so
		// {10} means 10 seconds and null means 30.
		if (timeout != null && timeout.length > 0 && timeout[0] > 0) {
			return timeout[0];
		}
		return DEFAULT_TIMEOUT;
	}

	@Override
	public void onReceivePackage(final GdpPackage pkg) {
		if (pkg == null) {
			return;
		}
		if (pkg == GdpPackage.EMPTY) {
			SendTask task = heartbeatTasks.poll();
			if (task != null) {
				task.succeed(pkg);
			} else {
				LogUtil.debug(TAG, "GDChannel heartbeat without request");
			}
			return;
		}
		if (pkg.getMessageType() == 2) {
			// Removing by seq means a response that arrives after its timeout or cancel finds
			// nothing and is only logged.
			SendTask task = pendingTasks.remove(pkg.getSeq());
			if (task != null) {
				task.succeed(pkg);
			} else {
				LogUtil.warn(TAG, "GDChannel response without request, seq=" + pkg.getSeq() + ", opcode=" + pkg.getOpcode());
			}
			return;
		}
		callbackExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onReceive(GDChannel.this, pkg);
				} catch (Throwable e) {
					LogUtil.error(TAG, "GDChannel onReceive failed", e);
				}
			}
		});
	}

	@Override
	public void onReceiveProgress(int packageId, final double progress) {
		// packageId is used as the key into pendingTasks, so progress is reported only for a
		// request that is still waiting and has a listener.
		final SendTask task = pendingTasks.get(packageId);
		if (task != null && task.listener != null) {
			callbackExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						task.listener.onProcess(task.request, progress);
					} catch (Throwable e) {
						LogUtil.error(TAG, "GDChannel onProcess failed", e);
					}
				}
			});
		}
	}

	@Override
	public void close() {
		Channel ch;
		synchronized (this) {
			if (state == IChannelListener.State.ChannelClosed) {
				return;
			}
			state = IChannelListener.State.ChannelClosed;
			ch = channel;
		}
		// 先注销，Netty 的断线事件就不会再报一次
		if (ch != null) {
			manager.unregisterChannel(this, ch);
			ch.close();
		}
		failAll(ERR_CODE_DISCONNECT, "连接已关闭");
		notifyState(ERR_CODE_SUCCESS, "", IChannelListener.State.ChannelClosed);
	}

	@Override
	public void onDisconnected() {
		synchronized (this) {
			if (state == IChannelListener.State.ChannelClosed) {
				return;
			}
			state = IChannelListener.State.ChannelClosed;
		}
		LogUtil.warn(TAG, "GDChannel disconnected " + address);
		failAll(ERR_CODE_DISCONNECT, "连接已断开");
		notifyState(ERR_CODE_DISCONNECT, "连接已断开", IChannelListener.State.ChannelClosed);
	}

	/**
	 * 等待应答的请求全部以 errCode 结束（在当前线程里，先于状态通知）
	 */
	private void failAll(int errCode, String errDesc) {
		// The pending map is copied and then cleared first, so responses arriving during the loop
		// find nothing. finish() skips tasks already ended by a timeout, cancel or response.
		List<SendTask> tasks = new ArrayList<SendTask>(pendingTasks.values());
		pendingTasks.clear();
		SendTask heartbeat;
		while ((heartbeat = heartbeatTasks.poll()) != null) {
			tasks.add(heartbeat);
		}
		for (SendTask task : tasks) {
			if (task.finish()) {
				task.callError(errCode, errDesc);
			}
		}
	}

	private void notifyState(int errCode, String errDesc, IChannelListener.State newState) {
		try {
			// The listener runs directly on whichever thread changed the state, such as a Netty
			// thread or the caller of close, and its exceptions are logged.
			listener.onChannelStateChanged(this, errCode, errDesc, newState);
		} catch (Throwable e) {
			LogUtil.error(TAG, "GDChannel onChannelStateChanged failed", e);
		}
	}

	@Override
	public int getSendingTaskCount() {
		// Counts requests awaiting a response plus queued heartbeats. Replies to server requests
		// are never registered, so they are not counted.
		return pendingTasks.size() + heartbeatTasks.size();
	}

	@Override
	public IChannelListener.State state() {
		return state;
	}

	@Override
	public InetSocketAddress connectAddress() {
		return address;
	}

	/**
	 * 一次发送：只结束一次（应答、错误、超时或取消）
	 */
	public class SendTask implements ISendTask {

		public final GdpPackage request;
		public final IProtocolListener listener;
		public int seq;
		public boolean reply;
		public final AtomicBoolean done = new AtomicBoolean(false);
		public volatile ScheduledFuture<?> timer;

		SendTask(GdpPackage request, IProtocolListener listener) {
			this.request = request;
			this.listener = listener;
		}

		void startTimer(int seconds) {
			// On expiry the task is unregistered first, so a late response is only logged, and
			// then the task ends with the timeout code.
			timer = timeoutTimer.schedule(new Runnable() {
				@Override
				public void run() {
					detach();
					fail(CODE_TIMEOUT, "请求超时");
				}
			}, seconds, TimeUnit.SECONDS);
		}

		/**
		 * 不再等待应答
		 */
		void detach() {
			if (request == GdpPackage.EMPTY) {
				heartbeatTasks.remove(this);
			} else if (!reply) {
				// The two-argument remove drops the entry only if it still maps to this task, so a
				// seq already reused by a newer request is left alone.
				pendingTasks.remove(seq, this);
			}
		}

		boolean finish() {
			// The compare-and-set lets only the first of response, error, timeout, cancel or
			// failAll proceed. Later callers get false and do nothing.
			if (!done.compareAndSet(false, true)) {
				return false;
			}
			ScheduledFuture<?> t = timer;
			if (t != null) {
				t.cancel(false);
			}
			return true;
		}

		void succeed(final GdpPackage response) {
			if (!finish() || listener == null) {
				return;
			}
			callbackExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						listener.onResponse(request, response);
					} catch (Throwable e) {
						LogUtil.error(TAG, "GDChannel onResponse failed", e);
					}
				}
			});
		}

		/**
		 * Unlike failAll, which calls callError on its own thread, this posts the error to the
		 * callback pool.
		 */
		void fail(final int errCode, final String errDesc) {
			if (!finish()) {
				return;
			}
			callbackExecutor.execute(new Runnable() {
				@Override
				public void run() {
					callError(errCode, errDesc);
				}
			});
		}

		void callError(int errCode, String errDesc) {
			if (listener == null) {
				return;
			}
			try {
				listener.onError(request, errCode, errDesc);
			} catch (Throwable e) {
				LogUtil.error(TAG, "GDChannel onError failed", e);
			}
		}

		@Override
		public void cancel() {
			detach();
			fail(ERR_CODE_CANCEL, "请求已取消");
		}
	}

	private static class NamedThreadFactory implements ThreadFactory {

		private final String name;
		private final AtomicInteger count = new AtomicInteger();

		NamedThreadFactory(String name) {
			this.name = name;
		}

		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
			// Daemon threads keep neither shared pool from holding the process alive. Thread names
			// run as prefix-1, prefix-2 and so on.
			thread.setDaemon(true);
			return thread;
		}
	}
}
