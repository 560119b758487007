/*
 * Stand-in for the Evernote Android SDK's OAuth screen (the SDK is not served by any registry; sign-in
 * is a sign-in service and is not rebuilt): it finishes at once, with RESULT_OK when a token is kept in
 * the "evernoteAuthToken" setting of EvernoteSession.PREFS, else RESULT_CANCELED.
 */
package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

public class EvernoteOAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean signedIn = getSharedPreferences(EvernoteSession.PREFS, MODE_PRIVATE).getString("evernoteAuthToken", null) != null;
        setResult(signedIn ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
