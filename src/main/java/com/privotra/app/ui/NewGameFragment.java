/*
 * Builds the screen where a bowler sets up a new game: a center, a lane and a position are
 * required, while league, event, challenges and Action Bowling contests are optional and can only
 * be picked once those three are filled. The center comes either from a one-shot location fix sent
 * to a nearby-centers lookup or from a picker activity, and each picker's result returns through
 * onActivityResult into the model fields, which the update methods then mirror into the views. Pro
 * status, kept in showPaywall, decides whether auto-scoring, events and challenges open or show a
 * paywall. Start Game either checks the lane for a running automatic game or launches a manual
 * one, and on each resume the bowler's recent unfinished games are scanned to offer a Resume
 * button.
 */
package com.privotra.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Analytics;
import com.privotra.app.constants.Api;
import com.privotra.app.constants.Notifications;
import com.privotra.app.core.game.GameInfo;
import com.privotra.app.core.models.ABBowlerContests;
import com.privotra.app.core.models.ABCenterAllowedResponse;
import com.privotra.app.core.models.ABContest;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.BowlerGame;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.Challenge;
import com.privotra.app.core.models.Event;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.models.League;
import com.privotra.app.core.models.UserRegistrationRequest;
import com.privotra.app.core.services.ActionBowlingServices;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.CenterServices;
import com.privotra.app.ui.dialog.GoProPaywallFragment;
import com.privotra.app.util.RolltechAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers itself as the click listener for its panels, the paywall callback, and the location
 * and Google API connection listener, so all of those events are handled by the methods below.
 */
public class NewGameFragment extends BaseFragment implements View.OnClickListener, GoProPaywallFragment.Callback, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String LOGTAG = "New Game Fragment";

    /**
     * Argument keys written by the newInstance factories and read back in onCreate.
     */
    public static final String BOWLER_KEY = "BOWLER_KEY";
    public static final String CHALLENGES_KEY = "CHALLENGES_KEY";

    /**
     * Host listener for resume and upgrade events. It may be null, and every use checks for that
     * first.
     */
    private Callback callback;

    // Views
    private RelativeLayout centerPanel;
    private RelativeLayout laneNumberPanel;
    private RelativeLayout positionPanel;
    private RelativeLayout challengePanel;
    private RelativeLayout leaguePanel;
    private RelativeLayout eventPanel;
    private RelativeLayout abPanel;
    private RelativeLayout scorePanel;

    private Button startGame;
    private Button resumeGame;
    private TextView centerPanelTitle;
    private TextView centerName;
    private TextView centerAddress;
    private TextView leagueName;
    private TextView challengesCount;
    private TextView contestsCount;
    private TextView challengerName;
    private TextView challengerType;
    private TextView eventName;
    private TextView abName;
    private TextView abExtra;
    private TextView scoreOptions;
    private TextView autoScoreTitle;

    private EditText laneNumber;
    private EditText position;

    private ImageView centerEdit;
    private ImageView leagueEdit;
    private ImageView challengerEdit;
    private ImageView leagueCancel;
    private ImageView challengerCancel;
    private ImageView eventEdit;
    private ImageView eventCancel;
    private ImageView abEdit;
    private ImageView abCancel;

    private ToggleButton autoScoreToggle;

    // Model
    private Bowler bowler = null;
    /**
     * Null until a center arrives from the nearby lookup or from SelectCenterActivity. Lane and
     * position edits and hasCenterInfo all depend on it.
     */
    private Center gameCenter = null;
    private League gameLeague = null;
    private Event gameEvent = null;
    /**
     * Either null or a non-empty array of selected contests, because onSelectContestResult turns
     * an empty selection into null.
     */
    private ABContest[] contests = null;
    /**
     * Parsed from the lane and position text fields on every change, and set back to null when a
     * field is emptied.
     */
    private Integer gameLane = null;
    private Integer gamePosition = null;
    private Integer gameId = 0;
    /**
     * Last unfinished game found by checkIfActiveGameExists, or null. It is handed to the host
     * when Resume is tapped.
     */
    private GameInfo activeGame;

    public static final int RESULT_KEY = 12410;

    /**
     * Challenge entries sent to InGameActivity. They are either "Accepting" entries that carry a
     * challenger id and a challenge id, or new challenges that carry a type and a bowler id.
     */
    private ArrayList<UserRegistrationRequest.Challenge> challenges = null;
    /**
     * Challenges handed in through newInstance. onViewCreated converts them into accepting
     * entries.
     */
    private ArrayList<Challenge> passedChallenges;
    /**
     * Contests for the current center, fetched after the center is confirmed to allow Action
     * Bowling. They are forwarded to SelectContestActivity and cleared whenever the center
     * changes.
     */
    private ABBowlerContests contestsToPass = null;

    // Util
    private InputMethodManager inputMethodManager;
    /**
     * True while the lane or position field has focus. It turns the Start Game button into a Done
     * button that only hides the keyboard.
     */
    private boolean editingLaneOrPosition = false;
    /**
     * True when the user is not pro. It starts from the session manager and is updated by
     * proReceiver while the fragment is resumed.
     */
    private boolean showPaywall = false;

    /**
     * Set only by the center-allowed response, and read when colouring and opening the Action
     * Bowling panel.
     */
    private boolean abAllowed = false;

    /**
     * Google API client used only to get one location fix. onLocationChanged disconnects it after
     * the first update.
     */
    private GoogleApiClient locationClient = null;
    private LocationRequest locationRequest = null;

    /**
     * Last fix received, and -1 until one arrives.
     */
    private double lat = -1;
    private double lon = -1;

    /**
     * Used only for the challenge type label and analytics, and only when it is non-null.
     */
    private String challengeType;

    /**
     * Request code sent with the location permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_KEY = 123;

    @Override
    public void onLocationChanged(Location location) {
        // Disconnects before using the fix, so a single update triggers a single nearby-centers
        // lookup even though updates were requested every second.
        disableLocation();

        lat = location.getLatitude();
        lon = location.getLongitude();
        retrieveNearbyCenters(lat, lon);
    }

    private void disableLocation() {
        // Disconnecting is skipped when the client is missing or was never connected, for example
        // after a denied permission.
        if (locationClient != null && locationClient.isConnected()) {
            locationClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The request is created once and reused if the client connects again.
        if (locationRequest == null)
            locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);

        // Updates are sent to this fragment's onLocationChanged.
        if (locationClient != null)
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.w(getClass().getSimpleName(), "Google API connection interrupted.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w(getClass().getSimpleName(), "Google API connection failed.");
    }

    /**
     * The bowler must be non-null, because onViewCreated and onResume call its getUserId.
     */
    public static NewGameFragment newInstance(Bowler bowler) {
        NewGameFragment newGame = new NewGameFragment();

        Bundle data = new Bundle();
        data.putSerializable(BOWLER_KEY, bowler);
        newGame.setArguments(data);

        return newGame;
    }

    /**
     * Same as the single-argument factory, and also stores challenges that onViewCreated turns
     * into accepting entries.
     */
    public static NewGameFragment newInstance(Bowler bowler, ArrayList<Challenge> passedChallenges) {
        NewGameFragment newGame = new NewGameFragment();

        Bundle data = new Bundle();
        data.putSerializable(BOWLER_KEY, bowler);
        data.putSerializable(CHALLENGES_KEY, passedChallenges);
        newGame.setArguments(data);

        return newGame;
    }

    /**
     * Registered in onResume and unregistered in onPause, so pro-status changes are applied only
     * while the fragment is resumed.
     */
    private BroadcastReceiver proReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOGTAG, "Broadcast received!");
            // A true VALUE extra means the user is pro and hides the paywall. A missing extra
            // defaults to false and shows it.
            showPaywall = !intent.getBooleanExtra(Notifications.Fields.VALUE, false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when the fragment was built through newInstance.
        if (getArguments() != null) {
            bowler = (Bowler) getArguments().getSerializable(BOWLER_KEY);
            passedChallenges = (ArrayList<Challenge>) getArguments().getSerializable(CHALLENGES_KEY);
        }

        showPaywall = !RolltechApplication.getSessionManager().isPro();

        // addApiIfAvailable lets the client build even on devices where the location API is not
        // present.
        locationClient = new GoogleApiClient.Builder(getActivity()).addApiIfAvailable(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        // GPS is checked before permission. When GPS is off, only the settings dialog appears and
        // the client is not connected here, so no center is looked up automatically.
        if(!isGPSEnabled()) {
            showGPSStatusDialog();
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showRequestDialog();
        } else {
            locationClient.connect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_KEY:
                // An empty grantResults array, which the platform returns when the request is
                // interrupted, is handled the same way as a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The guard avoids reconnecting a client that is already connected.
                    if(!locationClient.isConnected()) {
                        locationClient.connect();
                    }
                } else {
                    disableLocation();
                }
        }
    }

    private void showRequestDialog() {
        // When a rationale should be shown, the permission is requested only after the snackbar is
        // dismissed, so the system prompt never covers the explanation. Only API 23+ gets here (a
        // declared permission is denied nowhere else), so the fragment asks for itself and its own
        // onRequestPermissionsResult gets the answer.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    "We would like to use your location to find the bowling center closest to you",
                    Snackbar.LENGTH_LONG).setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_KEY);
                }
            }).show();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_KEY);
        }
    }

    /**
     * Asks the server for centers near the fix and uses the first one returned as the game center.
     * It does the same view updates as onCenterResult.
     */
    private void retrieveNearbyCenters(Double lat, Double lon) {
        CenterServices centerServices = new CenterServices();
        com.privotra.app.util.Callback<Center[]> callback = new com.privotra.app.util.Callback<Center[]>() {
            @Override
            public void success(Center[] centers, Response response) {
                if (centers != null && centers.length > 0) {
                    // An empty or null result leaves the current center, which may be null,
                    // unchanged.
                    gameCenter = centers[0];
                    try {
                        updateCenterInfo();

                        // Auto-score is pre-selected only for a pro user at an activated center.
                        // The score panel is shown only for activated centers.
                        autoScoreToggle.setChecked(!showPaywall && gameCenter.isActivated());
                        scorePanel.setVisibility(gameCenter.isActivated() ? View.VISIBLE : View.GONE);

                        // gameCenter was just set from a non-null element, so both fields are
                        // enabled here.
                        laneNumber.setEnabled(gameCenter != null);
                        position.setEnabled(gameCenter != null);
                    } catch (IllegalStateException e1) {
                    }
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                Log.e(LOGTAG, errorMessage);
            }
        };

        centerServices.getNearbyCenters(lat, lon, callback);
    }

    /**
     * Only the GPS provider is checked, not the network provider.
     */
    private boolean isGPSEnabled() {
        LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
        return manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }

    private void showGPSStatusDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("GPS is off");
        builder.setMessage("Please enable GPS to load your nearest center.");
        builder.setCancelable(false);
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog is not cancelable, so the user must choose either Settings or Cancel.
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onPause() {
        // Unregistering here matches the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(proReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before checkIfUserCanAutoScore runs, so the receiver is already listening
        // while pro status is verified.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(proReceiver, Notifications.Filters.proStatus());
        // Only asks the session manager to verify. showPaywall itself changes here only through
        // proReceiver.
        checkIfUserCanAutoScore();
        checkIfActiveGameExists();
        if(locationClient == null) {
            locationClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            locationClient.connect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_newgame, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be looked up before listeners and colours are applied, because the following
        // calls use the fields set by assignUIElements.
        assignUIElements(view);
        assignClickListeners();
        assignEditTextValueListeners();
        assignEditTextFocusListeners();

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Optional edits start disabled and are enabled only when the lane and position watchers
        // find a center plus both values.
        enableCenterEdit();
        enableOptionalEdits(false);

        // Fills the incoming-challenge badge. This needs a non-null bowler.
        loadUserChallenges();

        if (passedChallenges != null && passedChallenges.size() > 0) {
            challenges = new ArrayList<>();
            for (Challenge c : passedChallenges) {
                // Each passed challenge becomes an "Accepting" entry that carries the challenger
                // id and the challenge id.
                challenges.add(new UserRegistrationRequest.Challenge("Accepting", c.getChallengerId(), c.getChallengeId()));
            }
            challengerType.setText("ACCEPTING CHALLENGE (" + challenges.size() + ")");
            updateChallengerInfo();
        }
    }

    /**
     * Returns this, so the call can be chained after newInstance.
     */
    public NewGameFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    private void assignEditTextValueListeners() {
        laneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String laneStr = editable.toString();
                // For example, the text "12" gives 12 and empty text gives null. Lane and position
                // are stored only after each edit is complete.
                gameLane = laneStr.length() > 0 ? Integer.parseInt(laneStr) : null;
                // Re-evaluated on each edit, so clearing either field disables the optional edits
                // again.
                enableOptionalEdits(hasCenterInfo());
            }
        });

        position.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String positionStr = editable.toString();
                gamePosition = positionStr.length() > 0 ? Integer.parseInt(positionStr) : null;
                enableOptionalEdits(hasCenterInfo());
            }
        });
    }

    private void assignEditTextFocusListeners() {
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // One listener serves both fields. Focusing either one switches the start button
                // to Done mode, and losing focus switches it back.
                startGame.setText(hasFocus ? "Done" : "Start Game");
                editingLaneOrPosition = hasFocus;
            }
        };

        laneNumber.setOnFocusChangeListener(focusChangeListener);
        position.setOnFocusChangeListener(focusChangeListener);
    }

    private void assignUIElements(View view) {
        // create game panel
        centerPanel = (RelativeLayout) view.findViewById(R.id.fragment_newgame_center_panel);
        centerPanelTitle = (TextView) view.findViewById(R.id.panel_title_center_select);
        centerName = (TextView) view.findViewById(R.id.fragment_newgame_textview_centername);
        centerAddress = (TextView) view.findViewById(R.id.fragment_newgame_textview_centeraddress);

        laneNumberPanel = (RelativeLayout) view.findViewById(R.id.fragment_newgame_textview_lane_panel);
        laneNumber = (EditText) view.findViewById(R.id.fragment_newgame_edittext_lane);

        positionPanel = (RelativeLayout) view.findViewById(R.id.fragment_newgame_textview_position_panel);
        position = (EditText) view.findViewById(R.id.fragment_newgame_edittext_position);

        challengePanel = (RelativeLayout) view.findViewById(R.id.fragment_newgame_challenge_panel);
        leaguePanel = (RelativeLayout) view.findViewById(R.id.fragment_newgame_league_panel);
        eventPanel = (RelativeLayout) view.findViewById(R.id.fragment_newgame_event_panel);
        abPanel = (RelativeLayout) view.findViewById(R.id.fragment_newgame_contest_panel);

        leagueName = (TextView) view.findViewById(R.id.fragment_newgame_textview_leaguename);
        challengerName = (TextView) view.findViewById(R.id.fragment_newgame_textview_challengename);
        eventName = (TextView) view.findViewById(R.id.fragment_newgame_textview_eventname);
        challengerType = (TextView) view.findViewById(R.id.fragment_newgame_challenge_type);
        abName = (TextView) view.findViewById(R.id.fragment_newgame_contest_title);
        abExtra = (TextView) view.findViewById(R.id.fragment_newgame_contest_extra);

        centerEdit = (ImageView) view.findViewById(R.id.fragment_newgame_imageview_centerEdit);
        leagueEdit = (ImageView) view.findViewById(R.id.fragment_newgame_imageview_leagueEdit);
        challengerEdit = (ImageView) view.findViewById(R.id.fragment_newgame_imageview_challengeEdit);
        challengesCount = (TextView) view.findViewById(R.id.fragment_newgame_challenge_count);
        eventEdit = (ImageView) view.findViewById(R.id.fragment_newgame_imageview_eventEdit);
        abEdit = (ImageView) view.findViewById(R.id.fragment_newgame_contest_edit);
        contestsCount = (TextView) view.findViewById(R.id.fragment_newgame_contest_count);

        leagueCancel = (ImageView) view.findViewById(R.id.fragment_newgame_imageview_leagueCancel);
        challengerCancel = (ImageView) view.findViewById(R.id.fragment_newgame_imageview_challengeCancel);
        eventCancel = (ImageView) view.findViewById(R.id.fragment_newgame_imageview_eventCancel);
        abCancel = (ImageView) view.findViewById(R.id.fragment_newgame_contest_cancel);

        scorePanel = (RelativeLayout) view.findViewById(R.id.fragment_newgame_score_panel);
        scoreOptions = (TextView) view.findViewById(R.id.fragment_newgame_textview_scoreoptions);
        autoScoreTitle = (TextView) view.findViewById(R.id.fragment_newgame_textview_autoscore);
        autoScoreToggle = (ToggleButton) view.findViewById(R.id.fragment_newgame_toggle_autoscore);

        resumeGame = (Button) view.findViewById(R.id.fragment_newgame_button_resume);
        startGame = (Button) view.findViewById(R.id.fragment_newgame_button_start);
        ImageView ab = (ImageView) view.findViewById(R.id.fragment_newgame_imageview_contest);
        // Only the contest icon is tinted here. The other icons are coloured by enableCenterEdit
        // and enableOptionalEdits.
        ab.setColorFilter(getResources().getColor(R.color.newgame_icon_color), PorterDuff.Mode.SRC_ATOP);
    }

    private void assignClickListeners() {
        centerPanel.setOnClickListener(this);
        leaguePanel.setOnClickListener(this);
        eventPanel.setOnClickListener(this);
        challengePanel.setOnClickListener(this);
        laneNumberPanel.setOnClickListener(this);
        positionPanel.setOnClickListener(this);
        abPanel.setOnClickListener(this);

        leagueCancel.setOnClickListener(this);
        challengerCancel.setOnClickListener(this);
        eventCancel.setOnClickListener(this);
        abCancel.setOnClickListener(this);

        resumeGame.setOnClickListener(this);
        startGame.setOnClickListener(this);

        // A touch listener instead of a checked-change listener lets a non-pro user be stopped
        // before the toggle flips.
        autoScoreToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is consumed on every event, so the toggle never changes by itself. On
                // release it is forced off and the autoscore paywall is shown, with this fragment
                // receiving the upgrade or cancel.
                if (showPaywall) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((ToggleButton) v).setChecked(false);
                        GoProPaywallFragment.newAutoscoreInstance()
                                .setCallback(NewGameFragment.this)
                                .show(getFragmentManager(), "Autoscore");
                    }

                    return true;
                }

                // Returning false for pro users lets the toggle handle the touch normally.
                return false;
            }
        });
    }

    private void enableCenterEdit() {
        // The center edit icon always uses the accent colour, because choosing a center is the
        // first step and is always possible.
        int color = Color.parseColor("#fa9537");
        centerEdit.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private void enableOptionalEdits(boolean enable) {
        // Enabled edits use the accent colour for icons and white titles. Disabled edits use white
        // icons and grey titles.
        int editColor = enable ? Color.parseColor("#fa9537") : Color.WHITE;
        int titleColor = enable ? Color.WHITE : Color.parseColor("#aaaaaa");

        challengerEdit.setColorFilter(editColor, PorterDuff.Mode.SRC_ATOP);
        leagueEdit.setColorFilter(editColor, PorterDuff.Mode.SRC_ATOP);
        eventEdit.setColorFilter(editColor, PorterDuff.Mode.SRC_ATOP);
        // The Action Bowling icons are enabled only when the center also allows Action Bowling.
        // This makes the result depend on abAllowed at the moment of the call.
        abEdit.setColorFilter(enable && abAllowed ? Color.parseColor("#fa9537") : Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        challengerCancel.setColorFilter(editColor, PorterDuff.Mode.SRC_ATOP);
        leagueCancel.setColorFilter(editColor, PorterDuff.Mode.SRC_ATOP);
        eventCancel.setColorFilter(editColor, PorterDuff.Mode.SRC_ATOP);
        abCancel.setColorFilter(enable && abAllowed ? Color.parseColor("#fa9537") : Color.WHITE, PorterDuff.Mode.SRC_ATOP);


        challengerName.setTextColor(titleColor);
        leagueName.setTextColor(titleColor);
        eventName.setTextColor(titleColor);

        // The auto-score title follows the same enabled state as the optional titles.
        autoScoreTitle.setTextColor(titleColor);

        abName.setTextColor(enable && abAllowed ? Color.WHITE : Color.parseColor("#aaaaaa"));
        abEdit.setColorFilter(enable && abAllowed ? Color.parseColor("#fa9537") : Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    private void checkIfUserCanAutoScore() {
        RolltechApplication.getSessionManager().verifyProStatus();
    }

    @Override
    public void onClick(View view) {
        // All panel, cancel and button clicks come through here, dispatched by view id. Ids not
        // listed are ignored.
        switch (view.getId()) {
            case R.id.fragment_newgame_button_start:
                onStartGameClicked();
                break;
            case R.id.fragment_newgame_button_resume:
                onResumeGameClicked();
                break;
            case R.id.fragment_newgame_center_panel:
                onCenterEditClick();
                break;
            case R.id.fragment_newgame_textview_lane_panel:
                onLaneEditClick();
                break;
            case R.id.fragment_newgame_textview_position_panel:
                onPositionEditClick();
                break;
            case R.id.fragment_newgame_league_panel:
                onLeagueEditClick();
                break;
            case R.id.fragment_newgame_imageview_leagueCancel:
                onLeagueCancelClick();
                break;
            case R.id.fragment_newgame_challenge_panel:
                onChallengeEditClick();
                break;
            case R.id.fragment_newgame_imageview_challengeCancel:
                onChallengeCancelClick();
                break;
            case R.id.fragment_newgame_contest_panel:
                onContestEditClick();
                break;
            case R.id.fragment_newgame_contest_cancel:
                onContestCancelClick();
                break;
            case R.id.fragment_newgame_event_panel:
                onEventEditClick();
                break;
            case R.id.fragment_newgame_imageview_eventCancel:
                onEventCancelClick();
                break;
        }
    }

    public void onCenterEditClick() {
        // The selected center returns through onActivityResult under the same request code.
        Intent newIntent = new Intent(getActivity(), SelectCenterActivity.class);
        startActivityForResult(newIntent, SelectCenterActivity.RESULT_KEY);
    }

    public void onPositionEditClick() {
        if (gameCenter == null)
            showErrorMessage("You need to select a center first.");
        else {
            // Focusing the field also runs the focus listener, which switches the start button to
            // Done.
            position.requestFocus();
            inputMethodManager.showSoftInput(position, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void onLaneEditClick() {
        if (gameCenter == null)
            showErrorMessage("You need to select a center first.");
        else {
            laneNumber.requestFocus();
            inputMethodManager.showSoftInput(laneNumber, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void onLeagueEditClick() {
        // The league picker opens only when a center, a lane and a position are all set. Otherwise
        // the tap does nothing.
        if (hasCenterInfo()) {
            Intent newIntent = new Intent(getActivity(), SelectLeagueActivity.class);
            newIntent.putExtra("CENTER_ID_KEY", gameCenter.getCenterId());
            startActivityForResult(newIntent, SelectLeagueActivity.RESULT_KEY);
        }
    }

    public void onEventEditClick() {
        if (hasCenterInfo()) {
            // Non-pro users get the events paywall instead of the picker.
            if (showPaywall) {
                GoProPaywallFragment.newEventsInstance()
                        .setCallback(this)
                        .show(getFragmentManager(), "Events");
            } else {
                Intent newIntent = new Intent(getActivity(), SelectEventActivity.class);
                newIntent.putExtra("CENTER_ID_KEY", gameCenter.getCenterId());
                startActivityForResult(newIntent, SelectEventActivity.RESULT_KEY);
            }
        }
    }

    public void onChallengeEditClick() {
        // The bowler is checked first, and without one the tap is ignored. Challenges then need
        // the same center, lane and position as the other optional edits.
        if (bowler == null)
            return;

        if (hasCenterInfo()) {
            if (showPaywall) {
                GoProPaywallFragment.newChallengesInstance()
                        .setCallback(this)
                        .show(getFragmentManager(), "Challenges");
            } else {
                Intent newIntent = new Intent(getActivity(), SelectChallengesActivity.class);
                startActivityForResult(newIntent, SelectChallengesActivity.RESULT_KEY);
            }
        }
    }

    public void onContestEditClick() {
        if (hasCenterInfo()) {
            if (!abAllowed)
                Snackbar.make(abPanel, "Action Bowling is not allowed in the center you've selected", Snackbar.LENGTH_LONG).show();
            else {
                // The picker opens only when the WebView cookie store holds a cookie for the
                // Action Bowling URL. Otherwise a snackbar asks the user to visit that page first.
                String cookie = CookieManager.getInstance().getCookie(Api.getActionBowlingUrl());

                if (cookie != null) {
                    Intent newIntent = new Intent(getActivity(), SelectContestActivity.class);
                    newIntent.putExtra("CENTER_KEY", gameCenter.getCenterId());
                    // Contests already fetched for this center are handed on, so the picker can
                    // show them.
                    if (contestsToPass != null)
                        newIntent.putExtra("PASSED_CONTESTS_KEY", contestsToPass);

                    startActivityForResult(newIntent, SelectContestActivity.RESULT_KEY);
                } else {
                    Snackbar.make(abPanel, "You must first visit the action bowling page", Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    public void onLeagueCancelClick() {
        // Each cancel handler hides its own button, clears the matching selection and redraws that
        // panel.
        leagueCancel.setVisibility(View.GONE);
        gameLeague = null;
        updateLeagueInfo();
    }

    public void onChallengeCancelClick() {
        challengerCancel.setVisibility(View.GONE);
        // Challenges are reset to an empty list, which updateChallengerInfo treats the same as
        // null.
        challenges = new ArrayList<>();
        updateChallengerInfo();
    }

    public void onContestCancelClick() {
        abCancel.setVisibility(View.GONE);
        contests = null;
        updateContestInfo();
    }

    public void onEventCancelClick() {
        eventCancel.setVisibility(View.GONE);
        gameEvent = null;
        updateEventInfo();
    }

    private void updateCenterInfo() {
        if (gameCenter == null) {
            enableOptionalEdits(false);
        } else {
            // League, event and contests are picked per center id, so changing the center clears
            // them and the contest list fetched for the previous center.
            gameLeague = null;
            gameEvent = null;
            contests = null;
            contestsToPass = null;
            contestsCount.setVisibility(View.INVISIBLE);

            updateLeagueInfo();
            updateEventInfo();
            updateContestInfo();

            // A checkmark replaces the edit icon once a center is set.
            centerEdit.setImageResource(R.drawable.checkmark);

            Analytics.Event event;
            String newTitle;
            // Activated centers get the auto-scoring subtitle and analytics event. All other
            // centers get the general ones.
            if (gameCenter.isActivated()) {
                event = Analytics.Event.CENTER_AUTO;
                newTitle = getString(R.string.center_subtitle_rolltech);
            } else {
                event = Analytics.Event.CENTER_MANUAL;
                newTitle = getString(R.string.center_subtitle_general);
            }

            RolltechAnalytics.trackEvent(getActivity(), event,
                    Analytics.PropertiesBuilder.newInstance()
                            .put("centerId", gameCenter.getCenterId())
                            .build()
            );

            centerPanelTitle.setText(newTitle);
            centerPanelTitle.setTextColor(getResources().getColor(R.color.primary_orange));

            centerName.setText(gameCenter.getName());
            centerAddress.setText(gameCenter.getAddress1());

            ActionBowlingServices centerServices = new ActionBowlingServices();
            // The allowed check runs asynchronously for each new center. A failed request leaves
            // Action Bowling disallowed.
            centerServices.getCenterAllowed(gameCenter.getCenterId(),
                    new com.privotra.app.util.Callback<ABCenterAllowedResponse>() {
                        @Override
                        public void failure(RetrofitError error, Response response, String errorMessage) {
                            abAllowed = false;
                        }

                        @Override
                        public void success(ABCenterAllowedResponse abCenterAllowedResponse, Response response) {
                            // A positive answer sets the flag and fetches contests. The icon
                            // colour catches up on the next enableOptionalEdits call, for example
                            // after a lane or position edit.
                            if (abCenterAllowedResponse.getAllowed()) {
                                abAllowed = true;
                                getUserContests();
                            } else {
                                // A negative answer greys the contest icon and title at once.
                                abEdit.setColorFilter(Color.parseColor("#aaaaaa"), PorterDuff.Mode.SRC_ATOP);
                                abName.setTextColor(Color.parseColor("#aaaaaa"));
                                abAllowed = false;
                            }
                        }
                    });
        }
    }

    private void updateLeagueInfo() {
        // The empty state is drawn only when the views exist. A selected league is tracked in
        // analytics each time it is displayed.
        if (gameLeague == null && leagueName != null && leagueEdit != null) {
            leagueName.setText("League/Tournament");
            leagueEdit.setImageResource(R.drawable.editpencil);
        } else {
            RolltechAnalytics.trackEvent(getActivity(), Analytics.Event.LEAGUE_SELECTED,
                    Analytics.PropertiesBuilder.newInstance()
                            .put("leagueId", gameLeague.getLeagueId())
                            .build()
            );

            leagueEdit.setImageResource(R.drawable.checkmark);
            leagueCancel.setVisibility(View.VISIBLE);
            leagueName.setText(gameLeague.getLeagueName());
        }
    }

    private void updateEventInfo() {
        if (gameEvent == null) {
            eventName.setText("Event");
            eventEdit.setImageResource(R.drawable.editpencil);
        } else {
            RolltechAnalytics.trackEvent(getActivity(), Analytics.Event.EVENTS_SELECTED,
                    Analytics.PropertiesBuilder.newInstance()
                            .put("eventId", gameEvent.getId())
                            .build()
            );

            eventEdit.setImageResource(R.drawable.checkmark);
            eventCancel.setVisibility(View.VISIBLE);
            eventName.setText(gameEvent.getEventName());
        }
    }

    private void updateChallengerInfo() {
        // Null and empty lists both reset the panel to its optional, unselected look.
        if (challenges == null || challenges.size() < 1) {
            challengerName.setText("Select A Challenge");
            challengerEdit.setImageResource(R.drawable.editpencil);
            challengerCancel.setVisibility(View.GONE);
            challengerType.setText("OPTIONAL");
        } else {
            RolltechAnalytics.trackEvent(getActivity(), Analytics.Event.CHALLENGE_CREATED,
                    Analytics.PropertiesBuilder.newInstance()
                            .put("Challenges Count", challenges.size())
                            .put("Type", challengeType)
                            .build()
            );

            challengerEdit.setImageResource(R.drawable.checkmark);
            challengerCancel.setVisibility(View.VISIBLE);
            // The incoming-challenge badge is hidden once any challenge is chosen.
            challengesCount.setVisibility(View.GONE);

            if (challenges != null) {
                if (challenges.size() > 1) {
                    challengerName.setText("Multiple");
                } else {
                    // With exactly one entry, the challenger's full name is fetched
                    // asynchronously. More than one entry shows "Multiple".
                    setChallengerName(challenges.get(0).getChallengerId());
                }
            }

            // The type label is replaced only when challengeType is set. Otherwise the text set by
            // the caller stays.
            if (challengeType != null)
                challengerType.setText(challengeType.toUpperCase() + " CHALLENGE");
        }
    }

    private void updateLaneInfo() {
        // Writing the text back also fires the field's text watcher, which parses the value again.
        if (gameLane != null)
            laneNumber.setText(String.valueOf(gameLane));
    }

    private void updatePositionInfo() {
        if (gamePosition != null)
            position.setText(String.valueOf(gamePosition));
    }

    private void updateContestInfo() {
        // contests is either null or non-empty, so element 0 below always exists.
        if (contests == null) {
            abName.setText("Action Bowling");
            abCancel.setVisibility(View.GONE);
            abEdit.setImageResource(R.drawable.editpencil);
            abExtra.setText("OPTIONAL");
        } else {
            abCancel.setVisibility(View.VISIBLE);
            abEdit.setImageResource(R.drawable.checkmark);
            // For example, three contests show "Multiple Contests" and "Contests: 3". A single
            // contest shows its name with its entries and prize fund.
            abName.setText(contests.length > 1 ? "Multiple Contests" : contests[0].getName());
            abExtra.setText(contests.length > 1 ? "Contests: " + contests.length : "Entries: " + contests[0].getEntries() + "\t\tPrize: " + contests[0].getPrizeFund());
        }
    }

    // start game clicked
    public void onStartGameClicked() {
        // While a field is being edited, the button acts as Done. It clears focus, hides the
        // keyboard and restores the label without starting anything.
        if (editingLaneOrPosition) {
            if (laneNumber.hasFocus()) {
                laneNumber.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(laneNumber.getWindowToken(), 0);
            } else if (position.hasFocus()) {
                position.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(position.getWindowToken(), 0);
            }

            editingLaneOrPosition = false;
            startGame.setText("Start Game");
        } else if (gameCenter == null || gameLane == null || gamePosition == null) {
            showErrorMessage("You need to at least select a Center, a Lane and a Position.");
        } else {
            // Auto-scored games first check for a game already running on the lane. Manual games
            // start directly.
            if (autoScoreToggle.isChecked()) {
                checkIfAutoGameStarted();
            } else {
                registerManualGame();
            }
        }
    }

    public void onResumeGameClicked() {
        // activeGame may be null if the lookup has not finished, although the Resume button is
        // only shown once it is found.
        if (callback != null)
            callback.onResumeActiveGame(activeGame);
    }

    private void checkIfActiveGameExists() {
        com.privotra.app.util.Callback<BowlerGame[]> callback = new com.privotra.app.util.Callback<BowlerGame[]>() {
            @Override
            public void success(BowlerGame[] userSeries, Response response) {
                Log.d("RAW RESPONSE", response.getBody().toString());
                // The isAdded check stops the response from touching views after the fragment has
                // been detached.
                if (isAdded()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    long nowTime = cal.getTimeInMillis();
                    // Every unfinished game in every series is checked and activeGame is
                    // overwritten on each match, so the last match in response order is the one
                    // offered for resume; with no match it stays null and Resume is hidden.
                    activeGame = null;
                    for (BowlerGame series : userSeries) {
                        for (GameSeries gameSeries : series.getGameSeries()) {
                            Game game = gameSeries.getGame();

                            // Completed series are skipped before any parsing.
                            if (gameSeries.isCompleted())
                                continue;

                            try {
                                // A start time that fails to parse is logged and that game is
                                // skipped. For example, a game started 90 minutes ago gives
                                // 5,400,000 ms, which is below 7,200,000, so it counts as active.
                                Date startTime = sdf.parse(game.getStartTime());
                                cal.setTime(startTime);
                                // an unfinished game counts as active for two hours after its start
                                if (game.getEndTime() == null && nowTime - cal.getTimeInMillis() < (2 * 60 * 60 * 1000)) {
                                    Log.d(LOGTAG, "Current Game: " + game.getStartTime());
                                    activeGame = new GameInfo();
                                    activeGame.setManualGame(!game.isAutomated());
                                    activeGame.setGameId(game.getGameID());
                                    Log.d(LOGTAG, "Current Game: " + game.getGameID());
                                    activeGame.setBowler(bowler);
                                    activeGame.setCenterName(series.getBowlingAlley().getName());
                                    activeGame.setCenterId(game.getBowlingAlleyId());
                                    activeGame.setLaneNumber(game.getLaneNumber());
                                    activeGame.setPosition(series.getPositionNumber());
                                    activeGame.setWatchGame(false);
                                    activeGame.setRegistrationId(series.getUserRegistrationID());

                                    Log.d(LOGTAG, "Current Series: " + series.getUserRegistrationID());
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Resume is shown only when a matching game was found.
                    resumeGame.setVisibility(activeGame != null ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        // Runs on every resume, so the Resume button reflects the server's current list each time.
        bowlerServices.getGamesForBowler(bowler.getUserId(), callback);
    }

    private void checkIfAutoGameStarted() {
        com.privotra.app.util.Callback<Game> callback = new com.privotra.app.util.Callback<Game>() {
            @Override
            public void success(Game game, Response retrofitResponse) {
                showProgressDialog(false);

                // A missing lane game, or one with fewer players than the chosen position, means
                // the bowler has not started yet. For example, position 4 with 3 players leads to
                // the wait dialog.
                if (game == null || game.getTotalPlayers() < gamePosition)
                    askWaitForGame();
                else {
                    // Otherwise the game id is kept and the confirmation screen decides. Its OK
                    // result starts the game through onActivityResult.
                    gameId = game.getGameId();
                    showGameConfirmation(game);
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                showProgressDialog(false);
                showErrorMessage(errorMessage);
            }
        };

        // The progress dialog is hidden on both success and failure.
        showProgressDialog(true);
        CenterServices centerServices = new CenterServices();
        centerServices.getLaneGame(gameCenter.getCenterId(), gameLane, callback);
    }

    private void showGameConfirmation(Game game) {
        Intent newIntent = new Intent(getActivity(), GameConfirmActivity.class);
        // The confirmation screen receives the lane's game and the chosen position.
        newIntent.putExtra("GAME_KEY", game);
        newIntent.putExtra("POSITION_KEY", gamePosition);
        startActivityForResult(newIntent, GameConfirmActivity.RESULT_KEY);
    }

    private void askWaitForGame() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Game not started yet");
        builder.setMessage("Your game on this lane has not yet started. Would you like to wait for it to start?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Waiting starts an automatic game that is not yet running. Manual is false and so
                // is the game-started extra.
                startGameActivity(gameLane, gamePosition, false);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void registerManualGame() {
        // A manual game is treated as already started.
        startGameActivity(gameLane, gamePosition, true);
    }

    /**
     * The lane and position arrive unboxed, so callers must pass non-null values, as
     * onStartGameClicked checks.
     */
    private void startGameActivity(int laneNumber, int position, boolean isManual) {
        final Intent intent = new Intent(getActivity(), InGameActivity.class);
        intent.putExtra("BOWLER_KEY", bowler);
        intent.putExtra("CENTER_ID_KEY", gameCenter.getCenterId());
        intent.putExtra("CENTER_NAME_KEY", gameCenter.getName());
        intent.putExtra("LANE_NUMBER_KEY", laneNumber);
        intent.putExtra("POSITION_KEY", position);
        intent.putExtra("MANUAL_GAME_KEY", isManual);

        if (gameLeague != null)
            intent.putExtra("LEAGUE_KEY", gameLeague.getLeagueId());

        // GAME_STARTED_KEY always equals isManual: manual games start at once, and automatic ones
        // are either confirmed or waited for.
        intent.putExtra("GAME_STARTED_KEY", isManual);
        intent.putExtra("CHALLENGES_KEY", challenges);

        // Only contest ids are sent, in the same order as the selection.
        if (contests != null) {
            String[] ids = new String[contests.length];

            for (int i = 0; i < ids.length; i++) {
                ids[i] = contests[i].getId();
            }

            intent.putExtra("CONTEST_KEY", ids);
        }

        // With contests selected, the game starts only after the disclaimer is acknowledged. The
        // host must be a HomeActivity, which launches InGameActivity, so the result goes to the
        // activity rather than to this fragment.
        if (contests != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.ab_score_disclaimer)
                    .setPositiveButton("Got It", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((HomeActivity) getActivity()).loadFragment(1);
                            getActivity().startActivityForResult(intent, InGameActivity.RESULT_KEY);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            ((HomeActivity) getActivity()).loadFragment(1);
            getActivity().startActivityForResult(intent, InGameActivity.RESULT_KEY);
        }
    }

    private boolean hasCenterInfo() {
        // Reads the text fields rather than gameLane and gamePosition. Empty text counts as
        // missing.
        return gameCenter != null && !position.getText().toString().isEmpty() && !laneNumber.getText().toString().isEmpty();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored and the current selections stay.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // These request codes must match the ones passed to startActivityForResult in
                // the edit handlers and in showGameConfirmation.
                case SelectCenterActivity.RESULT_KEY:
                    onCenterResult(data);
                    break;
                case SelectLeagueActivity.RESULT_KEY:
                    onLeagueResult(data);
                    break;
                case SelectEventActivity.RESULT_KEY:
                    onEventResult(data);
                    break;
                case SelectChallengesActivity.RESULT_KEY:
                    onChallengesResult(data);
                    break;
                case SelectContestActivity.RESULT_KEY:
                    onSelectContestResult(data);
                    break;
                case GameConfirmActivity.RESULT_KEY:
                    // Confirmation starts the automatic game using the lane and position still
                    // held in the fields.
                    startGameActivity(gameLane, gamePosition, false);
                    break;
            }
        }
    }

    private void onCenterResult(Intent data) {
        // A null center leaves the previous center in place but disables the lane and position
        // fields below.
        Center center = (Center) data.getSerializableExtra("CENTER_KEY");
        if (center != null) {
            gameCenter = center;
            try {
                updateCenterInfo();
                autoScoreToggle.setChecked(!showPaywall && center.isActivated());
                scorePanel.setVisibility(center.isActivated() ? View.VISIBLE : View.GONE);
            } catch (IllegalStateException e) {
            }
        }

        // These run outside the try, so the fields are enabled even when updating the views threw.
        laneNumber.setEnabled(center != null);
        position.setEnabled(center != null);
    }

    private void onLeagueResult(Intent data) {
        // A null league leaves the current selection and panel unchanged. onEventResult does the
        // same for events.
        League league = (League) data.getSerializableExtra("LEAGUE_KEY");
        if (league != null) {
            gameLeague = league;
            updateLeagueInfo();
        }
    }

    private void onEventResult(Intent data) {
        Event event = (Event) data.getSerializableExtra("EVENT_KEY");
        if (event != null) {
            gameEvent = event;
            updateEventInfo();
        }
    }

    private void onChallengesResult(Intent data) {
        // The lists start empty so a failed cast only logs and leaves them empty. An extra that is
        // missing still arrives as null.
        ArrayList<Challenge> challenges = new ArrayList<>();
        ArrayList<Bowler> bowlers = new ArrayList<>();
        ArrayList<Boolean> scratch = new ArrayList<>();

        try {
            challenges = (ArrayList<Challenge>) data.getSerializableExtra("CHALLENGES_EXTRA");
            bowlers = (ArrayList<Bowler>) data.getSerializableExtra("NEW_CHALLENGES_EXTRA");
            scratch = (ArrayList<Boolean>) data.getSerializableExtra("CHALLENGES_TYPE_EXTRA");
        } catch (Exception e) {
            Log.d(LOGTAG, "Error parsing results");
        }

        // New results replace any earlier challenges rather than being added to them. An empty
        // result keeps the existing ones.
        if( (challenges.size() > 0 || bowlers.size() > 0) && getChallenges().size() > 0)
            getChallenges().clear();

        // Challenges the user accepted become "Accepting" entries with their challenger and
        // challenge ids.
        for(Challenge c : challenges)
            acceptChallenge(c.getChallengerId(), c.getChallengeId());

        // The scratch list is read index by index, so it must be at least as long as the bowlers
        // list. A true value maps to "Handicap" and false to "Scratch".
        for(int i = 0; i < bowlers.size(); i++)
            addChallenger(scratch.get(i) ? "Handicap" : "Scratch", bowlers.get(i).getUserId());

        // For example, one accepted challenge plus two new bowlers shows "STARTING CHALLENGE (3)".
        if (challenges.size() > 0 || bowlers.size() > 0) {
            challengerName.setText("Multiple");
            challengerType.setText("STARTING CHALLENGE (" + (challenges.size() + bowlers.size()) + ")");
        }

        // Runs last, so its "Multiple" or single-name text replaces the name set above.
        updateChallengerInfo();
    }

    private void onSelectContestResult(Intent data) {
        // An empty selection is stored as null, so it clears the contests chosen before.
        contests = (ABContest[]) data.getExtras().getSerializable("CONTESTS_KEY");
        if (contests != null && contests.length == 0)
            contests = null;

        // Once the user has made a selection, the live-contest badge is hidden.
        contestsCount.setVisibility(View.INVISIBLE);

        updateContestInfo();
    }

    public ArrayList<UserRegistrationRequest.Challenge> getChallenges() {
        // Lazily creates the list, so callers never see null.
        if (challenges == null) {
            challenges = new ArrayList<>();
        }

        return challenges;
    }

    /**
     * Returns this for chaining. The entry carries only a type and a bowler id, with no challenge
     * id.
     */
    public NewGameFragment addChallenger(String type, int bowlerId) {
        UserRegistrationRequest.Challenge challenge = new UserRegistrationRequest.Challenge(type, bowlerId);
        getChallenges().add(challenge);
        return this;
    }

    /**
     * Returns this for chaining. The challenge is added with the fixed type "Accepting".
     */
    public NewGameFragment acceptChallenge(int challengerId, int challengeId) {
        UserRegistrationRequest.Challenge challenge = new UserRegistrationRequest.Challenge("Accepting", challengerId, challengeId);
        getChallenges().add(challenge);
        return this;
    }

    /**
     * Fills the challenger name asynchronously. A failed lookup leaves the previous text in place.
     */
    private void setChallengerName(int id) {
        BowlerServices services = new BowlerServices();
        services.getBowler(id, new com.privotra.app.util.Callback<Bowler>() {
            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {

            }

            @Override
            public void success(Bowler bowler, Response response) {
                // The name is shown as first name, a space, then last name.
                challengerName.setText(bowler.getFirstName() + " " + bowler.getLastName());
            }
        });
    }

    private void loadUserChallenges() {
        com.privotra.app.util.Callback<Challenge[]> callback = new com.privotra.app.util.Callback<Challenge[]>() {
            @Override
            public void success(Challenge[] challenges, Response response) {
                // The badge appears only when there is at least one incoming challenge. An empty
                // array leaves it hidden.
                if (challenges.length > 0) {
                    challengesCount.setVisibility(View.VISIBLE);
                    challengesCount.setText(String.valueOf(challenges.length));
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                showErrorMessage(errorMessage);
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        // Needs a non-null bowler, which the newInstance factories provide.
        bowlerServices.getIncomingChallenges(bowler.getUserId(), callback);
    }

    private void getUserContests() {
        com.privotra.app.util.Callback<ABBowlerContests> c = new com.privotra.app.util.Callback<ABBowlerContests>() {
            @Override
            public void success(ABBowlerContests abBowlerContests, Response response) {
                // Stored even when there are no live contests, so the picker always gets what the
                // server returned.
                contestsToPass = abBowlerContests;
                if (abBowlerContests.getLive().length > 0) {
                    contestsCount.setText(String.valueOf(abBowlerContests.getLive().length));
                    contestsCount.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {

            }
        };

        ActionBowlingServices services = new ActionBowlingServices();
        // Called only after the center-allowed check succeeds, and uses the center current at the
        // time of the call.
        services.getBowlerCenterContests(gameCenter.getCenterId(), c);
    }

    @Override
    public void onGoProUpgrade() {
        Log.d(LOGTAG, "Upgrade event!");
        RolltechAnalytics.trackEvent(getActivity(), Analytics.Event.UPGRADE_COMPLETE);
        if (callback != null)
            callback.onGoProUpgrade();
    }

    @Override
    public void onGoProCancel() {
        // A cancelled upgrade is tracked and forwarded in the same way, and showPaywall is left as
        // it is.
        RolltechAnalytics.trackEvent(getActivity(), Analytics.Event.UPGRADE_CANCELED);
        if (callback != null)
            callback.onGoProCancel();
    }

    /**
     * Implemented by the host, which resumes the found game and handles paywall outcomes.
     */
    public interface Callback {
        void onResumeActiveGame(GameInfo activeGame);

        void onGoProUpgrade();

        void onGoProCancel();
    }
}
