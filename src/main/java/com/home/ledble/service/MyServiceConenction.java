/*
 * Forwards the service-connection callbacks to one listener. It casts the binder to LocalBinder so
 * it can also hand over the service object.
 */
package com.home.ledble.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** The connection to BluetoothLeServiceSingle; hands the bound service on to its listener. */
public class MyServiceConenction implements ServiceConnection {

    /**
     * Set this before binding: both callbacks use it without a null check, so a missing listener
     * throws NullPointerException.
     */
    private ServiceConnectListener serviceConnectListener;

    public interface ServiceConnectListener {
        void onConnect(ComponentName name, IBinder service, BluetoothLeServiceSingle ser);

        void onDisConnect(ComponentName name);
    }

    public void setServiceConnectListener(ServiceConnectListener serviceConnectListener) {
        this.serviceConnectListener = serviceConnectListener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast expects a binder from BluetoothLeServiceSingle; any other IBinder throws
        // ClassCastException.
        serviceConnectListener.onConnect(name, service,
                ((BluetoothLeServiceSingle.LocalBinder) service).getService());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceConnectListener.onDisConnect(name);
    }
}
