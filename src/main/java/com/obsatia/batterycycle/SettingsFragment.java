/*
 * Shows two switches whose states are loaded from and saved to the app's preferences file under
 * isCheckedForStartApp and isCheckedForNotification. Each toggle commits its new value at once
 * through a single editor created in onCreateView. Turning the notification switch off also clears
 * the app's notifications, and toggling it either way stops and restarts BackgroundService.
 */
package com.obsatia.batterycycle;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

public class SettingsFragment extends Fragment {

    Switch mSwitchForStartApp, mSwitchForNotification;
    boolean isCheckedForStartApp, isCheckedForNotification;

    /**
     * Same file name as MainFragment.PREFS_NAME, so both fragments read and write one preferences
     * file.
     */
    public static final String PREFS_NAME = "com.obsatia.batterycycle";


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        SharedPreferences preferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One editor is shared by both listeners. commit writes synchronously, so each new value
        // is saved before the service restart below.
        final SharedPreferences.Editor editor = preferences.edit();
        // Missing keys default to false, so on first run both switches start off.
        isCheckedForStartApp = preferences.getBoolean("isCheckedForStartApp", false);
        isCheckedForNotification = preferences.getBoolean("isCheckedForNotification", false);

//SWITCH FOR STARTING APP
        mSwitchForStartApp = view.findViewById(R.id.swt_start_app);
        mSwitchForStartApp.setChecked(isCheckedForStartApp);
        mSwitchForStartApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    isCheckedForStartApp = true;
                } else {
                    isCheckedForStartApp = false;
                }
                editor.putBoolean("isCheckedForStartApp", isCheckedForStartApp);
                editor.commit();
            }
        });

//SWITCH FOR NOTIFICATION
        mSwitchForNotification = view.findViewById(R.id.swt_notification);
        mSwitchForNotification.setChecked(isCheckedForNotification);
        mSwitchForNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    isCheckedForNotification = true;
                } else {
                    isCheckedForNotification = false;
                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // cancelAll removes every notification this app has posted, so nothing stays
                    // visible after the option is turned off.
                    nm.cancelAll();
                }
                editor.putBoolean("isCheckedForNotification", isCheckedForNotification);
                editor.commit();

                //Call background service for getting the notification
                getActivity().stopService(new Intent(getActivity(), BackgroundService.class));
                Intent iService = new Intent(getActivity(), BackgroundService.class);
                getActivity().startService(iService);
            }
        });


        return view;
    }
}
