/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), as far as
 * FCMUtil uses it. There is no Firebase project or server here, so no token can be issued: the
 * token task fails.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
	private static final FirebaseMessaging sInstance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return sInstance;
	}

	public Task<String> getToken() {
		return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
	}
}
