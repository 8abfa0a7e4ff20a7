// Written by hand in place of the class the in-app billing AIDL would generate; only the calls
// GooglePlayServices makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The Play Store's in-app billing service, API version 3.
 */
public interface IInAppBillingService extends IInterface {

	/**
	 * Base of a service implementation. Only in-process binders are understood: asInterface
	 * returns the local object the binder was created for.
	 */
	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/**
	 * Returns 0 when the item type ("inapp" or "subs") is supported.
	 */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/**
	 * skusBundle holds ITEM_ID_LIST; the result holds RESPONSE_CODE and DETAILS_LIST (JSON strings).
	 */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/**
	 * The result holds RESPONSE_CODE and, when 0, BUY_INTENT (a PendingIntent).
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/**
	 * The result holds RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST,
	 * INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN.
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
