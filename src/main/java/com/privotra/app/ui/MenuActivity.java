/*
 * Gives the activities built on it shared behaviour: navigation drawer setup, a reference-counted
 * progress dialog, error dialogs, status bar toggling and swapping the fragment in the container
 * view. Drawers are found by fragment id and handed drawerLayout, so initDrawer must run after
 * setContentView and before any drawer is set. showProgressDialog keeps progressDialogCallCount,
 * and the dialog closes only once every show has been matched by a hide.
 */
package com.privotra.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.ui.drawer.BackDrawerFragment;
import com.privotra.app.ui.drawer.NavigationDrawerFragment;
import com.privotra.app.ui.drawer.iRTDrawerFragment;

public class MenuActivity extends ActionBarActivity implements NavigationDrawerFragment.Callback {

    public static final String TAG = MenuActivity.class.getSimpleName();

    /**
     * Either kind of drawer may fill primaryDrawer. The init methods set it only while it is null,
     * so the first drawer found keeps the slot.
     */
    protected iRTDrawerFragment primaryDrawer;
    protected iRTDrawerFragment secondaryDrawer;

    private DrawerLayout drawerLayout;

    /**
     * Counts outstanding show requests: +1 for each showProgressDialog(true) and -1 for each
     * false. The dialog is dismissed when the count drops to 0 or below.
     */
    protected int progressDialogCallCount = 0;
    protected ProgressDialog progressDialog;
    protected AlertDialog errorDialog;

    /**
     * Used to store the last screen title.
     */
    private CharSequence lastTitle;

    /**
     * These defaults are used for the progress dialog until setProgressTitleId or
     * setProgressMessageId changes them.
     */
    protected int progressTitleId = R.string.progress_title_updating;
    protected int progressMessageId = R.string.progress_message_generic_wait;

    protected void initDrawer() {

        Log.d(TAG, "Initializing drawer layout");

        // findViewById works only once the content view is set. If the layout has no drawer_layout
        // this stays null, and the drawers are then initialized with null.
        if (drawerLayout == null)
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        Log.d(TAG, (drawerLayout == null ? "Missing" : "Found") + " drawer layout");

        // restoreActionBar later puts this captured title back. Until initDrawer runs, it is null.
        lastTitle = getTitle();
        initNavigationDrawer();
    }

    protected void initNavigationDrawer() {
        // Set up the drawer.
        if (primaryDrawer == null) {
            Log.d(TAG, "Searching for navigation drawer");
            NavigationDrawerFragment mainMenu = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.main_menu);
            Log.d(TAG, (mainMenu == null ? "Missing" : "Found") + " primary drawer");
            if (mainMenu != null) {
                setPrimaryDrawer(mainMenu);
            }
        }
    }

    protected void initBackDrawer() {
        // Set up the drawer.
        if (primaryDrawer == null) {
            Log.d(TAG, "Searching for back drawer");
            BackDrawerFragment backMenu = (BackDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.back_menu);
            Log.d(TAG, (backMenu == null ? "Missing" : "Found") + " back drawer");
            if (backMenu != null) {
                setPrimaryDrawer(backMenu);
            }
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(lastTitle);
    }

    /**
     * Each drawer kind registers under its own fragment id (main_menu or back_menu). drawerLayout
     * must already be set by initDrawer, or null is passed.
     */
    protected void setPrimaryDrawer(iRTDrawerFragment drawer) {
        primaryDrawer = drawer;
        if (drawer != null)
            primaryDrawer.initialize(this, ((Fragment) drawer).getId(), drawerLayout);
    }

    protected void setSecondaryDrawer(iRTDrawerFragment drawer) {
        secondaryDrawer = drawer;
        // Unlike the primary drawer, the secondary one is always initialized with the fixed
        // aux_menu id, not the fragment's own id.
        if (drawer != null)
            secondaryDrawer.initialize(this, R.id.aux_menu, drawerLayout);
    }

    /**
     * Sets up the image loader for every subclass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create, so each activity built on this class configures the shared
        // ImageLoader before it is used.
        ImageLoader.getInstance().init(RolltechApplication.getUILConfig(this));
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The callback only logs the selected position here.
        Log.i(TAG, "Navigation item selected " + Integer.toString(position));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // cancelled here.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
    }

    public void showProgressDialog(boolean shouldShow) {
        // The count changes before the finishing check, so shows and hides stay paired even while
        // the activity finishes. Example: two requests call true, giving a count of 2 and one
        // dialog. The first false leaves 1 and the dialog stays open. The second false reaches 0
        // and dismisses it.
        progressDialogCallCount += (shouldShow ? 1 : -1);

        if (isFinishing()) return;

        // Another true while a dialog exists only raises the count, and no new dialog is made.
        if (progressDialog == null && shouldShow) {
            progressDialog = ProgressDialog.show(this, getProgressTitle(), getProgressMessage());
        } else if (progressDialog != null && progressDialog.isShowing() && progressDialogCallCount <= 0) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Show error message
     * @param alertMessage
     */
    public void showErrorMessage(String alertMessage) {
        showErrorMessage(null, alertMessage);
    }

    /**
     * Show error message with caption
     * @param alertMessage
     */
    public void showErrorMessage(String title, String alertMessage) {
        if (isFinishing()) return;

        // Only one error dialog shows at a time. A message that arrives while one is visible is
        // dropped, not queued.
        if (errorDialog == null || !errorDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(alertMessage);
            builder.setCancelable(false);
            // A null listener still closes the dialog when Ok is pressed.
            builder.setPositiveButton("Ok", null);
            if (title != null) builder.setTitle(title);
            errorDialog = builder.create();
            errorDialog.show();
        }
    }

    /**
     * Show error message and close activity
     * @param alertMessage
     */
    public void showErrorClose(String alertMessage) {
        if (isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage);
        builder.setCancelable(false);
        // The dialog cannot be cancelled, so Ok, which finishes the activity, is the only way to
        // leave it.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MenuActivity.this.finish();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    protected void hideSystemUI() {

        getWindow().getDecorView().setSystemUiVisibility(
                // Lay the content out under the status bar so that it
                // doesn't resize when the status bar hides and shows.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        // Keep it hidden while the user interacts with the screen
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);

    }

    protected void showSystemUI() {

        // The two layout flags stay set, so content remains laid out under the status bar and does
        // not resize when the bar returns.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    protected void setContentFragment(Fragment fragment) {
        setContentFragment(fragment, null);
    }

    protected void setContentFragment(Fragment fragment, String backTag) {
        // If the current layout has no container view, the call does nothing.
        if (findViewById(R.id.container) != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container, fragment);
            // With a null tag the transaction is not added to the back stack, so Back does not
            // restore the replaced fragment.
            if (backTag != null) {
                ft.addToBackStack(backTag);
            }
            // commit only schedules the transaction, so the fragment is not in place until the
            // fragment manager runs it.
            ft.commit();
        }
    }

    public String getProgressTitle() {
        // The resource is looked up on each call, so a new id applies to the next dialog, not to
        // one already shown.
        return getString(getProgressTitleId());
    }

    public String getProgressMessage() {
        return getString(getProgressMessageId());
    }

    public int getProgressTitleId() {
        return progressTitleId;
    }

    public void setProgressTitleId(int resId) {
        progressTitleId = resId;
    }

    public int getProgressMessageId() {
        return progressMessageId;
    }

    public void setProgressMessageId(int resId) {
        progressMessageId = resId;
    }

    public int getProgressDialogCallCount() {
        return progressDialogCallCount;
    }

    /**
     * Changes only the counter. Showing or hiding happens on the next showProgressDialog call.
     */
    public void setProgressDialogCallCount(int count) {
        progressDialogCallCount = count;
    }

}
