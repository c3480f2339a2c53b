package com.obsatia.batterycycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Switch;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndServiceTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("com.obsatia.batterycycle", Context.MODE_PRIVATE);
        MainScreenTest.setBattery(true, 4123);
    }

    private BackgroundService startService(boolean notification, boolean startApp) {
        prefs.edit().putBoolean("isCheckedForNotification", notification)
                .putBoolean("isCheckedForStartApp", startApp).commit();
        ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return controller.get();
    }

    /** Hands an intent to the power and battery receiver that the running service registered. */
    private void deliverToService(BackgroundService service, String action) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction(Intent.ACTION_POWER_DISCONNECTED)) {
                wrapper.broadcastReceiver.onReceive(service, new Intent(action));
            }
        }
    }

    @Test
    public void settingsSwitchesShowStoreAndRestartTheService() {
        prefs.edit().putBoolean("isCheckedForStartApp", true).commit();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        Switch startApp = activity.findViewById(R.id.swt_start_app);
        Switch notification = activity.findViewById(R.id.swt_notification);
        assertTrue(startApp.isChecked());
        assertFalse(notification.isChecked());

        startApp.setChecked(false);
        assertFalse(prefs.getBoolean("isCheckedForStartApp", true));

        shadowOf(app).clearStartedServices();
        notification.setChecked(true);
        assertTrue(prefs.getBoolean("isCheckedForNotification", false));
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(7, new Notification());
        notification.setChecked(false);
        assertFalse(prefs.getBoolean("isCheckedForNotification", true));
        assertEquals(0, shadowOf(nm).size());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.swt_notification));
        assertEquals(9, ((android.widget.ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void serviceKeepsTheStatusNotificationWhenItIsOn() {
        BackgroundService service = startService(true, false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("Battery Charge: 2500/5000mAh (50%)", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("-350.0 mA | 4123 mV | 31.2 \u00b0C", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Good   |   Charging   |   AC charger", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(notification, shadowOf(service).getLastForegroundNotification());
        assertEquals(StartActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        MainScreenTest.setBattery(true, 3900);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("-350.0 mA | 3900 mV | 31.2 \u00b0C",
                shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        service.onDestroy();
        nm.cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, shadowOf(nm).size());
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.intentFilter.hasAction(Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    @Test
    public void serviceWithTheNotificationOffPostsNothing() {
        startService(false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void powerConnectedOpensTheAppOnlyWithTheSettingOn() {
        BackgroundService off = startService(false, false);
        shadowOf(app).clearNextStartedActivities();
        deliverToService(off, Intent.ACTION_POWER_CONNECTED);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).clearRegisteredReceivers();
        BackgroundService on = startService(false, true);
        deliverToService(on, Intent.ACTION_POWER_CONNECTED);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void fastChargingSwitchesRadiosOffAndUnpluggingSwitchesThemOn() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        wifi.setWifiEnabled(true);
        bluetooth.enable();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnFastCharging).performClick();
        assertFalse(wifi.isWifiEnabled());
        assertFalse(bluetooth.isEnabled());

        BackgroundService service = startService(false, false);
        deliverToService(service, Intent.ACTION_POWER_DISCONNECTED);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(bluetooth.isEnabled());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity.findViewById(R.id.btnFastCharging).performClick();
        deliverToService(service, Intent.ACTION_POWER_DISCONNECTED);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void receiversOpenTheAppAndStartTheServiceAndAreRegistered() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("External power is connected.", ShadowToast.getTextOfLatestToast());
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).clearStartedServices();
        new BackgroundBReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        PackageManager pm = app.getPackageManager();
        String[][] receivers = {
                {Intent.ACTION_POWER_CONNECTED, OnPowerReceiver.class.getName()},
                {Intent.ACTION_BOOT_COMPLETED, BackgroundBReceiver.class.getName()},
                {"android.app.action.DEVICE_ADMIN_ENABLED", AdminReceiver.class.getName()}};
        for (String[] receiver : receivers) {
            List<android.content.pm.ResolveInfo> found = pm.queryBroadcastReceivers(
                    new Intent(receiver[0]).setPackage(app.getPackageName()), 0);
            assertEquals(receiver[1], found.get(0).activityInfo.name);
        }
        ActivityInfo admin = pm.getReceiverInfo(new ComponentName(app, AdminReceiver.class), PackageManager.GET_META_DATA);
        assertEquals("android.permission.BIND_DEVICE_ADMIN", admin.permission);
        assertEquals(R.xml.device_admin, admin.metaData.getInt("android.app.device_admin"));
    }
}
