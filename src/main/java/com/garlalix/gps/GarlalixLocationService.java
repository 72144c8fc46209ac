/*
 * Keeps one shared location holder for the process. start(Context) stores the context and connects
 * a Play Services LocationClient, but only when coarse location permission is granted. When the
 * client connects, the last known latitude and longitude are copied into fields that the getters
 * then read. getCountry(lat, lng) builds its Geocoder from the stored context, so start must have
 * been called first. The first country name it resolves is cached and returned by every later
 * call. stop() disconnects the client if one was created.
 */
package com.garlalix.gps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import com.garlalix.defaultapp.util.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.io.IOException;
import java.util.List;

public class GarlalixLocationService implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener{
        private final static String TAG = GarlalixLocationService.class.getSimpleName();
        private LocationClient mLocationClient;
        private static GarlalixLocationService locationService;
        private Context mContext;
        private double latitude;
        private double longitude;
        private String country=null;
			
        private GarlalixLocationService(){}
		
		/**
		 * Creates the instance lazily on the first call, and every later call returns that same
		 * object. Coordinates, country and context are therefore shared by all callers.
		 */
		public static GarlalixLocationService getInstance(){
		    if(locationService == null)
			            locationService = new GarlalixLocationService();
			
			    return locationService;
		}
		public  void start(Context context){
	        mContext = context;
            PackageManager pm = mContext.getPackageManager();
            int hasPerm = pm.checkPermission(
                         android.Manifest.permission.ACCESS_COARSE_LOCATION,
                         mContext.getPackageName());
           
            // Without the permission no client is created, so isConnected() stays false and the
            // latitude and longitude keep their default 0.0.
            if (hasPerm == PackageManager.PERMISSION_GRANTED) {
            mLocationClient = new LocationClient(context, this, this);
            mLocationClient.connect();
            }else {
                Log.d(TAG, "No GPS access permission");
            }
        }
		
		public boolean isConnected(){
			return (mLocationClient != null) ? mLocationClient.isConnected() : false;
		}

        public void stop() {
            if (mLocationClient != null) {
                mLocationClient.disconnect();
                Log.v(TAG, "GPS location service Stop");
            }
        }
		
		/**
		 * Runs after connect() succeeds. getLastLocation may return null when no fix is known, and
		 * then the previous coordinates are kept unchanged.
		 */
		public void onConnected(Bundle bundle) {
			Location currentLocation = mLocationClient.getLastLocation();
			if (currentLocation != null) {
                setLatitude(currentLocation.getLatitude());
                setLongitude(currentLocation.getLongitude());
             }
		}

		public void onDisconnected() {
			
		}

		public void onConnectionFailed(ConnectionResult connectionResult) {
			
		}
		
		
		   public double getLatitude() {
			   return latitude;
		   }
		   
		   public void setLatitude(double latitude) {
			   this.latitude = latitude;
		   }
		   
		   public double getLongitude() {
			   return longitude;
		   }
		   
		   public void setLongitude(double longitude) {
			   this.longitude = longitude;
		   }
		
		
            public String getCountry(){
		    return country;
	     }
		
            public void setCountry(String country){
			this.country = country;
		}
		
		/**
		 * A cached country wins, whatever coordinates are passed: once one lookup succeeds, a
		 * later call with other coordinates returns that same name. Otherwise the Geocoder is
		 * asked for at most one address, and its country name is stored and returned; that name
		 * can be null. If no address comes back or the lookup throws IOException, "" is returned
		 * and nothing is cached, so the next call tries again.
		 */
		public String getCountry(double latitude, double longitude){

           if(getCountry()!=null){
        	   return getCountry();
           }else{
             Geocoder geocoder = new Geocoder(mContext);
             try {
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			  if (addresses != null && addresses.size() > 0) {
                  String country = addresses.get(0).getCountryName();
                  setCountry(country);
                  return country;
			  }
		    }
		 catch (IOException e) {
			e.printStackTrace();
		}
			return "";
    }
		}

}
