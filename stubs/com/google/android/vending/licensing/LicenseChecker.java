/*
 * Stand-in for the Play licensing library's LicenseChecker, which no registry serves. The app only
 * declares a field of this type and never creates a checker; onDestroy (called when a checker
 * exists) has nothing to release.
 */
package com.google.android.vending.licensing;

public class LicenseChecker {
	public synchronized void onDestroy() {
	}
}
