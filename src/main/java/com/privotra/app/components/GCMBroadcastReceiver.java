package com.privotra.app.components;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the push that Google Play services delivers and hands it, with its action and extras, to
 * GCMService, which posts the notification.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setComponent(new ComponentName(context, GCMService.class)));
    }
}
