package com.obsatia.batterycycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.util.Timer;

public class BackgroundBReceiver extends BroadcastReceiver {
    public static final String TAG = "BackgroundBReceiver";
    private Context mContext;

    private Timer mTimer;

    /**
     * Lint flags calls to this method from code that may run below API 26.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onReceive(Context context, Intent intent) {
        // After a restart the background service is started again, so the notification and the
        // start-on-power setting work without opening the app.
        mContext = context;
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, BackgroundService.class));
        }
    }
}
