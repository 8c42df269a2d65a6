// Stand-in for the Baidu Location SDK's LocationClient: locates with the platform's GPS provider and hands each fix on as a BDLocation.
package com.baidu.location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

public class LocationClient {
	private static final String TAG = "LocationClient";
	private final LocationManager locationManager;
	private final Geocoder geocoder;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener platformListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			BDLocation bdLocation = toBDLocation(location);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(bdLocation);
			}
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context.getApplicationContext());
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		// Only the GPS provider is used and openGps and coorType are ignored, so fixes keep the
		// platform's WGS-84 coordinates, unlike Baidu's SDK, which also uses network positioning
		// and converts to the set type; a scanSpan of 0 gives continuous updates, where Baidu
		// locates once.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0,
				platformListener, Looper.getMainLooper());
	}

	public void stop() {
		if (started) {
			started = false;
			locationManager.removeUpdates(platformListener);
		}
	}

	/** 为定位结果取地址的平台地理编码器（Robolectric 下可用 ShadowGeocoder.setFromLocation 给它地址） */
	public Geocoder getGeocoder() {
		return geocoder;
	}

	private BDLocation toBDLocation(Location location) {
		BDLocation bdLocation = new BDLocation();
		bdLocation.setLatitude(location.getLatitude());
		bdLocation.setLongitude(location.getLongitude());
		bdLocation.setRadius(location.getAccuracy());
		bdLocation.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
				? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
		if (Geocoder.isPresent()) {
			try {
				List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					bdLocation.setAddrStr(address.getAddressLine(0));
					bdLocation.setCity(address.getLocality());
				}
			} catch (IOException e) {
				// 没有地址也照常交出定位结果
				Log.w(TAG, "geocoder: " + e);
			}
		}
		return bdLocation;
	}
}
