/*
 * Returns the default Bluetooth adapter, or null on hardware without one.
 */
package com.home.ledble.fragment.service;

import android.bluetooth.BluetoothAdapter;

public class ServicesFragment {

    public static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
