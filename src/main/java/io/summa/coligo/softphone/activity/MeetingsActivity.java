/*
 * Shows a web page inside the app. The address comes from the launching intent's "URL" extra and
 * is loaded into a WebView with JavaScript enabled. The page's console output is written to the
 * log, and link navigation stays inside the same view.
 */
package io.summa.coligo.softphone.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.summa.coligo.softphone.R;

public class MeetingsActivity extends Activity {
    private final String TAG = MeetingsActivity.class.getSimpleName();

    @BindView(R.id.webviewMeetings)
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetings);
        ButterKnife.bind(this);
        // This may be null if the launcher set no "URL" extra; it is passed straight to loadUrl
        // without a check.
        String url = getIntent().getStringExtra("URL");
        Log.e(TAG, "onCreate: "+url );
        setupWebView(url);
    }

    private void setupWebView(String url){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("MyApplication", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() + ", level - " + cm.messageLevel() );
                return super.onConsoleMessage(cm);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "shouldOverrideUrlLoading: "+url );
                // Loading the link here and returning true keeps navigation in this WebView rather
                // than handing the link to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);
    }
}
