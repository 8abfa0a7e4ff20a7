/*
 * Gathers the app's use of Google Play services: availability checks, push-token storage,
 * location, and in-app billing. The static helpers and LocationHelper share one SharedPreferences
 * file named after the class, holding the push token with the version code it was saved under, the
 * last product id, and the latest coordinates. registerForToken runs GCMRegistration off the main
 * thread, which saves the token through setPushRegistrationId; getPushRegistrationId hands it back
 * only while the version code still matches. LocationHelper and BillingHelper connect to their
 * services asynchronously, so some of their work runs only in connection callbacks. The nested
 * enums and classes hold codes and key names for billing bundles and JSON.
 */
package com.privotra.app.core.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.privotra.app.RolltechApplication;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayServices {

	// declarations
		private static final String TAG = GooglePlayServices.class.getSimpleName();
		/**
		 * Request code given to the Play services error dialog, so the host activity can match the
		 * result that comes back when the dialog's resolution finishes.
		 */
		private static final int REQUEST_CODE = 9000;

	// preference keys
		private static final String KEY_TOKEN = TAG+".token";
		private static final String KEY_VERSION = TAG+".version";
		private static final String KEY_LAST_PRODUCT = TAG+".product.last";

		private static SharedPreferences getPreferences(Context context) {
			// Mode 0 is Context.MODE_PRIVATE; every helper here reads and writes this same file.
			return context.getSharedPreferences(TAG, 0);
		}

		private static SharedPreferences.Editor getPreferencesEditor(Context context) {
			return getPreferences(context).edit();
		}

	// availability
		public static Boolean checkStatus(Context context) {
			// Any code other than SUCCESS yields false; the recoverable case differs only in its
			// log line, and the code itself is not returned, so a caller that wants
			// showErrorDialog must fetch the code again.
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			Boolean available = true;

			// Google Play Services is missing or version is out of date
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					Log.i(TAG, "A user-recoverable error occurred.");
				} else {
					Log.i(TAG, "This device is not supported.");
				}

				available = false;
			}

			return available;
		}

		/**
		 * Display the error dialog
		 * @param activity
		 *            the host activity object
		 * @param result
		 *            the connection result code
		 */
		public static void showErrorDialog(Activity activity, int result) {
			GooglePlayServicesUtil.getErrorDialog(result, activity, REQUEST_CODE).show();
		}

	// push notification registration
		public static void setPushRegistrationId(Context context, String token) {
			// The current version code is stored next to the token so getPushRegistrationId can
			// reject a token saved by another build; commit writes synchronously.
			SharedPreferences.Editor e = getPreferences(context).edit();
			e.putString(KEY_TOKEN, token);
			e.putInt(KEY_VERSION, RolltechApplication.getVersionCode());
			e.commit();
		}

		public static String getPushRegistrationId(Context context) {
			SharedPreferences p = getPreferences(context);
			// Returns an empty string when nothing is stored or when the stored version differs,
			// e.g. a token saved under version 12 and read under 13 is dropped; the stored value
			// itself is not removed.
			String token = p.getString(KEY_TOKEN, "");

			if (token.isEmpty()) {
				Log.e(GooglePlayServices.TAG, "Empty token!");
				token = "";
			} else {
				// A missing version entry reads as 0, so any nonzero current version code discards
				// the token.
				int oVersion = p.getInt(KEY_VERSION, 0);
				int cVersion = RolltechApplication.getVersionCode();

				if (cVersion != oVersion) {
					Log.w(GooglePlayServices.TAG, "App version not current.");
					token = "";
				}
			}

			return token;
		}


	public static void setLastProductId(Context context, String productId) {
		SharedPreferences.Editor e = getPreferences(context).edit();
		e.putString(KEY_LAST_PRODUCT, productId);
		e.commit();
	}

	public static String getLastProductId(Context context) {
		SharedPreferences p = getPreferences(context);
		return p.getString(KEY_LAST_PRODUCT, "");
	}

	public static void registerForToken() {
		Log.d(GooglePlayServices.TAG, "Registering for push services");
		// Returns immediately; the token is saved later on a background thread, and the task's
		// result string is only logged.
		new GCMRegistration().execute();
	}

	/**
	 * GCM registration
	 */
	public static class GCMRegistration extends AsyncTask<Void,Void,String> {

		private static final String API_PROJECT = "YOUR_GCM_SENDER_ID";
		private static final String API_KEY = "YOUR_API_KEY";
		private static final String TAG = GCMRegistration.class.getSimpleName();

		@Override
		protected String doInBackground(Void... params) {
			String msg;

			Log.d(TAG, "Registering for push services");

			try {
				// register does network work, hence the AsyncTask. On IOException or
				// NullPointerException nothing is written, so any earlier token and its version
				// code stay as they were.
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(RolltechApplication.getAppContext());
				String token = gcm.register(API_PROJECT);
				msg = "Device registered";
				setPushRegistrationId(RolltechApplication.getAppContext(), token);
			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
			} catch (NullPointerException e) {
				msg = "Unable to register device: Error :" + e.getMessage();
			}

			Log.d(TAG, msg);

			return msg;
		}
	}

	/**
	 * Keeps the latest fused-location fix in memory and copies it to preferences. The
	 * GoogleApiClient is built and connected on first use by getClient, and because connecting
	 * finishes later, an update request made before then is deferred to onConnected.
	 */
	public static class LocationHelper implements
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener,
			LocationListener {

		// static
			private static final String PREF_LATITUDE = TAG+".lat";
			private static final String PREF_LONGITUDE = TAG+".lon";

		// declarations
			private WeakReference<ContextWrapper> context;
			private LocationManager service;
			private LocationRequest request;
			private Location lastLocation;
			private GoogleApiClient client;
			/**
			 * Read and cleared only in onConnected, so a deferred update request is made once
			 * there.
			 */
			private boolean updatesPending;

		// public methods

			LocationHelper(ContextWrapper context) {
				// Held weakly so the helper does not keep the context alive; getClient's first
				// build and setLocation both call context.get(), which returns null once the
				// context has been collected.
				this.context = new WeakReference<>(context);
				service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			}

			public boolean isGPSEnabled() {
				return service.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}

			public GoogleApiClient getClient() {
				if (client == null) {
					client = new GoogleApiClient.Builder(context.get())
							.addApi(LocationServices.API)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this).build();
					// connect is asynchronous, so isConnected may still be false right after the
					// first call.
					client.connect();
				}

				return client;
			}

			public void setLocation(Location location) {
				// no location known yet
				if (location == null) {
					// A null fix leaves the previously stored coordinates untouched.
					return;
				}

				SharedPreferences.Editor editor = getPreferencesEditor(context.get());
				// %f writes six decimal places using the default locale's decimal separator.
				editor.putString(PREF_LATITUDE, String.format("%f", location.getLatitude()));
				editor.putString(PREF_LONGITUDE, String.format("%f", location.getLongitude()));
				editor.commit();
			}

			public Location getLocation(Boolean force) {
				// The cached fix is reused unless force is true. Passing null for force while a
				// fix is cached throws on unboxing. Until the client has connected, the cached fix
				// (or null) is returned.
				if ((lastLocation == null || force) && getClient().isConnected()) {
					// getLastLocation may itself return null when no fix is known; lastLocation
					// then stays null, setLocation writes nothing, and the next call tries again.
					lastLocation = LocationServices.FusedLocationApi.getLastLocation(getClient());
					setLocation(lastLocation);
				}

				return lastLocation;
			}

			public PendingResult getLocationUpdates(int interval) {
				if (request == null) {
					// One LocationRequest is reused and each call overwrites its settings, so a
					// still-pending request is made with the interval of the latest call.
					request = LocationRequest.create();
				}

				request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
				request.setInterval(interval);
				// Fastest interval equals interval, so updates arrive at most once per interval
				// milliseconds, e.g. 5000 gives at most one every five seconds.
				request.setFastestInterval(interval);

				// Until the client has connected, onConnected asks for the updates and null is
				// returned.
				if (!getClient().isConnected()) {
					updatesPending = true;
					return null;
				}

				// This helper is the listener, so every update goes to onLocationChanged.
				return LocationServices.FusedLocationApi.requestLocationUpdates(getClient(), request, this);
			}

		// overrides

			@Override
			public void onConnected(Bundle bundle) {
				Log.d(TAG, "Connected");

				// Only the deferred update request is replayed; a getLocation call made before
				// connection is not retried.
				if (updatesPending) {
					updatesPending = false;
					LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this);
				}
			}

			@Override
			public void onConnectionSuspended(int cause) {
				Log.w(TAG, "Suspended");
			}

			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				Log.e(TAG, "Failed");
			}

			@Override
			public void onLocationChanged(Location location) {
				// Each update replaces the fix that getLocation(false) returns and rewrites the
				// stored coordinates.
				lastLocation = location;
				setLocation(lastLocation);
			}
	}

	/**
	 * Binds to the Play Store billing service and wraps its calls for product details, buying,
	 * consuming and listing purchases. Binding finishes later in onServiceConnected, so
	 * billingService is null until then and after a disconnect; the query methods call it
	 * directly, so callers have to wait for the connection.
	 */
	public static class BillingHelper {
		private static final String PRODUCT_CODE_TEST = "android.test.purchased";
		public static final int REQUEST_CODE = 25552;

		private ContextWrapper context;
		private IInAppBillingService billingService;

		public static final String ITEM_TYPE_INAPP = "inapp";
		public static final String ITEM_TYPE_SUBSCRIPTION = "subs";

		public BillingHelper(ContextWrapper context) {
			this.context = context;
			// The intent names the Play Store package explicitly; BIND_AUTO_CREATE starts the
			// service if needed, and the bound stub arrives through billingServiceConn.
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			this.context.bindService(intent, billingServiceConn, Context.BIND_AUTO_CREATE);
		}

		/**
		 * Instance field initializers run before the constructor body, so this connection exists
		 * by the time bindService uses it.
		 */
		ServiceConnection billingServiceConn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.e(GooglePlayServices.TAG, "SERVICE DISCONNECTED");
				billingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.e(GooglePlayServices.TAG, "SERVICE CONNECTED");
				billingService = IInAppBillingService.Stub.asInterface(service);
				// initBilling runs only after the stub has been assigned.
				initBilling();
			}
		};

		private void initBilling() {
			if (billingService != null) {
				try {
					// Results are only logged: 0, which ResponseCode.valueOf maps to RESULT_OK,
					// prints the line, and any other code is passed over.
					int supported = billingService.isBillingSupported(3, getPackage(), "inapp");

					if (supported == 0) {
						Log.d(GooglePlayServices.TAG, "Purchases supported");
					}

					supported = billingService.isBillingSupported(3, getPackage(), "subs");

					if (supported == 0) {
						Log.d(GooglePlayServices.TAG, "Subscriptions supported");
					}

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				// retry until the billing service is bound
				Handler waitForService = new Handler();
				waitForService.postDelayed(new Runnable() {

					@Override
					public void run() {
						initBilling();
					}
				}, 300);
			}
		}

		public void finish() {
		}

		public String uuid() {
			return UUID.randomUUID().toString();
		}

		public String getPackage() {
			return context.getPackageName();
		}

		public Bundle createProductIdBundle(String... productIds) {
			// Ids are kept in argument order under ITEM_ID_LIST, e.g. ("a", "b") gives
			// ITEM_ID_LIST = [a, b].
			ArrayList<String> list = new ArrayList<String>(productIds.length);

			if (productIds != null) {
				Collections.addAll(list, productIds);
			}

			Bundle products = new Bundle();
			products.putStringArrayList(ProductFields.ITEM_LIST, list);
			return products;
		}

		public HashMap<String, JSONObject> getSubscriptions(String... productIds) {
			// Returns productId mapped to that product's detail JSON. A nonzero response code or a
			// RemoteException yields an empty map, and an entry that fails to parse is skipped, so
			// an empty or short map can mean failure.
			HashMap<String, JSONObject> response = new HashMap<String, JSONObject>();

			try {
				Bundle result = billingService.getSkuDetails(3, getPackage(), "subs", createProductIdBundle(productIds));
				int code = result.getInt(ProductFields.RESPONSE_CODE);

				if (code == 0) {
					ArrayList<String> responseList = result.getStringArrayList(ProductFields.DETAIL_LIST);

					for (String thisResponse : responseList) {
						try {
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString(ProductFields.PRODUCT_ID);
							response.put(sku, object);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}

			return response;
		}

		public HashMap<String, JSONObject> getProducts(String... productIds) {
			HashMap<String, JSONObject> response = new HashMap<String, JSONObject>();

			try {
				// Identical to getSubscriptions except that it asks for the inapp item type.
				Bundle result = billingService.getSkuDetails(3, getPackage(), "inapp", createProductIdBundle(productIds));
				int code = result.getInt(ProductFields.RESPONSE_CODE);

				if (code == 0) {
					ArrayList<String> responseList = result.getStringArrayList(ProductFields.DETAIL_LIST);

					for (String thisResponse : responseList) {
						try {
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString(ProductFields.PRODUCT_ID);
							response.put(sku, object);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}

			return response;
		}

		public Bundle purchase(String productCode, String transactionIdentifier) {
			Bundle buyIntent;

			try {
				// The item type is fixed to inapp; on RemoteException Bundle.EMPTY is returned in
				// place of the service's bundle.
				buyIntent = billingService.getBuyIntent(3, getPackage(), productCode, "inapp", transactionIdentifier);
			} catch (RemoteException e) {
				e.printStackTrace();
				buyIntent = Bundle.EMPTY;
			}

			return buyIntent;
		}

		public int consume(String purchaseToken) {
			int status;

			try {
				status = billingService.consumePurchase(3, getPackage(), purchaseToken);
			} catch (RemoteException e) {
				e.printStackTrace();
				// -1 marks a failed remote call; ResponseCode.valueOf(-1) gives RESULT_ERROR since
				// it is below the range.
				status = -1;
			}

			return status;
		}

		public Bundle getPurchasedProducts(String token) {
			Bundle purchases;

			try {
				// token is forwarded as the continuation token, e.g. the INAPP_CONTINUATION_TOKEN
				// value from an earlier result; a RemoteException gives Bundle.EMPTY.
				purchases = billingService.getPurchases(3, getPackage(), "inapp", token);
			} catch (RemoteException e) {
				e.printStackTrace();
				purchases = Bundle.EMPTY;
			}

			return purchases;
		}

		public Bundle getPurchasedSubscriptions(String token) {
			Bundle purchases;

			try {
				purchases = billingService.getPurchases(3, getPackage(), "subs", token);
			} catch (RemoteException e) {
				e.printStackTrace();
				purchases = Bundle.EMPTY;
			}

			return purchases;
		}
	}

	public static enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR,
		RESULT_ITEM_OWNED,
		RESULT_ITEM_UNOWNED;

		/**
		 * Maps a number to a constant by its position, so reordering the constants changes the
		 * mapping; e.g. 1 gives RESULT_USER_CANCELED, while -1 or anything from 9 up gives
		 * RESULT_ERROR. This overloads, and does not replace, the built-in valueOf(String).
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
		}
	}

	public static enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Same positional lookup; out-of-range values such as -1 or 3 become CANCELED.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			return index >= 0 && index < values.length ? values[index] : CANCELED;
		}
	}

	public static class ProductIds {
		public static final String MONTHLY = "rolltechpromonthly";
		public static final String YEARLY = "rolltechproyearly";

		public static final String MONTHLY_SUMMER2015_SALE = "rolltechpromonthlysummer2015sale";
		public static final String YEARLY_SUMMER2015_SALE = "rolltechproyearlysummer2015sale";

		public static class Test {
			public static final String SUCCESS = ("android.test.purchased");
			public static final String CANCEL = "android.test.canceled";
			public static final String REFUNDED = "android.test.refunded";
			public static final String UNAVAILBLE = "android.test.item_unavailable";
		}
	}

	/**
	 * The first three keys are for the getSkuDetails request and response bundles, the rest for
	 * fields of each product's detail JSON; getProducts and getSubscriptions read RESPONSE_CODE,
	 * DETAIL_LIST and PRODUCT_ID and write ITEM_LIST.
	 */
	public static class ProductFields {
		public static final String RESPONSE_CODE = "RESPONSE_CODE";
		public static final String ITEM_LIST = "ITEM_ID_LIST";
		public static final String DETAIL_LIST = "DETAILS_LIST";

		public static final String TYPE = "type";
		public static final String PRICE = "price";
		public static final String TITLE = "title";
		public static final String PRICE_CURRENCY = "price_currency_code";
		public static final String PRICE_MICRO = "price_amount_micros";
		public static final String DESCRIPTION = "description";
		public static final String PRODUCT_ID = "productId";
	}

	public static class PurchaseFields {
		public static final String ORDER_ID = "orderId";
		public static final String PACKAGE_NAME = "packageName";
		public static final String PRODUCT_ID = "productId";
		public static final String TIME = "purchaseTime";
		public static final String STATE = "purchaseState";
		public static final String PAYLOAD = "developerPayload";
		public static final String TOKEN = "purchaseToken";

		public static final String RESPONSE_CODE = "RESPONSE_CODE";
		public static final String DATA = "INAPP_PURCHASE_DATA";
		public static final String SIGNATURE = "INAPP_DATA_SIGNATURE";
	}

	public static class PurchasesFields {
		public static final String RESPONSE_CODE = "RESPONSE_CODE";
		public static final String ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
		public static final String DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
		public static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
		public static final String TOKEN = "INAPP_CONTINUATION_TOKEN";
	}



}
