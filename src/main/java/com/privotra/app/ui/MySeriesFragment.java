/*
 * Shows a bowler's game series as a list in two sections, In Progress and Completed, and lets the
 * user open, resume or delete them. Every onResume calls loadSeries, and its callback passes the
 * result to fillSeriesAdapter. That method sorts the series, builds the flat sectionedSeries list
 * and its index-keyed title and colour maps, and then displaySeries hands all of these to a new
 * SeriesAdapter. A tap or long press on a series with more than one game opens MyGamesFragment. A
 * tap on any other series fetches its games and resumes the first in InGameActivity. A long press
 * on any other series fetches its games, asks for confirmation and deletes the first game;
 * deleteCallback then reloads the list.
 */
package com.privotra.app.ui;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privotra.app.R;
import com.privotra.app.constants.Api;
import com.privotra.app.core.game.GameInfo;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.ui.adapter.SeriesAdapter;
import com.privotra.app.ui.dialog.ConfirmationFragment;
import com.privotra.app.util.CachedCallback;
import com.privotra.app.util.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import net.ralrobex.lib.BundleBuilder;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MySeriesFragment extends BaseFragment {
    /**
     * Argument keys: BOWLER_KEY holds the Bowler whose series are listed, and GAME_KEY holds an
     * optional GameInfo that onCreate resumes at once.
     */
    public final static String GAME_KEY = "GAME_KEY";
    public final static String BOWLER_KEY = "BOWLER_KEY";
    private static final String LOGTAG = "My Series Fragment";

    private ListView seriesList;
    private Bowler bowler = null;

    /**
     * Flat list given to the adapter. Each section starts with a null entry that marks its header
     * row, followed by that section's series; the list is rebuilt on every load.
     */
    ArrayList<GameSeries.GetSeriesResponseItem> sectionedSeries = new ArrayList <GameSeries.GetSeriesResponseItem>();
    /**
     * Header title and colour, keyed by the index of the null header entry in sectionedSeries. For
     * example, with two in-progress and three completed series, the headers sit at index 0 and
     * index 3.
     */
    HashMap<Integer, String> sectionTitles = new HashMap<Integer, String>();
    HashMap<Integer, Integer> sectionColors = new HashMap <Integer, Integer>();
    /**
     * Alley ids collected by fillSeriesAdapter across loads; processBowlingAlleyName compares
     * their count with the number of names it has stored.
     */
    HashSet <Integer> bowlingAlleyIds = new HashSet <Integer>();
    /**
     * Alley names by id, filled by processBowlingAlleyName and passed to SeriesAdapter.
     */
    private HashMap <Integer,String> bowlingAlleyNames = new HashMap <Integer, String>();

    /**
     * Creates the plain list, with no game to resume.
     */
    public static MySeriesFragment newInstance(Bowler bowler) {
        MySeriesFragment fragment = new MySeriesFragment();
        Bundle args = new Bundle();

        args.putSerializable(BOWLER_KEY, bowler);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also stores the game so that onCreate opens InGameActivity for it straight away; the bowler
     * is taken from the game itself.
     */
    public static MySeriesFragment newInstance(GameInfo info) {
        MySeriesFragment fragment = new MySeriesFragment();
        Bundle args = new Bundle();

        args.putSerializable(BOWLER_KEY, info.getBowler());
        args.putSerializable(GAME_KEY, info);
        fragment.setArguments(args);
        return fragment;
    }

    public MySeriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setProgressTitleId(R.string.progress_title_games);

        if (getArguments() != null) {
            // Without arguments, bowler stays null and loadSeries throws on bowler.getUserId(), so
            // the fragment must be built through one of the newInstance methods.
            bowler = (Bowler)getArguments().getSerializable(BOWLER_KEY);
            GameInfo game = (GameInfo)getArguments().getSerializable(GAME_KEY);

            // A game passed in through newInstance(GameInfo) is resumed at once, but not again when
            // the fragment is recreated from saved state. The request code is the same one used
            // when opening a single-game series.
            if(game != null && savedInstanceState == null) {
                Intent i = new Intent(getActivity(), InGameActivity.class);
                i.putExtras(new BundleBuilder().setArg("SAVED_GAME_KEY", game).build());
                // Started on the activity, so the result goes to the activity's onActivityResult,
                // not to this fragment.
                getActivity().startActivityForResult(i, InGameActivity.RESULT_KEY);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_series, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // reload the series every time the fragment comes back into view
        loadSeries();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the listeners are set, because seriesList is assigned there.
        assignUIElements(view);

        // Long press deletes only series with one game or fewer; larger series open their game
        // list instead. Returning true consumes the event, so the click listener does not also
        // fire.
        seriesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                GameSeries.GetSeriesResponseItem series = (GameSeries.GetSeriesResponseItem) adapterView.getItemAtPosition(position);
                if(series.getGameCount() > 1) {
                    openSeriesList(series);
                } else {
                    deleteSeries(series);
                }

                return true;
            }
        });

        // A tap opens the game list for multi-game series and resumes the single game otherwise.
        seriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                GameSeries.GetSeriesResponseItem series = (GameSeries.GetSeriesResponseItem) adapterView.getItemAtPosition(position);
                if(series.getGameCount() > 1) {
                    openSeriesList(series);
                } else {
                    loadSingleGameSeries(series);
                }
            }
        });
    }

    /**
     * Replaces the content frame with MyGamesFragment, passing the series' alley, registration,
     * lane, position, automated flag and registration time. The back stack entry lets Back return
     * here, where onResume reloads the list.
     */
    private void openSeriesList(GameSeries.GetSeriesResponseItem series) {
        int centerId = series.getBowlingAlleyId();
        String centerName = series.getBowlingAlleyName();
        int regId = series.getUserRegistrationId();
        boolean isAutomated = series.isAutomated();
        int lane = series.getLaneNumber();
        int position = series.getPositionNumber();

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, MyGamesFragment.newInstance(bowler, centerId, centerName, regId, lane, position, isAutomated).setSeriesDate(series.getRegistrationTime())).addToBackStack(null).commit();
    }

    /**
     * The delete call needs a game id, so the series' games are fetched first. This is only
     * reached for series with one game or fewer, so element 0, if any, is the game to delete.
     */
    private void deleteSeries(final GameSeries.GetSeriesResponseItem series) {
        // Kept final so the confirmation callback inside success can use it.
        final int registrationId = series.getUserRegistrationId();

        Callback<GameSeries[]> callback = new Callback<GameSeries[]>() {
          @Override
          public void success(GameSeries[] gameSeries, Response response) {
              showProgressDialog(false);
              // Nothing to ask once the screen was left or the series has no games left.
              if (!isAdded() || gameSeries.length == 0) {
                  return;
              }

              final GameSeries game = gameSeries[0];
              String title = getActivity().getString(R.string.prompt_delete_title);
              String message = getActivity().getString(R.string.prompt_delete_body);

              // The delete request is sent only after the user confirms in the dialog;
              // deleteCallback handles the answer.
              ConfirmationFragment.newInstance(title, message).setCallback(new ConfirmationFragment.Callback() {
                  @Override
                  public void onDelete() {
                      new GameServices().deleteGame(bowler.getUserId(), registrationId, game.getGameId(), deleteCallback);
                  }
              }).show(getFragmentManager(), null);
          }

          @Override
          public void failure(RetrofitError retrofitError, Response response, String s) {
              showProgressDialog(false);
              showErrorMessage(readError(retrofitError));
          }
        };

        showProgressDialog(true);
        GameServices gameServices = new GameServices();
        gameServices.getSeriesGames(bowler.getUserId(), series.getUserRegistrationId(), callback);

    }

    /**
     * Shared by every delete request; on success it hides the progress dialog and refreshes the
     * list.
     */
    private Callback<Api.DefaultEmptyResponse> deleteCallback = new Callback<Api.DefaultEmptyResponse>() {
        @Override
        public void success(Api.DefaultEmptyResponse deletionResponse, Response response) {
            Log.d(LOGTAG, "Success");
            showProgressDialog(false);
            // Once the screen was left, onResume reloads the list when it comes back.
            if (isAdded()) {
                loadSeries();
            }
        }

        @Override
        public void failure(RetrofitError retrofitError, Response response, String s) {
            showProgressDialog(false);
            showErrorMessage(readError(retrofitError));
        }
    };

    private void assignUIElements(View view) {
        seriesList = (ListView) view.findViewById(R.id.fragment_my_series_listview_series);
    }

    private void loadSeries() {
        // success receives an isCached flag that is not read here, so cached and fresh results
        // both rebuild the list in the same way.
        CachedCallback <GameSeries.GetSeriesResponseItem[]> callback = new CachedCallback<GameSeries.GetSeriesResponseItem[]>(getActivity(), GameSeries.GetSeriesResponseItem[].class) {

            @Override
            public void success(GameSeries.GetSeriesResponseItem[] userRegistrationResponses, Response response, boolean isCached) {
                showProgressDialog(false);
                // fillSeriesAdapter reads colours through getActivity(), so it runs only while the
                // fragment is attached.
                if(isAdded()) {
                    fillSeriesAdapter(userRegistrationResponses);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError, Response response, String s) {
                showProgressDialog(false);
                showErrorMessage(s);
            }
        };

        // The progress dialog is shown only when the callback reports no cached data.
        showProgressDialog(!callback.hasCachedData());
        GameServices gameServices = new GameServices();
        gameServices.getSeries(bowler.getUserId(), 0, 100, callback);
    }

    private void loadSingleGameSeries(final GameSeries.GetSeriesResponseItem series) {
        Callback <GameSeries[]> callback = new Callback<GameSeries[]>() {
            @Override
            public void success(GameSeries[] gameSeries, Response response) {
                showProgressDialog(false);
                // Nothing to open once the screen was left or the series has no games left.
                if (!isAdded() || gameSeries.length == 0) {
                    return;
                }

                Intent i = new Intent(getActivity(), InGameActivity.class);
                GameSeries game = gameSeries[0];
                // The extras describe the series and its first game; MANUAL_GAME_KEY is the
                // inverse of isAutomated, and GAME_STARTED_KEY is always true here.
                i.putExtras(new BundleBuilder()
                                .setArg("BOWLER_KEY", bowler)
                                .setArg("GAME_ID_KEY", game.getGameId())
                                .setArg("REGISTRATION_ID_KEY", series.getUserRegistrationId())
                                .setArg("LANE_NUMBER_KEY", series.getLaneNumber())
                                .setArg("POSITION_KEY", series.getPositionNumber())
                                .setArg("CENTER_ID_KEY", series.getBowlingAlleyId())
                                .setArg("CENTER_NAME_KEY", series.getBowlingAlleyName())
                                .setArg("MANUAL_GAME_KEY", !series.isAutomated())
                                .setArg("GAME_STARTED_KEY", true)
                                .build());
                getActivity().startActivityForResult(i, InGameActivity.RESULT_KEY);
            }

            @Override
            public void failure(RetrofitError retrofitError, Response response, String s) {
                showProgressDialog(false);
                showErrorMessage(s);
            }
        };

        showProgressDialog(true);
        GameServices gameServices = new GameServices();
        gameServices.getSeriesGames(bowler.getUserId(), series.getUserRegistrationId(), callback);
    }

    private void fillSeriesAdapter(GameSeries.GetSeriesResponseItem[] userSeries) {
        // Sorts newest first by comparing series2 against series1. For example, registrations at
        // 10:00 and 12:00 end up ordered 12:00, then 10:00. A null registration time makes the
        // comparison throw.
        Arrays.sort(userSeries, new Comparator<GameSeries.GetSeriesResponseItem>() {
            @Override
            public int compare(GameSeries.GetSeriesResponseItem series1, GameSeries.GetSeriesResponseItem series2) {
                return series2.getRegistrationTime().compareTo(series1.getRegistrationTime());
            }
        });

        // The same collections are reused on every load, so they are emptied before being rebuilt.
        sectionedSeries.clear();
        sectionTitles.clear();
        sectionColors.clear();

        ArrayList <GameSeries.GetSeriesResponseItem> inProgressSeries = new ArrayList <GameSeries.GetSeriesResponseItem>();
        ArrayList <GameSeries.GetSeriesResponseItem> completedSeries = new ArrayList <GameSeries.GetSeriesResponseItem>();

        Date yesterday = new Date();

        for(GameSeries.GetSeriesResponseItem series : userSeries) {
            bowlingAlleyIds.add(series.getBowlingAlleyId());
            Date date = series.getRegistrationTime();

            // Status 1 goes to In Progress and every other value to Completed; within each section
            // the sort order is kept.
            if(series.getStatus() == 1) {
                inProgressSeries.add(series);
            } else {
                completedSeries.add(series);
            }
        }

        // A section with no series gets no header, so an empty result leaves the list with no rows
        // at all.
        if(inProgressSeries.size() > 0) {
            // The null placeholder becomes the header row, and its index keys the title and colour
            // maps.
            sectionedSeries.add(null);
            sectionTitles.put(sectionedSeries.size() - 1, "In Progress");
            sectionColors.put(sectionedSeries.size() -1, ContextCompat.getColor(getActivity(), R.color.secondary_blue));
            sectionedSeries.addAll(inProgressSeries);
        }

        if(completedSeries.size() > 0) {
            sectionedSeries.add(null);
            sectionTitles.put(sectionedSeries.size() - 1, "Completed");
            sectionColors.put(sectionedSeries.size() -1, ContextCompat.getColor(getActivity(), R.color.primary_orange));
            sectionedSeries.addAll(completedSeries);
        }

        showProgressDialog(false);
        // Builds a new adapter over the rebuilt collections, replacing the old one.
        displaySeries();
    }

    /**
     * Synchronized so that name updates and the size check do not interleave. A pair is stored
     * only when both id and name are non-null. The list is redrawn once the number of names equals
     * the number of ids; only the counts are compared, not which ids are present.
     */
    private synchronized void processBowlingAlleyName(Integer id, String name) {
        if(id != null && name != null) {
            bowlingAlleyNames.put(id, name);
        }

        if(bowlingAlleyNames.size() == bowlingAlleyIds.size()) {
            showProgressDialog(false);
            displaySeries();
        }
    }

    private void displaySeries() {
        seriesList.setAdapter(new SeriesAdapter(getActivity(), sectionedSeries, sectionTitles, sectionColors, bowlingAlleyNames));
    }
}
