package com.solrania.xygx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.minolia.overseas.YXOCenter;
import com.minolia.proguard.AnalyticsTracker;
import com.minolia.proguard.CrashHandler;
import com.minolia.proguard.FloatManager;
import com.minolia.proguard.HeartbeatThread;
import com.minolia.proguard.HttpCallback;
import com.minolia.proguard.HttpTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;

/** Role reports, heartbeat, SDK events, attribution and crash reports. */
public class ReportsTest extends AppTestBase {
    /**
     * Used only for the hand-built HttpTask request that carries a sec made for another package.
     */
    private static final String ROLE_URL = "https://hwjssb.yxgameapp.com/report/role";

    private SharedPreferences prefs() {
        // The SDK's own preferences file (mode 0 is private), where the first-game flag, the
        // reported event and the saved crash live.
        return activity.getSharedPreferences("YXO_SP", 0);
    }

    private static List<BackendStandIn.Received> sent(String path, int dataType) {
        List<BackendStandIn.Received> list = new ArrayList<>();
        // optInt gives 0 when dataType is missing, so requests without it match only dataType 0.
        for (BackendStandIn.Received r : BackendStandIn.requests(path)) if (r.json.optInt("dataType") == dataType) list.add(r);
        return list;
    }

    private static int count(List<String> log, String entry) {
        int n = 0;
        // Holds the list's lock while iterating, so appends that take the same lock cannot
        // interleave with the loop.
        synchronized (log) {
            // Matches by prefix: "logEvent X" counts a line for event X whatever parameters
            // follow.
            for (String s : log) if (s.startsWith(entry)) n++;
        }
        return n;
    }

    private static boolean logged(List<String> log, String entry) {
        return count(log, entry) > 0;
    }

    private static void clearAnalyticsLogs() {
        // Clearing all three loggers makes later counts reflect only events logged after this
        // point.
        AppsFlyerLib.standInLog.clear();
        FirebaseAnalytics.standInLog.clear();
        AppEventsLogger.standInLog.clear();
    }

    private void customEvent(String msg) {
        module().reportCustomEvent("{\"msg\":\"" + msg + "\"}");
        // Idles so the event's main-looper work has run before the caller checks what was sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void roleReportsGoOutSignedAndFeedAnalyticsTipsAndHeartbeat() throws Exception {
        // Waits until analytics is enabled before clearing logs, so the counts that follow start
        // from zero with the loggers active.
        idleUntil(() -> AnalyticsTracker.enabled);
        String token = loginAsTourist();
        // The float icon must exist before the enter report, because the welcome tip is shown on
        // it.
        idleUntil(() -> FloatManager.instance != null);
        clearAnalyticsLogs();
        // 6 create: the role and the token go out with an accepted sec
        report(6);
        BackendStandIn.Received create = BackendStandIn.last("report/role");
        assertEquals(6, create.json.getInt("dataType"));
        assertEquals("12345", create.json.getString("roleId"));
        assertEquals("Hero", create.json.getString("roleName"));
        assertEquals(token, create.json.getString("token"));
        assertTrue(create.secOk);
        assertEquals(0, create.code());
        // the create-role event (eventNames[4]) and the reply's eventList (logCustomEvent) reach all three loggers
        String createName = AnalyticsTracker.eventNames[4];
        // Two lines, not one: the create-role event itself and the same name from the reply's
        // eventList.
        idleUntil(() -> count(AppsFlyerLib.standInLog, "logEvent " + createName + " {role_id=12345, server_id=s1}") == 2);
        assertEquals(2, count(FirebaseAnalytics.standInLog, "logEvent " + createName));
        assertEquals(2, count(AppEventsLogger.standInLog, "logEvent " + createName));
        // 7 enter, first time: isFirst 1, the flag cleared by the reply, the tip on the float icon, a heartbeat
        report(7);
        // isFirst is 1 only while the preference flag is still set.
        assertEquals(1, BackendStandIn.last("report/role").json.getInt("isFirst"));
        idleUntil(() -> count(AppsFlyerLib.standInLog, "logEvent first_enter_game") == 1);
        // The reply cleared the flag, which is why the next enter report sends 0.
        assertFalse(prefs().getBoolean("yxo_is_first_game", true));
        assertTrue(FloatManager.instance.tipPopup.isShowing());
        TextView tip = FloatManager.instance.tipView.findViewById(
                activity.getResources().getIdentifier("tv_act_tips", "id", activity.getPackageName()));
        assertEquals("Welcome, Hero", tip.getText().toString());
        // Kept to show that a later enter report starts a new thread and stops this one.
        HeartbeatThread first = AnalyticsTracker.heartbeatThread;
        assertTrue(first.isAlive());
        // 7 again: isFirst 0, a new heartbeat replaces the earlier one
        report(7);
        assertEquals(0, BackendStandIn.last("report/role").json.getInt("isFirst"));
        assertNotSame(first, AnalyticsTracker.heartbeatThread);
        assertTrue(AnalyticsTracker.heartbeatThread.isAlive());
        // The replaced thread ends rather than beating alongside the new one.
        idleUntil(() -> !first.isAlive());
        // 8 level: its reply's event logged
        report(8);
        // The level report carries level 3, and the reply's event name includes it (role_level_3).
        assertEquals(3, BackendStandIn.last("report/role").json.getInt("roleLevel"));
        idleUntil(() -> count(AppsFlyerLib.standInLog, "logEvent role_level_3") == 1);
        // 9 exit: heartbeat stopped, role cleared
        HeartbeatThread second = AnalyticsTracker.heartbeatThread;
        report(9);
        // Exit stops the heartbeat and clears the role, so later purchases would see no role.
        assertNull(AnalyticsTracker.heartbeatThread);
        assertNull(YXOCenter.getInstance().getRole());
        idleUntil(() -> !second.isAlive());
        // Every role report in the test, not only the first, carried an accepted sec.
        for (BackendStandIn.Received r : BackendStandIn.requests("report/role")) assertTrue(r.secOk);
    }

    @Test
    public void roleReportsNeedALoginAFullRoleAndTheRightSec() throws Exception {
        // not logged in: nothing goes out
        module().report("{\"server_id\":\"s1\",\"server_name\":\"Server 1\",\"role_id\":1,\"role_name\":\"Hero\","
                + "\"role_level\":1,\"role_vip_level\":0,\"report_type\":6}");
        // Reports are handled on the main looper, so it is idled before checking that nothing went
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("report/role", 6).isEmpty());
        // A refused report also sets no role.
        assertNull(YXOCenter.getInstance().getRole());
        // logged in, but an empty role name or a role id that is not a number: nothing goes out
        loginAsTourist();
        module().report("{\"server_id\":\"s1\",\"server_name\":\"Server 1\",\"role_id\":1,\"role_name\":\"\","
                + "\"role_level\":1,\"role_vip_level\":0,\"report_type\":6}");
        module().report("{\"server_id\":\"s1\",\"server_name\":\"Server 1\",\"role_id\":\"x1\",\"role_name\":\"Hero\","
                + "\"role_level\":1,\"role_vip_level\":0,\"report_type\":6}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("report/role", 6).isEmpty());
        assertNull(YXOCenter.getInstance().getRole());
        // a sec made for another package is refused by the backend and reaches onError
        Context other = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        AtomicInteger code = new AtomicInteger();
        Map<String, Object> map = new HashMap<>();
        map.put("dataType", 8);
        new HttpTask(other).send(ROLE_URL, map, null, new HttpCallback() {
            @Override
            public void onError(int c, String msg, JSONObject data) {
                code.set(c);
            }
        });
        // code starts at 0, so any other value means onError has run.
        idleUntil(() -> code.get() != 0);
        assertEquals(1020, code.get());
        assertFalse(sent("report/role", 8).get(0).secOk);
    }

    @Test
    public void roleReportsCalledBackToBackEachSendTheirOwnRole() throws Exception {
        loginAsTourist();
        // the bridge calls from its own thread, so both calls come before the UI thread runs either
        Thread js = new Thread(() -> {
            for (int level : new int[]{3, 4}) {
                module().report("{\"server_id\":\"s1\",\"server_name\":\"Server 1\",\"role_id\":12345,"
                        + "\"role_name\":\"Hero\",\"role_level\":" + level + ",\"role_vip_level\":1,\"report_type\":8}");
            }
        });
        js.start();
        // join makes sure both calls were made before the main looper is idled.
        js.join();
        idleUntil(() -> sent("report/role", 8).size() == 2);
        List<Integer> levels = new ArrayList<>();
        for (BackendStandIn.Received r : sent("report/role", 8)) levels.add(r.json.getInt("roleLevel"));
        // Seeing both 3 and 4 shows neither call was sent with the other's level.
        assertTrue(levels.toString(), levels.contains(3) && levels.contains(4));
    }

    @Test
    public void heartbeatOfflineReplyLogsTheUserOut() throws Exception {
        String token = loginAsTourist();
        JsPromise logout = new JsPromise();
        // The promise settles when the SDK logs the user out; its value is checked below.
        module().wd_logoutCallBack(logout);
        List<Intent> broadcasts = new ArrayList<>();
        // Registered on the application context's manager, the same local broadcast the payment
        // dialogs listen to.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.yxoc.logout"));
        // Wall-clock time, because the heartbeat waits in real time before its first beat.
        long started = System.currentTimeMillis();
        report(7);
        BackendStandIn.offline(token);
        // the first beat comes 60-69 s later with serialId 1, the role and the token
        idleUntil(() -> !sent("heartbeat/report", 1).isEmpty() && YXOCenter.getInstance().getStatus() == YXOCenter.Status.Logouted, 75_000);
        long waited = System.currentTimeMillis() - started;
        BackendStandIn.Received beat = sent("heartbeat/report", 1).get(0);
        assertEquals(1, beat.json.getInt("serialId"));
        int blank = beat.json.getInt("blank");
        assertTrue(blank >= 60 && blank <= 69);
        // The beat's blank field is the seconds it waited. For example, blank 63 requires between
        // 63000 and 72999 ms to have passed since the enter report.
        assertTrue("beat after " + waited + " ms", waited >= blank * 1000L && waited < blank * 1000L + 10_000);
        assertEquals("s1", beat.json.getString("serverId"));
        assertEquals("12345", beat.json.getString("roleId"));
        assertEquals(token, beat.json.getString("token"));
        // offline: the toast with the message, the logout broadcast, logout with exit report and onLogout
        idleUntil(() -> logout.settled() && !sent("report/role", 9).isEmpty());
        // The toast shows the offline reply's own message.
        assertEquals(beat.reply.getString("message"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, broadcasts.size());
        assertEquals(1, logout.value);
        // Logout sends exactly one exit report (type 9).
        assertEquals(1, sent("report/role", 9).size());
        assertNull(AnalyticsTracker.heartbeatThread);
    }

    @Test
    public void sdkEventsAreReportedOnceInOrderAndCustomEventsCarryTheRole() throws Exception {
        // START_UP before any login: event 2
        customEvent("START_UP");
        // START_UP before any login is reported as event 2.
        idleUntil(() -> sent("report/role", 2).size() == 1);
        // The report carries a fixed message of its own, not the msg passed in.
        assertEquals("基础资源加载成功", sent("report/role", 2).get(0).json.getString("msg"));
        // a login sends 2 and 3 while no user is saved; once saved, START_UP sends nothing
        loginAsTourist();
        // The login itself sends events 2 and 3 because no user was saved yet.
        idleUntil(() -> sent("report/role", 3).size() == 1);
        // Waits for outstanding requests so the baseline count of 2s is stable.
        requestsDone();
        int twos = sent("report/role", 2).size();
        customEvent("START_UP");
        // SERVER_SELECTED -> 4 once, CROLE_PAGE -> 5, then 4 no more
        customEvent("SERVER_SELECTED");
        requestsDone();
        // The preference holds the highest event reported so far: 4 after SERVER_SELECTED, then 5
        // after CROLE_PAGE.
        assertEquals(4, prefs().getInt("yxo_event_reported", 0));
        customEvent("SERVER_SELECTED");
        customEvent("CROLE_PAGE");
        requestsDone();
        assertEquals(5, prefs().getInt("yxo_event_reported", 0));
        // Once 5 is stored, neither 4 nor 5 is sent again.
        customEvent("SERVER_SELECTED");
        customEvent("CROLE_PAGE");
        // The START_UP sent after the login added no event 2.
        assertEquals(twos, sent("report/role", 2).size());
        assertEquals(1, sent("report/role", 4).size());
        assertEquals(1, sent("report/role", 5).size());
        // any other msg: nothing without a role, a custom event with the role's ids once there is one
        idleUntil(() -> AnalyticsTracker.enabled);
        clearAnalyticsLogs();
        customEvent("tutorial_done");
        // With no role, an unknown msg logs nothing at all.
        assertTrue(AppsFlyerLib.standInLog.isEmpty());
        report(6);
        customEvent("tutorial_done");
        // Once a role exists, the msg becomes a custom event carrying the role and server ids.
        assertTrue(logged(AppsFlyerLib.standInLog, "logEvent tutorial_done {role_id=12345, server_id=s1}"));
        assertTrue(logged(FirebaseAnalytics.standInLog, "logEvent tutorial_done"));
        assertTrue(logged(AppEventsLogger.standInLog, "logEvent tutorial_done"));
    }

    @Test
    public void attributionIsPostedOnceAndStartsTheLoggersTheBackendChose() throws Exception {
        // at start: the conversion data posted, mode 0 starts both loggers, the event names loaded
        idleUntil(() -> AnalyticsTracker.enabled);
        Application app = activity.getApplication();
        BackendStandIn.Received posted = BackendStandIn.last("user/adTracking/attribution");
        assertEquals("Organic", posted.json.getJSONObject("attribution").getString("af_status"));
        // Mode 0 starts both Firebase and Facebook, and Facebook's activateApp uses the package
        // name.
        assertNotNull(AnalyticsTracker.firebaseAnalytics);
        assertNotNull(AnalyticsTracker.facebookLogger);
        assertTrue(logged(AppEventsLogger.standInLog, "activateApp " + app.getPackageName()));
        assertEquals(List.of(app.getResources().getStringArray(R.array.analytics_event_names)), List.of(AnalyticsTracker.eventNames));
        // later conversion data is not posted again
        AppsFlyerLib.getInstance().start(app);
        shadowOf(Looper.getMainLooper()).idle();
        // A second start of AppsFlyer does not post the attribution again.
        assertEquals(1, BackendStandIn.requests("user/adTracking/attribution").size());
        // mode 1: only the logger whose name starts the campaign
        BackendStandIn.analyticsMode = 1;
        // Each case pairs a campaign name with the channel expected from its prefix; a Tiktok
        // campaign matches neither logger, so the channel is empty.
        String[][] cases = {{"Tiktok_spring", ""}, {"Facebook_spring", "Facebook"}, {"GoogleAds_spring", "GoogleAds"}};
        for (String[] c : cases) {
            // Resets the tracker's state so each start decides the loggers afresh.
            AnalyticsTracker.enabled = false;
            AnalyticsTracker.firebaseAnalytics = null;
            AnalyticsTracker.facebookLogger = null;
            AnalyticsTracker.adChannel = "";
            BackendStandIn.campaign = c[0];
            AppsFlyerLib.getInstance().start(app);
            idleUntil(() -> AnalyticsTracker.enabled);
            assertEquals(1, AnalyticsTracker.analyticsMode);
            assertEquals(c[1], AnalyticsTracker.adChannel);
            // In mode 1 only the logger named by the channel is created.
            assertEquals(c[1].equals("GoogleAds"), AnalyticsTracker.firebaseAnalytics != null);
            assertEquals(c[1].equals("Facebook"), AnalyticsTracker.facebookLogger != null);
        }
        // with GoogleAds chosen, a role's events go to AppsFlyer and Firebase, not Facebook
        loginAsTourist();
        clearAnalyticsLogs();
        report(6);
        // The last case leaves GoogleAds chosen, so the create-role event reaches AppsFlyer and
        // Firebase twice each and Facebook not at all.
        idleUntil(() -> count(AppsFlyerLib.standInLog, "logEvent " + AnalyticsTracker.eventNames[4]) == 2);
        assertEquals(2, count(FirebaseAnalytics.standInLog, "logEvent " + AnalyticsTracker.eventNames[4]));
        assertTrue(AppEventsLogger.standInLog.isEmpty());
    }

    @Test
    public void crashIsSavedPostedAndClearedAndASavedOneIsPostedAtTheNextStart() throws Exception {
        CrashHandler handler = CrashHandler.instance;
        // Starting the SDK installs the crash handler as the process-wide default.
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        List<String> saved = new CopyOnWriteArrayList<>();
        // Records every write to the crash key: first the saved trace, then the empty string once
        // it has been posted.
        SharedPreferences.OnSharedPreferenceChangeListener watch = (p, key) -> {
            if (key.equals("yxo_crash")) saved.add(p.getString(key, null));
        };
        prefs().registerOnSharedPreferenceChangeListener(watch);
        // an uncaught exception on a thread, as the runtime hands it on: the trace saved, posted, then cleared
        Thread crashing = new Thread(() -> handler.uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom", new RuntimeException("inner cause"))));
        crashing.start();
        // Two writes: the trace was saved and then cleared.
        idleUntil(() -> saved.size() == 2);
        BackendStandIn.Received crash = sent("heartbeat/report", 2).get(0);
        String cause = crash.json.getString("exCause");
        // The posted cause is exactly the saved trace, including the nested cause.
        assertEquals(saved.get(0), cause);
        assertTrue(cause.contains("java.lang.IllegalStateException: boom"));
        assertTrue(cause.contains("java.lang.RuntimeException: inner cause"));
        assertEquals("4.0", crash.json.getString("appVersion"));
        assertEquals("", saved.get(1));
        // after its 3 s the handler hands on; with no earlier default handler it kills the process (a no-op shadow here)
        crashing.join(5_000);
        assertFalse(crashing.isAlive());
        if (handler.defaultHandler == null) assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // a trace left saved is posted by the next start's sdkInitialize
        prefs().edit().putString("yxo_crash", "2024-01-01 00:00:00.000\njava.lang.Error: left over").commit();
        // Restores the previous default and drops the instance, so sdkInitialize installs a new
        // handler as a fresh start would.
        Thread.setDefaultUncaughtExceptionHandler(handler.defaultHandler);
        CrashHandler.instance = null;
        YXOCenter.getInstance().sdkInitialize(activity.getApplication());
        // The second recorded crash is the leftover, and the key is emptied once it has been
        // posted.
        idleUntil(() -> BackendStandIn.crashes.size() == 2 && prefs().getString("yxo_crash", "x").isEmpty());
        assertTrue(BackendStandIn.crashes.get(1).endsWith("java.lang.Error: left over"));
        // The new handler has become the default again.
        assertSame(CrashHandler.instance, Thread.getDefaultUncaughtExceptionHandler());
    }
}
