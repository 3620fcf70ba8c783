package com.tordelor.easynowapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiStub;

/**
 * The start: MainActivity run in Robolectric, the phone's stand-in, as the launcher starts it, with the
 * vendor API's stand-in from stubs/ up; it prints what the app shows. With -Dsubdomain=NAME it types NAME
 * into the setup dialog, taps OK, waits for the answer, then launches the app once more.
 * Outside the normal test run: mvn -q test -Dtest=Launcher [-Dsubdomain=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Types name into the setup dialog and taps OK. Returns the toast the tap shows, once the main
     * looper has been idled until Volley's answer, where one is due, has been shown (10 s at most).
     */
    static String tapOk(String name) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        String shown = ShadowToast.getTextOfLatestToast();
        for (int i = 0; i < 200 && "Checking Your Subdomain".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown;
    }

    @Test
    public void start() throws Exception {
        HttpsServer api = ApiStub.start();
        try {
            MainActivity activity = launch();
            show(activity);
            String name = System.getProperty("subdomain");
            if (name != null) {
                System.out.println("typed \"" + name + "\", tapped OK; toast: " + tapOk(name));
                show(activity);
                if (!activity.getSharedPreferences("text", Context.MODE_PRIVATE).getString("domainName", "").equals("")) {
                    System.out.println("launched again:");
                    show(launch());
                }
            }
        } finally {
            api.stop(0);
        }
    }

    private static void show(MainActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("setup dialog:");
            for (int id : new int[] {R.id.textView1, R.id.textView2, R.id.textView3, R.id.dialogButtonOK}) {
                System.out.println("  " + ((TextView) dialog.findViewById(id)).getText());
            }
            System.out.println("  [" + ((EditText) dialog.findViewById(R.id.editText)).getHint() + "]");
        }
        WebView webView = activity.findViewById(R.id.webView);
        if (webView != null) {
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        }
        System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
    }
}
