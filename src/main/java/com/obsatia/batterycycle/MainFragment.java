/*
 * Shows a list of battery readings, one row per entry of arrDesc, and also handles ad display and
 * a one-time purchase that removes ads. Each time a row is drawn, CustomAdapter.getView refreshes
 * the shared string and number fields through getBatteryCapacity and updateBatteryData. It then
 * takes the sticky battery-changed intent and builds the row text from those fields, the intent
 * extras, or files under the sysfs power_supply battery directory. Pulling down to refresh only
 * asks the adapter to redraw, which repeats these reads. onCreateView must run before any purchase
 * step, because it creates the billingModule and mBillingProcessor that onLoadAlert and
 * onActivityResult use, while the no-ads flag and a launch counter live in the preferences file
 * named by PREFS_NAME.
 */
package com.obsatia.batterycycle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class MainFragment extends Fragment {
    /**
     * Row titles in display order. getView also switches on these exact strings, so renaming a
     * title needs the matching case changed too, or that row falls to the default and shows empty
     * text.
     */
    String[] arrDesc = {"Battery health", "Charging status", "Battery charge", "Capacity", "Cycles", "Voltage", "Current", "Temperature", "Battery type"};

    String TAG = "BatteryCycleTag";
    /**
     * Display strings filled by updateBatteryData. Each keeps its last value when a reading is
     * skipped, so they start empty and stay empty on devices where a reading never arrives.
     */
    private String strBattHealth = "", strChargeBatt = "", strPlugged = "", strCapacityFull = "", strCapacityNow = "", strCapacityRate = "",
                    strTemperature = "", strVoltage = "", strCurrent = "";
    /**
     * Design capacity in mAh from getBatteryCapacity; it stays 0 until the reflective read
     * succeeds.
     */
    double mDoubleDesignCapacity;
    /**
     * Full-charge estimate in whole mAh, derived from the charge counter and the charge level in
     * updateBatteryData.
     */
    double mDoubleCapacityFull = 0.0d;


    FirebaseAnalytics mFirebaseAnalytics;
    CustomAdapter customAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    Button btnFastCharging;




    ///BROADCAST RECEIVER
    OnPowerReceiver mOnPowerReceiver;


    ///ADS
    private AdView mAdView;
    boolean isLoadedAds = false;



    /////BILLING
    ProgressDialog dialProgress;
    public static final String PREFS_NAME = "com.obsatia.batterycycle";
    /**
     * Launch count, loaded and bumped by onLoadOpenCount on each view creation.
     */
    private int intOpenCount = 0;
    /**
     * True once the no-ads purchase has succeeded; loaded from preferences and set in
     * onActivityResult.
     */
    boolean mBooleanNoAds = false;
    private BillingModule billingModule;
    private BillingProcessor mBillingProcessor;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_main, container, false);
        // Runs before the popup check so intOpenCount already includes this launch: with nothing
        // stored it reads 0, saves 1, and the popup opens.
        onLoadOpenCount();
        onLoadBoolNoAds();

        /* BILLING MODULE */
        billingModule = new BillingModule(getContext());
        // Billing must be set up here because onLoadAlert and onActivityResult rely on
        // billingModule and mBillingProcessor.
        billingModule.initBillingProcessor();
        mBillingProcessor = billingModule.getBillingProcessor();

        // True only when the stored count has just become 1. The in-memory bump below is not
        // saved, so the next creation reads 1, stores 2, and the popup does not open again.
        if(intOpenCount == 1) {
            intOpenCount = intOpenCount + 1;
            startActivity(new Intent(getContext(), InitPopupActivity.class));
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        //ADS
        mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Ads are requested only while the no-ads flag is false; otherwise the ad view stays in
        // the layout but loads nothing.
        if(!mBooleanNoAds) mAdView.loadAd(adRequest);


        final ListView listView = view.findViewById(R.id.listView);
        customAdapter = new CustomAdapter();
        // The adapter reads battery data itself while drawing rows, so there is no separate load
        // step before this.
        listView.setAdapter(customAdapter);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Redrawing reruns getView, which rereads every battery value. The reads are
                // synchronous, so the spinner can be stopped straight away.
                customAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });


        //Call background service for getting the notification
        Intent iService = new Intent(getActivity(), BackgroundService.class);
        // Started on every view creation; if the service is already running, Android just delivers
        // another start command to it.
        getActivity().startService(iService);


        return view;
    }

    private String onLoadFile(String strSource) {
        // Builds a path under the sysfs battery directory; the extra separator yields a double
        // slash, which Linux path resolution accepts.
        String file_path = "/sys/class/power_supply/battery/" + File.separator + strSource;

        File f = new File(file_path);

        // Existence is only logged. Reading proceeds either way, and a missing file ends in the
        // catch below with empty text.
        if (f.exists()) {
            Log.d("Application", "The file " + f.getName() + " exists!");
        } else {
            Log.d("Application", "The file no longer exists!");
        }

        StringBuilder text = new StringBuilder();

        // Any IOException, including a missing file, is dropped and whatever was read so far is
        // returned; callers treat an empty string as no data.
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;

            // Lines are joined with no separator, so a one-line sysfs file yields its value
            // without the trailing newline.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        } catch (IOException e) {
        }

        return text.toString();
    }

    /**
     * Always nine rows, one per arrDesc entry. getItem and getItemId carry no data because getView
     * looks up each row by position.
     */
    class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return arrDesc.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both refreshes run for every row drawn, so a full redraw repeats them nine times.
            // The rows below read the fields they set.
            getBatteryCapacity();
            updateBatteryData();
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // With a null receiver this returns the current sticky battery-changed intent without
            // registering anything.
            Intent intent = getActivity().registerReceiver(null, ifilter);

            // A new row view is inflated on each call; convertView is not reused.
            View myView = getLayoutInflater().inflate(R.layout.customlayout, null);
            TextView txtTitle = myView.findViewById(R.id.txtView_Title);
            TextView txtContent = myView.findViewById(R.id.txtView_Content);
            String str = "";
            int h;
            NumberFormat formatter = new DecimalFormat("0.##");

            // Fallback text for readings that cannot be mapped, such as a health code missing from
            // the switch below.
            str = "N/A";
            switch (arrDesc[position]){
                case "Battery health" :
                    h = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);

                    int health_msg = -1;
                    // Codes not listed, such as BATTERY_HEALTH_UNKNOWN or the default 0 for a
                    // missing extra, leave health_msg at -1, so the row shows N/A.
                    switch (h) {
                        case BatteryManager.BATTERY_HEALTH_GOOD:
                            health_msg = R.string.battery_health_good;
                            break;
                        case BatteryManager.BATTERY_HEALTH_COLD:
                            health_msg = R.string.battery_health_cold;
                            break;
                        case BatteryManager.BATTERY_HEALTH_DEAD:
                            health_msg = R.string.battery_health_dead;
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                            health_msg = R.string.battery_health_overheat;
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                            health_msg = R.string.battery_health_over_voltage;
                            break;
                        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                            health_msg = R.string.battery_health_unspecified_failure;
                            break;
                    }
                    if (health_msg != -1) {
                        str = getString(health_msg);
                    }
                    break;
                case "Charging status" :
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    int status_msg = -1;
                    // UNKNOWN leaves -1 and gives N/A. Any other code that is neither charging nor
                    // full, including not-charging and a missing extra (-1), reads as discharging.
                    switch (status){
                        case BatteryManager.BATTERY_STATUS_UNKNOWN:
                            break;
                        case BatteryManager.BATTERY_STATUS_CHARGING:
                            status_msg = R.string.battery_status_charging;
                            break;
                        case BatteryManager.BATTERY_STATUS_FULL:
                            status_msg = R.string.battery_status_full;
                            break;
                        default:
                            status_msg = R.string.battery_status_discharging;
                            break;
                    }
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    int plugged_msg;
                    // Only exact single-source values match; a missing extra (0) or combined flag
                    // bits fall to the none label.
                    switch (plugged){
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            plugged_msg = R.string.battery_plugged_ac;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            plugged_msg = R.string.battery_plugged_usb;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            plugged_msg = R.string.battery_plugged_wireless;
                            break;
                        default:
                            plugged_msg = R.string.battery_plugged_none;
                            break;
                    }
                    String strStatus = status_msg != -1 ? getString(status_msg) : "N/A";
                    String strDesc = strStatus;
                    String strPlugged = getString(plugged_msg);
                    // An absent or unreadable file gives an empty string, which, like the
                    // kernel's "N/A", leaves the charge type out.
                    String strChargeType = onLoadFile("charge_type");
                    // With status S, plug P and charge type T, the text becomes "S (T, P)", or "S
                    // (P)" when no charge type is available.
                    if(!strPlugged.equals("")){
                        if(strChargeType.isEmpty() || strChargeType.equals("N/A")) {
                            strDesc = strStatus + " (" + strPlugged + ")";
                        }else{
                            strDesc = strStatus + " (" + strChargeType +", "+ strPlugged + ")";
                        }
                    }else{
                        strDesc = strStatus;
                    }
                    str = strDesc;
                    break;
                case "Battery charge" :
                    // Built from fields set by updateBatteryData, e.g. "2000/4000.0mAh (50%)".
                    // Below API 21 those fields stay empty, so only "/mAh (%)" shows.
                    str = strCapacityNow +"/"+ strCapacityFull +"mAh ("+ strCapacityRate +"%)";
                    break;
                case "Capacity" :
                    // Example: full estimate 4000 and design 5000 give 80, shown as
                    // "4000.0/5000mAh (80%)". The formatter drops trailing zeros and keeps at most
                    // two decimals.
                    double percent = (mDoubleCapacityFull*100) / mDoubleDesignCapacity;

                    str = strCapacityFull +"/"+ formatter.format(mDoubleDesignCapacity) +"mAh ("+ formatter.format(percent) +"%)";
                    break;
                case "Cycles" :
                    // Raw text of the sysfs battery_cycle file, shown as read.
                    str = onLoadFile("battery_cycle");
                    if(str.isEmpty()){
                        str = "N/A";
                    }
                    break;
                case "Voltage" :
                    str = strVoltage;
                    break;
                case "Current" :
                    str = strCurrent;
                    break;
                case "Temperature" :
                    str = strTemperature;
                    break;
                case "Battery type" :
                    // Technology string exactly as the system reports it in the sticky intent.
                    str = intent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);
                    break;
                default:
                    // Not reached while every title in arrDesc has its own case.
                    str = "";
                    break;
            }
            txtTitle.setText(arrDesc[position]);
            txtContent.setText(str);

            return myView;
        }

    } //CustomAdapter

    private void updateBatteryData(){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getActivity().registerReceiver(null, ifilter);
        // Defaults to false when the extra is absent, in which case every reading is skipped and
        // only a toast is shown.
        boolean present = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

        BatteryManager mBatteryManager = (BatteryManager) getActivity().getSystemService(Context.BATTERY_SERVICE);


        if (present) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Long energy = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
                // The charge counter is in µAh, so long division by 1000 gives whole mAh:
                // 2,345,678 becomes 2345.
                strCapacityNow = String.valueOf(energy / 1000);          //current battery capacity in mAh (miliamperhour)

                Long level = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                strCapacityRate = String.valueOf(level);

                if(energy!= null && level != null){
                    // Scales the remaining charge up to 100%: 2,000,000 µAh at level 50 gives
                    // 4,000,000, truncated to long, then long-divided by 1000 to 4000. It is
                    // stored as a double, so the text reads "4000.0".
                    mDoubleCapacityFull = (((float)energy / level) * 100.0f);
                    mDoubleCapacityFull = (long) mDoubleCapacityFull;
                    mDoubleCapacityFull = (long) mDoubleCapacityFull / 1000;


                    // A zero or negative estimate leaves the previous strCapacityFull in place.
                    if(mDoubleCapacityFull > 0){
                        strCapacityFull = String.valueOf(mDoubleCapacityFull);

                    }
                }
            }

            // Same health mapping as the health row in getView, here stored in strBattHealth.
            int h = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int health_msg = -1;
            switch (h) {
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    health_msg = R.string.battery_health_good;
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    health_msg = R.string.battery_health_cold;
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    health_msg = R.string.battery_health_dead;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    health_msg = R.string.battery_health_overheat;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    health_msg = R.string.battery_health_over_voltage;
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    health_msg = R.string.battery_health_unspecified_failure;
                    break;
            }
            if (health_msg != -1){
                strBattHealth = getString(health_msg);
            }

            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int plugged_msg;
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    plugged_msg = R.string.battery_plugged_ac;
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    plugged_msg = R.string.battery_plugged_usb;
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    plugged_msg = R.string.battery_plugged_wireless;
                    break;
                default:
                    plugged_msg = R.string.battery_plugged_none;
                    break;
            }
            strPlugged = getString(plugged_msg);

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int status_msg = -1;
            switch (status) {
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    status_msg = R.string.battery_status_charging;
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    status_msg = R.string.battery_status_full;
                    break;
                default:
                    status_msg = R.string.battery_status_discharging;
                    break;
            }
            if (status_msg != -1){
                strChargeBatt = getString(status_msg);
            }


            int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // The extra is in tenths of a degree, so 312 becomes "31.2 °C". Zero or below keeps
            // the previous text.
            if(temperature > 0){
                strTemperature = temperature / 10f + " °C";
            }

            int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            // The extra is already in mV; only positive readings replace the text.
            if(voltage > 0){
                strVoltage = voltage + " mV";
            }

            // The API 21 property is in µA; stored in mA as a double, so the text always carries
            // a decimal part such as ".0".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                double currentNow = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000d;
                strCurrent = currentNow + " mA";
            }

        } else {
            // No field is changed here, so the rows keep showing their last values.
            Toast.makeText(getActivity(), "No Battery present", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reads the design capacity from the hidden PowerProfile class through reflection. Any failure
     * is only logged and leaves mDoubleDesignCapacity unchanged.
     */
    public void getBatteryCapacity() {
        Object mPowerProfile_ = null;

        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            mPowerProfile_ = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class).newInstance(getActivity());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // reflect battery capacity
        try {
            // The value returned for the "battery.capacity" key is taken as mAh and later becomes
            // the denominator of the Capacity row's percentage.
            mDoubleDesignCapacity = (Double) Class
                    .forName(POWER_PROFILE_CLASS)
                    .getMethod("getAveragePower", java.lang.String.class)
                    .invoke(mPowerProfile_, "battery.capacity");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void onLoadOpenCount() {
        // Same preferences file that SettingsFragment and onLoadBoolNoAds open.
        SharedPreferences pref = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        intOpenCount = pref.getInt("intOpenCount", 0);

        // The count grows by one on every onCreateView, and commit writes it synchronously before
        // the popup check reads intOpenCount.
        intOpenCount = intOpenCount + 1;

        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("intOpenCount", intOpenCount); // Storing integer
        editor.commit(); // commit changes
    }

    private void onLoadBoolNoAds() {
        // 0 equals MODE_PRIVATE, so this opens the same file as onLoadOpenCount.
        SharedPreferences pref = getContext().getSharedPreferences(PREFS_NAME, 0); // 0 - for private mode
        mBooleanNoAds = pref.getBoolean("mBooleanNoAds", false);

    }

    void onLoadAlert() {

        AlertDialog.Builder builder;
        // The Material alert theme exists only from API 21; older versions fall back to the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else{
            builder = new AlertDialog.Builder(getContext());
        }
        builder.setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.str_setting_alert_title))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the billing flow; its outcome comes back through
                        // onActivityResult.
                        purchaseProduct();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Empty handler; the dialog closes on its own when the button is pressed.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    private void purchaseProduct() {
        billingModule.purchaseProduct();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results the billing processor recognizes are handled; all other results are ignored
        // here.
        if (mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {

            // The flag is persisted so later onLoadBoolNoAds calls skip ad loading, and the ad
            // already on screen is hidden now.
            if (resultCode == Activity.RESULT_OK) {
                mBooleanNoAds = true;

                SharedPreferences.Editor editor = getContext().getSharedPreferences(PREFS_NAME, 0).edit();
                editor.putBoolean("mBooleanNoAds", mBooleanNoAds);
                editor.commit(); // commit changes

                Toast.makeText(getContext(), getText(R.string.str_noads_success), Toast.LENGTH_LONG).show();
                mAdView.setVisibility(View.GONE);

            }

        }
    }



}
