/*
 * Reads the last known position once, at construction, trying GPS first and then the network
 * provider.
 */
package com.telvalin.talk.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GetLocation {

	private boolean canGetLocation;
	private double latitude = 0.0, longitude = 0.0;

	public GetLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				// Set as soon as a provider is enabled, even with no last fix, so canGetLocation
				// can be true while both coordinates stay 0.0.
				canGetLocation = true;
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					break;
				}
			}
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
