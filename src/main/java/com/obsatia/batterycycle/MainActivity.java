/*
 * Shows a nine-row list of battery facts. Each row rebuilds its data when drawn, from the sticky
 * battery intent, BatteryManager properties, a reflected design capacity and files under the
 * power_supply sysfs directory. Pulling to refresh redraws the rows, which repeats all of those
 * reads. It also starts BackgroundService, and its button switches Wi-Fi and Bluetooth off for
 * charging. The display strings live in fields that updateBatteryData writes and getView reads, so
 * each row's getView refreshes them before formatting.
 */
package com.obsatia.batterycycle;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class MainActivity extends AppCompatActivity {

    /**
     * The order sets row order and count, and getView switches on these exact strings, so a
     * renamed entry falls to the default branch and shows an empty value.
     */
    String[] arrDesc = {"Battery health", "Charging status", "Battery charge", "Capacity", "Cycles", "Voltage", "Current", "Temperature", "Battery type"};
    CustomAdapter customAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    Button btnFastCharging;
    String TAG = "BatteryCycleTag";

    // String variables for battery info.
    private String strBattHealth = "";
    private String strChargeBatt = "";
    private String strPlugged = "";
    private String strCapacityFull = "";
    private String strCapacityNow = "";
    private String strCapacityRate = "";
    private String strTemperature = "";
    private String strVoltage = "";
    private String strCurrent = "";

    // Firebase analytics
    FirebaseAnalytics mFirebaseAnalytics;

    // AdView for displaying the banner
    private AdView mAdView;

    OnPowerReceiver mOnPowerReceiver;

    /**
     * mDoubleCapacityFull is derived from the charge counter; mDoubleDesignCapacity comes from
     * PowerProfile. If reflection fails, the latter stays 0.0, and the Capacity percent divides by
     * zero in double arithmetic (∞ or NaN, no exception).
     */
    double mDoubleCapacityFull = 0;
    double mDoubleDesignCapacity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // attach AdView object and display
        mAdView = findViewById(R.id.adView);

        // Set AdsRequest object
        AdRequest adRequest = new AdRequest.Builder().build();

        // Load the banner
        mAdView.loadAd(adRequest);


        ListView listView = findViewById(R.id.listView);
        customAdapter = new CustomAdapter();
        listView.setAdapter(customAdapter);

        mSwipeRefreshLayout = findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // notifyDataSetChanged makes the ListView call getView again for visible rows, and
                // those calls redo every read synchronously, so the spinner can be hidden at once.
                customAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        // This keeps the notification loop and power receiver running; calling it when the service
        // already runs reaches the existing instance without creating another.
        startService(new Intent(this, BackgroundService.class));

        btnFastCharging = findViewById(R.id.btnFastCharging);
        btnFastCharging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wi-Fi and Bluetooth go off while charging; BackgroundService switches them on
                // again when the power is disconnected.
                WifiManager wifimgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wifimgr.isWifiEnabled()) {
                    wifimgr.setWifiEnabled(false);
                }
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.disable();
                }
            }
        });
    }

    // Read a file from the battery's power_supply sysfs directory
    private String onLoadFile(String fileName) {

        // File collapses the doubled separator, so "charge_type" resolves to
        // /sys/class/power_supply/battery/charge_type.
        File file = new File("/sys/class/power_supply/battery/" + File.separator + fileName);

        // Existence is only logged; a missing file still reaches the reader, and the
        // FileNotFoundException is caught as an IOException, giving "".
        if (file.exists()) {
            Log.d("Application", "The file " + file.getName() + " exists!");
        } else {
            Log.d("Application", "The file no longer exists!");
        }

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = null;

            // Lines are appended without separators, so a multi-line file comes back joined into
            // one string.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            reader.close();
        } catch (IOException e) {
        }

        // Any read failure yields an empty string, which the callers treat as no value.
        return text.toString();
    }

    /**
     * Refreshes the shared string fields and mDoubleCapacityFull from the current battery state;
     * fields whose reading is zero or unrecognised keep their previous text.
     */
    private void updateBatteryData() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // A null receiver registers nothing and returns the current sticky ACTION_BATTERY_CHANGED
        // intent.
        Intent batteryChangedIntent = registerReceiver(null, intentFilter);

        boolean present = batteryChangedIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

        BatteryManager mBatteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);

        if (present) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Long capacityNow = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
                // Long division turns µAh into mAh, so 1,234,567 becomes "1234".
                strCapacityNow = String.valueOf(capacityNow / 1000);

                Long capacityRate = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                strCapacityRate = String.valueOf(capacityRate);

                if (capacityNow != null && capacityRate != null) {
                    // Same estimate as BackgroundService, but stored as a double. 2,000,000 µAh at
                    // 50% gives 4,000,000 / 1000 = 4000 in long, then 4000.0, so strCapacityFull
                    // reads "4000.0".
                    mDoubleCapacityFull = ((long) (((float) capacityNow / capacityRate)
                            * 100f)) / 1000;

                    // A zero estimate leaves strCapacityFull as it was, though mDoubleCapacityFull
                    // itself is already overwritten.
                    if (mDoubleCapacityFull > 0) {
                        strCapacityFull = String.valueOf(mDoubleCapacityFull);
                    }
                }
            }

            // Battery health
            int health = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            // -1 marks an unlisted health value, such as unknown, so strBattHealth keeps its
            // previous text.
            int posBattHealth = -1;
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_COLD:
                    posBattHealth = R.string.battery_health_cold;
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    posBattHealth = R.string.battery_health_dead;
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    posBattHealth = R.string.battery_health_good;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    posBattHealth = R.string.battery_health_overheat;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    posBattHealth = R.string.battery_health_over_voltage;
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    posBattHealth = R.string.battery_health_unspecified_failure;
                    break;
            }
            if (posBattHealth != -1) {
                strBattHealth = getString(posBattHealth);
            }

            // Plugged information
            int plugged = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // 0, which means running on battery, and any unlisted value map to the "none" string,
            // so strPlugged is always assigned.
            int posPlugged;
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    posPlugged = R.string.battery_plugged_ac;
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    posPlugged = R.string.battery_plugged_usb;
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    posPlugged = R.string.battery_plugged_wireless;
                    break;
                default:
                    posPlugged = R.string.battery_plugged_none;
                    break;
            }
            strPlugged = getString(posPlugged);

            // Charge status of battery
            int chargeStatus = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // UNKNOWN leaves -1 and keeps the old text; NOT_CHARGING and unlisted values are shown
            // as discharging.
            int posChargeStatus = -1;
            switch (chargeStatus) {
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    posChargeStatus = R.string.battery_status_charging;
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    posChargeStatus = R.string.battery_status_full;
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                default:
                    posChargeStatus = R.string.battery_status_discharging;
                    break;
            }
            if (posChargeStatus != -1) {
                strChargeBatt = getString(posChargeStatus);
            }

            // Temperature information
            int temperature = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // The extra is in tenths of a degree, so 315 becomes "31.5 °C"; zero keeps the old
            // text.
            if (temperature > 0) {
                strTemperature = temperature / 10f + " °C";
            }

            // Voltage information
            int voltage = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            if (voltage > 0) {
                strVoltage = voltage + " mV";
            }

            // Current information: the API 21 property is in µA, shown in mA
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With a reading of -350000 µA, this gives -350.0 and the text "-350.0 mA".
                double currentNow = (double) mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000;
                strCurrent = currentNow + " mA";
            }
        } else {
            // Since getView calls this once per row, a missing battery can show the toast several
            // times in one redraw.
            Toast.makeText(this, "No Battery present", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the design capacity by reflection from the hidden PowerProfile class, built with this
     * context. getAveragePower("battery.capacity") returns a boxed Double in mAh. Any failure is
     * caught and printed, leaving mDoubleDesignCapacity at its previous value, which is 0.0 at
     * first.
     */
    public void getBatteryCapacity() {
        Object mPowerProfile_ = null;

        try {
            mPowerProfile_ = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If the constructor failed, the instance is null and invoke throws, which the catch
            // below absorbs; the Object result is unboxed through the double cast.
            mDoubleDesignCapacity = (double) Class
                    .forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", java.lang.String.class)
                    .invoke(mPowerProfile_, "battery.capacity");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows have no backing objects, so getItem is null and every id is 0; all content is computed
     * inside getView.
     */
    class CustomAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return arrDesc.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Update battery information..
            getBatteryCapacity();
            updateBatteryData();
            // Call the receiver of battery state
            IntentFilter mIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A fresh sticky intent supplies the row-specific extras that the shared fields do not
            // hold: health, technology, status and plug.
            Intent mBatteryStatusIntent = registerReceiver(null, mIntentFilter);

            View currView = getLayoutInflater().inflate(R.layout.customlayout, null);

            TextView txtTitle = currView.findViewById(R.id.txtView_Title);
            TextView txtContent = currView.findViewById(R.id.txtView_Content);

            // Set the number of precision.
            NumberFormat formatter = new DecimalFormat("0.##");
            String strContent;

            int posBattHealth = -1;
            int posPlugged;
            int posChargeStatus;
            String charge;
            String plugged;

            switch (arrDesc[position]) {
                case "Battery health":
                    int health = mBatteryStatusIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                    switch (health) {
                        case BatteryManager.BATTERY_HEALTH_COLD:
                            posBattHealth = R.string.battery_health_cold;
                            break;
                        case BatteryManager.BATTERY_HEALTH_DEAD:
                            posBattHealth = R.string.battery_health_dead;
                            break;
                        case BatteryManager.BATTERY_HEALTH_GOOD:
                            posBattHealth = R.string.battery_health_good;
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                            posBattHealth = R.string.battery_health_overheat;
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                            posBattHealth = R.string.battery_health_over_voltage;
                            break;
                        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                            posBattHealth = R.string.battery_health_unspecified_failure;
                            break;
                    }
                    // An unlisted health value shows as "N/A".
                    strContent = posBattHealth != -1 ? getString(posBattHealth) : "N/A";
                    break;
                case "Voltage":
                    strContent = strVoltage;
                    break;
                case "Temperature":
                    strContent = strTemperature;
                    break;
                case "Battery type":
                    // EXTRA_TECHNOLOGY holds a text such as "Li-ion".
                    strContent = mBatteryStatusIntent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);
                    break;
                case "Capacity":
                    // With an estimate of 3800 and a design of 4000, this shows "3800.0/4000mAh
                    // (95%)". strCapacityFull keeps its ".0" because only the design value and the
                    // percent pass through the formatter.
                    strContent = strCapacityFull + "/" + formatter.format(mDoubleDesignCapacity)
                            + "mAh ("
                            + formatter.format((mDoubleCapacityFull * 100) / mDoubleDesignCapacity)
                            + "%)";
                    break;
                case "Charging status":
                    // Charge status
                    int chargeStatus = mBatteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    posChargeStatus = -1;
                    switch (chargeStatus) {
                        case BatteryManager.BATTERY_STATUS_UNKNOWN:
                            break;
                        case BatteryManager.BATTERY_STATUS_CHARGING:
                            posChargeStatus = R.string.battery_status_charging;
                            break;
                        case BatteryManager.BATTERY_STATUS_FULL:
                            posChargeStatus = R.string.battery_status_full;
                            break;
                        case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        default:
                            posChargeStatus = R.string.battery_status_discharging;
                            break;
                    }

                    // Pluged type
                    int mChargePlug = mBatteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    posPlugged = -1;
                    switch (mChargePlug) {
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            posPlugged = R.string.battery_plugged_ac;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            posPlugged = R.string.battery_plugged_usb;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            posPlugged = R.string.battery_plugged_wireless;
                            break;
                        default:
                            posPlugged = R.string.battery_plugged_none;
                            break;
                    }

                    // Only UNKNOWN leaves -1 here, so "N/A" appears just for that status.
                    charge = posChargeStatus != -1 ? getString(posChargeStatus) : "N/A";
                    // posPlugged always gets a resource in the switch above, so this getString
                    // always has an id.
                    plugged = getString(posPlugged);

                    // Load charge status
                    String strChargeStatus = onLoadFile("charge_type");
                    // The else branch is taken only if the plug resource string is empty.
                    if (!plugged.equals("")) {
                        // An empty read (no file) or the literal "N/A" drops the charge type from
                        // the text.
                        if (!strChargeStatus.isEmpty() && !strChargeStatus.equals("N/A")) {
                            strContent = charge + " (" + strChargeStatus + ", " + plugged + ")";
                        } else {
                            strContent = charge + " (" + plugged + ")";
                        }
                    } else {
                        strContent = charge;
                    }

                    break;
                case "Battery charge":
                    // Battery charge information
                    strContent = strCapacityNow + "/" + strCapacityFull + "mAh (" + strCapacityRate + "%)";
                    break;
                case "Cycles":
                    // Battery cycles
                    String cycles = onLoadFile("battery_cycle");
                    // An empty read, meaning the battery_cycle file is missing or unreadable,
                    // shows "N/A".
                    if (!cycles.isEmpty()) {
                        strContent = cycles;
                    } else {
                        strContent = "N/A";
                    }
                    break;
                case "Current":
                    // Battery current
                    strContent = strCurrent;
                    break;
                default:
                    // Reached only by a label in arrDesc that no case above handles.
                    strContent = "";
                    break;
            }

            txtTitle.setText(arrDesc[position]);
            // Title and content come from the same position, so a row always pairs a label with
            // its own value.
            txtContent.setText(strContent);

            return currView;
        }
    }
}
