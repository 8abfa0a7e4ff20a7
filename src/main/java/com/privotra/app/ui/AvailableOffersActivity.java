/*
 * Shows the redemption offers of one bowling center next to the user's spendable points. onCreate
 * shows the balance from the cached bowler and at once opens the center picker. The picked center
 * comes back through onActivityResult, which loads that center's offers, while cancelling the
 * picker closes this screen. onResume fetches a fresh bowler to update the balance label and the
 * session copy.
 */
package com.privotra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.CenterRedemptionOffer;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.ui.adapter.RedemptionAdapter;
import com.privotra.app.util.Callback;

import java.util.Arrays;
import java.util.Comparator;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AvailableOffersActivity extends BaseActivity {
    public static String TAG = "Available Offers Activity";
    private TextView centerText;
    private TextView pointsBalance;
    private ListView offers;
    private Bowler bowler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_offers);
        offers = (ListView) findViewById(R.id.activity_available_offers_list);
        centerText = (TextView) findViewById(R.id.activity_available_offers_center);
        pointsBalance = (TextView) findViewById(R.id.activity_available_offers_balance);
        // Assumes a bowler is already saved in the session.
        bowler = RolltechApplication.getSessionManager().loadBowler();
        // Spendable points are total points minus redeemed points: 500 earned and 120 redeemed
        // shows "380 points".
        pointsBalance.setText((bowler.getTotalPoints() - bowler.getTotalPointRedemptions()) + " points");
        Intent centerSelectionIntent = new Intent(this, SelectCenterActivity.class);
        centerSelectionIntent.putExtra("ROLLTECH_ONLY_KEY", true);
        // The request code must match the check in onActivityResult.
        startActivityForResult(centerSelectionIntent, SelectCenterActivity.RESULT_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refresh the bowler points
        Callback<Bowler> bowlerCallback = new Callback<Bowler>() {
            @Override
            public void failure(RetrofitError error, Response response, String body) {
                Log.e(TAG, body);
            }
            @Override
            public void success(Bowler bowler, Response response) {
                pointsBalance.setText((bowler.getTotalPoints() - bowler.getTotalPointRedemptions()) + " points");
                RolltechApplication.getSessionManager().saveBowler(bowler);
            }
        };
        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.getBowler(bowler.getUserId(), bowlerCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SelectCenterActivity.RESULT_KEY) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the chosen center as a Serializable under CENTER_KEY.
                Center center = (Center) data.getSerializableExtra("CENTER_KEY");
                centerText.setText(center.getName());
                loadCenterOffers(center);
            } else {
                finish();
            }
        }
    }

    private void loadCenterOffers(Center center) {
        Callback<CenterRedemptionOffer[]> redemptionCallback = new Callback<CenterRedemptionOffer[]>() {
            @Override
            public void success(CenterRedemptionOffer[] redemptionOffers, Response response) {
                // Sorts cheapest first: for offers of 100 and 250 points the comparator returns
                // -1, so 100 comes first. Arrays.sort keeps offers with equal points in their
                // received order.
                Arrays.sort(redemptionOffers, new Comparator<CenterRedemptionOffer>(){
                    @Override
                    public int compare(CenterRedemptionOffer a, CenterRedemptionOffer b){
                        return a.getPoints() > b.getPoints() ? +1 : a.getPoints() < b.getPoints() ? -1 : 0;
                    }
                });
                RedemptionAdapter adapt = new RedemptionAdapter(AvailableOffersActivity.this, redemptionOffers);
                adapt.setBowlingAlley(center);
                adapt.setCurrentPoints(bowler.getTotalPoints() - bowler.getTotalPointRedemptions());
                offers.setAdapter(adapt);
                showProgressDialog(false);
            }
            @Override
            public void failure(RetrofitError error, Response response, String body) {
                showProgressDialog(false);
                Log.e(TAG, body);
            }
        };
        BowlerServices bowlerServices = new BowlerServices();
        // Shown before the request and hidden in both callbacks, which keeps the dialog counter
        // balanced.
        showProgressDialog(true);
        bowlerServices.getActiveOffers(center.getCenterId(), 0, 250, redemptionCallback);

    }
}
