/*
 * Stand-in for the state of the app's own backend (see GdpStandInServer): the users and their
 * passwords and login tokens (loaded from users.json in the data folder), the apps (apps.json),
 * sessions and their expiry, device tokens and the messages users send each other.
 */
package standin.server;

import com.zalderia.blueprint.util.Base64Util;
import com.zalderia.blueprint.util.MD5Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerState {

    /**
     * A session lives this long after its last use.
     */
    public static final long DEFAULT_SESSION_TTL = 30 * 60 * 1000L;

    public static class User {
        public final String userId;
        public final String name;
        public final String loginName;
        public final String password;
        public final String salt;
        public final String domainId;
        public final String domainUserId;

        User(JSONObject json) {
            userId = json.optString("userId");
            name = json.optString("name", userId);
            loginName = optString(json, "loginName");
            password = optString(json, "password");
            salt = json.optString("salt", "");
            domainId = optString(json, "domainId");
            domainUserId = optString(json, "domainUserId");
        }

        /**
         * What the client sends as password: Base64(MD5(MD5(password + salt))), made with the
         * project's own helpers as the client makes it.
         */
        public String passwordDigest() {
            return Base64Util.encode(MD5Util.md5(MD5Util.md5(password + salt)));
        }
    }

    public static class Session {
        public final String id;
        public final String userId;
        public final long createdAt;
        public volatile long lastActive;
        public volatile boolean expired;

        Session(String id, String userId, long now) {
            this.id = id;
            this.userId = userId;
            this.createdAt = now;
            this.lastActive = now;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> tokens = new LinkedHashMap<String, String>();
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private final Map<String, JSONObject> apps = new LinkedHashMap<String, JSONObject>();
    /** userId -> deviceId -> device token record */
    private final Map<String, Map<String, JSONObject>> deviceTokens = new LinkedHashMap<String, Map<String, JSONObject>>();
    /** userId -> messages received */
    private final Map<String, List<JSONObject>> inboxes = new LinkedHashMap<String, List<JSONObject>>();
    private long messageCount;
    public final File dataDir;

    public ServerState(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Reads users.json ({"users":[{userId, name, loginName, password, salt, domainId, domainUserId,
     * tokens:[..]}]}) and, when present, apps.json ({"apps":[{appId, name, domain, version, ...}]}).
     */
    public static ServerState load(File dataDir) {
        ServerState state = new ServerState(dataDir);
        try {
            JSONArray users = new JSONObject(read(new File(dataDir, "users.json"))).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject json = users.getJSONObject(i);
                User user = new User(json);
                state.users.put(user.userId, user);
                JSONArray userTokens = json.optJSONArray("tokens");
                for (int j = 0; userTokens != null && j < userTokens.length(); j++) {
                    state.tokens.put(userTokens.getString(j), user.userId);
                }
            }
            File appsFile = new File(dataDir, "apps.json");
            if (appsFile.isFile()) {
                JSONArray apps = new JSONObject(read(appsFile)).getJSONArray("apps");
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = apps.getJSONObject(i);
                    state.apps.put(app.getString("appId"), app);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in server data in " + dataDir.getAbsolutePath() + ": " + e, e);
        }
        return state;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), Charset.forName("UTF-8"));
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    // ------------------------------------------------------------------ users and tokens

    public synchronized User findUser(String userId) {
        return userId == null ? null : users.get(userId);
    }

    public synchronized User findByLoginName(String loginName) {
        for (User user : users.values()) {
            if (loginName.equals(user.loginName)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User findByDomainUser(String domainId, String domainUserId) {
        for (User user : users.values()) {
            if (domainUserId.equals(user.domainUserId)
                    && (domainId == null || domainId.isEmpty() || domainId.equals(user.domainId))) {
                return user;
            }
        }
        return null;
    }

    /**
     * A new login token for the user (kept until revoked).
     */
    public synchronized String issueToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    public synchronized String userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    // ------------------------------------------------------------------ sessions

    public synchronized Session createSession(String userId) {
        Session session = new Session(UUID.randomUUID().toString(), userId, System.currentTimeMillis());
        sessions.put(session.id, session);
        return session;
    }

    /**
     * The live session with this id, or null (unknown, expired, or unused for longer than the ttl).
     */
    public synchronized Session findSession(String sessionId) {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        return session != null && isLive(session) ? session : null;
    }

    public synchronized boolean isLive(Session session) {
        if (!session.expired && System.currentTimeMillis() - session.lastActive > DEFAULT_SESSION_TTL) {
            session.expired = true;
        }
        if (session.expired) {
            sessions.remove(session.id);
        }
        return !session.expired;
    }

    public synchronized void touch(Session session) {
        session.lastActive = System.currentTimeMillis();
    }

    /**
     * Ends every session of the user; their next request is answered 104.
     */
    public synchronized int expireSessions(String userId) {
        int count = 0;
        for (Session session : new ArrayList<Session>(sessions.values())) {
            if (session.userId.equals(userId)) {
                session.expired = true;
                sessions.remove(session.id);
                count++;
            }
        }
        return count;
    }

    // ------------------------------------------------------------------ apps

    public synchronized JSONObject findApp(String appId) {
        return appId == null ? null : apps.get(appId);
    }


    // ------------------------------------------------------------------ device tokens

    /**
     * Stores (or replaces, by device) a device token of the user; the stored record gets an "id".
     * Returns true when the device had no token before.
     */
    public synchronized boolean saveDeviceToken(String userId, JSONObject token) throws JSONException {
        Map<String, JSONObject> byDevice = deviceTokens.get(userId);
        if (byDevice == null) {
            byDevice = new LinkedHashMap<String, JSONObject>();
            deviceTokens.put(userId, byDevice);
        }
        String deviceId = token.optString("deviceId", "");
        JSONObject old = byDevice.get(deviceId);
        token.put("id", old != null ? old.getString("id") : UUID.randomUUID().toString());
        token.put("userUniId", userId);
        byDevice.put(deviceId, token);
        return old == null;
    }

    public synchronized List<JSONObject> getDeviceTokens(String userId) {
        Map<String, JSONObject> byDevice = deviceTokens.get(userId);
        return byDevice == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(byDevice.values());
    }

    // ------------------------------------------------------------------ messages

    /**
     * Stores a message for each receiver and returns it (with messageId and sendTime).
     */
    public synchronized JSONObject saveMessage(String fromUserId, List<String> toUserIds, String title,
                                               String content) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("messageId", "m" + (++messageCount));
        message.put("fromUserId", fromUserId);
        message.put("toUserIds", new JSONArray(toUserIds));
        message.put("title", title);
        message.put("content", content);
        message.put("sendTime", System.currentTimeMillis());
        for (String to : toUserIds) {
            List<JSONObject> inbox = inboxes.get(to);
            if (inbox == null) {
                inbox = new ArrayList<JSONObject>();
                inboxes.put(to, inbox);
            }
            inbox.add(message);
        }
        return message;
    }

    public synchronized List<JSONObject> getMessages(String userId) {
        List<JSONObject> inbox = inboxes.get(userId);
        return inbox == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(inbox);
    }
}
