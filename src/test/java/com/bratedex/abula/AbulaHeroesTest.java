/*
 * Robolectric tests that drive the AbulaHeroes activity through its On... hooks and read the
 * results from logs written by the ad, analytics and GL view classes, from alert dialogs and from
 * started intents. Billing tests register a Market binder for the bind intent before launching, so
 * purchases and restores go through BillingService and ResponseHandler and come back as logged
 * onPurchase calls and tracked events. Download tests serve a zip from a local HttpServer and
 * watch the app's data folder for the zip and its unpacked entries.
 */
package com.bratedex.abula;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageInfo;
import android.os.*;
import android.view.View;

import com.android.vending.billing.MarketBillingService;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.zip.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AbulaHeroesTest.ShadowAbulaHeroes.class)
public class AbulaHeroesTest {
    /**
     * The download tests expect the pushed zip at AD_ZIP and its entries unpacked under AD_DIR.
     */
    private static final File AD_DIR = new File("/data/data/com.bratedex.abula");
    private static final File AD_ZIP = new File(AD_DIR, "ad_push_stage.zip");

    // hears nativeSetInstalledApp where the game's native side would
    @Implements(AbulaHeroes.class)
    public static class ShadowAbulaHeroes extends ShadowActivity {
        /**
         * Static, so it outlives one activity; the installed-apps test clears it before launching.
         */
        static final List<Integer> installedApps = new ArrayList<>();

        @Implementation
        protected static void nativeSetInstalledApp(int installedApp) {
            installedApps.add(installedApp);
        }
    }

    // a test's paid Market: checkCode to the check, else code and the item (or a ring) in state
    private static MarketBillingService market(int checkCode, int code, int state) {
        // super supplies the code and an empty PURCHASES list, so one purchase is appended to
        // every response, even the check's, which BillingService never reads for purchases.
        return new MarketBillingService() {
            @Override
            public Bundle sendBillingRequest(Bundle request) {
                Bundle response = super.sendBillingRequest(request);
                boolean check = request.getString("BILLING_REQUEST").equals("CHECK_BILLING_SUPPORTED");
                // E.g. market(3, 0, 0) answers the check with 3, RESULT_BILLING_UNAVAILABLE, and
                // every other request with 0, RESULT_OK.
                response.putInt("RESPONSE_CODE", check ? checkCode : code);
                Bundle purchase = new Bundle();
                // Check and restore requests carry a null ITEM_ID, and getString with a default
                // returns the default for a null value, so market(0, 0, 0) answers a restore with
                // ring in state 0, PURCHASED.
                purchase.putString("ITEM_ID", request.getString("ITEM_ID", "ring"));
                purchase.putInt("PURCHASE_STATE", state);
                response.<Bundle>getParcelableArrayList("PURCHASES").add(purchase);
                return response;
            }
        };
    }

    private static ActivityController<AbulaHeroes> launch() {
        ShadowLog.stream = System.out;
        ActivityController<AbulaHeroes> controller = Robolectric.buildActivity(AbulaHeroes.class).setup();
        // setup() runs the lifecycle through resume; idling then runs what it queued on the main
        // looper, such as the service connection and observer callbacks, before the test asserts.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    // the host's part: the Market answers the bind with this binder
    private static ActivityController<AbulaHeroes> launchWith(IBinder market) {
        // The intent must match BillingService's bind intent, action and package both, for this
        // binder to reach onServiceConnected.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), market);
        return launch();
    }

    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
    }

    private static boolean tracked(String msg) {
        return logged("GoogleAnalyticsTracker", msg);
    }

    private static String event(String category, String action, String label) {
        // Builds the whole tracked line, e.g. event("exit", "rate", "0") gives trackEvent exit /
        // rate / 0|version=1.0|id=unkwon / 0.
        return "trackEvent " + category + " / " + action + " / " + label + "|version=1.0|id=unkwon / 0";
    }

    private static String purchased(String item) {
        // orderid and payLoad are null because market() puts no ORDER_ID or DEVELOPER_PAYLOAD in
        // its purchase Bundle.
        return event("inapp", item, "PURCHASED|itemId=" + item + "|orderid=null|payLoad=null");
    }

    private static boolean gameHeard(String item, int result) {
        // The tests expect result 0 for a completed purchase and 1 for every failure or cancel.
        return logged("Cocos2dxGLSurfaceView", "onPurchase " + item + " " + result);
    }

    private static void assertMessageBox(String title) {
        assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Resetting drops this dialog, so the later assertNull in the purchases test only sees
        // dialogs opened after it.
        ShadowAlertDialog.reset();
    }

    private static void clickOpensMarket(AbulaHeroes activity, int button, String pkg) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The dialog dispatches button clicks through a Handler, so the looper must idle before
        // the started activity can be read.
        shadowOf(getMainLooper()).idle();
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=" + pkg, it.getAction() + " " + it.getDataString());
    }

    @Test
    public void start() {
        AbulaHeroes activity = launch().get();

        View glView = activity.findViewById(R.id.game_gl_surfaceview);
        // The GL view keeps textField private, so it is read by reflection.
        assertSame(activity.findViewById(R.id.textField), ReflectionHelpers.getField(glView, "textField"));
        assertTrue(shadowOf(activity.getWindow()).getFlag(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals("ad requested", ShadowLog.getLogsForTag("AdView").get(0).msg);
        assertTrue(tracked("startNewSession UA-XXXXXXXX-X 30"));
    }

    @Test
    public void hideAndShowAd() {
        AbulaHeroes activity = launch().get();
        View adView = activity.findViewById(R.id.adView);

        activity.OnUserCmd("hide_ad");
        assertEquals(View.INVISIBLE, adView.getVisibility());
        activity.OnUserCmd("show_ad");
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void fullVersionAndExitDialogsOpenTheMarket() {
        AbulaHeroes activity = launch().get();

        activity.OnUserCmd("fullversion");
        assertEquals("Abula Heroes Full Version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        clickOpensMarket(activity, BUTTON_POSITIVE, "com.bratedex.abulatowerdefense");
        // Same button and target, but the label is expected to be 1 after the fullversion dialog
        // and 0 after the exit dialog.
        assertTrue(tracked(event("exit", "fullverion", "1")));
        activity.OnUserCmd("exit");
        clickOpensMarket(activity, BUTTON_POSITIVE, "com.bratedex.abulatowerdefense");
        assertTrue(tracked(event("exit", "fullverion", "0")));
        activity.OnUserCmd("exit");
        // The exit dialog's neutral button opens this app's own page, tracked as exit / rate.
        clickOpensMarket(activity, BUTTON_NEUTRAL, "com.bratedex.abula");
        assertTrue(tracked(event("exit", "rate", "0")));
    }

    @Test
    public void analyticsTracksPagesAndThreeFieldEvents() {
        AbulaHeroes activity = launch().get();

        activity.OnAnalyticsPage("x");
        activity.OnAnalyticsEvent("a,b");
        activity.OnAnalyticsEvent("a,b,c,d");
        activity.OnAnalyticsEvent("a,b,c");
        assertTrue(tracked("trackPageView /x"));
        // Index 2 is the third tracker line: startNewSession, the page view, then this event, so
        // the two- and four-field events must have logged nothing.
        assertEquals(event("a", "b", "c"), ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(2).msg);
    }

    @Test
    public void installedAppsReachTheGameWhenTheyChange() {
        ShadowAbulaHeroes.installedApps.clear();
        AbulaHeroes activity = launch().get();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.bratedex.herodefenselite";
        shadowOf(activity.getPackageManager()).installPackage(info);

        activity.OnUserCmd("installed.app");
        activity.OnUserCmd("installed.app");
        // Exactly two reports are expected, 0x01 then 0x09, one per command.
        assertEquals(Arrays.asList(0x01, 0x09), ShadowAbulaHeroes.installedApps);
    }

    @Test
    public void purchasesAndRestoresReachTheGame() {
        // Plain launch registers no Market binder, so billing is expected unsupported: the game
        // hears a failure and a message box appears.
        launch().get().OnPurchase("sword");
        assertTrue(gameHeard("sword", 1));
        assertMessageBox("Can't make purchases");

        // MarketBillingService answers every purchase with code 1, RESULT_USER_CANCELED, which is
        // tracked under that name.
        launchWith(new MarketBillingService()).get().OnPurchase("shield");
        assertTrue(gameHeard("shield", 1));
        assertTrue(tracked(event("inapp", "shield", "RESULT_USER_CANCELED")));
        launchWith(market(0, 0, 0)).get().OnPurchase("sword");
        assertTrue(gameHeard("sword", 0));
        assertTrue(tracked(purchased("sword")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Code 4, RESULT_ITEM_UNAVAILABLE, is expected to fail even though the purchase list holds
        // a PURCHASED item.
        launchWith(market(0, 4, 0)).get().OnPurchase("gem");
        assertTrue(gameHeard("gem", 1));
        assertMessageBox("purchase failed");
        // Code 0 with state 1, CANCELED, is expected to fail too.
        launchWith(market(0, 0, 1)).get().OnPurchase("axe");
        assertTrue(gameHeard("axe", 1));
        assertMessageBox("purchase failed");

        // Check code 3 leaves billing unsupported, and the restore is then expected to track no
        // ring purchase.
        launchWith(market(3, 0, 0)).get().OnUserCmd("inapp.restore");
        assertFalse(tracked(purchased("ring")));
        launchWith(market(0, 0, 0)).get().OnUserCmd("inapp.restore");
        assertTrue(tracked(purchased("ring")));
    }

    @Test
    public void onlyAStartedActivityHearsBillingAndDestroyEndsAll() {
        // After pause and stop the activity is expected to hear nothing, so the answer is dropped
        // until restart.
        ActivityController<AbulaHeroes> controller = launchWith(new MarketBillingService()).pause().stop();

        controller.get().OnPurchase("sword");
        assertFalse(gameHeard("sword", 1));
        controller.restart().get().OnPurchase("sword");
        assertTrue(gameHeard("sword", 1));
        // Destroy is expected to end the analytics session and unbind the billing connection.
        controller.pause().stop().destroy();
        assertTrue(tracked("stopSession"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    // serves a zip of these entries as the push server, starts the game, runs its download
    private static void download(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
            }
        }
        byte[] body = bytes.toByteArray();
        CompletableFuture<Void> launched = new CompletableFuture<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/androidpush.php", exchange -> {
            // Holds the response until launch() has returned, so the finished download's message
            // is handled by the idles in the second loop, not inside launch.
            launched.join();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        launch();
        launched.complete(null);
        // Polls up to 200 times at 25 ms, about 5 s, until the whole zip has been written to
        // AD_ZIP.
        for (int i = 0; i < 200 && AD_ZIP.length() != body.length; i++) {
            Thread.sleep(25);
        }
        server.stop(0);
        assertEquals(body.length, AD_ZIP.length());
        // The download message is only handled when the main looper idles; the zip is expected to
        // be unpacked and then deleted.
        for (int i = 0; i < 200 && AD_ZIP.exists(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(AD_ZIP.exists());
    }

    @Test
    public void adStageIsUnpackedOnlyInsideItsFolder() throws Exception {
        // mkdirs returns false when the folder already exists, and then the cleanup below leaves
        // the folder in place.
        boolean existed = !AD_DIR.mkdirs();
        try {
            // The ../escaped entry is expected to stop the whole zip, so not even stage is
            // written.
            download("stage", "../escaped");
            assertFalse(new File(AD_DIR, "stage").exists());
            download("stage", "img/ad");
            assertTrue(new File(AD_DIR, "stage").exists() && new File(AD_DIR, "img/ad").exists());
        } finally {
            // Files come before folders, since img can only be deleted once img/ad is gone.
            for (String name : new String[] {"stage", "img/ad", "img", "../escaped"}) {
                new File(AD_DIR, name).delete();
            }
            // Walks up from AD_DIR deleting the folders the test made; delete fails on the first
            // folder that is not empty, which ends the loop.
            for (File dir = AD_DIR; !existed && dir.delete(); dir = dir.getParentFile()) {
            }
        }
    }
}
