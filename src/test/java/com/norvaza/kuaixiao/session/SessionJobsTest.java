/*
 * Drives the app's backend session jobs end to end under Robolectric: each test launches the app
 * through AppHarness, or starts PushService directly, then makes a page call such as login, logout
 * or sendMessage. It checks the result both on the server's ServerState and on the client's
 * getInstance() objects: KXServerNetMaintainer, AccountManager, the DBController settings, alarms,
 * jobs and notifications. A subscription opened before each test collects every RxBus event into a
 * shared list, and login() and posted() poll that list for LoginAction or LogoutAction. After each
 * test the subscription is closed and AppHarness.reset() runs, so the next test starts with fresh
 * state.
 */
package com.norvaza.kuaixiao.session;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.nextbetter.android.umengpush.UPushInstance;
import com.norvaza.kuaixiao.AppHarness;
import com.norvaza.kuaixiao.net.KXServerNetMaintainer;
import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.net.message.core.LoginAction;
import com.zalderia.blueprint.net.message.core.LogoutAction;
import com.zalderia.blueprint.net.message.core.channelv2.GDSecureChannel;
import com.zalderia.blueprint.net.message.core.channelv2.IChannel;
import com.zalderia.blueprint.net.message.core.channelv2.IChannelListener;
import com.zalderia.blueprint.net.message.model.LoginParams;
import com.zalderia.blueprint.net.message.service.PushService;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.ui.service.BluePrintService;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.RxBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import rx.Subscription;
import standin.server.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: the session with the backend, each job from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /**
     * Password login in domain 0.blueprint. wrongPasswordFailsWithServerCode builds its refused
     * login by replacing the password text inside this string.
     */
    static final String ZHANGSAN = "{\"loginName\":\"13800000001\",\"password\":\"zhangsan123\",\"salt\":\"k7Qp2x\",\"domainId\":\"0.blueprint\"}";
    static final String TOKEN = "{\"token\":\"tk-u10001-0001\"}";

    /**
     * JUnit builds a new instance of this class for each test method, so each test has its own
     * harness and its own bus list.
     */
    final AppHarness h = new AppHarness();
    /**
     * Copy-on-write, so the streams in waitFor can iterate this list while the bus subscription is
     * still appending to it.
     */
    final List<Object> bus = new CopyOnWriteArrayList<>();
    Subscription subscription;

    @Before
    public void watchBus() {
        // Subscribed before any launch, so a LoginAction posted during start-up is not missed.
        subscription = RxBus.getInstance().toObservable().subscribe(bus::add);
    }

    @After
    public void tearDown() {
        // Closing the subscription stops later bus events from landing in this instance's list.
        // reset() then clears the shared harness state.
        subscription.unsubscribe();
        AppHarness.reset();
    }

    static ServerState state() {
        return AppHarness.server().getState();
    }

    static KXServerNetMaintainer maintainer() {
        return KXServerNetMaintainer.getInstance();
    }

    /**
     * Polls for up to 10 s until any collected event is an instance of the type. The list is only
     * cleared by hand, so an event from earlier in the same test also counts.
     */
    boolean posted(Class<?> type) throws Exception {
        return AppHarness.waitFor(() -> bus.stream().anyMatch(type::isInstance), 10000);
    }

    /**
     * Reads the settings key lgi and parses it as LoginParams. savedLoginLogsInAtStart and the
     * heartbeat test write TOKEN under this key directly, as though a login had been kept from an
     * earlier run.
     */
    static LoginParams savedLogin() {
        return JsonUtil.fromJson(DBController.getInstance().getSettings().getString("lgi", null), LoginParams.class);
    }

    /**
     * login() treats any scheduled alarm on this shadow as the heartbeat having been started.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The page's login call; true on LoginAction once the heartbeat is started and MainActivity has
     * the user, false on LogoutAction.
     */
    boolean login(String params) throws Exception {
        assertTrue(h.call("login", params).ok());
        // Waits for either outcome, since a refused login posts LogoutAction instead of
        // LoginAction.
        assertTrue(AppHarness.waitFor(() -> bus.stream().anyMatch(o -> o instanceof LoginAction || o instanceof LogoutAction), 10000));
        // LoginAction wins if both are present. Even then, the heartbeat alarm and the activity's
        // user id must appear within 5 s, so a login that stalls after the event still returns
        // false.
        return bus.stream().anyMatch(LoginAction.class::isInstance)
                && AppHarness.waitFor(() -> !alarms().getScheduledAlarms().isEmpty() && h.activity.getUserUniId() != null, 5000);
    }

    /**
     * The 10 s wait comes first, so get() returns at once. If the future failed, get() throws and
     * the test fails.
     */
    static <T> T answerOf(Future<T> future) throws Exception {
        assertTrue(AppHarness.waitFor(future::isDone, 10000));
        return future.get();
    }

    @Test
    public void passwordLoginOpensSessionAccountHeartbeatAndUploadsToken() throws Exception {
        // nanoTime makes the token unique, so a match on the server can only come from this run's
        // upload.
        String pushToken = "push-" + System.nanoTime();
        // Set before launch, so the token upload that follows login already carries it.
        UPushInstance.getInstance().deviceToken = pushToken;
        h.launch();
        assertTrue(login(ZHANGSAN));

        // The server-side session found by the client's sessionId must belong to the logged-in
        // user.
        assertEquals("zhangsan@0.blueprint", state().findSession(maintainer().sessionId).userId);
        assertEquals("zhangsan@0.blueprint", h.activity.getUserUniId());
        assertEquals("[zhangsan@0.blueprint]", AccountManager.getInstance().getUserIds().toString());
        Context app = RuntimeEnvironment.getApplication();
        // The next alarm's PendingIntent must start PushService, which is the heartbeat.
        Intent beat = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(PushService.class.getName(), beat.getComponent().getClassName());
        // Exactly one job is expected to be pending after login.
        assertEquals(1, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
        assertTrue(AppHarness.waitFor(() -> state().getDeviceTokens("zhangsan@0.blueprint").stream()
                .anyMatch(t -> pushToken.equals(t.optString("token"))), 5000));
        // the saved login keeps its domain, with the server's token in place of the password
        assertTrue(AppHarness.waitFor(() -> savedLogin().getToken() != null, 5000));
        assertEquals("0.blueprint", savedLogin().getDomainId());
        assertNull(savedLogin().getPassword());
    }

    @Test
    public void wrongPasswordFailsWithServerCode() throws Exception {
        h.launch();
        // Waiting for the connection first means the channel captured below is the one the refused
        // login then closes.
        assertTrue(AppHarness.waitFor(maintainer()::isSessionChannelConnected, 10000));
        IChannel channel = maintainer().sessionChannelWorker.innerChannel;
        assertFalse(login(ZHANGSAN.replace("zhangsan123", "wrong")));
        assertTrue(posted(LogoutAction.class));
        assertEquals("the refused connection is closed", IChannelListener.State.ChannelClosed, channel.state());
        assertNull(maintainer().sessionId);
        assertTrue(AccountManager.getInstance().getUserIds().isEmpty());
    }

    @Test
    public void tokenLogin() throws Exception {
        h.launch();
        // The unknown token is refused first. The bus is then cleared, because login() would
        // otherwise see the old LogoutAction at once and return false for the token login.
        assertFalse(login("{\"token\":\"no-such-token\"}"));
        assertTrue(posted(LogoutAction.class));
        bus.clear();
        assertTrue(login(TOKEN));
        assertEquals("zhangsan@0.blueprint", maintainer().userId);
    }

    @Test
    public void savedLoginLogsInAtStart() throws Exception {
        // Written before launch, so start-up itself must log in with it.
        DBController.getInstance().getSettings().putString("lgi", TOKEN);
        h.launch();
        assertTrue(posted(LoginAction.class));
        assertEquals("zhangsan@0.blueprint", state().findSession(maintainer().sessionId).userId);
    }

    @Test
    public void heartbeatAfterARestartLogsInWithTheSavedLogin() throws Exception {
        DBController.getInstance().getSettings().putString("lgi", TOKEN);
        // The server is obtained but no activity is launched, so the LoginAction awaited below can
        // only come from PushService's start command.
        AppHarness.server();
        // startCommand(0, 1) passes flags 0 and start id 1, the same call the heartbeat test
        // makes.
        Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        assertTrue(posted(LoginAction.class));
    }

    @Test
    public void logoutEndsSessionAccountsAndSavedLogin() throws Exception {
        h.launch();
        assertTrue(login(ZHANGSAN));
        assertTrue(h.call("logout", "{}").ok());
        assertNull(maintainer().sessionId);
        assertFalse(maintainer().isSessionChannelConnected());
        assertTrue(AccountManager.getInstance().getUserIds().isEmpty());
        assertNull(DBController.getInstance().getSettings().getString("lgi", null));
        // After logout the user id is the empty string, not null.
        assertEquals("", h.activity.getUserUniId());
        // Logout also cancels the heartbeat alarm.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue("logging out again still answers", h.call("logout", "{}").ok());
    }

    @Test
    public void heartbeatKeepsSessionAndDroppedConnectionReconnects() throws Exception {
        h.launch();
        assertTrue(login(TOKEN));
        String sessionId = maintainer().sessionId;
        ServerState.Session session = state().findSession(sessionId);
        long before = session.lastActive;
        // The short sleep keeps the heartbeat's lastActive from landing on the same clock value as
        // before.
        Thread.sleep(5);
        Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        // The released wake lock is used as the sign that the heartbeat's work has finished.
        assertTrue(AppHarness.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 5000));
        assertTrue(session.lastActive > before);

        GDSecureChannel channel = (GDSecureChannel) maintainer().sessionChannelWorker.innerChannel;
        // Closes the channel beneath the secure channel, so the drop starts from the transport and
        // not from a logout.
        channel.getInnerChannel().channel.close();
        // Reconnection must produce a connected channel that is a new object and a new session id,
        // and that session must still belong to the same user.
        assertTrue(AppHarness.waitFor(() -> maintainer().isSessionChannelConnected()
                && maintainer().sessionChannelWorker.innerChannel != channel
                && !sessionId.equals(maintainer().sessionId), 10000));
        assertEquals("zhangsan@0.blueprint", state().findSession(maintainer().sessionId).userId);
    }

    @Test
    public void sendMessageRoundTrip() throws Exception {
        h.launch();
        assertTrue(login(TOKEN));
        // A unique title lets the last inbox entry be matched to this send alone.
        String title = "到货-" + System.nanoTime();
        JSONObject answer = h.call("sendMessage", "{\"message\":{\"OperateCode\":5301,\"toUserId\":\"lisi@0.blueprint\",\"title\":\""
                + title + "\",\"content\":\"明天送到\"}}").json();
        assertEquals(0, answer.getInt("stateCode"));
        List<JSONObject> inbox = state().getMessages("lisi@0.blueprint");
        // The recipient's newest message must carry the message id the call returned.
        assertEquals(answer.getString("messageId"), inbox.get(inbox.size() - 1).getString("messageId"));
        assertEquals(title, inbox.get(inbox.size() - 1).getString("title"));

        // An unknown recipient is expected to come back with a non-zero stateCode.
        answer = h.call("sendMessage", "{\"message\":{\"OperateCode\":5301,\"toUserId\":\"nobody\"}}").json();
        assertNotEquals(0, answer.getInt("stateCode"));
    }

    @Test
    public void serverNotification5202ShowsNotification() throws Exception {
        h.launch();
        assertTrue(login(TOKEN));
        // The future holds the client's answer to the server's push, and stateCode 0 means the
        // client accepted it.
        assertEquals(0, new JSONObject(answerOf(AppHarness.server().pushNotification("zhangsan@0.blueprint", "新订单", "您有一笔新订单")))
                .getInt("stateCode"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification is expected on the channel with id yjx, with the pushed title and text
        // as its extras.
        assertEquals("yjx", shown.get(0).getChannelId());
        assertEquals("新订单", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您有一笔新订单", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // A 5202 push whose body is not JSON is refused, and the count below shows no second
        // notification was shown.
        assertNotEquals(0, new JSONObject(answerOf(AppHarness.server().push("zhangsan@0.blueprint", 5202, "not json")))
                .getInt("stateCode"));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void syncNotice5201ReachesPageAndStartsSync() throws Exception {
        h.launch();
        assertTrue(login(TOKEN));
        assertEquals(0, new JSONObject(answerOf(AppHarness.server().pushSyncNotice("zhangsan@0.blueprint", "syncBehavior", "0.blueprint")))
                .getInt("stateCode"));
        WebView page = (WebView) h.webView().getView();
        // The page must be handed a serverNotify call that starts with the pushed syncType.
        assertTrue(AppHarness.waitFor(() -> AppHarness.pageGot(page, "window.ltn.serverNotify({\"syncType\":\"syncBehavior\""), 5000));
        Intent sync;
        // Other services can be started first, so started intents are taken off in order until
        // ACTION_SYNC_DOWN appears.
        do {
            sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"ACTION_SYNC_DOWN".equals(sync.getAction()));
        assertEquals(BluePrintService.class.getName(), sync.getComponent().getClassName());
        assertEquals("zhangsan@0.blueprint", sync.getStringExtra("userId"));

        // A 5201 push with an empty JSON array body is refused with a non-zero stateCode.
        assertNotEquals(0, new JSONObject(answerOf(AppHarness.server().push("zhangsan@0.blueprint", 5201, "[]"))).getInt("stateCode"));
    }

    @Test
    public void expiredSessionResendsRequestOnce() throws Exception {
        h.launch();
        assertTrue(login(TOKEN));
        // The token is set after login, so only the upload made after the expiry can put it on the
        // server.
        String pushToken = "push-" + System.nanoTime();
        UPushInstance.getInstance().deviceToken = pushToken;
        String expired = maintainer().sessionId;
        // Kept so the wait below can tell when the re-login has added a new account object.
        BpAccount account = AccountManager.getInstance().getAccount("zhangsan@0.blueprint");
        // The expired session makes the upload fail first. The token then reaching the server
        // shows the request was sent again after a new login.
        state().expireSessions("zhangsan@0.blueprint");
        maintainer().uploadDeviceToken("zhangsan@0.blueprint");
        assertTrue(AppHarness.waitFor(() -> state().getDeviceTokens("zhangsan@0.blueprint").stream()
                .anyMatch(t -> pushToken.equals(t.optString("token"))), 10000));
        assertNotEquals(expired, maintainer().sessionId);
        // The re-login is over once it has added the account again (after sending the device token
        // once more), and every request it sent is answered: one still under way would meet the
        // next expiry, log in again and let the message below through on the new session.
        assertTrue(AppHarness.waitFor(() -> AccountManager.getInstance().getAccount("zhangsan@0.blueprint") != account
                && maintainer().sessionChannelWorker.getSendingTaskCount() == 0, 10000));

        // After a second expiry the message call is expected to come back with state code 104
        // rather than succeed on a fresh session.
        state().expireSessions("zhangsan@0.blueprint");
        assertEquals(104, h.call("sendMessage", "{\"message\":{\"OperateCode\":5302}}").json().getInt("stateCode"));
    }
}
