/*
 * Lets the user pick a bowling center from a list and returns it as the activity result,
 * remembering each pick as a recent center in shared preferences. Each resume decides between
 * locating the device with Google Play services and loading nearby centers, or loading the full
 * list. Cancelling a dialog or being denied location permission also loads the full list. A name
 * search replaces the list, and fetched lists are shown after the stored recent centers. The
 * adapter's section indexer draws recent and remaining centers under separate headers. The lat and
 * lon fields stay at -1 until the first fix, and they decide whether a cancelled or failed search
 * reloads the nearby list or the full one.
 */
package com.privotra.app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.services.CenterServices;
import com.privotra.app.util.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.ralrobex.lib.adapter.IHeaderListAdapter;
import net.ralrobex.lib.views.HeaderListView;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is its own Google API connection and location listener, so connection events and
 * fixes arrive on the callback methods below.
 */
public class SelectCenterActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener
{
	private static final String TAG = SelectCenterActivity.class.getSimpleName();
	public static final int RESULT_KEY = 12377;

	/**
	 * When true, onResume loads all centers without trying to locate the device.
	 */
	public static final String SKIP_GPS_KEY = "SKIP_GPS_KEY";
	/**
	 * When true, the Rolltech list endpoints are called and the progress dialog wording changes.
	 */
	public static final String ROLLTECH_ONLY_KEY = "ROLLTECH_ONLY_KEY";
	/**
	 * Extra in the result intent that carries the chosen Center.
	 */
	public static final String CENTER_KEY = "CENTER_KEY";

	/**
	 * Preference key holding the recent centers as one Gson JSON array.
	 */
	public static final String CENTERS_KEY = "CENTERS_KEY";

	private HeaderListView centersList;
	private ImageView searchAction;
	private TextView searchText;

	private ImageView searchCancel;
	private boolean rolltechOnly;

	private GoogleApiClient locationClient = null;
	private LocationRequest locationRequest = null;

	private boolean skipGps;
	/**
	 * -1 marks that no fix has arrived yet. Only onLocationChanged sets a real coordinate.
	 */
	private double lat = -1;
	private double lon = -1;

	/**
	 * Set once the location permission is denied, so that resuming does not ask again.
	 */
	private boolean locationDenied = false;

	/**
	 * Created on first use by getPrefs.
	 */
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_center);
		setProgressTitleId(R.string.progress_title_centers);

		assignUIElements();

		Intent startIntent = getIntent();
		rolltechOnly = startIntent.getBooleanExtra(ROLLTECH_ONLY_KEY, false);
		skipGps = startIntent.getBooleanExtra(SKIP_GPS_KEY, false);

		// Keeps the screen on while this window is shown, including while it waits for a location
		// fix.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		centersList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The tapped center is recorded as recent before it is returned with RESULT_OK.
				Center center = (Center) parent.getItemAtPosition(position);
				saveRecentCenter(center);
				Intent intent = new Intent();
				intent.putExtra(CENTER_KEY, center);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// CenterAdapter.configureHeader writes the section name into this header's title view.
		centersList.setHeaderView(LayoutInflater.from(this).inflate(R.layout.listview_header, centersList, false));

		searchText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only the key-down of Enter with non-empty text starts a search. Any other case
				// returns false, so the text view handles the key as usual.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					final String searchTerms = searchText.getText().toString();

					if (searchTerms.length() != 0)
					{

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

						searchText.clearFocus();
						imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
						searchForCenter(searchTerms);

						return true;
					}
				}
				return false;
			}
		});

		// The client is only built here. onResume connects it, and onPause or the first fix
		// disconnects it.
		locationClient = new GoogleApiClient.Builder(this).addApiIfAvailable(LocationServices.API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

		// Must run before any row is bound, because CenterAdapter.getView calls
		// ImageLoader.getInstance().loadImage.
		ImageLoader.getInstance().init(RolltechApplication.getUILConfig(this));

	}

	protected Center[] getRecentCenters()
	{
		// With nothing stored, the string is null, and Gson then returns null instead of an array,
		// so every caller checks for null.
		String centers = getPrefs().getString(CENTERS_KEY, null);

		return new Gson().fromJson(centers, Center[].class);
	}

	protected SelectCenterActivity setRecentCenters(Center[] centers)
	{
		getPrefs().edit().putString(CENTERS_KEY, new Gson().toJson(centers)).apply();
		return this;
	}

	// Centers with the same id count as equal; others are ordered by name, then by id.
	private Comparator<Center> recentFilter = new Comparator<Center>()
	{
		@Override
		public int compare(Center lhs, Center rhs)
		{
			// Names must be non-null, because the name comparison runs even when the ids match.
			// Example: ids 3 and 7 with the same name give 3 - 7 = -4.
			int byName = lhs.getName().compareTo(rhs.getName());
			return lhs.getCenterId() != rhs.getCenterId() ? (byName != 0 ? byName : lhs.getCenterId() - rhs.getCenterId()) : 0;
		}
	};

	/**
	 * Appends the center to the stored list unless a center with the same id is already there. The
	 * stored order stays the order of first selection. Example: stored [B(2), A(1)]; picking A(1)
	 * leaves the list unchanged, while picking C(3) stores [B, A, C].
	 */
	protected void saveRecentCenter(Center center)
	{
		Center[] original = getRecentCenters();

		ArrayList<Center> newData = new ArrayList<Center>();

		if (original != null)
		{
			Collections.addAll(newData, original);
		}

		// Binary search needs sorted data, so a copy is sorted and the stored order of newData is
		// left alone.
		ArrayList<Center> searchData = (ArrayList<Center>) newData.clone();
		Collections.sort(searchData, recentFilter);

		int index = Collections.binarySearch(searchData, center, recentFilter);

		// A negative index means no stored center compared equal, which is the only case that adds
		// one.
		if (index < 0)
		{
			newData.add(center);
		}

		setRecentCenters(newData.toArray(new Center[newData.size()]));
	}

	protected SharedPreferences getPrefs()
	{
		if (prefs == null)
		{
			// The preference file is named after the class's simple name.
			prefs = getSharedPreferences(TAG, Context.MODE_MULTI_PROCESS);
		}
		return prefs;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs on every resume, so coming back from Settings or a permission prompt checks the
		// state again. Skipping GPS, or having no GPS provider, loads all centers. GPS on with
		// permission waits for a fix. GPS on without permission asks for it, unless it was denied.
		// GPS off shows a dialog.
		if ((skipGps) || (!hasGPS()))
		{
			retrieveAllCenters();
		}
		else if (isGPSEnabled())
		{
			int hasPermission = ContextCompat.checkSelfPermission(SelectCenterActivity.this,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			if (hasPermission == PackageManager.PERMISSION_GRANTED)
			{
				// Connecting leads to onConnected, which requests updates. The progress dialog
				// offers Cancel as a way out to the full list.
				locationClient.connect();
				showLocationDialog(true);
			}
			else if (!locationDenied)
			{
				// The answer arrives in onRequestPermissionsResult.
				showRequestDialog();
			}
		}
		else
		{
			showGPSStatusDialog();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Disconnecting stops updates while paused. The next onResume reconnects if permission and
		// GPS still allow it.
		disableLocation();
	}

	/**
	 * True when a GPS provider exists at all, even if it is switched off. isGPSEnabled checks
	 * whether it is on.
	 */
	public boolean hasGPS()
	{
		boolean hasGPS = false;

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (lm != null)
		{
			List<String> providers = lm.getAllProviders();
			if (providers != null)
			{
				hasGPS = providers.contains(LocationManager.GPS_PROVIDER);
			}
		}

		return hasGPS;
	}

	private boolean isGPSEnabled()
	{
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Reached only after hasGPS returned true, so the LocationManager is not checked for null
		// here.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void disableLocation()
	{
		if (locationClient != null && locationClient.isConnected())
		{
			locationClient.disconnect();
		}
	}

	private void assignUIElements()
	{
		centersList = (HeaderListView) findViewById(R.id.activity_selectcenter_listview_centers);
		searchText = (TextView) findViewById(R.id.activity_selectcenter_textiew_search);
		searchCancel = (ImageView) findViewById(R.id.activity_selectcenter_imageview_cancel);
		searchAction = (ImageView) findViewById(R.id.activity_selectcenter_imageview_search);
	}

	/**
	 * True replaces any open progress dialog with a location wait dialog that can be cancelled.
	 * False dismisses it and clears the inherited progressDialog field.
	 */
	private void showLocationDialog(boolean shouldShow)
	{
		if (shouldShow)
		{
			// A dialog still showing from an earlier resume is dismissed before it is replaced.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(rolltechOnly ? "Loading participating centers" : "Loading nearby centers.");

			if (rolltechOnly)
			{
				progressDialog.setMessage("Please wait. Press cancel to load Rolltech-enabled centers.");
			}
			else
			{
				progressDialog.setMessage("Please wait. Press cancel to load all centers.");
			}

			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Cancelling stops location so a late fix cannot replace the full list with
					// the nearby list.
					dialog.dismiss();
					disableLocation();
					retrieveAllCenters();
				}
			});
			progressDialog.show();
		}
		else
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	private void showRequestDialog()
	{
		// When a rationale is due, the permission request waits until the snackbar is dismissed.
		// PERMISSION_KEY routes the answer back to onRequestPermissionsResult.
		if (ActivityCompat.shouldShowRequestPermissionRationale(SelectCenterActivity.this,
				Manifest.permission.ACCESS_COARSE_LOCATION))
		{
			Snackbar.make(findViewById(android.R.id.content),
					"We would like to use your location to load bowling centers near you", Snackbar.LENGTH_LONG)
					.setCallback(new Snackbar.Callback()
					{
						@Override
						public void onDismissed(Snackbar bar, int idx)
						{
							super.onDismissed(bar, idx);
							ActivityCompat.requestPermissions(SelectCenterActivity.this,
									new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_KEY);
						}
					}).show();
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_KEY);
		}
	}

	private void showGPSStatusDialog()
	{
		AlertDialog.Builder gpsDialog = new AlertDialog.Builder(this);
		gpsDialog.setTitle("GPS is off");
		gpsDialog.setMessage("Please enable GPS to load nearby centers, or cancel to load all centers.");
		// The dialog can't be cancelled, so the user must pick one button. Returning from Settings
		// runs onResume, which checks the GPS state again.
		gpsDialog.setCancelable(false);

		gpsDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
		});

		gpsDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				retrieveAllCenters();
			}
		});

		gpsDialog.show();
	}

	/**
	 * Handles the cancel and search icons, told apart by view id. Cancel clears the text and
	 * reloads the nearby list when a fix exists, otherwise the full list.
	 */
	public void onSearchClick(View v)
	{
		final int clickedId = v.getId();

		if (clickedId == searchCancel.getId())
		{
			searchText.setText("");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			searchText.clearFocus();
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

			if (lat != -1 && lon != -1)
			{
				retrieveNearbyCenters(lat, lon);
			}
			else
			{
				retrieveAllCenters();
			}

		}
		else if (clickedId == searchAction.getId())
		{
			final String searchTerms = searchText.getText().toString();

			if (searchTerms.length() != 0)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				searchText.clearFocus();
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

				searchForCenter(searchTerms);
			}
		}
	}

	/**
	 * Returns the recent centers first, then the incoming ones. Duplicates are not removed, so a
	 * recent center that is also in the incoming list appears twice. Either array may be null;
	 * with both null the result is empty.
	 */
	public Center[] getCombinedCenters(Center[] incoming)
	{
		ArrayList<Center> data = new ArrayList<Center>();

		if (getRecentCenters() != null)
		{
			Collections.addAll(data, getRecentCenters());
		}

		if (incoming != null)
		{
			Collections.addAll(data, incoming);
		}

		return data.toArray(new Center[data.size()]);
	}

	/**
	 * Results show in one section with no recent section. A failure shows the message and restores
	 * the nearby or full list, depending on whether a fix exists.
	 */
	private void searchForCenter(String q)
	{
		CenterServices centerServices = new CenterServices();

		Callback<Center[]> callback = new Callback<Center[]>()
		{
			@Override
			public void success(Center[] centers, Response response)
			{
				showProgressDialog(false);

				centersList.setAdapter(new CenterAdapter(centers).setRecentCount(0));
			}

			@Override
			public void failure(RetrofitError error, Response response, String message)
			{
				showProgressDialog(false);
				showErrorMessage(message);

				if (lat != -1 && lon != -1)
				{
					retrieveNearbyCenters(lat, lon);
				}
				else
				{
					retrieveAllCenters();
				}
			}
		};

		showProgressDialog(true);

		centerServices.searchCentersByName(q, callback);

	}

	private void retrieveAllCenters()
	{
		CenterServices centerServices = new CenterServices();

		Callback<Center[]> callback = new Callback<Center[]>()
		{
			@Override
			public void success(Center[] centers, Response response)
			{
				showProgressDialog(false);

				// recentSize matches the prefix that getCombinedCenters places first, so the
				// recent section covers exactly those rows.
				int recentSize = 0;

				if (getRecentCenters() != null)
				{
					recentSize = getRecentCenters().length;
				}

				centersList.setAdapter(new CenterAdapter(getCombinedCenters(centers)).setRecentCount(recentSize));
			}

			@Override
			public void failure(RetrofitError error, Response response, String message)
			{
				showProgressDialog(false);
				showErrorMessage(message);
			}
		};

		showProgressDialog(true);

		if (rolltechOnly)
		{
			centerServices.getRolltechCenters(0, 100, callback);
		}
		else
		{
			centerServices.getAllCenters(callback);
		}
	}

	private void retrieveNearbyCenters(Double lat, Double lon)
	{
		CenterServices centerServices = new CenterServices();

		Callback<Center[]> callback = new Callback<Center[]>()
		{
			@Override
			public void success(Center[] centers, Response response)
			{
				showProgressDialog(false);

				int recentSize = 0;

				if (getRecentCenters() != null)
				{
					recentSize = getRecentCenters().length;
				}

				centersList.setAdapter(new CenterAdapter(getCombinedCenters(centers)).setRecentCount(recentSize));
			}

			@Override
			public void failure(RetrofitError error, Response response, String message)
			{
				showProgressDialog(false);
				showErrorMessage(message);
			}
		};

		showProgressDialog(true);

		if (rolltechOnly)
		{
			centerServices.getNearbyRolltechCenters(lat, lon, 0, 100, callback);
		}
		else
		{
			centerServices.getNearbyCenters(lat, lon, callback);
		}
	}

	/**
	 * Binds each row's logo, name and address. An inline header is shown on the first row of each
	 * section, and the indexer set by setRecentCount supplies the section ranges for both the
	 * inline and pinned headers.
	 */
	private class CenterAdapter extends ArrayAdapter<Center> implements IHeaderListAdapter
	{
		private final LayoutInflater inflater;
		public CenterSectionIndexer indexer;

		public CenterAdapter(Center[] centers)
		{
			super(SelectCenterActivity.this, R.layout.listview_center_row, centers);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Until setRecentCount runs, this indexer has no sections, so every position maps to
			// section 0.
			indexer = new CenterSectionIndexer();
		}

		@Override
		public int getHeaderId()
		{
			return R.id.header;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.listview_center_row, null);
			}

			final ImageView profilePic = (ImageView) convertView.findViewById(R.id.listview_center_row_imageView_profile);
			TextView center_name = (TextView) convertView.findViewById(R.id.listview_center_row_textView_centername);
			TextView center_address = (TextView) convertView.findViewById(R.id.listview_center_row_textView_address);

			Center center = getItem(position);

			// The tag holds the URL this row currently wants. If the view is reused before the
			// image arrives, the check in onLoadingComplete drops the late bitmap.
			profilePic.setTag(Api.getCenterLogoUrl(center.getCenterId()));

			ImageLoader.getInstance().loadImage(Api.getCenterLogoUrl(center.getCenterId()), new SimpleImageLoadingListener()
			{
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					super.onLoadingComplete(imageUri, view, loadedImage);
					if (profilePic.getTag().equals(imageUri))
					{
						profilePic.setImageBitmap(loadedImage);
					}
				}
			});

			center_name.setText(center.getName());
			center_address.setText(center.getAddress1());

			bindSectionHeader(convertView, position);

			return convertView;
		}

		/**
		 * Returns PUSHED_UP on the last row before the next section starts, VISIBLE otherwise, and
		 * GONE for an empty list. Example: 2 recent of 10 rows puts section 1 at position 2, so
		 * position 1 gives PUSHED_UP. In the last section, section + 1 has no start, the lookup
		 * returns -1, and the state is VISIBLE.
		 */
		@Override
		public HeaderState getHeaderState(int position)
		{
			if (indexer == null || getCount() == 0 || position < 0)
			{
				return HeaderState.GONE;
			}

			int section = getSectionForPosition(position);
			int nextSectionPosition = getPositionForSection(section + 1);

			if (nextSectionPosition != -1 && position == (nextSectionPosition - 1))
			{
				return HeaderState.PUSHED_UP;
			}

			return HeaderState.VISIBLE;
		}

		@Override
		public void configureHeader(View header, int position, int alpha)
		{
			// The title stays empty when there is no indexer or no range holds the position.
			String title = "";

			if (indexer != null)
			{
				title = indexer.getSectionNameForPosition(position);
			}

			if (header != null && header.findViewById(R.id.title) != null)
			{
				((TextView) header.findViewById(R.id.title)).setText(title);
			}
		}

		@Override
		public void setHeaderBackgroundDrawableId(int headerBackgroundDrawableId)
		{

		}

		/**
		 * The first row of a section shows its header with the section name and hides the divider;
		 * other rows do the reverse. Example: 2 recent centers put position 2 in section 1, which
		 * starts at 2, so that row shows the second header.
		 */
		private void bindSectionHeader(View view, int position)
		{
			final View headerView = view.findViewById(getHeaderId());
			final View dividerView = view.findViewById(R.id.list_title_divider);

			final int section = getSectionForPosition(position);

			if (getPositionForSection(section) == position)
			{
				String title = (String) indexer.getSections()[section];

				if (headerView != null)
				{
					if (headerView instanceof TextView)
					{
						((TextView) headerView).setText(title);
					}
					if (headerView.findViewById(R.id.title) != null && headerView.findViewById(R.id.title) instanceof TextView)
					{
						((TextView) headerView.findViewById(R.id.title)).setText(title);
					}
				}
				toggleVisibility(headerView, View.VISIBLE);
				toggleVisibility(dividerView, View.GONE);
			}
			else
			{
				toggleVisibility(headerView, View.GONE);
				toggleVisibility(dividerView, View.VISIBLE);
			}
		}

		private void toggleVisibility(View view, int visibility)
		{
			if (view != null)
			{
				view.setVisibility(visibility);
			}
		}

		/**
		 * Replaces the indexer with ranges over the current item count. Example: 3 recent of 10
		 * rows gives the recent section [0, 2] and the other section [3, 10], since defineSection
		 * stores start and start + length as an inclusive pair. With 0 recent, a single section
		 * covers [0, 10].
		 */
		public CenterAdapter setRecentCount(int recent)
		{
			indexer = new CenterSectionIndexer();

			if (recent > 0)
			{
				indexer.defineSection(getString(R.string.recent_centers), 0, recent - 1);
				indexer.defineSection(getString(R.string.bowling_alleys), recent, getCount() - recent);
			}
			else
			{
				indexer.defineSection(getString(R.string.bowling_alleys), 0, getCount());
			}
			return this;
		}

		public int getPositionForSection(int section)
		{
			return indexer == null ? -1 : indexer.getPositionForSection(section);
		}

		public int getSectionForPosition(int position)
		{
			return indexer == null ? -1 : indexer.getSectionForPosition(position);
		}
	}

	/**
	 * Sections are indexed in the order they are defined. sections maps a name to its start
	 * position, and sectionMap maps a name to [start, end] pairs. If a name is defined twice, its
	 * start is overwritten and a second pair is appended, but lookups read only the first pair.
	 */
	private class CenterSectionIndexer implements SectionIndexer
	{
		private LinkedHashMap<String, Integer> sections;
		private LinkedHashMap<String, Integer[]> sectionMap;

		@Override
		public int getPositionForSection(int section)
		{
			if (sections == null)
			{
				return -1;
			}

			int idx = -1;
			String[] sectionNames = (String[]) getSections();

			if (section > -1 && section < sectionNames.length)
			{
				String sectionVal = sectionNames[section];
				// The name comes from the keys of sections, so get never returns null here and the
				// unboxing can't fail.
				idx = sections.get(sectionVal);
			}

			return idx;
		}

		/**
		 * Returns the index of the first section whose range holds the position. Without sections,
		 * or without a match, it returns 0, so such positions fall into the first section.
		 */
		@Override
		public int getSectionForPosition(int position)
		{
			if (sectionMap != null)
			{
				int i = 0;
				for (Integer[] marks : sectionMap.values())
				{
					if (position >= marks[0] && position <= marks[1])
					{
						return i;
					}
					i++;
				}
				return 0;
			}
			return 0;
		}

		public String getSectionNameForPosition(int position)
		{
			if (sectionMap != null)
			{
				int i = 0;
				Iterator<Integer[]> sectionMarks = sectionMap.values().iterator();
				Iterator<String> sectionNames = sectionMap.keySet().iterator();

				while ((sectionMarks.hasNext()) && (sectionNames.hasNext()))
				{
					Integer[] marks = sectionMarks.next();
					String mark = sectionNames.next();

					if (position >= marks[0] && position <= marks[1])
					{
						return mark;
					}
					i++;
				}
				return "";
			}
			return "";
		}

		@Override
		public Object[] getSections()
		{
			if (sections == null)
			{
				return new Object[0];
			}

			// The result is a String[], which the cast in getPositionForSection relies on.
			return sections.keySet().toArray(new String[sections.keySet().size()]);
		}

		/**
		 * length is added to start to form an inclusive end, so the pair covers length + 1
		 * positions.
		 */
		public CenterSectionIndexer defineSection(String name, int start, int length)
		{
			if (sections == null)
			{
				sections = new LinkedHashMap<String, Integer>();
			}
			sections.put(name, start);

			if (sectionMap == null)
			{
				sectionMap = new LinkedHashMap<String, Integer[]>();
			}

			Integer[] marks = sectionMap.get(name);
			ArrayList<Integer> assocData = new ArrayList<Integer>();

			if (marks != null)
			{
				Collections.addAll(assocData, marks);
			}

			assocData.add(start);
			assocData.add(start + length);

			Integer[] newData = assocData.toArray(new Integer[assocData.size()]);
			sectionMap.put(name, newData);

			return this;
		}
	}

	/**
	 * Request code that ties permission answers to this activity's own location request.
	 */
	private static final int PERMISSION_KEY = 1234;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_KEY:
				// An empty result array counts as a denial. The denial flag keeps later resumes
				// from asking again, and the full list is loaded instead.
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
				{
					locationDenied = true;
					disableLocation();
					retrieveAllCenters();
				}
				else if (!locationClient.isConnected())
				{
					locationClient.connect();
				}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// The request is made once and reused on later connections.
		if (locationRequest == null)
		{
			locationRequest = LocationRequest.create();
		}

		// Asks for balanced-power fixes every 1000 ms. Only the first fix is used, because
		// onLocationChanged disconnects the client.
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		locationRequest.setInterval(1000);
		locationRequest.setFastestInterval(1000);

		if (locationClient != null)
		{
			LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
		}
	}

	/**
	 * Nothing happens here, so the location dialog stays open until the user presses Cancel, which
	 * loads all centers.
	 */
	@Override
	public void onConnectionFailed(final ConnectionResult result)
	{

	}

	@Override
	public void onLocationChanged(Location location)
	{
		// The first fix closes the wait dialog and stops updates. The coordinates are kept so that
		// a cancelled or failed search can reload the nearby list.
		showLocationDialog(false);
		disableLocation();

		lat = location.getLatitude();
		lon = location.getLongitude();
		retrieveNearbyCenters(lat, lon);
	}

	@Override
	public void onConnectionSuspended(int i)
	{
		Log.w(getClass().getSimpleName(), "Google API connection interrupted.");

	}

}
