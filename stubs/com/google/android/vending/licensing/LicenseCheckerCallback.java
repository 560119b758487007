/*
 * Stand-in for the Play licensing library's LicenseCheckerCallback (see LicenseChecker.java). The
 * app only declares a field of this type, so no member is needed.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
}
