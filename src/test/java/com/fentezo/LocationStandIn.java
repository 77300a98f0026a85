package com.fentezo;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for Google Play services' fused location service, which Robolectric has not: the
 * client it hands out knows one location and keeps the update callbacks it is given.
 */
@Implements(LocationServices.class)
public class LocationStandIn {
    public static volatile Location location;
    public static final List<LocationCallback> callbacks = new CopyOnWriteArrayList<>();

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client();
    }

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client();
    }

    private static FusedLocationProviderClient client() {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLastLocation": return Tasks.forResult(location);
                        case "requestLocationUpdates": callbacks.add((LocationCallback) args[1]); return Tasks.forResult(null);
                        case "removeLocationUpdates": callbacks.remove(args[0]); return Tasks.forResult(null);
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
