/*
 * Stand-in for the session part of the app's own backend (see GdpStandInServer): the channel
 * handshake, password/domain login, token login, OAuth, device-token upload, the app info query of
 * the update check, and the messages pages send with sendMessage. Answers come from ServerState.
 */
package standin.server;

import com.zalderia.blueprint.net.message.core.SecurityUtil;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.GdpStandInServer.Reply;
import standin.server.GdpStandInServer.Request;

public class SessionOperations {

    public static final String SERVER_VERSION = "standin-1.0";

    // opcodes fixed by the client's request classes
    public static final int OP_INIT_CONNECTION = 7108;        // InitConnectionRequest
    public static final int OP_MOBILE_DOMAIN_LOGIN = 604101;  // MobileDomainLoginResquest
    public static final int OP_AUTH_TOKEN_LOGIN = 604105;     // AuthTokenLoginRequest
    public static final int OP_OAUTH = 4101;                  // OAuthOperationRequest
    public static final int OP_DEVICE_TOKEN = 106199;         // YjxUserDeviceTokenCreateOrModifyRequest
    public static final int OP_QUERY_APP_INFO = 2101;         // QueryAppInfoByAppIdRequest
    // opcodes a page uses with sendMessage ({"message": {"OperateCode": ..., ...}})
    public static final int OP_SEND_MESSAGE = 5301;           // {toUserId | toUserIds[], title, content}
    public static final int OP_QUERY_MESSAGES = 5302;         // {} -> the user's received messages

    public static final int CODE_HANDSHAKE_FAILED = 16;
    public static final int CODE_LOGIN_FAILED = 201;
    public static final int CODE_TOKEN_INVALID = 202;
    public static final int CODE_FORBIDDEN = 403;

    public static void register(final GdpStandInServer server) {
        final ServerState state = server.getState();

        server.registerOperation(OP_INIT_CONNECTION, false, new GdpStandInServer.Operation() {
            @Override
            public Reply handle(Request request) {
                // initSeq is the channel password put through the channel cipher; the server holds the
                // same password as the client code and computes the same value.
                String expected = SecurityUtil.encryptPassword(GdpPackage.secretConfig.password);
                String initSeq = request.json == null ? null : request.json.optString("initSeq", null);
                if (!expected.equals(initSeq)) {
                    request.connection.secured = false;
                    return Reply.error(CODE_HANDSHAKE_FAILED, "通道密码不符");
                }
                request.connection.secured = true;
                return Reply.ok().put("serverVersion", SERVER_VERSION)
                        .put("certSerialNo", request.json.isNull("certSerialNo") ? null : request.json.optString("certSerialNo"));
            }
        });

        server.registerOperation(OP_MOBILE_DOMAIN_LOGIN, false, new GdpStandInServer.Operation() {
            @Override
            public Reply handle(Request request) {
                JSONObject json = request.json;
                if (json == null) {
                    return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "请求格式错误");
                }
                String mobile = json.isNull("mobile") ? "" : json.optString("mobile");
                String domainUserId = json.isNull("domainUserId") ? "" : json.optString("domainUserId");
                ServerState.User user = null;
                if (mobile.length() > 0) {
                    user = state.findByLoginName(mobile);
                } else if (domainUserId.length() > 0) {
                    user = state.findByDomainUser(json.isNull("domainId") ? null : json.optString("domainId"), domainUserId);
                }
                String password = json.isNull("password") ? null : json.optString("password");
                if (user == null || user.password == null || !user.passwordDigest().equals(password)) {
                    return Reply.error(CODE_LOGIN_FAILED, "用户名或密码错误");
                }
                return loggedIn(state, request, user.userId, state.issueToken(user.userId));
            }
        });

        GdpStandInServer.Operation tokenLogin = new GdpStandInServer.Operation() {
            @Override
            public Reply handle(Request request) {
                JSONObject json = request.json;
                String key = request.opcode == OP_OAUTH ? "authToken" : "token";
                String token = json == null || json.isNull(key) ? null : json.optString(key);
                String userId = state.userOfToken(token);
                if (userId == null || state.findUser(userId) == null) {
                    return Reply.error(CODE_TOKEN_INVALID, "登录凭据无效或已过期");
                }
                return loggedIn(state, request, userId, token);
            }
        };
        server.registerOperation(OP_AUTH_TOKEN_LOGIN, false, tokenLogin);
        server.registerOperation(OP_OAUTH, false, tokenLogin);

        server.registerOperation(OP_DEVICE_TOKEN, true, new GdpStandInServer.Operation() {
            @Override
            public Reply handle(Request request) throws Exception {
                JSONObject token = request.json.optJSONObject("userDeviceToken");
                if (token == null || token.isNull("token") || token.optString("token").length() == 0) {
                    return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "缺少设备令牌");
                }
                String userUniId = token.isNull("userUniId") ? null : token.optString("userUniId");
                if (userUniId != null && userUniId.length() > 0 && !userUniId.equals(request.session.userId)) {
                    return Reply.error(CODE_FORBIDDEN, "不能为其他用户登记设备");
                }
                JSONObject stored = new JSONObject(token.toString());
                boolean created = state.saveDeviceToken(request.session.userId, stored);
                return Reply.ok().put("id", stored.getString("id")).put("created", created);
            }
        });

        server.registerOperation(OP_QUERY_APP_INFO, false, new GdpStandInServer.Operation() {
            @Override
            public Reply handle(Request request) {
                String appId = request.json == null || request.json.isNull("appId") ? null : request.json.optString("appId");
                JSONObject app = state.findApp(appId);
                if (app == null) {
                    return Reply.error(GdpStandInServer.CODE_UNKNOWN_OPERATION, "应用不存在: " + appId);
                }
                return Reply.ok().put("appInfo", app);
            }
        });

        server.registerOperation(OP_SEND_MESSAGE, true, new GdpStandInServer.Operation() {
            @Override
            public Reply handle(Request request) throws Exception {
                JSONObject json = request.json;
                List<String> receivers = new ArrayList<String>();
                JSONArray toUserIds = json.optJSONArray("toUserIds");
                for (int i = 0; toUserIds != null && i < toUserIds.length(); i++) {
                    receivers.add(toUserIds.getString(i));
                }
                if (!json.isNull("toUserId") && json.optString("toUserId").length() > 0) {
                    receivers.add(json.optString("toUserId"));
                }
                if (receivers.isEmpty()) {
                    return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "缺少接收人");
                }
                for (String receiver : receivers) {
                    if (state.findUser(receiver) == null) {
                        return Reply.error(GdpStandInServer.CODE_UNKNOWN_OPERATION, "接收人不存在: " + receiver);
                    }
                }
                String title = json.isNull("title") ? "" : json.optString("title");
                String content = json.isNull("content") ? "" : json.optString("content");
                JSONObject message = state.saveMessage(request.session.userId, receivers, title, content);
                int delivered = 0;
                for (String receiver : receivers) {
                    if (server.pushNotification(receiver, title, content) != null) {
                        delivered++;
                    }
                }
                return Reply.ok().put("messageId", message.getString("messageId"))
                        .put("sendTime", message.getLong("sendTime"))
                        .put("receivers", receivers.size())
                        .put("delivered", delivered);
            }
        });

        server.registerOperation(OP_QUERY_MESSAGES, true, new GdpStandInServer.Operation() {
            @Override
            public Reply handle(Request request) {
                return Reply.ok().put("messages", new JSONArray(state.getMessages(request.session.userId)));
            }
        });
    }

    /**
     * A new session for the user on this connection; the answer has the MobileDomainLoginResponse shape.
     */
    private static Reply loggedIn(ServerState state, Request request, String userId, String token) {
        ServerState.Session session = state.createSession(userId);
        request.connection.session = session;
        return Reply.ok().put("stateDesc", "登录成功")
                .put("sessionId", session.id)
                .put("loginUserId", userId)
                .put("authToken", token);
    }
}
