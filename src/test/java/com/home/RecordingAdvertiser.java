/*
 * A Robolectric shadow for BluetoothLeAdvertiser that lets each startAdvertising call go ahead
 * unchanged and then records the advertised manufacturer bytes in a static list. Test code reads
 * that list, while the app's advertising thread may append to it at the same time.
 */
package com.home;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Test shadow: advertises as Robolectric does, and keeps each packet's manufacturer data (id 0x4C). */
@Implements(BluetoothLeAdvertiser.class)
public class RecordingAdvertiser extends ShadowBluetoothLeAdvertiser {

    /**
     * The app's advertising thread writes and the test thread reads, so the list is copy-on-write;
     * tests clear it in setUp.
     */
    static final List<byte[]> packets = new CopyOnWriteArrayList<>();

    @RealObject
    private BluetoothLeAdvertiser realAdvertiser;

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
        // Hands the call on through the reflector, so advertising and its callback behave as
        // without this shadow.
        reflector(AdvertiserReflector.class, realAdvertiser).startAdvertising(settings, data, callback);
        // Only the bytes under id 0x4C are kept, without the id itself.
        packets.add(data.getManufacturerSpecificData().get(0x4C));
    }

    @ForType(BluetoothLeAdvertiser.class)
    interface AdvertiserReflector {
        @Direct
        void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback);
    }
}
