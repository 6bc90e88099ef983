/*
 * Stand-in for the app's own backend (the GDP server the app logs in to), for runs and tests on this
 * machine only. It listens on 127.0.0.1 and speaks the same frames, gzip and cipher as the client,
 * through the project's own GdpPackage / GdpFrameDecoder / GdpFrameEncoder / SecurityUtil / MessageGZIP.
 * Every answer is computed from the request and the state in ServerState (users from
 * stubs/server/users.json). Operations are kept in a registry opcode -> Operation, so more can be added
 * (registerOperation); SessionOperations registers the session ones.
 *
 * Start: GdpStandInServer server = GdpStandInServer.start(62715);   ... server.stop();
 * Push:  server.pushNotification(userId, title, content) (5202), server.pushSyncNotice(userId, syncType,
 *        serverId) (5201), server.push(userId, opcode, json): each returns a Future of the client's answer.
 */
package standin.server;

import com.zalderia.blueprint.net.message.core.handler.GdpFrameDecoder;
import com.zalderia.blueprint.net.message.core.handler.GdpFrameEncoder;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.util.LogUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class GdpStandInServer {

    public static final String TAG = "STANDIN_SERVER";

    /**
     * Data folder used when none is given (relative to the working directory, the project root).
     */
    public static final String DEFAULT_DATA_DIR = "stubs/server";

    /**
     * Seqs of the server's own requests (pushes) are kept apart from the client's (1..0x3FFFFFFF).
     */
    public static final int PUSH_SEQ_BASE = 0x40000000;

    public static final int CODE_NOT_INITIALIZED = 1;
    public static final int CODE_SESSION_INVALID = 104;
    public static final int CODE_BAD_REQUEST = 400;
    public static final int CODE_UNKNOWN_OPERATION = 404;
    public static final int CODE_SERVER_ERROR = 500;

    /**
     * What an operation does with one request.
     */
    public interface Operation {
        Reply handle(Request request) throws Exception;
    }

    /**
     * One request of a client: its opcode, body (text, and as JSON when it is an object), attachment,
     * connection and, for operations that need one, the checked session.
     */
    public static class Request {
        public final int opcode;
        public final String text;
        public final JSONObject json;
        public final byte[] attachment;
        public final Connection connection;
        public final ServerState.Session session;

        Request(int opcode, String text, JSONObject json, byte[] attachment, Connection connection,
                ServerState.Session session) {
            this.opcode = opcode;
            this.text = text;
            this.json = json;
            this.attachment = attachment;
            this.connection = connection;
            this.session = session;
        }
    }

    /**
     * The answer: a JSON body (stateCode 0 unless set) and an optional attachment.
     */
    public static class Reply {
        public final JSONObject body;
        public byte[] attachment;

        public Reply(JSONObject body) {
            this.body = body;
        }

        public static Reply ok() {
            return new Reply(new JSONObject());
        }

        public static Reply error(int stateCode, String stateDesc) {
            Reply reply = ok();
            reply.put("stateCode", stateCode);
            reply.put("stateDesc", stateDesc);
            return reply;
        }

        public Reply put(String key, Object value) {
            try {
                body.put(key, value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Reply attachment(byte[] attachment) {
            this.attachment = attachment;
            return this;
        }
    }

    /**
     * One client connection: whether its handshake (7108) passed, and the session it last used.
     */
    public static class Connection {
        public final Channel channel;
        public volatile boolean secured;
        public volatile ServerState.Session session;

        Connection(Channel channel) {
            this.channel = channel;
        }
    }

    private static class Entry {
        final boolean needsSession;
        final Operation operation;

        Entry(boolean needsSession, Operation operation) {
            this.needsSession = needsSession;
            this.operation = operation;
        }
    }

    private final ServerState state;
    private final Map<Integer, Entry> operations = new ConcurrentHashMap<Integer, Entry>();
    private final Map<Integer, Connection> connections = new ConcurrentHashMap<Integer, Connection>();
    private final Map<Integer, CompletableFuture<String>> pendingPushes = new ConcurrentHashMap<Integer, CompletableFuture<String>>();
    private final AtomicInteger pushSeq = new AtomicInteger();
    private final ChannelGroup channels = new DefaultChannelGroup("gdp-standin");
    private NioServerSocketChannelFactory factory;
    private int port;

    public GdpStandInServer(ServerState state) {
        this.state = state;
        SessionOperations.register(this);
        DataOperations.register(this);
    }

    /**
     * Starts a server on 127.0.0.1:port (0 = any free port) with the data in stubs/server.
     */
    public static GdpStandInServer start(int port) {
        return start(port, new File(System.getProperty("kuaixiao.standin.data", DEFAULT_DATA_DIR)));
    }

    public static GdpStandInServer start(int port, File dataDir) {
        GdpStandInServer server = new GdpStandInServer(ServerState.load(dataDir));
        server.listen(port);
        return server;
    }

    public synchronized void listen(int port) {
        factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        ServerBootstrap bootstrap = new ServerBootstrap(factory);
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                ChannelPipeline pipeline = Channels.pipeline();
                pipeline.addLast("decoder", new GdpFrameDecoder());
                pipeline.addLast("encoder", new GdpFrameEncoder());
                pipeline.addLast("handler", new Handler());
                return pipeline;
            }
        });
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setOption("child.tcpNoDelay", true);
        Channel serverChannel = bootstrap.bind(new InetSocketAddress("127.0.0.1", port));
        channels.add(serverChannel);
        this.port = ((InetSocketAddress) serverChannel.getLocalAddress()).getPort();
        LogUtil.info(TAG, "listening on 127.0.0.1:" + this.port);
    }

    public synchronized void stop() {
        channels.close().awaitUninterruptibly();
        if (factory != null) {
            factory.releaseExternalResources();
            factory = null;
        }
        for (CompletableFuture<String> push : pendingPushes.values()) {
            push.complete(null);
        }
        pendingPushes.clear();
        LogUtil.info(TAG, "stopped");
    }

    public int getPort() {
        return port;
    }

    public ServerState getState() {
        return state;
    }

    /**
     * Registers (or replaces) the operation for an opcode. With needsSession the request must carry
     * a live "sessionId" (or come on a connection whose session is live), else it is answered 104.
     */
    public void registerOperation(int opcode, boolean needsSession, Operation operation) {
        operations.put(opcode, new Entry(needsSession, operation));
    }

    // ------------------------------------------------------------------ pushes

    /**
     * Sends a server request (messageType 1) to the newest connection of a logged-in user. The Future
     * gives the body of the client's answer (null when the server stops first); the method returns
     * null when the user has no live session on an open connection.
     */
    public Future<String> push(String userId, int opcode, String json) {
        Connection target = null;
        for (Connection connection : connections.values()) {
            ServerState.Session session = connection.session;
            if (connection.channel.isConnected() && session != null && session.userId.equals(userId)
                    && state.isLive(session)
                    && (target == null || session.lastActive >= target.session.lastActive)) {
                target = connection;
            }
        }
        if (target == null) {
            LogUtil.warn(TAG, "push " + opcode + ": " + userId + " is not logged in");
            return null;
        }
        int seq = PUSH_SEQ_BASE | (pushSeq.incrementAndGet() & (PUSH_SEQ_BASE - 1));
        CompletableFuture<String> answer = new CompletableFuture<String>();
        pendingPushes.put(seq, answer);
        GdpPackage request = new GdpPackage(opcode, (byte) 1, (byte) 1, (byte) 1, seq, (byte) 1, (byte) 1,
                System.currentTimeMillis(), (short) 0, json, null);
        target.channel.write(request);
        return answer;
    }

    /**
     * 5202: a notification {title, content} the client shows.
     */
    public Future<String> pushNotification(String userId, String title, String content) {
        return push(userId, 5202, Reply.ok().put("title", title).put("content", content).body.toString());
    }

    /**
     * 5201: a sync notice {syncType, serverId} ("syncBehavior", "application" or other).
     */
    public Future<String> pushSyncNotice(String userId, String syncType, String serverId) {
        return push(userId, 5201, Reply.ok().put("syncType", syncType).put("serverId", serverId).body.toString());
    }

    // ------------------------------------------------------------------ requests

    private void onPackage(Connection connection, GdpPackage pkg) {
        Channel channel = connection.channel;
        if (pkg == GdpPackage.EMPTY) {
            ServerState.Session session = connection.session;
            if (session != null && state.isLive(session)) {
                state.touch(session);
            }
            channel.write(GdpPackage.EMPTY);
            return;
        }
        if (pkg.getMessageType() == 2) {
            CompletableFuture<String> answer = pendingPushes.remove(pkg.getSeq());
            if (answer != null) {
                answer.complete(pkg.getBodyText());
            } else {
                LogUtil.warn(TAG, "answer to unknown push seq " + pkg.getSeq());
            }
            return;
        }
        int opcode = pkg.getOpcode();
        Reply reply;
        ServerState.Session session = null;
        Entry entry = operations.get(opcode);
        JSONObject json = parseObject(pkg.getBodyText());
        if (!connection.secured && opcode != SessionOperations.OP_INIT_CONNECTION) {
            reply = Reply.error(CODE_NOT_INITIALIZED, "连接未初始化");
        } else if (entry == null) {
            reply = Reply.error(CODE_UNKNOWN_OPERATION, "不支持的操作: " + opcode);
        } else {
            if (entry.needsSession) {
                session = sessionOf(connection, json);
            }
            if (entry.needsSession && session == null) {
                reply = Reply.error(CODE_SESSION_INVALID, "会话已失效");
            } else {
                try {
                    reply = entry.operation.handle(new Request(opcode, pkg.getBodyText(), json,
                            pkg.attachment, connection, session));
                } catch (Exception e) {
                    LogUtil.error(TAG, "operation " + opcode + " failed", e);
                    reply = Reply.error(CODE_SERVER_ERROR, "服务端错误: " + e.getMessage());
                }
            }
        }
        if (!reply.body.has("stateCode")) {
            reply.put("stateCode", 0);
        }
        if (session != null && !reply.body.has("sessionId")) {
            reply.put("sessionId", session.id);
        }
        // The handshake answer goes out in plain text, everything after it through the cipher.
        byte encryptType = opcode == SessionOperations.OP_INIT_CONNECTION ? (byte) 0 : (byte) 1;
        GdpPackage answer = new GdpPackage(opcode, encryptType, (byte) 1, (byte) 2, pkg.getSeq(), (byte) 1,
                (byte) 1, System.currentTimeMillis(), (short) 0, reply.body.toString(), reply.attachment);
        channel.write(answer);
    }

    /**
     * The session named in the body, else the one the connection last used; null when none is live.
     * A live session becomes the connection's session (it gets the user's pushes).
     */
    private ServerState.Session sessionOf(Connection connection, JSONObject json) {
        ServerState.Session session;
        if (json != null && !json.isNull("sessionId") && json.optString("sessionId").length() > 0) {
            session = state.findSession(json.optString("sessionId"));
        } else {
            session = connection.session;
            if (session != null && !state.isLive(session)) {
                session = null;
            }
        }
        if (session != null) {
            state.touch(session);
            connection.session = session;
        }
        return session;
    }

    private static JSONObject parseObject(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private class Handler extends SimpleChannelUpstreamHandler {

        @Override
        public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
            Channel channel = e.getChannel();
            channels.add(channel);
            connections.put(channel.getId(), new Connection(channel));
            super.channelConnected(ctx, e);
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
            connections.remove(e.getChannel().getId());
            super.channelClosed(ctx, e);
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            Connection connection = connections.get(e.getChannel().getId());
            if (connection != null && e.getMessage() instanceof GdpPackage) {
                onPackage(connection, (GdpPackage) e.getMessage());
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            LogUtil.warn(TAG, "connection error: " + e.getCause());
            e.getChannel().close();
        }
    }
}
