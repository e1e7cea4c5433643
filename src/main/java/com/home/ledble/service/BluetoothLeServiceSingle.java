/*
 * A client in the same process binds, gets this service object through LocalBinder, and then calls
 * initialize to look up the adapter.
 */
package com.home.ledble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The bound service that holds the Bluetooth adapter. */
public class BluetoothLeServiceSingle extends Service {

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;

    public class LocalBinder extends Binder {
        /**
         * Returns the outer service instance itself, which only works for clients in the service's
         * own process.
         */
        public BluetoothLeServiceSingle getService() {
            return BluetoothLeServiceSingle.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Takes the BluetoothManager's adapter; false when there is none. */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager and a manager with no adapter both leave mBluetoothAdapter
        // null, and initialize then returns false.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }
}
