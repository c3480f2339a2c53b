/*
 * Reacts to any broadcast it receives by showing a long toast about external power and launching
 * StartActivity in a new task, which a receiver context needs to start an activity.
 */
package com.obsatia.batterycycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class OnPowerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "External power is connected.",
                Toast.LENGTH_LONG).show();
        Intent dialogIntent = new Intent(context, StartActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);

    }

}
