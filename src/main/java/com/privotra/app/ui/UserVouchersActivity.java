/*
 * Lists the signed-in bowler's vouchers in titled sections and links to the available offers
 * screen. onCreate finds the views once, and onResume, each time the screen comes to the front,
 * sets the button listener and requests the vouchers again. A voucher whose state changed
 * elsewhere therefore moves to its new section on return. The server's array is split by collected
 * date and flattened into one list in which null entries mark section headers. That list goes to
 * UserVouchersAdapter with maps from header position to title and to colour.
 */
package com.privotra.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.UserVoucher;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.ui.adapter.UserVouchersAdapter;
import com.privotra.app.util.RolltechAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserVouchersActivity extends ActionBarActivity {

    /**
     * Request code passed when AvailableOffersActivity is started.
     */
    private static int OFFERS_RESULT = 4263;

    private Button get_more_button;
    private ListView vouchers_listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_vouchers);

        assignUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        displayInfo();
    }

    private void assignUI() {
        setTitle("My Vouchers");
        LinearLayout versionBar = (LinearLayout) findViewById(R.id.activity_user_vouchers_version_bar);
        // Debug and staging builds show the version bar in their own colour; any other environment
        // matches no case and keeps the bar as the layout defines it.
        switch(Api.getCurrentEnvironment()) {
            case DEBUG:
                versionBar.setVisibility(View.VISIBLE);
                versionBar.setBackgroundColor(getResources().getColor(R.color.secondary_red));
                break;
            case STAGING:
                versionBar.setVisibility(View.VISIBLE);
                versionBar.setBackgroundColor(Color.argb(255, 125, 0, 255));
                break;
        }
        // Enabling the home button makes it deliver android.R.id.home to onOptionsItemSelected.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().show();

        get_more_button = (Button) findViewById(R.id.activity_user_vouchers_center_offers_button);

        vouchers_listview = (ListView) findViewById(R.id.activity_user_vouchers_voucher_list);
    }

    private void displayInfo() {
        get_more_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAvailableOffers();
            }
        });

        // Runs on every onResume, so the list is fetched again each time the screen returns.
        loadUserVouchers();
    }

    private void showAvailableOffers() {
        Intent offersIntent = new Intent(this, AvailableOffersActivity.class);
        startActivityForResult(offersIntent, OFFERS_RESULT);

        RolltechAnalytics.trackScreen(this, "Offers");
    }

    private void loadUserVouchers() {
        com.privotra.app.util.Callback<UserVoucher[]> callback = new com.privotra.app.util.Callback<UserVoucher[]>() {
            @Override
            public void failure(RetrofitError error, Response response, String body) {

            }

            @Override
            public void success(UserVoucher[] userVouchers, Response response) {
                ArrayList<UserVoucher> usedVouchers = new ArrayList<>();
                ArrayList<UserVoucher> unusedVouchers = new ArrayList<>();
                HashMap<Integer, String> sectionTitles = new HashMap<>();
                HashMap<Integer, Integer> sectionColors = new HashMap<>();

                for (UserVoucher v : userVouchers) {
                    // A non-null collected date marks a voucher as used (History); null marks it
                    // active.
                    if (v.getCollectedDate() != null)
                        usedVouchers.add(v);
                    else
                        unusedVouchers.add(v);
                }

                // Build sections
                ArrayList<UserVoucher> sectionedVouchers = new ArrayList<>();
                // With two active and one used voucher the list becomes [null, a1, a2, null, u1],
                // titles {0: "Active", 3: "History"} and colours keyed the same way. A section
                // with no vouchers gets no header, and an empty response leaves the list empty.
                if (unusedVouchers.size() > 0) {
                    sectionedVouchers.add(null);
                    // size()-1 is the index of the null header just added, and it keys both the
                    // title and the colour.
                    sectionTitles.put(sectionedVouchers.size()-1, "Active");
                    sectionColors.put(sectionedVouchers.size()-1, getResources().getColor(R.color.secondary_blue));
                    sectionedVouchers.addAll(unusedVouchers);
                }
                if (usedVouchers.size() > 0) {
                    sectionedVouchers.add(null);
                    sectionTitles.put(sectionedVouchers.size()-1, "History");
                    sectionColors.put(sectionedVouchers.size()-1, getResources().getColor(R.color.primary_orange));
                    sectionedVouchers.addAll(usedVouchers);
                }

                // The adapter receives the flat list with its null header rows and the two maps
                // that describe those rows.
                UserVouchersAdapter adapter = new UserVouchersAdapter(UserVouchersActivity.this, sectionedVouchers);
                adapter.setColors(sectionColors);
                adapter.setSections(sectionTitles);
                vouchers_listview.setAdapter(adapter);
            }
        };
        BowlerServices services = new BowlerServices();
        // The bowler id comes from the session manager, and the response replaces any adapter set
        // before.
        services.getBowlerVouchers(RolltechApplication.getSessionManager().getBowlerId(), callback);
    }
}
