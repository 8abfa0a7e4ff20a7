/*
 * Shows a side drawer for one game: alley name, lane, position, game id, whether autoscoring is
 * on, a delete action and a pin-leave switch. Values arrive through the argument bundle built in
 * newInstance and are read in onCreate. The fluent setters can change them later, and update
 * copies the current fields into the views that assignUIElements bound. Delete taps and switch
 * taps are forwarded to the registered Callback, which onDetach clears. The host must call
 * initialize with its DrawerLayout before isDrawerOpen, getLayout or a configuration change can
 * rely on drawer state.
 */
package com.privotra.app.ui.drawer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.privotra.app.R;

import net.ralrobex.lib.BundleBuilder;

public class GameDrawerFragment extends Fragment implements iRTDrawerFragment {
    private static final String TAG = GameDrawerFragment.class.getSimpleName();
    /**
     * Each argument key is prefixed with the class's simple name, so the keys stay distinct from
     * other entries that may share the same bundle.
     */
    private static final String KEY_ALLEY_NAME = TAG + ".alley.name";
    private static final String KEY_GAME = TAG + ".game.id";
    private static final String KEY_POSITION = TAG + ".game.position";
    private static final String KEY_LANE = TAG + ".game.lane";
    private static final String KEY_MANUAL = TAG + ".game.manual";
    private static final String KEY_CAN_DELETE = TAG + ".option.delete";
    private TextView alleyText;
    private TextView laneText;
    private TextView positionText;
    private TextView autoscoringText;
    private TextView deleteText;
    private TextView gameIdText;
    private Switch pinleave;
    private View fragmentContainerView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ActionBarActivity parentActivity;
    private Callback drawerCallback;
    private String alleyName;
    private boolean manual;
    private int gameId;
    private int position;
    private int lane;
    private int currentSelectedPosition = 0;
    /**
     * The delete row is visible unless setCanDelete(false) is called; this value is not carried in
     * the argument bundle.
     */
    private boolean canDelete = true;
    /**
     * Forwards a delete tap to the host; the tap does nothing when no callback was registered or
     * after onDetach cleared it.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (drawerCallback != null)
                drawerCallback.onDeleteGame();
        }
    };
    /**
     * A Switch toggles itself before its click listener runs, so isChecked reports the new state
     * the user just chose.
     */
    private View.OnClickListener pinleaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (drawerCallback != null)
                drawerCallback.onPinleaveScoring(pinleave.isChecked());
        }
    };

    /**
     * Packs the five game values into an argument bundle so they are restored if the system
     * recreates the fragment.
     */
    public static GameDrawerFragment newInstance(String alleyName, int gameId, int position, int lane, boolean manual) {
        Bundle args = BundleBuilder.instance()
                .setArg(KEY_ALLEY_NAME, alleyName)
                .setArg(KEY_GAME, gameId)
                .setArg(KEY_POSITION, position)
                .setArg(KEY_LANE, lane)
                .setArg(KEY_MANUAL, manual)
                .build();
        return newInstance(args);
    }

    /**
     * Keys missing from the bundle fall back to the Bundle defaults in onCreate: a null alley
     * name, 0 for the numbers and false for manual.
     */
    public static GameDrawerFragment newInstance(Bundle args) {
        GameDrawerFragment fragment = new GameDrawerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Argument values overwrite anything set through the setters before onCreate runs; without
        // arguments, those setter values are kept.
        if (args != null) {
            alleyName = args.getString(KEY_ALLEY_NAME);
            gameId = args.getInt(KEY_GAME);
            position = args.getInt(KEY_POSITION);
            lane = args.getInt(KEY_LANE);
            manual = args.getBoolean(KEY_MANUAL);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the fragment take part in the options menu, which the drawer toggle invalidates
        // whenever the drawer opens or closes.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_game_menu, container, false);
        // The views must be bound before returning, because onViewCreated calls update, which
        // writes into them.
        assignUIElements(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        update();
    }

    private void assignUIElements(View view) {
        alleyText = (TextView) view.findViewById(R.id.alleyName);
        laneText = (TextView) view.findViewById(R.id.lane);
        positionText = (TextView) view.findViewById(R.id.position);
        autoscoringText = (TextView) view.findViewById(R.id.autoscoring);
        deleteText = (TextView) view.findViewById(R.id.delete);
        gameIdText = (TextView) view.findViewById(R.id.menu_ingame_gameid);

        deleteText.setOnClickListener(deleteListener);
        // Applies a canDelete value stored before the view existed; INVISIBLE hides the row but
        // keeps its space in the layout.
        deleteText.setVisibility(canDelete ? View.VISIBLE : View.INVISIBLE);

        pinleave = (Switch) view.findViewById(R.id.menu_ingame_pinleave);
        pinleave.setOnClickListener(pinleaveListener);
    }

    /**
     * Only valid after onCreateView has bound the views, since every text view field is null
     * before that; the setters do not call it themselves.
     */
    public void update() {
        alleyText.setText(alleyName);
        // Numbers are turned into strings by concatenation, e.g. lane 7 becomes "7", because
        // setText(int) would treat the number as a string resource id.
        positionText.setText("" + position);
        laneText.setText("" + lane);
        gameIdText.setText("" + gameId);
        // A manual game shows the autoscoring-off text; otherwise the autoscoring-on text.
        autoscoringText.setText(manual ? R.string.menu_ingame_autoscoring_off : R.string.menu_ingame_autoscoring_on);
        deleteText.setOnClickListener(deleteListener);
    }

    @Override
    public DrawerLayout getLayout() {
        return drawerLayout;
    }

    @Override
    public boolean isDrawerOpen() {
        // Returns false until initialize has supplied the layout; otherwise it checks the
        // container view that initialize looked up by fragmentId.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Wires the drawer to the host: it looks up the drawer's container view, builds an
     * ActionBarDrawerToggle around the given DrawerLayout, and sets the action bar title.
     */
    @Override
    public void initialize(ActionBarActivity activity, int fragmentId, DrawerLayout drawerLayout) {
        parentActivity = activity;
        fragmentContainerView = parentActivity.findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // This Toolbar is never added to a layout; it is only handed to the toggle.
        Toolbar bar = new Toolbar(activity);
        bar.setTitle("Bowl");
        bar.setLogo(R.drawable.icon_drawer);

        drawerToggle = new ActionBarDrawerToggle(
                parentActivity,                    /* host Activity */
                this.drawerLayout,         /* DrawerLayout object */
                bar,  /* toolbar */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can finish closing after the fragment has been removed, so the menu
                // is not invalidated then.
                if (!isAdded()) {
                    return;
                }
                parentActivity.supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                parentActivity.supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Home-as-up must be enabled for the drawer toggle's indicator to show in the action bar.
        getActionBar().setTitle("Bowl");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        // syncState is posted so it runs after the layout has restored whether the drawer is open,
        // keeping the indicator consistent with it.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Registers the toggle so drawer open and close events reach the overrides above.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the callback keeps the delete and pin-leave listeners from calling a host that
        // is no longer attached.
        drawerCallback = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Depends on drawerToggle, which is created only in initialize.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    public String getAlleyName() {
        return alleyName;
    }

    /**
     * The setters only change fields and return this for chaining; call update afterwards to show
     * the new values.
     */
    public GameDrawerFragment setAlleyName(String alleyName) {
        this.alleyName = alleyName;
        return this;
    }

    public boolean isManual() {
        return manual;
    }

    public GameDrawerFragment setManual(boolean manual) {
        this.manual = manual;
        return this;
    }

    public int getGameId() {
        return gameId;
    }

    public GameDrawerFragment setGameId(int gameId) {
        this.gameId = gameId;
        return this;
    }

    public int getPosition() {
        return position;
    }

    public GameDrawerFragment setPosition(int position) {
        this.position = position;
        return this;
    }

    public int getLane() {
        return lane;
    }

    public GameDrawerFragment setLane(int lane) {
        this.lane = lane;
        return this;
    }

    public GameDrawerFragment setCallback(Callback callback) {
        this.drawerCallback = callback;
        return this;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public GameDrawerFragment setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
        // The view may not exist yet; assignUIElements applies the stored state later
        if (deleteText != null)
            deleteText.setVisibility(canDelete ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    /**
     * Requires the switch bound in onCreateView; setChecked does not fire the click listener, so
     * the callback is not told about this change.
     */
    public void setPinleave(boolean checked) {
        pinleave.setChecked(checked);
    }

    private ActionBar getActionBar() {
        return parentActivity.getSupportActionBar();
    }

    /**
     * Implemented by the host to react to the drawer's delete action and to pin-leave switch
     * changes.
     */
    public interface Callback {
        void onDeleteGame();

        void onPinleaveScoring(boolean checked);
    }
}
