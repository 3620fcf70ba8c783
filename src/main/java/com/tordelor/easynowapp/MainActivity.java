/*
 * Keeps a user-chosen subdomain and shows that subdomain's site full-screen in a WebView. On each
 * launch onCreate reads the saved name from shared preferences. If a name is found it goes
 * straight to login. If not, a dialog asks for one, checkDomainExist verifies it with a Volley
 * GET, and only a "1" reply saves it and calls login. The fields settings, editor, dialog and
 * queue are shared between these steps, and onBackPressed walks the WebView's history before
 * leaving the activity.
 */
package com.tordelor.easynowapp;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class MainActivity extends AppCompatActivity {

    private WebView tordelorWebView;
    final Context context = this;
    private String domainName;
    private Button button;
    private SharedPreferences settings;
    /**
     * Assigned only on the first-run dialog path; the success callback that uses it can only be
     * reached from that path.
     */
    private SharedPreferences.Editor editor;
    /**
     * Created on every launch, even when a name is already saved, because login dismisses it in
     * both paths.
     */
    private Dialog dialog;
    private RequestQueue queue;
    Boolean validDomain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content view is set, and login's
        // setContentView comes later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_TranslucentDecor);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        // The preferences file "text" holds the single key "domainName"; the default of "" means
        // nothing has been verified yet.
        settings = getApplicationContext().getSharedPreferences("text", Context.MODE_PRIVATE);
        domainName = settings.getString("domainName", "");

        if(domainName.equals("")){

            dialog.setContentView(R.layout.custom);

            TextView helpTextView = dialog.findViewById(R.id.textView1);
            helpTextView.setLinksClickable(true);
            helpTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Hands the page URI to whichever installed app handles ACTION_VIEW, normally
                    // a browser.
                    Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/contact-us"));
                    startActivity(openLink);

                }
            });

            TextView youtubeTextView = dialog.findViewById(R.id.textView2);
            youtubeTextView.setLinksClickable(true);
            youtubeTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/CHANNEL_ID"));
                    startActivity(openLink);

                }
            });

            TextView orderLinkTextView = dialog.findViewById(R.id.textView3);
            orderLinkTextView.setLinksClickable(true);
            orderLinkTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/business-test"));
                    startActivity(openLink);

                }
            });

            final EditText edtText = dialog.findViewById(R.id.editText);
            Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);

            // The editor is kept in the field so the asynchronous success callback can write the
            // verified name later.
            editor = settings.edit();

            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // This sets the field from the typed name; the success callback saves the name
                    // that checkDomainExist was given, not a later edit.
                    domainName = edtText.getText().toString();

                    // Only a completely empty entry is rejected here; a name of spaces passes and
                    // is sent to the server in encoded form.
                    if(domainName.equals("")) {
                        Toast.makeText(context, "Please Enter Subdomain", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(context, "Checking Your Subdomain", Toast.LENGTH_SHORT).show();
                        // The check runs asynchronously; its listeners run later on the main
                        // thread, so the dialog stays open until an answer arrives.
                        checkDomainExist(domainName);
                    }
                }
            });

            dialog.show();

        }
        else{

            login(domainName);
        }

    }

    /**
     * Called from onCreate with the saved name or from the success callback with the name just
     * stored, and it replaces the activity's content view each time.
     */
    public void login(String domainName){

        setContentView(R.layout.activity_main);

        Toast.makeText(getApplicationContext(), "Domain Loaded : "+domainName, Toast.LENGTH_SHORT).show();


        tordelorWebView = findViewById(R.id.webView);
        WebSettings tordelorWebSettings = tordelorWebView.getSettings();
        tordelorWebSettings.setJavaScriptEnabled(true);
        tordelorWebSettings.setDomStorageEnabled(true);

        tordelorWebView.loadUrl("https://"+domainName+".app-vendor.example");

        tordelorWebView.setWebViewClient(new WebViewClient() {

            // This String overload is the callback older platform versions use; it applies the
            // same rule as the request-based overload below.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links stay in the WebView; other schemes go to an external app
                if(URLUtil.isNetworkUrl(url)){

                    // Returning false lets the WebView load http and https URLs itself.
                    return false;
                }
                try
                {
                    // For example a tel: or mailto: link opens in the dialer or mail app.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                }
                catch (ActivityNotFoundException anfe)
                {
                    Toast.makeText(MainActivity.this, "No activity found", Toast.LENGTH_LONG).show();
                }




                // True stops the WebView from loading the non-web URL, whether or not an app
                // accepted it.
                return true;
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Android 7.0 and later call this overload, passing the URL inside a
                // WebResourceRequest.
                String url = request.getUrl().toString();
                if(URLUtil.isNetworkUrl(url)){

                    return false;
                }
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                }
                catch (ActivityNotFoundException anfe)
                {
                    Toast.makeText(MainActivity.this, "No activity found", Toast.LENGTH_LONG).show();
                }



                return true;
            }

        });


        // Closes the first-run dialog now that the WebView is the content.
        dialog.dismiss();
    }

    public void checkDomainExist(final String newDomainName) {

        // Instantiate the RequestQueue once; later checks reuse it, and onDestroy stops it.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        // Uri.encode percent-escapes the name, so "a b" becomes "a%20b" and a "/" cannot add path
        // segments.
        String url = "https://api.app-vendor.example/autodeployment/checkDomainExist/"+Uri.encode(newDomainName);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Only a body of exactly "1" counts as existing; "1\n" or "true" are
                        // treated as a missing subdomain.
                        if(!response.equals("1")){

                            Toast.makeText(context, "Subdomain Doesn't Exist", Toast.LENGTH_SHORT).show();
                        }
                        else {

                            // Stores the name captured when the check started.
                            editor.putString("domainName", newDomainName);
                            editor.apply();

                            // apply updates the in-memory preferences at once, so this read
                            // returns the name just stored even before the disk write finishes.
                            login(settings.getString("domainName", ""));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                // Volley calls this for network failures, timeouts and non-2xx statuses; nothing
                // is saved, so the user can retry from the open dialog.
                Toast.makeText(context, "Error finding Subdomain", Toast.LENGTH_SHORT).show();
            }
        });

// Add the request to the RequestQueue.
        queue.add(stringRequest);

    }

    @Override
    protected void onDestroy() {
        // Stops the queue's threads and drops answers still due, which would otherwise reach this
        // destroyed activity and dismiss a dialog whose window is gone.
        if (queue != null) {
            queue.cancelAll(request -> true);
            queue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The WebView is null until login has run, so during the first-run dialog Back falls
        // through to the default behaviour.
        if (tordelorWebView != null && tordelorWebView.canGoBack()) {
            tordelorWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
