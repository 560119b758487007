/*
 * Shows the Toodledo authorization page in a WebView and hands the resulting authorization code
 * back to the caller as the activity result. A random state value made for each instance goes out
 * with the request. When the page navigates to REDIRECT_URL, the client intercepts it, compares
 * the returned state, and finishes with RESULT_OK carrying the code and any cookie passed in. A
 * state mismatch finishes without setting a result, which the caller receives as RESULT_CANCELED.
 */
package com.gardaza.sync.ui.toodledo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardaza.shared.SessionIdentifierGenerator;
import com.gardaza.sync.net.toodledo.ToodledoURL;

public class ToodledoOAuthActivity extends Activity {

    private static final String AUTH_URL = "account/authorize.php";
    /**
     * The server sends the browser here after the user decides; this address is never loaded, only
     * matched as a prefix.
     */
    private static final String REDIRECT_URL = "http://redirect.example/authorize";

	public static final String KEY_CODE = "code";
	/**
	 * A cookie given in the starting intent is returned unchanged in the result intent.
	 */
	public static final String KEY_COOKIE = "cookie";

    WebView mWebView;
    private String mState;
    String mCookie;

    public ToodledoOAuthActivity()
    {
        // The returned state must equal this value before a code is accepted, so a redirect from a
        // request not started by this instance yields no result.
        mState = SessionIdentifierGenerator.nextSessionId();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebView);

        Intent intent = getIntent();
        mCookie = intent.getStringExtra(KEY_COOKIE);
        
        // Asks for an authorization code with basic, tasks, notes and write scopes.
        final String authURL = ToodledoURL.getBaseSecureUrl() + AUTH_URL +
        		"?response_type=code" +
                "&client_id=" + "YOUR_CLIENT_ID" +
                "&state=" + mState +
                "&scope=basic tasks notes write";
        
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(final WebView view, final String url) {
            }

            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                boolean finishing = false;
                // Any URL with the redirect prefix is consumed and ends the activity, whether or
                // not a code is present; any other URL returns false so the WebView loads it
                // itself.
                if (url.startsWith(REDIRECT_URL)) {
                	mWebView.setVisibility(View.GONE);
                	
                	Uri uri = Uri.parse(url);
                	String token = uri.getQueryParameter("code");
                	String state = uri.getQueryParameter("state");

                	if (mState.equals(state)) {
                		Intent intent = new Intent();
                		// When the user refuses access, the redirect carries no code: the result
                		// is still RESULT_OK but without KEY_CODE, so the receiver has to check
                		// for the extra.
                		if (!TextUtils.isEmpty(token)) {
                			intent.putExtra(KEY_CODE, token);
                		}
                		if (mCookie != null) {
                			intent.putExtra(KEY_COOKIE, mCookie);
                		}
                		setResult(RESULT_OK, intent);
                	}
                	finish();
                	return true;
                }
                return false;
            }
        });

        mWebView.loadUrl(authURL);
    }

}
