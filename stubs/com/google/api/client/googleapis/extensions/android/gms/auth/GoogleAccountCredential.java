/*
 * Stand-in for google-api-client-android's GoogleAccountCredential: the served class gets its token from
 * Play services' GoogleAuthUtil (a sign-in service, not served and not rebuilt), so this plain stand-in
 * hands the requests a bearer token named after the chosen account, with the members the app calls.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

    private String mAccountName;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        mAccountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return mAccountName;
    }

    public String getToken() {
        return "stand-in-token:" + mAccountName;
    }

    @Override
    public void initialize(HttpRequest request) {
        request.getHeaders().setAuthorization("Bearer " + getToken());
    }
}
