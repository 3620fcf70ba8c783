/*
 * Runs MainActivity in Robolectric through Launcher's launch and tapOk and checks each path the
 * app can take: the first-run setup dialog and its links, the subdomain check against ApiStub, a
 * saved subdomain that skips the dialog and loads the site, routing of site links, and back
 * navigation. The state the tests share is the "domainName" key in the "text" preferences:
 * launchSaved writes it before launch to pick the site path. Tests that need an answer from the
 * API start ApiStub and stop it in finally, so the port is freed even when an assert fails.
 */
package com.tordelor.easynowapp;

import static com.tordelor.easynowapp.Launcher.launch;
import static com.tordelor.easynowapp.Launcher.tapOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpsServer;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Uses the same file name and key that Launcher reads, so tests see what the activity saved.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("text", Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously, so the name is stored before the activity is created and reads
     * it.
     */
    private static MainActivity launchSaved(String name) {
        prefs().edit().putString("domainName", name).commit();
        return launch();
    }

    @Test
    public void firstRunShowsSetupDialog() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only checks that each view exists, not what it shows.
        for (int id : new int[] {R.id.textView1, R.id.textView2, R.id.textView3, R.id.editText, R.id.dialogButtonOK}) {
            assertNotNull(dialog.findViewById(id));
        }
    }

    @Test
    public void dialogLinksOpenInBrowser() {
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.textView1, R.id.textView2, R.id.textView3};
        // Each click must start exactly one activity, because getNextStartedActivity pops one
        // intent from the queue; urls[i] pairs with ids[i].
        String[] urls = {"https://app-vendor.example/contact-us", "https://www.youtube.com/channel/CHANNEL_ID",
                "https://app-vendor.example/business-test"};
        for (int i = 0; i < ids.length; i++) {
            dialog.findViewById(ids[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(urls[i], started.getDataString());
        }
    }

    @Test
    public void listedSubdomainIsSavedAndOpened() throws Exception {
        HttpsServer api = ApiStub.start();
        try {
            MainActivity activity = launch();
            // tapOk returns the first toast after the tap, shown before the answer; for the stub
            // to answer "1", "demo" must be a line of stubs/domains.txt.
            assertEquals("Checking Your Subdomain", tapOk("demo"));
            assertEquals("demo", prefs().getString("domainName", null));
            WebView webView = activity.findViewById(R.id.webView);
            assertEquals("https://demo.app-vendor.example", shadowOf(webView).getLastLoadedUrl());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void unlistedSubdomainIsRefusedAndNotSaved() throws Exception {
        HttpsServer api = ApiStub.start();
        try {
            launch();
            // tapOk idles until the toast leaves "Checking Your Subdomain"; the stub then answers
            // "0", so nothing is saved and the dialog stays open.
            tapOk("nosuch");
            assertEquals("Subdomain Doesn't Exist", ShadowToast.getTextOfLatestToast());
            assertFalse(prefs().contains("domainName"));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void emptySubdomainSendsNoRequest() throws Exception {
        launch();
        // With an empty name the prompt is the only toast, so a count of 1 shows no "Checking"
        // toast followed and so no request was made.
        assertEquals("Please Enter Subdomain", tapOk(""));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void unreachableApiShowsError() throws Exception {
        // ApiStub is not started here, so the request fails; tapOk waits at most 200 × 50 ms = 10
        // s for the error toast.
        launch();
        tapOk("demo");
        assertEquals("Error finding Subdomain", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("domainName"));
    }

    @Test
    public void savedSubdomainSkipsDialogAndLoadsSite() {
        MainActivity activity = launchSaved("demo");
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://demo.app-vendor.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals("Domain Loaded : demo", ShadowToast.getTextOfLatestToast());
        // Null rather than hidden: with a saved name no dialog was ever created.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void siteLinksStayOrGoToAnotherApp() {
        MainActivity activity = launchSaved("demo");
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Runs the same checks through both shouldOverrideUrlLoading overloads, the String one and
        // the WebResourceRequest one.
        for (boolean asRequest : new boolean[] {false, true}) {
            // With checks off, startActivity succeeds even though nothing handles tel:, so the
            // intent is recorded for the asserts.
            shadowOf(activity.getApplication()).checkActivities(false);
            // false means the WebView loads the site's own URL itself and no other app is started.
            assertFalse(open(client, webView, "https://demo.app-vendor.example/page", asRequest));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(open(client, webView, "tel:123", asRequest));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("tel:123", started.getDataString());

            // Clears earlier toasts so the latest toast can only come from the next call.
            ShadowToast.reset();
            // With checks on, an intent that nothing resolves fails to start; the test expects a
            // toast and true in that case.
            shadowOf(activity.getApplication()).checkActivities(true);
            assertTrue(open(client, webView, "nosuchapp:x", asRequest));
            assertEquals("No activity found", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * asRequest picks the overload; the request is a main-frame GET with a gesture, no redirect
     * and no headers.
     */
    private static boolean open(WebViewClient client, WebView webView, String url, boolean asRequest) {
        if (!asRequest) {
            return client.shouldOverrideUrlLoading(webView, url);
        }
        return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test
    public void backGoesBackInSiteThenFinishes() {
        MainActivity activity = launchSaved("demo");
        WebView webView = activity.findViewById(R.id.webView);
        // Two history entries make canGoBack true once: the first back press calls goBack, after
        // which one entry is left, so the second press finishes the activity.
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).pushEntryToHistory("https://demo.app-vendor.example/page");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
