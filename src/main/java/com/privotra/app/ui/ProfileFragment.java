/*
 * Shows one bowler's profile: name, photo, pro label, points, follower counts, a stats summary, a
 * recent-games chart and a pin-leave conversion view, with three toggles switching a ViewFlipper
 * between the last three. onCreate picks the bowler from the arguments or the session and sets
 * isCurrentUser, which decides which panels and labels appear. onViewCreated binds the views, then
 * starts separate BowlerServices requests whose callbacks write straight into those views. Tapping
 * pins flips pinsState, turns it into a pattern string and fetches or reuses that pattern's
 * conversion stats. Follow state comes from a lookup on each resume and from local broadcasts
 * received while resumed, and navigation goes through the host's FragmentCallback.
 */
package com.privotra.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Analytics;
import com.privotra.app.constants.Api;
import com.privotra.app.constants.Notifications;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Challenge;
import com.privotra.app.core.models.GameStats;
import com.privotra.app.core.models.Package;
import com.privotra.app.core.models.ThrowStats;
import com.privotra.app.core.models.UserStats;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.ui.dialog.GoProPaywallFragment;
import com.privotra.app.ui.more.ProMembershipFragment;
import com.privotra.app.util.CachedCallback;
import com.privotra.app.util.Callback;
import com.privotra.app.util.RolltechAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileFragment extends BaseFragment implements View.OnClickListener,
        GoProPaywallFragment.Callback {

    private static final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the Bowler that onCreate reads back.
     */
    public final static String PARAM_BOWLER = TAG + ".BOWLER";
    public final static String PARAM_IS_FOLLOWING = TAG + ".FOLLOWING";
    public static final String PRO_KEY = "PRO_KEY";

    /**
     * Profile being shown; it can be the signed-in user or someone else, and loadBowler may
     * replace it with a fresh copy from the server.
     */
    private Bowler bowler = null;
    private ToggleButton toggleSummary, toggleGraph, togglePinLeave;
    /**
     * Ids of the three tab toggles; onClick searches this array to tell a tab click from any other
     * click.
     */
    private int[] toggles = {R.id.toggle_summary, R.id.toggle_graph, R.id.toggle_pinleave};
    private ViewFlipper viewFlipper;
    private ImageView profile;
    private TextView name;
    private TextView pro;
    private TextView followers, following;
    private Button findFriends;
    private RelativeLayout challengesPanel;
    private RelativeLayout leaguesPanel;
    private LinearLayout pointsPanel;
    private TextView challengesCount;
    private boolean isCurrentUser = false;
    private Button offers;

    private CombinedChart barChart;
    private TextView conversionYou;
    private TextView conversionYouTitle;
    private TextView conversionTitle;
    private TextView conversionOthers;
    private TextView points;
    /**
     * One flag per pin, indexed 0 to 9, true once the pin has been tapped into the selected leave;
     * every flag starts false.
     */
    private boolean[] pinsState;
    /**
     * Pin images in the same index order as pinsState, so one index selects both a flag and its
     * image.
     */
    private ImageView[] pins;
    /**
     * Set only when this profile's package counts as pro; it gates the pin-leave tab for other
     * people's profiles and picks the analytics screen name.
     */
    private boolean userIsPro = false;
    /**
     * Successful pin-leave results keyed by the pattern from getPinPattern, so toggling back to a
     * leave already seen shows it with no request; failed lookups are not stored and are retried
     * on the next tap.
     */
    Map<String, ThrowStats[]> pinLeaveCache = new HashMap<String, ThrowStats[]>();

    private TextView averageScore, handicap, totalGames, highScore, avgerageFrame, won, lost;
    private TextView strikePercentage, openFramePercentage, sparePercentage;
    private TextView splitPercentage, singlePinPercentage, multiPinPercentage;
    private FragmentCallback callback;

    // Followers/Following stuff
    private boolean isFollowing = false;
    /**
     * Counts follow-status lookups and follow broadcasts, so that a lookup answering after a newer
     * one, or after a follow or unfollow, does not overwrite the newer state.
     */
    private int followStatusVersion = 0;
    private int followerCount = 0;
    private int followingCount = 0;
    private Bowler[] followersArray;
    private Bowler[] followingArray;

    /**
     * Returns a fragment whose arguments carry the bowler; a null bowler makes onCreate fall back
     * to the session's saved bowler.
     */
    public static ProfileFragment newInstance(final Bowler bowler) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_BOWLER, bowler);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setProgressTitleId(R.string.progress_title_profile);

        if (getArguments() != null) {
            bowler = (Bowler)getArguments().getSerializable(PARAM_BOWLER);
        }
        // No argument means the signed-in user's own profile.
        if (bowler == null)
            bowler = RolltechApplication.getSessionManager().loadBowler();

        // isCurrentUser decides which panels, labels and analytics event apply.
        if (bowler != null) {
            // Compares the session bowler's user id with the shown bowler's, so a profile opened
            // through newInstance with your own bowler still counts as the current user.
            isCurrentUser = RolltechApplication.getSessionManager().loadBowler().getUserId() == bowler.getUserId();
        }

        // The event differs for own versus other profiles, and the shown bowler's user id goes
        // with it as a property.
        RolltechAnalytics.trackEvent(getActivity(), isCurrentUser ? Analytics.Event.PROFILE_ME : Analytics.Event.PROFILE_OTHER,
                Analytics.PropertiesBuilder.newInstance()
                        .put("userId", bowler.getUserId())
                        .build());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the title
        getActivity().setTitle(isCurrentUser ? R.string.menu_item_me : R.string.bowler_profile);

        // Register the receiver for following status updates
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(followStatusReceiver,
                Notifications.Filters.followStatus());

        // Get the following status for the current user
        retrieveFollowStatus();

        if (bowler == null)
            bowler = RolltechApplication.getSessionManager().loadBowler();

        // Net points are earned minus redeemed; for example 120 earned and 30 redeemed shows 90.
        // The bowler field may have been refreshed by loadBowler since the view was built.
        int calculatedPoints = bowler.getTotalPoints() - bowler.getTotalPointRedemptions();
        points.setText(getString(R.string.points_format, calculatedPoints));
    }

    @Override
    public void onPause() {
        // Matches the registration in onResume; each pause removes the receiver so it is never
        // registered twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(followStatusReceiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before listeners are set, the chart is styled, or any request
        // callback writes into them.
        assignUIElements(view);
        assignClickListeners();
        setupChart();
        updateUserInfo();

        // Force a profile check
        RolltechApplication.getSessionManager().verifyProStatus();

        // These requests run independently and may finish in any order; each callback only touches
        // its own views.
        loadUserPackage();
        loadUserChallenges();
        loadUserStats();
        loadChartData();
        loadBowler();
    }

    private void assignUIElements(final View view) {
        toggleSummary = (ToggleButton) view.findViewById(R.id.toggle_summary);
        toggleGraph = (ToggleButton) view.findViewById(R.id.toggle_graph);
        togglePinLeave = (ToggleButton) view.findViewById(R.id.toggle_pinleave);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.flipper);
        profile = (ImageView) view.findViewById(R.id.profile_photo);
        name = (TextView) view.findViewById(R.id.name);
        pro = (TextView) view.findViewById(R.id.pro);
        followers = (TextView) view.findViewById(R.id.followers);
        following = (TextView) view.findViewById(R.id.following);
        findFriends = (Button) view.findViewById(R.id.findfriends);
        // On another user's profile the button reads follow or unfollow; isFollowing may already
        // have been set through setFollowing before the view existed.
        findFriends.setText(isCurrentUser ? R.string.find_friends_allcaps : isFollowing ? R.string.unfollow_allcaps : R.string.follow_allcaps);

        int[] followingViewIds = new int[] {R.id.followers_panel, R.id.following_panel};

        // Either panel may be absent from the layout, so each one gets the click listener only if
        // it is found.
        for (int id : followingViewIds) {
            View v = view.findViewById(id);

            if (v != null) {
                v.setOnClickListener(this);
            }
        }

        //Current User special
        challengesPanel = (RelativeLayout) view.findViewById(R.id.challenges_panel);
        challengesCount = (TextView) view.findViewById(R.id.challenge_count);
        // Challenges, leagues and offers belong only to the signed-in user's own profile, so they
        // are removed from layout for anyone else.
        challengesPanel.setVisibility(isCurrentUser ? View.VISIBLE : View.GONE);
        leaguesPanel = (RelativeLayout) view.findViewById(R.id.leagues_panel);
        leaguesPanel.setVisibility(isCurrentUser ? View.VISIBLE : View.GONE);
        pointsPanel = (LinearLayout) view.findViewById(R.id.points_panel);
        // Visibility tests total earned points, not the net value shown; 60 earned with 40
        // redeemed still shows the panel, reading 20. At 50 or fewer the panel keeps its space but
        // is hidden.
        pointsPanel.setVisibility(bowler.getTotalPoints() > 50 ? View.VISIBLE : View.INVISIBLE);
        offers = (Button) view.findViewById(R.id.profile_load_offers);
        offers.setVisibility(isCurrentUser ? View.VISIBLE : View.GONE);
        points = (TextView) pointsPanel.findViewById(R.id.points);

        int calculatedPoints = bowler.getTotalPoints() - bowler.getTotalPointRedemptions();
        points.setText(getString(R.string.points_format, calculatedPoints));

        //Stats View
        averageScore = (TextView) view.findViewById(R.id.average_score);
        handicap = (TextView) view.findViewById(R.id.handicap);
        totalGames = (TextView) view.findViewById(R.id.total);
        highScore = (TextView) view.findViewById(R.id.high_score);
        avgerageFrame = (TextView) view.findViewById(R.id.average_frame);
        strikePercentage = (TextView) view.findViewById(R.id.strike_percentage);
        openFramePercentage = (TextView) view.findViewById(R.id.open_percentage);
        sparePercentage = (TextView) view.findViewById(R.id.spare_percentage);
        splitPercentage = (TextView) view.findViewById(R.id.split_percentage);
        singlePinPercentage = (TextView) view.findViewById(R.id.single_percentage);
        multiPinPercentage = (TextView) view.findViewById(R.id.multi_percentage);
        won = (TextView) view.findViewById(R.id.won);
        lost = (TextView) view.findViewById(R.id.lost);

        //Pinleave View
        barChart = (CombinedChart) view.findViewById(R.id.fragment_me_chart);
        conversionYou = (TextView) view.findViewById(R.id.conversion_bowler);
        conversionYouTitle = (TextView) view.findViewById(R.id.conversion_bowler_title);
        // Labels the bowler's own conversion column as you or as the bowler, depending on whose
        // profile it is.
        conversionYouTitle.setText(isCurrentUser ? R.string.you_allcaps : R.string.bowler_allcaps);
        conversionTitle = (TextView) view.findViewById(R.id.conversion_title);
        conversionOthers = (TextView) view.findViewById(R.id.conversion_rolltech);

        // All ten pins start unselected, which gives the all-zero pattern until the first tap.
        pinsState = new boolean[] {false, false, false, false, false, false, false, false, false, false};
        // Position in this array is the pin index used by pinsState and by each pin view's tag in
        // onPinClick.
        pins = new ImageView[] {
                (ImageView) view.findViewById(R.id.pin00),
                (ImageView) view.findViewById(R.id.pin01),
                (ImageView) view.findViewById(R.id.pin02),
                (ImageView) view.findViewById(R.id.pin03),
                (ImageView) view.findViewById(R.id.pin04),
                (ImageView) view.findViewById(R.id.pin05),
                (ImageView) view.findViewById(R.id.pin06),
                (ImageView) view.findViewById(R.id.pin07),
                (ImageView) view.findViewById(R.id.pin08),
                (ImageView) view.findViewById(R.id.pin09),
        };
    }

    private void assignClickListeners() {
        toggleGraph.setOnClickListener(this);
        togglePinLeave.setOnClickListener(this);
        toggleSummary.setOnClickListener(this);
        findFriends.setOnClickListener(this);
        profile.setOnClickListener(this);
        challengesPanel.setOnClickListener(this);
        leaguesPanel.setOnClickListener(this);
        pointsPanel.setOnClickListener(this);
        offers.setOnClickListener(this);

        // Pin taps go through onClick too and reach onPinClick through its default branch.
        for (ImageView pin : pins) {
            pin.setOnClickListener(this);
        }
    }

    private void setupChart() {
        // Bars are drawn first, so the score line in loadChartData is painted over them.
        barChart.setDrawOrder(
                new CombinedChart.DrawOrder[]{
                        CombinedChart.DrawOrder.BAR,
                        CombinedChart.DrawOrder.BUBBLE,
                        CombinedChart.DrawOrder.CANDLE,
                        CombinedChart.DrawOrder.LINE,
                        CombinedChart.DrawOrder.SCATTER
                }
        );

        barChart.getXAxis().setTextColor(Color.WHITE);
        barChart.getXAxis().setGridColor(Color.WHITE);
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // Both value axes are hidden; only the bottom date axis is shown.
        barChart.getAxisLeft().setEnabled(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDescription("");
        barChart.setDrawGridBackground(false);
        barChart.getXAxis().setDrawGridLines(false);
        barChart.setDrawBarShadow(false);
    }

    private void loadUserPackage() {
        // The success callback gets a cached flag; this callback ignores it and handles fresh and
        // cached data the same way.
        CachedCallback<Package> callback = new CachedCallback<Package>(getActivity(), Package.class, isCurrentUser) {
            @Override
            public void success(Package pkg, Response response, boolean cached) {
                showProgressDialog(false);

                // Only package ids 2 and 3 mark the profile as pro; any other id or a null package
                // leaves userIsPro and the pro label as they were.
                if (pkg != null && (pkg.getPackageId() == 2 || pkg.getPackageId() == 3)) {
                    userIsPro = true;
                    pro.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorBody) {
                showProgressDialog(false);
                showErrorMessage(errorBody);
            }
        };

        // The progress dialog is shown only when the callback reports no cached data to show at
        // once.
        showProgressDialog(!callback.hasCachedData());
        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.getPackageForBowler(bowler.getUserId(), callback);
    }

    private void loadUserStats() {
        CachedCallback<UserStats[]> callback = new CachedCallback<UserStats[]>(getActivity(), UserStats[].class, isCurrentUser) {
            @Override
            public void success(UserStats[] userStatses, Response response, boolean cached) {
                showProgressDialog(false);

                // Stats are shown only when the server returns exactly one entry; an empty or
                // longer array leaves the summary views untouched.
                if (userStatses != null && userStatses.length == 1 && userStatses[0] != null) {
                    updateUserStats(userStatses[0]);
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorBody) {
                showProgressDialog(false);
                showErrorMessage(errorBody);
            }
        };

        showProgressDialog(!callback.hasCachedData());
        BowlerServices services = new BowlerServices();
        services.getBowlerStats(bowler.getUserId(), callback);
    }

    private void loadUserChallenges() {
        CachedCallback<Challenge[]> callback = new CachedCallback<Challenge[]>(getActivity(), Challenge[].class, isCurrentUser) {
            @Override
            public void success(Challenge[] challenges, Response response, boolean cached) {
                showProgressDialog(false);

                // The count badge only becomes visible when there is at least one incoming
                // challenge; with none it keeps its layout visibility.
                if (challenges.length > 0) {
                    challengesCount.setVisibility(View.VISIBLE);
                    challengesCount.setText(String.valueOf(challenges.length));
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorBody) {
                showProgressDialog(false);
                showErrorMessage(errorBody);
            }
        };

        showProgressDialog(!callback.hasCachedData());
        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.getIncomingChallenges(bowler.getUserId(), callback);
    }

    private void updateUserInfo() {
        // The user name is used only when both first and last name are null.
        if (bowler.getFirstName() == null && bowler.getLastName() == null) {
            name.setText(String.format("%s", bowler.getUserName()));
        }
        else {
            name.setText(String.format("%s %s", bowler.getFirstName(), bowler.getLastName()));
        }

        if (bowler != null) {
            String profileImageUrl = Api.getImageUrl(bowler.getUserId());

            Log.d(TAG, "Loading profile image: " + profileImageUrl);

            // The image arrives asynchronously through the library's listener, and the bitmap is
            // only set if the photo view is bound.
            ImageLoader.getInstance().loadImage(profileImageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);

                    if (profile != null ) {
                        profile.setImageBitmap(loadedImage);
                    }
                }
            });
        }

        // Challenge win and loss counts are filled in only on the user's own profile.
        if (isCurrentUser) {
            won.setText(String.valueOf(bowler.getChallengeWinCount()));
            lost.setText(String.valueOf(bowler.getChallengeLostCount()));
        }

        // Both counts are requested afresh each time the user info is shown, and each response
        // writes its own text view.
        retrieveFollowerCount();
        retrieveFollowingCount();
    }

    /**
     * Copies each stat into its summary view as plain String.valueOf text, with no rounding or
     * units added.
     */
    private void updateUserStats(UserStats userStats) {
        avgerageFrame.setText(String.valueOf(userStats.getAverageFrameScore()));
        averageScore.setText(String.valueOf(userStats.getAverageScore()));
        totalGames.setText(String.valueOf(userStats.getGamesPlayed()));
        handicap.setText(String.valueOf(userStats.getHandicap()));
        highScore.setText(String.valueOf(userStats.getHighGame()));
        openFramePercentage.setText(String.valueOf(userStats.getOpenFramePercentage()));
        sparePercentage.setText(String.valueOf(userStats.getSparePercentage()));
        multiPinPercentage.setText(String.valueOf(userStats.getSparePercentageMultiPin()));
        singlePinPercentage.setText(String.valueOf(userStats.getSparePercentageSinglePin()));
        splitPercentage.setText(String.valueOf(userStats.getSparePercentageSplit()));
        strikePercentage.setText(String.valueOf(userStats.getStrikePercentage()));
    }

    /**
     * Builds the pattern by walking pinsState from index 9 down to 0, one character per pin, so
     * index 0 is the last character. With indexes 0 and 6 selected it reads 0001000001, and this
     * string is both the cache key and the value sent to the server.
     */
    private String getPinPattern() {
        String s = "";

        for (int i = pinsState.length - 1; i >= 0; i--) {
            s += (pinsState[i] ? "1" : "0");
        }

        if (s.length() <= 0) {
            s = "0000000000";
        }

        return s;
    }

    private void loadConversionPercentage() {
        final String pattern = getPinPattern();

        // A cache hit updates the view at once with no progress dialog or request.
        if (pinLeaveCache.containsKey(pattern)) {
            updatePinConversion(pinLeaveCache.get(pattern));
        }
        else {
            Callback<ThrowStats[]> callback = new Callback<ThrowStats[]>() {
                @Override
                public void success(ThrowStats[] throwStatses, Response response) {
                    showProgressDialog(false);
                    // Stored under the pattern captured when the request started, not the current
                    // one, so a slow reply is filed under the leave it belongs to.
                    pinLeaveCache.put(pattern, throwStatses);
                    updatePinConversion(throwStatses);
                }

                @Override
                public void failure(RetrofitError error, Response response, String errorBody) {
                    showProgressDialog(false);
                    showErrorMessage(errorBody);
                }
            };

            showProgressDialog(true);
            BowlerServices bowlerServices = new BowlerServices();
            bowlerServices.getStatsForThrow(bowler.getUserId(), pattern, callback);
        }
    }

    /**
     * Entries typed BOWLER fill the bowler's percentage and every other entry fills the comparison
     * percentage; if several non-BOWLER entries come back, the last one wins. An empty array
     * changes neither number.
     */
    private void updatePinConversion(ThrowStats[] throwStatses) {
        for (ThrowStats stat : throwStatses) {

            if (stat.getType().equals("BOWLER")) {
                conversionYou.setText(String.valueOf(stat.getPercentConverting()));
            } else {
                conversionOthers.setText(String.valueOf(stat.getPercentConverting()));
            }
        }

        String cs = "";

        // The server's leave name from the first entry is preferred for the title.
        if (throwStatses.length > 0) {
            cs = throwStatses[0].getPinLeaveName();
        }

        // Without a server name, the title lists the selected pins numbered from 1. Indexes 0 and
        // 6 give 1-7- and the trailing dash is cut to 1-7. With no pins selected the name stays
        // empty.
        if (cs == null || cs.length() == 0) {
            cs = "";

            for (int i = 0; i < pinsState.length; i++) {
                if (pinsState[i])
                    cs += String.format("%d-", i + 1);
            }

            if (cs.length() > 0) {
                cs = cs.substring(0, cs.length() - 1);
            }
        }

        // The doubled percent sign makes String.format emit a literal percent, giving for example
        // 1-7 CONVERSION %.
        conversionTitle.setText(String.format("%s CONVERSION %%", cs.toUpperCase()));
    }

    private void loadChartData() {
        CachedCallback<GameStats[]> callback = new CachedCallback<GameStats[]>(getActivity(), GameStats[].class, isCurrentUser) {
            @Override
            public void success(GameStats[] gameStatses, Response response, boolean cached) {
                // The reply can arrive after the fragment is detached, when getActivity is no
                // longer usable for colors.
                if (!isAdded()) return;

                ArrayList<String> xAxis = new ArrayList<>();
                ArrayList<BarEntry> strikeEntries = new ArrayList<>();
                ArrayList<BarEntry> spareEntries = new ArrayList<>();
                ArrayList<BarEntry> openEntries = new ArrayList<>();
                ArrayList<Entry> scoreValues = new ArrayList<>();
                SimpleDateFormat targetSDF = new SimpleDateFormat("M/d");
                int xLabel = 0;
                // Count start at the end of the array and works it's way down based on date
                for (int x = gameStatses.length - 1; x >= 0; x--) {
                    String date = targetSDF.format(gameStatses[x].getGameDate());
                    xAxis.add(date);
                    strikeEntries.add(new BarEntry(gameStatses[x].getStrikeCount(), xLabel));
                    spareEntries.add(new BarEntry(gameStatses[x].getSpareCount(), xLabel));
                    openEntries.add(new BarEntry(gameStatses[x].getOpenFrameCount(), xLabel));
                    // The score is divided by 25, so 200 plots at 8.0 and 300 at 12.0. Its x
                    // position is xLabel times 3 plus 1, giving 1, 4, 7 and so on, one step into
                    // each three-wide stride that matches the three bar sets per date.
                    scoreValues.add(new Entry(gameStatses[x].getGameScore() / 25.0f, (xLabel * 3) + 1));
                    xLabel++;
                }

                BarDataSet strikeDataSet = new BarDataSet(strikeEntries, "Strikes");
                BarDataSet spareDataSet = new BarDataSet(spareEntries, "Spares");
                BarDataSet openDataSet = new BarDataSet(openEntries, "Open");
                LineDataSet scoreDataSet = new LineDataSet(scoreValues, "Score");
                strikeDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.secondary_blue));
                spareDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.secondary_yellow));
                openDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.secondary_red));
                scoreDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.primary_orange));

                // Flatten the line
                scoreDataSet.setDrawCubic(true);
                scoreDataSet.setCubicIntensity(0.1f);

                scoreDataSet.setDrawCircles(true);

                BarData barData = new BarData();
                barData.addDataSet(strikeDataSet);
                barData.addDataSet(spareDataSet);
                barData.addDataSet(openDataSet);
                // Per-bar and per-point value labels are turned off for both the bars and the
                // line.
                barData.setDrawValues(false);

                LineData lineData = new LineData(xAxis, scoreDataSet);
                lineData.setDrawValues(false);

                // A group space of zero puts each date's strike, spare and open bars side by side
                // with no gap between groups.
                barData.setGroupSpace(0);

                CombinedData data = new CombinedData(xAxis);
                data.setData(barData);
                data.setData(lineData);

                // The data is set and invalidated before the legend is styled; the legend change
                // shows on the next redraw, such as the animation started by the graph toggle.
                barChart.setData(data);
                barChart.invalidate();
                barChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
                barChart.getLegend().setTextColor(Color.WHITE);

                showProgressDialog(false);
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorBody) {
                showProgressDialog(false);
                showErrorMessage(errorBody);
            }
        };

        showProgressDialog(!callback.hasCachedData());
        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.getRecentGamesStats(bowler.getUserId(), callback);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only OK results are handled; this handles results from the challenges screen opened by
        // the challenges panel.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SelectChallengesActivity.RESULT_KEY:
                    if (data.hasExtra("CHALLENGES_EXTRA")) {
                        ArrayList<Challenge> selected = (ArrayList<Challenge>)data.getSerializableExtra("CHALLENGES_EXTRA");

                        // The selection reaches the host only when it is non-empty and a callback
                        // has been set.
                        if (selected.size() > 0 && callback != null) {
                            callback.onChallengesAccepted(bowler, selected);
                        }
                    }

                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        int clickedID = view.getId();

        // When the clicked id is in toggles, all three tabs are unchecked first, so only a branch
        // below that re-checks one leaves a tab checked.
        if (Arrays.binarySearch(toggles, clickedID) >= 0) {
            toggleSummary.setChecked(false);
            toggleGraph.setChecked(false);
            togglePinLeave.setChecked(false);
        }

        switch (clickedID) {
            case R.id.profile_photo:
                if (callback != null)
                    callback.onProfilePhotoSelected(bowler.getUserId());
                RolltechAnalytics.trackScreen(getActivity(), "Profile Photo");
                break;
            case R.id.profile_load_offers:
                Intent vouchersIntent = new Intent(getActivity(), UserVouchersActivity.class);
                startActivity(vouchersIntent);
                RolltechAnalytics.trackScreen(getActivity(), "Vouchers");
                break;
            case R.id.points_panel:
                if (callback != null)
                    callback.onBadgesSelected(bowler.getUserId());
                RolltechAnalytics.trackScreen(getActivity(), "Points");
                break;
            case R.id.challenges_panel:
                Intent intent = new Intent(getActivity(), SelectChallengesActivity.class);
                // Opens the challenge picker with COMPLETED_MODE set, and its selection comes back
                // through onActivityResult.
                intent.putExtra("COMPLETED_MODE", true);
                startActivityForResult(intent, SelectChallengesActivity.RESULT_KEY);
                RolltechAnalytics.trackScreen(getActivity(), "Challenges");
                break;
            case R.id.leagues_panel:
                intent = new Intent(getActivity(), MyLeaguesActivity.class);
                intent.putExtra("BOWLER_KEY", bowler);
                startActivity(intent);
                RolltechAnalytics.trackScreen(getActivity(), "Leagues");
                break;
            case R.id.toggle_summary:
                toggleSummary.setChecked(true);
                viewFlipper.setDisplayedChild(0);
                RolltechAnalytics.trackScreen(getActivity(), "Summary");
                break;
            case R.id.toggle_graph:
                toggleGraph.setChecked(true);
                viewFlipper.setDisplayedChild(1);
                // The graph animates each time its tab is chosen, not just on first load.
                barChart.animateXY(2000, 2000);
                RolltechAnalytics.trackScreen(getActivity(), "Graph");
                break;
            case R.id.toggle_pinleave:
                // The signed-in viewer must be pro; a pro viewer then also needs the profile to be
                // pro or their own. A viewer without pro sees the paywall, with this fragment as
                // its callback, and the tab stays unchecked.
                if (RolltechApplication.getSessionManager().isPro()) {
                    if (userIsPro || isCurrentUser) {
                        togglePinLeave.setChecked(true);
                        viewFlipper.setDisplayedChild(2);
                    }
                    else {
                        Toast.makeText(getActivity(), "The user you are looking at is not pro", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    GoProPaywallFragment.newAdvancedStatsInstance()
                            .setCallback(this)
                            .show(getFragmentManager(), "Advanced Stats");
                }
                // The screen name follows the shown profile's pro state, not the viewer's.
                RolltechAnalytics.trackScreen(getActivity(), userIsPro ? "Pin leave(Pro)" : "Pin leave(Not Pro)");
                break;
            case R.id.followers_panel:
            case R.id.followers:
                if (callback != null)
                    callback.onFollowersSelected(bowler);
                RolltechAnalytics.trackScreen(getActivity(), "Followers");
                break;
            case R.id.following_panel:
            case R.id.following:
                if (callback != null)
                    callback.onFollowingSelected(bowler);
                RolltechAnalytics.trackScreen(getActivity(), "Following");
                break;
            // On the user's own profile the button finds friends. Elsewhere it asks the host to
            // unfollow or follow based on the current isFollowing.
            case R.id.findfriends:
                if (callback != null) {
                    if (isCurrentUser) {
                        callback.onFindFriendsSelected();
                    } else {
                        if (isFollowing) {
                            callback.onUnfollowSelected(bowler);
                        }
                        else {
                            callback.onFollowSelected(bowler);
                        }
                    }
                }
                RolltechAnalytics.trackScreen(getActivity(), "Find Friends");
                break;
            default:
                // Any id not matched above is treated as a pin tap.
                onPinClick(view);
        }
    }

    /**
     * Returns this so it can be chained after newInstance; with no callback set, the host-bound
     * clicks only record analytics.
     */
    public ProfileFragment setCallback(FragmentCallback callback) {
        this.callback = callback;
        return this;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    /**
     * Only stores the number; the shown follower and following counts come from the count requests
     * in updateUserInfo.
     */
    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    /**
     * Safe to call before the view exists, since the button text is only updated when the button
     * is bound; it returns this for chaining.
     */
    public ProfileFragment setFollowing(boolean isFollowing) {
        Log.d(TAG, "Following: " + (isFollowing ? "YES" : "NO"));
        this.isFollowing = isFollowing;

        if (findFriends != null) {
            findFriends.setText(isCurrentUser ? R.string.find_friends_allcaps
                    : this.isFollowing ? R.string.unfollow_allcaps : R.string.follow_allcaps);
        }

        return this;
    }

    private BroadcastReceiver followStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts naming this profile's user apply, and a missing VALUE extra counts
            // as not following.
            if (intent.getExtras().getInt(Notifications.Fields.USER_ID) == bowler.getUserId()) {
                followStatusVersion++;
                setFollowing(intent.getBooleanExtra(Notifications.Fields.VALUE, false));
            }
        }
    };

    @Override
    public void onGoProUpgrade() {
        Log.d(TAG, "Upgrade event!");

        // Opens the membership screen in place of this profile, with a back-stack entry so back
        // returns here.
        Fragment fragment = ProMembershipFragment.newInstance();
        loadContentFragment(fragment, "MEMBERSHIP");
    }

    @Override
    public void onGoProCancel() {

    }

    /**
     * Host-side navigation hooks; every call site here checks for a null callback first.
     */
    public interface FragmentCallback {
        public void onFindFriendsSelected();
        public void onFollowersSelected(Bowler bowler);
        public void onFollowingSelected(Bowler bowler);
        public void onFollowSelected(Bowler bowler);
        public void onUnfollowSelected(Bowler bowler);
        public void onProfilePhotoSelected(final int userID);
        public void onBadgesSelected(final int userID);
        public void onChallengesAccepted(Bowler bowler, ArrayList<Challenge> challenges);
    }

    /**
     * The tapped view's tag must be a decimal string giving its index into both pinsState and
     * pins. Each tap flips that pin, swaps its image between pin_up when selected and pin_down
     * when not, and then looks up the new pattern.
     */
    public void onPinClick(View view) {
        int pin = Integer.parseInt((String) view.getTag());
        pinsState[pin] = !pinsState[pin];
        pins[pin].setImageResource(pinsState[pin] ? R.drawable.pin_up : R.drawable.pin_down);
        loadConversionPercentage();
    }

    /**
     * Does nothing on the user's own profile. Any success with a non-null response counts as
     * following; either failure path, whatever the cause, counts as not following. The answer is
     * dropped when a newer lookup or a follow broadcast came after it was sent.
     */
    private void retrieveFollowStatus() {
        // The signed-in viewer's id; the lookup asks whether this viewer follows the profile's
        // user.
        final int userId = RolltechApplication.getSessionManager().getBowlerId();

        if (bowler.getUserId() == userId) return;

        // Taking a fresh number here makes every older lookup still in flight stale.
        final int version = ++followStatusVersion;
        Callback<Bowler> statusCallback = new Callback<Bowler>() {
            @Override
            public void success(Bowler countResponse, Response response) {
                if (response != null && version == followStatusVersion) {
                    setFollowing(true);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (version == followStatusVersion) {
                    setFollowing(false);
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorBody) {
                if (version == followStatusVersion) {
                    setFollowing(false);
                }
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.getFollowingDetail(userId, bowler.getUserId(), statusCallback);
    }

    /**
     * A null count leaves the old text; a failure shows the server's error body.
     */
    private void retrieveFollowerCount() {
        Callback<Api.CountResponse> followersCallback = new Callback<Api.CountResponse>() {
            @Override
            public void success(Api.CountResponse result, Response response) {
                if (result != null) {
                    followers.setText(String.format("%d", result.getCount()));
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorBody) {
                showErrorMessage(errorBody);
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.getFollowerCount(bowler.getUserId(), followersCallback);
    }

    /**
     * Works like retrieveFollowerCount, but fills the following count.
     */
    private void retrieveFollowingCount() {
        Callback<Api.CountResponse> followingCallback = new Callback<Api.CountResponse>() {
            @Override
            public void success(Api.CountResponse result, Response response) {
                if (result != null) {
                    following.setText(String.format("%d", result.getCount()));
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorBody) {
                showErrorMessage(errorBody);
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.getFollowingCount(bowler.getUserId(), followingCallback);
    }

    /**
     * Refreshes the bowler from the server only on the user's own profile; for others the bowler
     * passed in stays as it is.
     */
    private void loadBowler() {
        Callback<Bowler> callback = new Callback<Bowler>() {
            @Override
            public void failure(RetrofitError error, Response response, String errorBody) {
                Log.e(TAG, errorBody);
            }

            @Override
            public void success(Bowler bowler, Response response) {
                // The parameter hides the field, so the field is set through ProfileFragment.this.
                // The session copy and the points text are updated before the field so later
                // resumes read the fresh values.
                int calculatedPoints = bowler.getTotalPoints() - bowler.getTotalPointRedemptions();
                points.setText(getString(R.string.points_format, calculatedPoints));
                RolltechApplication.getSessionManager().saveBowler(bowler);
                ProfileFragment.this.bowler = bowler;
            }
        };

        // Other users' profiles are never re-fetched here, so their points stay as passed in.
        if (bowler.getUserId() == RolltechApplication.getSessionManager().getBowlerId()) {
            new BowlerServices().getBowler(bowler.getUserId(), callback);
        }
    }

    /**
     * Replaces this fragment's own container (HomeActivity's content frame, BowlerActivity's
     * container); a back-stack entry is added only when a title is given.
     */
    private void loadContentFragment(final Fragment fragment, final String historyTitle) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(getId(), fragment);

        // Passing null for the title replaces the fragment without adding a back-stack entry.
        if (historyTitle != null) {
            transaction.addToBackStack(historyTitle);
        }

        transaction.commit();
    }
}
