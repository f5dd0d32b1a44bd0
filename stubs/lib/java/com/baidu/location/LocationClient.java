// Stand-in for Baidu location's LocationClient: one delivery per start() from the device's last known fix.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's last known fix instead of asking Baidu's location service, so coorType, mode
 * and scanSpan have no effect here. The coordinates stay as Android reports them, with no
 * conversion to Baidu's coordinate systems. Each start() delivers exactly one result, whereas
 * Baidu's client keeps reporting every scanSpan milliseconds.
 */
public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        final BDLocation result = locate();
        main.post(new Runnable() {
            public void run() {
                for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                    l.onReceiveLocation(result);
                }
            }
        });
    }

    public void stop() {
        main.removeCallbacksAndMessages(null);
    }

    private BDLocation locate() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        int type = BDLocation.TypeCriteriaException;
        try {
            if (lm != null && option.openGps) {
                fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                type = BDLocation.TypeGpsLocation;
            }
            if (lm != null && fix == null) {
                fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                type = BDLocation.TypeNetWorkLocation;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            fix = null;
        }
        if (fix == null) {
            return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, null);
        }
        String addr = null;
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    addr = addressText(found.get(0));
                }
            } catch (Exception e) {
                addr = null;
            }
        }
        return new BDLocation(type, fix.getLatitude(), fix.getLongitude(), addr);
    }

    private static String addressText(Address a) {
        if (a.getMaxAddressLineIndex() >= 0 && a.getAddressLine(0) != null) {
            return a.getAddressLine(0);
        }
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { a.getAdminArea(), a.getLocality(), a.getSubLocality(),
                a.getThoroughfare(), a.getSubThoroughfare(), a.getFeatureName() }) {
            if (part != null && sb.indexOf(part) < 0) {
                sb.append(part);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
