/*
 * Checks, in order, what a cold start leaves behind: the game and app ids from the manifest, the
 * React module MainActivity created, the encrypted init request whose reply set the session, and
 * the type 1 event report the backend accepted. It ends by checking that a JavaScript login goes
 * straight to the login choice dialog. AppTestBase has already started the app and waited for the
 * Initialized status before this runs.
 */
package com.solrania.xygx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.minolia.overseas.YXOCenter;
import com.minolia.proguard.LoginSelectDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendStandIn;

/** The application and the launcher activity start the SDK against the backend. */
public class AppStartTest extends AppTestBase {

    @Test
    public void startInitializesTheSdkThroughTheBackend() throws Exception {
        // MainApplication ran sdkInitialize with the manifest's meta-data
        assertEquals(1001, YXOCenter.getInstance().getGameId());
        assertEquals(2001, YXOCenter.getInstance().getAppId());
        // MainActivity created the React packages' modules
        assertNotNull(MainReactManager.getInstance().getMainReactModule());
        // user/sdk/init went out encrypted and its decrypted reply set the session
        BackendStandIn.Received init = BackendStandIn.last("user/sdk/init");
        assertTrue(init.encrypted);
        assertEquals(init.reply.getJSONObject("data").getString("sessionId"), YXOCenter.getInstance().getSession());
        // the SDK-init event (type 1) reached report/role with a sec the backend accepted
        idleUntil(() -> BackendStandIn.last("report/role") != null && BackendStandIn.last("report/role").reply != null);
        BackendStandIn.Received event = BackendStandIn.last("report/role");
        assertEquals(1, event.json.getInt("dataType"));
        assertTrue(event.secOk);
        // The backend's answer to the event report is expected to carry code 0.
        assertEquals(0, event.code());
        // onInit got 1000: a login from JavaScript now opens the login choice at once
        MainReactManager.getInstance().getMainReactModule().login(new JsPromise());
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof LoginSelectDialog);
        // Only prints which activity and dialog are on screen; it asserts nothing.
        System.out.println("on screen: " + activity.getClass().getSimpleName() + " with "
                + ShadowDialog.getLatestDialog().getClass().getSimpleName());
    }
}
