package com.privotra.app.ui.adapter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.privotra.app.R;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.UserVoucher;
import com.privotra.app.ui.UserVouchersActivity;
import com.privotra.app.util.RolltechGson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UserVouchersAdapterTest {

    @Test
    public void okOnATypeOneVoucherInTheVouchersScreenSendsTheRedemption() {
        // Nothing listens on this port: the requests fail here and never leave the machine.
        Api.setEnvironment("127.0.0.1:1");
        UserVouchersActivity activity = Robolectric.buildActivity(UserVouchersActivity.class).setup().get();
        ArrayList<UserVoucher> vouchers = new ArrayList<>();
        vouchers.add(RolltechGson.getGson().fromJson("{\"redemptionCode\":\"R1\",\"redemptionDescription\":\"Free game\","
                + "\"redemptionType\":1,\"pointsRedeemed\":1000}", UserVoucher.class));
        UserVouchersAdapter adapter = new UserVouchersAdapter(activity, vouchers);
        adapter.setSections(new HashMap<Integer, String>());

        View row = adapter.getView(0, null, new FrameLayout(activity));
        row.findViewById(R.id.listview_redemption_offer_redeem_panel_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
