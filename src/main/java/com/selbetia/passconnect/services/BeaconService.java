package com.selbetia.passconnect.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.selbetia.passconnect.domainobjects.Pass;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.Region;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Monitors the iBeacon regions of the stores the consumer checks in at and of the installed passes'
 * beacons. Regions can be registered before the service starts; once it runs, entering or leaving
 * them goes to a BeaconMonitorNotifier.
 */
public class BeaconService extends Service {

    /**
     * Store id to store name, for the stores with automatic check-in. A store's region has the store
     * id both as its unique id and as its proximity UUID.
     */
    static final Map<String, String> beaconMessages = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Region id to the pass whose beacon the region stands for.
     */
    static final Map<String, Pass> beaconPasses = Collections.synchronizedMap(new HashMap<String, Pass>());

    public static void registerProfileBeacon(Context context, String storeId, String storeName) {
        beaconMessages.put(storeId, storeName);
        IBeaconManager.getInstanceForApplication(context).startMonitoringBeaconsInRegion(new Region(storeId, storeId, null, null));
    }

    public static void unregisterBeacon(Context context, String storeId) {
        beaconMessages.remove(storeId);
        IBeaconManager.getInstanceForApplication(context).stopMonitoringBeaconsInRegion(new Region(storeId, storeId, null, null));
    }

    public static void registerPassBeacon(Context context, String uuid, Integer major, Integer minor, Pass pass) {
        String regionId = pass.getPassTypeIdentifier() + ";" + pass.getSerialNumber() + ";" + uuid + ";" + major + ";" + minor;
        beaconPasses.put(regionId, pass);
        IBeaconManager.getInstanceForApplication(context).startMonitoringBeaconsInRegion(new Region(regionId, uuid, major, minor));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IBeaconManager.getInstanceForApplication(this).setMonitorNotifier(new BeaconMonitorNotifier(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
