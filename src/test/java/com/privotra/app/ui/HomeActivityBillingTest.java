package com.privotra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.services.SlackRelayService;
import com.privotra.app.util.RolltechGson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityBillingTest {

    @Test
    public void aBillingResultWithNoDataIsRelayedAsAFailedPurchase() {
        // Nothing listens on this port: the screen's requests fail here and never leave the machine.
        Api.setEnvironment("127.0.0.1:1");
        Application app = (Application) RolltechApplication.getAppContext();
        Bowler bowler = RolltechGson.getGson().fromJson("{\"userId\":7,\"email\":\"ann@example.com\",\"firstName\":\"Ann\"}", Bowler.class);
        Intent start = new Intent(app, HomeActivity.class).putExtra(HomeActivity.BOWLER_KEY, bowler);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
        shadowOf(app).clearStartedServices();

        home.onActivityResult(25552, Activity.RESULT_CANCELED, null);

        Intent relayed = shadowOf(app).getNextStartedService();
        assertEquals(SlackRelayService.ACTION.PURCHASE_FAILED.getValue(), relayed.getAction());
    }
}
