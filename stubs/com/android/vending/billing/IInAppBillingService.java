/* Stand-in for the Play store's in-app billing AIDL interface (com.android.vending.billing,
 * shipped only as an .aidl file in the store's samples, served by no registry): the members the
 * app calls. No store service exists here, so there is nothing to bind to. */
package com.android.vending.billing;

import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {

    abstract class Stub {
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
            return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
        }
    }
}
