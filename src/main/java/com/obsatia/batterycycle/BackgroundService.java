/*
 * Runs as a started service that listens for battery and power broadcasts and turns each battery
 * update into display strings held in fields. If the notification preference was on when the
 * service was created, a handler loop rebuilds a low-importance notification from those fields
 * once per second. The receiver is registered without a handler and the Handler is created in
 * onCreate, so both run on the main thread and share the fields without locking. Connecting power
 * can open StartActivity, and disconnecting it switches Wi-Fi and Bluetooth on. Settings come from
 * the same preferences file that BillingModule writes.
 */
package com.obsatia.batterycycle;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class BackgroundService extends Service {
    /**
     * Same file name as BillingModule.PREFS_NAME, so both classes read and write one preferences
     * file.
     */
    public static final String PREFS_NAME = "com.obsatia.batterycycle";

    /**
     * The field initializer runs at construction, so this holds the service itself;
     * updateBatteryData uses it to start StartActivity.
     */
    public Context context = this;
    /**
     * Created only when the notification preference is on during onCreate and stays null
     * otherwise, which onDestroy checks before removing callbacks.
     */
    public Handler handler = null;
    /**
     * Static, so a later onCreate replaces it; onDestroy removes the old loop's pending post first.
     */
    public static Runnable runnable = null;

    NotificationManager notifManager;

    private int intCount = 0;

    private String strBattHealth = "";
    private String strChargeBatt = "";
    private String strPlugged = "";
    private String strCapacityFull = "";
    private String strCapacityNow = "";
    private String strCapacityRate = "";
    private String strTemperature = "";
    private String strVoltage = "";
    private String strCurrent = "";

    /**
     * Decides whether connecting power opens StartActivity; it is read in onCreate and again on
     * every tick of the loop.
     */
    boolean isCheckedForStartApp;
    /**
     * Read in onCreate to decide whether the loop exists at all; rereading it each tick only
     * controls whether that tick posts.
     */
    boolean isCheckedForNotification;

    /**
     * Receives ACTION_BATTERY_CHANGED and both power actions, passes each intent to
     * updateBatteryData, and is unregistered in onDestroy.
     */
    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBatteryData(intent);
        }
    };


    @SuppressLint("ServiceCast")
    @Override
    public void onCreate() {
        // The runnable rereads the same file and keys on every tick.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Both keys default to false, so with nothing saved there is no notification loop and no
        // launch on power.
        isCheckedForStartApp = preferences.getBoolean("isCheckedForStartApp", false);
        isCheckedForNotification = preferences.getBoolean("isCheckedForNotification", false);
        loadNotification();
    }


    /**
     * The receiver is registered first, so the sticky battery intent fills the fields before the
     * first tick at 1.5 s. Then it either builds the channel, builder and loop, or leaves the
     * foreground state.
     */
    private void loadNotification() {
        //Receiver of charging and disconnecting status of battery power.
        loadBatterySection();

        notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (isCheckedForNotification) {
            String CHANNEL_ID = "channelForBatteryCycle";
            // Notification channels exist from API 26; below that NotificationCompat ignores the
            // channel id passed to the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "Battery Cycle";// Channel Name
                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel notificationChannel = new
                        NotificationChannel(CHANNEL_ID, channelName, importance);
                notificationChannel.setShowBadge(false);//set showBadge to false for internal notification channel.
                // Calling this again with an existing id does not create a second channel.
                notifManager.createNotificationChannel(notificationChannel);
            }

            Intent notificationIntent = new Intent(getApplicationContext(), StartActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a StartActivity already on top of its task instead
            // of stacking another one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Truncating the millisecond time to int gives the PendingIntent its request code.
            int id = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The title and text set here are replaced on the first tick; the runnable captures
            // this builder and reuses it for every update.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Picture Download")
                    .setContentText("Download in progress")
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setContentIntent(contentIntent);

            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // Rereading each tick lets a changed setting take effect within about a second
                    // without restarting the service.
                    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    isCheckedForStartApp = preferences.getBoolean("isCheckedForStartApp", false);
                    isCheckedForNotification = preferences.getBoolean("isCheckedForNotification", false);
                    // reschedule the update every second
                    handler.postDelayed(runnable, 1000);

                    //if no plug information is known yet
                    if (strPlugged.isEmpty()) {
                        // strPlugged stays empty only until the first battery broadcast with a
                        // battery present, because the plug switch always assigns it. With 2000 of
                        // 4000 mAh at 50%, the title reads "Battery Charge: 2000/4000mAh (50%)".
                        mBuilder.setSubText(strBattHealth + "   |   " + strChargeBatt)
                                .setContentTitle("Battery Charge: " + strCapacityNow + "/" +
                                        strCapacityFull + "mAh (" + strCapacityRate + "%)")
                                .setContentText(strCurrent + " | " + strVoltage + " | " + strTemperature);
                    }
                    //if plug information is known
                    else {
                        mBuilder.setSubText(strBattHealth + "   |   " + strChargeBatt + "   |   " + strPlugged)
                                .setContentTitle("Battery Charge: " + strCapacityNow + "/" +
                                        strCapacityFull + "mAh (" + strCapacityRate + "%)")
                                .setContentText(strCurrent + " | " + strVoltage + " | " + strTemperature);
                    }

                    Notification notification = mBuilder.build();

                    // If the preference is switched off later, the loop keeps rescheduling but
                    // stops posting, and the last notification stays up.
                    if (isCheckedForNotification) {
                        // notify and startForeground share id 1, so each tick replaces one
                        // notification rather than adding new ones.
                        notifManager.notify(1, notification);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            startForeground(1, notification);
                    }
                }
            };
            // The first run comes after 1.5 s; from then on, each run queues the next one 1 s
            // ahead before doing its own work.
            handler.postDelayed(runnable, 1500);

        } else {
            // The int overload exists from API 24; STOP_FOREGROUND_REMOVE also removes the
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    private void loadBatterySection() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        // Because ACTION_BATTERY_CHANGED is sticky, registering delivers the current battery state
        // at once, so the fields fill without waiting for a change.
        registerReceiver(batteryInfoReceiver, intentFilter);
    }

    /**
     * The power actions carry no battery extras, so for them present reads false and only the
     * launch or radio step runs. The battery fields are updated only from ACTION_BATTERY_CHANGED.
     */
    private void updateBatteryData(Intent batteryChanged) {
        if (Intent.ACTION_POWER_CONNECTED.equals(batteryChanged.getAction())) {
            if (isCheckedForStartApp) {
                Intent intent = new Intent(context, StartActivity.class);
                // NEW_TASK is required to start an activity from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(batteryChanged.getAction())) {
            // This undoes the radio switch-off done by MainActivity's fast-charging button.
            onTurnOnBluetooth();
            onTurnOnWiFi();
        }

        boolean present = batteryChanged.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

        BatteryManager mBatteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);

        if (present) {
            // Unlisted health values, such as unknown, leave strBattHealth as it was.
            switch (batteryChanged.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)) {
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    strBattHealth = getString(R.string.battery_health_dead);
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    strBattHealth = getString(R.string.battery_health_good);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    strBattHealth = getString(R.string.battery_health_overheat);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    strBattHealth = getString(R.string.battery_health_over_voltage);
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    strBattHealth = getString(R.string.battery_health_unspecified_failure);
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    strBattHealth = getString(R.string.battery_health_cold);
                    break;
            }

            int plugged = batteryChanged.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // 0, which means running on battery, and any unlisted value both map to the "none"
            // string.
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    strPlugged = getString(R.string.battery_plugged_ac);
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    strPlugged = getString(R.string.battery_plugged_usb);
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    strPlugged = getString(R.string.battery_plugged_wireless);
                    break;
                default:
                    strPlugged = getString(R.string.battery_plugged_none);
                    break;
            }

            int status = batteryChanged.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            switch (status) {
                // UNKNOWN keeps the previous status text; NOT_CHARGING and any unlisted value are
                // shown as discharging.
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    strChargeBatt = getString(R.string.battery_status_charging);
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    strChargeBatt = getString(R.string.battery_status_full);
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                default:
                    strChargeBatt = getString(R.string.battery_status_discharging);
                    break;
            }
            int temperature = batteryChanged.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // The extra is in tenths of a degree, so 312 becomes "31.2 °C"; zero or a missing
            // extra keeps the old text.
            if (temperature > 0) {
                strTemperature = temperature / 10f + " °C";
            }
            int voltage = batteryChanged.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            if (voltage > 0) {
                // The extra is already in millivolts, so 4123 becomes "4123 mV"; zero keeps the
                // old text.
                strVoltage = voltage + " mV";
            }

            //current check
            // The property exists from API 21 and is in µA, e.g. -350000 becomes "-350.0 mA".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                double currentNow = (double) mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000;
                strCurrent = currentNow + " mA";
            }

            //capacity check
            long capacityFull = getBatteryCapacity(this);
            // A 0 result, which is always the case below API 21, keeps the previous full-capacity
            // text.
            if (capacityFull > 0)
                strCapacityFull = String.valueOf(capacityFull);
        }
    }

    /**
     * Estimates the full capacity in mAh as the charge counter (µAh) divided by the percent, times
     * 100, over 1000. For example, 2,000,000 µAh at 50% gives 40,000, then 4,000,000, then 4000.
     * It also writes strCapacityNow and strCapacityRate, which the notification title uses.
     */
    public long getBatteryCapacity(Context mContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager mBatteryManager = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
            Long capacityNow = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            // µAh becomes mAh by long division, so 1,234,567 shows as "1234".
            strCapacityNow = String.valueOf(capacityNow / 1000);

            Long capacityRate = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            strCapacityRate = String.valueOf(capacityRate);

            if (capacityNow != null && capacityRate != null) {
                // The final /1000 is long division, so any fraction is dropped. A percent of 0
                // with a nonzero counter gives Infinity in float, which the cast turns into
                // Long.MAX_VALUE.
                return ((long) (((float) capacityNow / capacityRate)
                        * 100f)) / 1000;
            }
        }

        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so there is no interface to return.
        return null;
    }

    /**
     * All setup happens in onCreate, so further startService calls on a running instance do
     * nothing more.
     */
    @Override
    public void onStart(Intent intent, int startid) {
    }

    @Override
    public void onDestroy() {
        // Unregistering is unconditional because onCreate always registers this receiver.
        unregisterReceiver(batteryInfoReceiver);
        if (handler != null)
            handler.removeCallbacks(runnable);
    }

    private void onTurnOnWiFi() {
        WifiManager wifimgr = (WifiManager) getSystemService(WIFI_SERVICE);
        // Wi-Fi is enabled only when it is off, so a disconnect while it is on changes nothing.
        if (!wifimgr.isWifiEnabled()) {
            wifimgr.setWifiEnabled(true);
        }
    }

    private void onTurnOnBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //turn bluetooth on; a device without Bluetooth has no default adapter
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            // Bluetooth is enabled only when the adapter exists and is off.
            mBluetoothAdapter.enable();
        }
    }
}
