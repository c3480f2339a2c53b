package com.obsatia.batterycycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Posts the sticky battery broadcast and the BatteryManager properties the screens read. */
    static void setBattery(boolean present, int voltage) {
        Context context = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, present)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        context.sendStickyBroadcast(battery);
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(batteryManager).setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2500000L);
        shadowOf(batteryManager).setLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50L);
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -350000);
    }

    static String rows(ListView listView) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            rows.append(((TextView) row.findViewById(R.id.txtView_Title)).getText()).append(" = ")
                    .append(((TextView) row.findViewById(R.id.txtView_Content)).getText()).append('\n');
        }
        return rows.toString();
    }

    @Before
    public void setUp() {
        setBattery(true, 4123);
    }

    static final String ROWS = "Battery health = Good\n"
            + "Charging status = Charging (AC charger)\n"
            + "Battery charge = 2500/5000.0mAh (50%)\n"
            + "Capacity = 5000.0/1000mAh (500%)\n"
            + "Cycles = N/A\n"
            + "Voltage = 4123 mV\n"
            + "Current = -350.0 mA\n"
            + "Temperature = 31.2 \u00b0C\n"
            + "Battery type = Li-ion\n";

    @Test
    public void startActivityShowsTheBatteryRowsAndPullToRefreshReadsThemAgain() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView listView = activity.findViewById(R.id.listView);
        assertEquals(ROWS, rows(listView));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_layout);
        swipe.setRefreshing(true);
        setBattery(true, 4000);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(swipe.isRefreshing());
        assertEquals("4000 mV", ((TextView) listView.getChildAt(5).findViewById(R.id.txtView_Content)).getText().toString());

        setBattery(false, 4000);
        rows(listView);
        assertEquals("No Battery present", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainActivityOnItsOwnShowsTheSameRows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ROWS, rows((ListView) activity.findViewById(R.id.listView)));
    }

    @Test
    public void unknownHealthReadsNaAndAnUnpluggedBatteryReadsDischargingAlone() {
        ListView listView = Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(R.id.listView);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        String rows = rows(listView);
        assertTrue(rows, rows.startsWith("Battery health = N/A\nCharging status = Discharging\n"));
    }
}
