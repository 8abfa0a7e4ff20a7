// Stand-in for the Play Store's in-app billing service (not available here). It answers unpaid:
// nothing can be bought and nothing is owned, until a test's own call to setPaid(true).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * In-process billing service for the intent GooglePlayServices.BillingHelper binds. Unpaid,
 * getBuyIntent answers RESULT_ITEM_UNAVAILABLE with no BUY_INTENT. Paid, each getBuyIntent records
 * a purchase and answers 0 with a BUY_INTENT whose intent carries the result data the store
 * returns to onActivityResult (RESPONSE_CODE 0, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE).
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	/**
	 * Nothing here can sign a purchase; every purchase carries this signature.
	 */
	public static final String SIGNATURE = "stand-in-signature";

	private static volatile boolean paid = false;

	private final Context context;
	private final List<Purchase> owned = new ArrayList<>();
	private int orders = 0;

	private static class Purchase {
		String type;
		String sku;
		String token;
		String data;
	}

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	/**
	 * For tests only: whether purchases go through. The app never calls this.
	 */
	public static void setPaid(boolean paid) {
		BillingServiceStandIn.paid = paid;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	/**
	 * No product details are known.
	 */
	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
		Bundle result = new Bundle();

		if (!paid) {
			result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return result;
		}

		Purchase purchase = new Purchase();
		purchase.type = type;
		purchase.sku = sku;
		purchase.token = UUID.randomUUID().toString();
		orders++;

		try {
			JSONObject data = new JSONObject();
			data.put("orderId", "stand-in." + orders);
			data.put("packageName", packageName);
			data.put("productId", sku);
			data.put("purchaseTime", System.currentTimeMillis());
			data.put("purchaseState", 0);
			data.put("developerPayload", developerPayload);
			data.put("purchaseToken", purchase.token);
			purchase.data = data.toString();
		} catch (JSONException e) {
			throw new RemoteException(e.getMessage());
		}
		owned.add(purchase);

		Intent purchaseResult = new Intent();
		purchaseResult.putExtra("RESPONSE_CODE", RESULT_OK);
		purchaseResult.putExtra("INAPP_PURCHASE_DATA", purchase.data);
		purchaseResult.putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);

		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, purchaseResult,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	/**
	 * Unpaid, nothing is owned. All owned items of the type come in one page.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();

		if (paid) {
			for (Purchase purchase : owned) {
				if (purchase.type.equals(type)) {
					items.add(purchase.sku);
					data.add(purchase.data);
					signatures.add(SIGNATURE);
				}
			}
		}

		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (paid) {
			for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
				if (it.next().token.equals(purchaseToken)) {
					it.remove();
					return RESULT_OK;
				}
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
