/*
 * Shows the games a bowler has under one registration, totals their scores, and lets the bowler
 * open a game for scoring or delete it. Arguments written by newInstance are read in onCreate.
 * onViewCreated binds the views, requests the games and attaches the click listeners, so the views
 * exist before any server reply fills them. A tap passes the bowler, registration, lane and center
 * data to InGameActivity. A long press looks up Action Bowling contests for the game, asks for
 * confirmation, and deletes the game, first removing the Action Bowling entry when there are
 * contests. Each successful delete reloads the list through loadGames, which leaves this screen
 * once no games remain.
 */
package com.privotra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.constants.Analytics;
import com.privotra.app.constants.Api;
import com.privotra.app.core.game.ContestManager;
import com.privotra.app.core.game.GameInfo;
import com.privotra.app.core.models.ABEmptyResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.services.ActionBowlingServices;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.ui.adapter.GamesAdapter;
import com.privotra.app.ui.dialog.ConfirmationFragment;
import com.privotra.app.util.Callback;
import com.privotra.app.util.RolltechAnalytics;

import java.util.Date;

import net.ralrobex.lib.BundleBuilder;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Displays the list of games this bowler has for the series date specified.  Clicking
 * a game in this list, takes you to scoring this game.
 *
 */
public class MyGamesFragment extends BaseFragment {
    private static final String LOGTAG = "My Games Fragment";

    /**
     * Argument keys that onCreate reads back; the seven-value newInstance writes every one of
     * them.
     */
    public static final String BOWLER_KEY = "BOWLER_KEY";
    public static final String REGISTRATION_ID_KEY = "REGISTRATION_ID_KEY";
    public static final String LANE_NUMBER_KEY = "LANE_NUMBER_KEY";
    public static final String POSITION_KEY = "POSITION_KEY";
    public static final String CENTER_ID_KEY = "CENTER_ID_KET";
    public static final String CENTER_NAME_KEY = "CENTER_NAME_KET";
    public static final String IS_AUTOMATED_KEY = "IS_AUTOMATED_KEY";

    private Bowler bowler = null;
    private int registrationId;
    private int laneNumber;
    private int position;
    private int centerId;
    private String centerName;
    private boolean isAutomated;
    private Date seriesDate;

    private ListView gamesList;
    private TextView seriesAverageText;
    private TextView seriesGamesCountText;
    private TextView seriesTotalScoreText;

    /**
     * The bundle must use the keys above, because onCreate reads only those.
     */
    public static MyGamesFragment newInstance(Bundle args) {
        MyGamesFragment fragment = new MyGamesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The series date is not one of these arguments and is set separately through setSeriesDate.
     */
    public static MyGamesFragment newInstance(Bowler bowler, int centerId, String centerName, int registrationId, int laneNumber, int position, boolean isAutomated) {
        MyGamesFragment fragment = new MyGamesFragment();

        Bundle args = new Bundle();
        args.putSerializable(BOWLER_KEY, bowler);
        args.putInt(REGISTRATION_ID_KEY, registrationId);
        args.putInt(LANE_NUMBER_KEY, laneNumber);
        args.putInt(POSITION_KEY, position);
        args.putInt(CENTER_ID_KEY, centerId);
        args.putString(CENTER_NAME_KEY, centerName);
        args.putBoolean(IS_AUTOMATED_KEY, isAutomated);
        fragment.setArguments(args);

        return fragment;
    }

    public MyGamesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setProgressTitleId(R.string.progress_title_games);

        // Without arguments the fields keep their defaults: a null bowler, zero for the ids, lane
        // and position, null centerName and false for isAutomated.
        Bundle args = getArguments();
        if(args != null) {
            bowler = (Bowler)args.getSerializable(BOWLER_KEY);
            registrationId = args.getInt(REGISTRATION_ID_KEY);
            laneNumber = args.getInt(LANE_NUMBER_KEY);
            position = args.getInt(POSITION_KEY);
            centerId = args.getInt(CENTER_ID_KEY);
            centerName = args.getString(CENTER_NAME_KEY);
            isAutomated = args.getBoolean(IS_AUTOMATED_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_games, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before loadGames, whose callback sets the adapter on gamesList and
        // writes the stats text views.
        assignUIElements(view);
        loadGames();

        gamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GameSeries gameSeries = (GameSeries)adapterView.getItemAtPosition(i);

                // Start scoring the game
                Intent intent = new Intent(getActivity(), InGameActivity.class);
                // The extras use literal key names rather than this class's constants, and
                // MANUAL_GAME_KEY is the inverse of isAutomated, so an automated lane sends false.
                Bundle extras = new BundleBuilder()
                        .setArg("BOWLER_KEY", bowler)
                        .setArg("GAME_ID_KEY", gameSeries.getGameId())
                        .setArg("REGISTRATION_ID_KEY", registrationId)
                        .setArg("LANE_NUMBER_KEY", laneNumber)
                        .setArg("POSITION_KEY", position)
                        .setArg("CENTER_ID_KEY", centerId)
                        .setArg("CENTER_NAME_KEY", centerName)
                        .setArg("MANUAL_GAME_KEY", !isAutomated)
                        .setArg("GAME_STARTED_KEY", true)
                        .build();
                intent.putExtras(extras);

                // Started through the hosting activity, so the result for
                // InGameActivity.RESULT_KEY is delivered to that activity's onActivityResult
                // rather than to this fragment.
                getActivity().startActivityForResult(intent, InGameActivity.RESULT_KEY);
            }
        });

        gamesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                final GameSeries series = (GameSeries)adapterView.getItemAtPosition(position);

                // Confirm that the bowler wants to delete this game
                deleteSeries(series);

                // Returning true consumes the long press, so the ordinary item click is not also
                // delivered for the same touch.
                return true;
            }
        });
    }

    /**
     * Returns this so it can be chained after newInstance. The date is not in the arguments
     * bundle, so only this call sets it, and it reaches GamesAdapter on the next load.
     */
    public MyGamesFragment setSeriesDate(Date date) {
        seriesDate = date;

        return this;
    }

    private void assignUIElements(View view) {
        gamesList = (ListView)view.findViewById(R.id.fragment_my_games_listview_games);
        seriesAverageText = (TextView)view.findViewById(R.id.fragment_my_games_textview_series_average);
        seriesGamesCountText = (TextView)view.findViewById(R.id.fragment_my_games_textview_games_count);
        seriesTotalScoreText = (TextView)view.findViewById(R.id.fragment_my_games_textview_games_score);
    }

    /**
     * Pull down the latest games for the current selected series
     */
    private void loadGames() {
        // Results arrive after the request is issued, so the fragment may already have left the
        // screen by the time either method runs.
        Callback<GameSeries[]> callback = new Callback<GameSeries[]>() {
            @Override
            public void success(GameSeries[] gameSeries, Response response) {
                // The progress dialog is hidden before the isAdded check, so it is ended whether
                // or not the list is updated.
                showProgressDialog(false);
                // Nothing to show once the screen was left.
                if (!isAdded()) {
                    return;
                }

                // Update the UI with the games
                gamesList.setAdapter(new GamesAdapter(getActivity(), gameSeries, centerName, seriesDate));

                // An empty array still gets an adapter and then the fragment is popped, so
                // aggregateStats never sees a zero length and its division is never by zero.
                if(gameSeries.length < 1) {
                    // Pop off of this fragment since there are no games in this series
                    getFragmentManager().popBackStack();
                } else {
                    aggregateStats(gameSeries);
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {
                showProgressDialog(false);

                showErrorMessage(body);
            }
        };

        // Call the server to get the games
        showProgressDialog(true);
        GameServices gameServices = new GameServices();
        // The request is keyed only by the bowler's user id and registrationId; seriesDate is not
        // sent and is used only for display in the adapter.
        gameServices.getSeriesGames(bowler.getUserId(), registrationId, callback);
    }

    /**
     * Shared by both delete paths, the direct one in deleteSeries and the chained one in
     * deleteAbEntry. On success it reloads the list, which pops this screen if the deleted game
     * was the last one.
     */
    private Callback<Api.DefaultEmptyResponse> deleteCallback = new Callback<Api.DefaultEmptyResponse>() {
        @Override
        public void success(Api.DefaultEmptyResponse deletionResponse, Response response) {
            showProgressDialog(false);
            loadGames();
        }

        @Override
        public void failure(RetrofitError error, Response response, String body) {
            showProgressDialog(false);
            // Here the message comes from readError(error), not from the response body as in
            // loadGames.
            showErrorMessage(readError(error));
        }
    };

    /**
     * Progress is shown during the contest lookup, hidden while the confirmation dialog waits, and
     * shown again once the bowler confirms.
     */
    private void deleteSeries(final GameSeries series) {
        showProgressDialog(true);

        // Check to see if the bowler is part of action bowling
        //	if so, try and delete their entry from the website
        GameInfo info = new GameInfo();
        info.setGameId(series.getGameId());

        ContestManager manager = new ContestManager(getActivity());
        // The lookup result decides both the prompt text and which delete path runs.
        manager.getActionBowlingContests(info, new ContestManager.InitCallback() {
            @Override
            public void onContestsRetrieved(final boolean hasContests) {
                // The lookup is done: the dialog waits for the bowler, and Delete shows progress
                // again for the delete calls, whose callbacks end it.
                showProgressDialog(false);
                // getString and getFragmentManager need the fragment attached, so a lookup that
                // finishes after it was detached stops here without prompting.
                if (!isAdded()) {
                    return;
                }
                String title = getString(R.string.prompt_delete_title);
                String message = getString(hasContests ? R.string.prompt_delete_body_contest : R.string.prompt_delete_body);

                ConfirmationFragment fragment = ConfirmationFragment.newInstance(title, message);
                fragment.setCallback(new ConfirmationFragment.Callback() {
                    @Override
                    public void onDelete() {
                        // The event is recorded before the delete request, so it is logged even
                        // when the delete later fails.
                        RolltechAnalytics.trackEvent(getActivity(), Analytics.Event.GAME_DELETE,
                                Analytics.PropertiesBuilder.newInstance()
                                    .put("gameId", series.getGameId())
                                    .build()
                        );
                        showProgressDialog(true);

                        // Call the server to delete the game
                        if(hasContests) {
                            // This game was an active contest entry
                            deleteAbEntry(series);
                        } else {
                            new GameServices().deleteGame(bowler.getUserId(), registrationId, series.getGameId(), deleteCallback);
                        }
                    }
                });

                fragment.show(getFragmentManager(), null);
            }
        });
    }

    /**
     * Progress stays on across both requests, and deleteCallback ends it after the game delete. If
     * the Action Bowling removal fails, the game delete is never sent and the list is left
     * unchanged.
     */
    private void deleteAbEntry(final GameSeries series) {
        ActionBowlingServices services = new ActionBowlingServices();
        services.deleteGame(series.getGameId(), new Callback<ABEmptyResponse>() {
            @Override
            public void failure(RetrofitError error, Response response, String body) {
                showProgressDialog(false);
                showErrorMessage("An error occurred while trying to remove this game from Action Bowling");
            }

            @Override
            public void success(ABEmptyResponse abEmptyResponse, Response response) {
                // delete the game
                new GameServices().deleteGame(bowler.getUserId(), registrationId, series.getGameId(), deleteCallback);
            }
        });
    }

    /**
     * Called only with a non-empty array, since loadGames pops the fragment instead when no games
     * come back.
     */
    private void aggregateStats(GameSeries[] gameSeries) {
        seriesGamesCountText.setText(String.valueOf(gameSeries.length));

        int sCount = 0;
        for(int i = 0; i < gameSeries.length; i++) {
            sCount += gameSeries[i].getGameScore();
        }

        // A total of zero, including a series whose games all scored 0, shows N/A for both average
        // and total rather than 0.
        if(sCount > 0) {
            // Integer division truncates the average: scores of 150, 180 and 200 sum to 530, and
            // 530 / 3 shows 176.
            seriesAverageText.setText(String.valueOf(sCount/gameSeries.length));
            seriesTotalScoreText.setText(String.valueOf(sCount));
        } else {
            seriesAverageText.setText("N/A");
            seriesTotalScoreText.setText("N/A");
        }
    }
}
