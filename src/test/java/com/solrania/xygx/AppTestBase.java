/*
 * Gives every test a freshly started app. Before each test it resets BackendStandIn and
 * StandInStore, runs MainActivity through setup and waits for the SDK's Initialized status. After
 * each test it drains the SDK's requests, destroys the activity and resets the static state the
 * SDK keeps. The helpers drive the game the way its JavaScript side does, through MainReactModule.
 * They use idleUntil to pump the paused Robolectric main looper while background HTTP threads
 * finish, since work posted to the main thread runs only when that looper is idled. requestsDone
 * also waits on HttpTask's pool, and idleSkippingRetryPauses wakes threads sleeping inside
 * RetryHttpTask so retries do not stall a test.
 */
package com.solrania.xygx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.android.billingclient.api.StandInStore;
import com.facebook.react.bridge.Promise;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.callback.BaseListener;
import com.minolia.overseas.data.Constants;
import com.minolia.proguard.AnalyticsTracker;
import com.minolia.proguard.CrashHandler;
import com.minolia.proguard.FloatManager;
import com.minolia.proguard.HttpTask;
import com.minolia.proguard.LoginHelper;
import com.minolia.proguard.LoginSelectDialog;
import com.minolia.proguard.PurchaseManager;
import com.minolia.proguard.RetryHttpTask;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendStandIn;

/** Starts the app as a device would (application, then the launcher activity) for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Kept so a test can pause, resume or destroy the activity itself; stopApp destroys it at the
     * end.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** The JavaScript side's promise: remembers how it was settled. */
    public static class JsPromise implements Promise {
        /**
         * Whatever resolve was given; resolving with null leaves settled() false.
         */
        public Object value;
        public String rejected;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            // Code and message joined with a colon, e.g. reject("E1", "no") stores "E1:no".
            rejected = code + ":" + message;
        }

        public boolean settled() {
            return value != null || rejected != null;
        }
    }

    @Before
    public void startApp() {
        BackendStandIn.reset();
        StandInStore.reset();
        // setup runs create, start, postCreate, resume and visible, as a normal launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Init answers on a background request, so the main looper is pumped until the status
        // changes.
        idleUntil(() -> YXOCenter.getInstance().getStatus() == YXOCenter.Status.Initialized);
    }

    protected MainReactModule module() {
        return MainReactManager.getInstance().getMainReactModule();
    }

    static int id(String name) {
        // Finds a view id by its resource name in BackendStandIn.PACKAGE; getIdentifier returns 0
        // when no id has that name.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", BackendStandIn.PACKAGE);
    }

    static <V extends View> V find(Dialog dialog, String name) {
        return dialog.findViewById(id(name));
    }

    /** As JavaScript logs in: the login choice, the protocol ticked, the tourist button. Returns the token. */
    protected String loginAsTourist() {
        JsPromise promise = new JsPromise();
        module().login(promise);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof LoginSelectDialog);
        ((CheckBox) find(ShadowDialog.getLatestDialog(), "check_protocol")).setChecked(true);
        find(ShadowDialog.getLatestDialog(), "btn_q_login").performClick();
        // The token arrives as the promise's value; the cast throws if login resolved with
        // anything other than a String.
        idleUntil(promise::settled);
        return (String) promise.value;
    }

    /** As JavaScript reports a role (6 create, 7 enter, 8 level, 9 exit); waits for the backend's reply. */
    protected void report(int type) {
        // Counted before the call so the wait ends on this report's request, not on an earlier
        // one.
        int before = BackendStandIn.requests("report/role").size();
        module().report("{\"server_id\":\"s1\",\"server_name\":\"Server 1\",\"role_id\":12345,"
                + "\"role_name\":\"Hero\",\"role_level\":3,\"role_vip_level\":1,\"report_type\":" + type + "}");
        idleUntil(() -> BackendStandIn.requests("report/role").size() > before);
        // The request having been sent is not enough; requestsDone also waits for its reply and
        // callbacks.
        requestsDone();
    }

    /** Waits until the SDK's requests are answered and their callbacks have run. */
    protected static void requestsDone() {
        // The cast assumes HttpTask.THREAD_POOL is a ThreadPoolExecutor, which is what gives the
        // active and queued counts.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) HttpTask.THREAD_POOL;
        // Done only when no task is running and none is queued; one active task or one queued task
        // keeps the wait going.
        idleSkippingRetryPauses(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** idleUntil, playing the clock for RetryHttpTask: a thread sleeping in it wakes at once. */
    protected static void idleSkippingRetryPauses(BooleanSupplier done) {
        idleUntil(() -> {
            // Every live thread's stack is scanned again on each poll of the looper.
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : e.getValue()) {
                    if (frame.getClassName().equals(RetryHttpTask.class.getName())
                            && e.getValue()[0].getMethodName().startsWith("sleep")) {
                        // The interrupt ends the sleep early, so a retry's pause costs no real
                        // time.
                        e.getKey().interrupt();
                    }
                }
            }
            return done.getAsBoolean();
        });
    }

    /** Runs the main looper until the background work it waits on is done (10 s at most). */
    public static void idleUntil(BooleanSupplier done) {
        idleUntil(done, 10_000);
    }

    /** The same, for work that takes real time (such as the heartbeat's minute). */
    public static void idleUntil(BooleanSupplier done, long millis) {
        // A wall-clock deadline, because background threads run in real time while the main
        // looper's clock stays paused.
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs every task that is due on the main looper, including anything background
            // threads have posted.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short real pause lets background threads make progress between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again rather than lost.
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs work posted just before done became true, then the condition is checked
        // once more; if it still fails, the test fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The SDK keeps its state in statics, which outlive a Robolectric test: start the next one clean. */
    @After
    public void stopApp() {
        // Drained first so no request thread posts into the next test's app.
        requestsDone();
        // Destroying the activity runs the SDK's teardown before the statics below are cleared.
        controller.pause().stop().destroy();
        // The heartbeat thread is interrupted and forgotten, so each test starts its own.
        if (AnalyticsTracker.heartbeatThread != null) AnalyticsTracker.heartbeatThread.interrupt();
        AnalyticsTracker.heartbeatThread = null;
        AnalyticsTracker.enabled = false;
        AnalyticsTracker.eventNames = null;
        AnalyticsTracker.firebaseAnalytics = null;
        AnalyticsTracker.facebookLogger = null;
        AnalyticsTracker.analyticsMode = 0;
        AnalyticsTracker.adChannel = "";
        LoginHelper.facebookInitialized = false;
        LoginHelper.googleInitialized = false;
        LoginHelper.protocolAccepted = false;
        LoginHelper.googleClientId = null;
        LoginHelper.facebookAppId = null;
        LoginHelper.lineChannelId = null;
        PurchaseManager.subPackage = false;
        PurchaseManager.loadingDialog = null;
        PurchaseManager.sdkOrderId = null;
        Constants.version = "225";
        FloatManager.instance = null;
        // Restores the handler CrashHandler replaced, so the JVM's default handler does not keep
        // pointing at an instance that is about to be dropped.
        if (CrashHandler.instance != null) Thread.setDefaultUncaughtExceptionHandler(CrashHandler.instance.defaultHandler);
        CrashHandler.instance = null;
        BaseListener.mContainer.clear();
        // Cleared last, after every step above that might still read it.
        YXOCenter.instance = null;
    }
}
