/*
 * Keeps a static reference to the running Application and an app-wide set of Bluetooth devices.
 */
package com.home.ledble.base;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

public class LedBleApplication extends Application {

    private static LedBleApplication app;
    /**
     * LinkedHashSet drops duplicates by BluetoothDevice equality and keeps the order of first
     * insertion. The getter returns this live set, not a copy.
     */
    private final Set<BluetoothDevice> bleDevices = new LinkedHashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // app stays null until the system runs onCreate, so getApp() returns null before then.
        app = this;
    }

    public static LedBleApplication getApp() {
        return app;
    }

    /** The lamps that the scans have found. */
    public Set<BluetoothDevice> getBleDevices() {
        return bleDevices;
    }
}
