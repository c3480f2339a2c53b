/*
 * Empty device-admin receiver that lets the app be registered as a device administrator.
 */
package com.obsatia.batterycycle;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver {
}
