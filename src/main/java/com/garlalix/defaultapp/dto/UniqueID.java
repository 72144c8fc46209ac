package com.garlalix.defaultapp.dto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.garlalix.defaultapp.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Helper class to generate Global Application Unique ID and Device Unique ID. */
public class UniqueID {

    /* Returns the Global Application Unique ID, generating it on first use */
    public static String getGobalUniqueAppID(Context pContext){
    	SharedPreferences lPref = pContext.getSharedPreferences("UNIQUE_APP_ID", 0);
    	String lUniqueID = lPref.getString("UNIQUE_APP_ID", "NO_ID");
    	
    	if("NO_ID".equals(lUniqueID)){    	
    		Log.d("UNIQUEID", "Unique App ID generated");
    		lPref.edit().putString("UNIQUE_APP_ID",GenerateUniqueID(pContext,true)).commit();
    	}    	
    	return lPref.getString("UNIQUE_APP_ID", "NO_ID");
    }
    
    /* Returns the Global Device Unique ID, generating it on first use */
    public static String getGobalUniqueDeviceID(Context pContext){
    	SharedPreferences lPref = pContext.getSharedPreferences("UNIQUE_DEVICE_ID", 0);
    	String lUniqueID = lPref.getString("UNIQUE_DEVICE_ID", "NO_ID");
    	
    	if("NO_ID".equals(lUniqueID)){
    		Log.d("UNIQUEID", "Unique Device ID generated");
    		lPref.edit().putString("UNIQUE_DEVICE_ID",GenerateUniqueID(pContext,true)).commit();
    	}    	
    	return lPref.getString("UNIQUE_DEVICE_ID", "NO_ID");
    }

    /* Internal helper method that concatenates the major device (not hardware) identifiers
     * and returns their MD5 hash as an upper case hex string.
     */
    private static String GenerateUniqueID(Context pContext, boolean isApp){
    	String mDevIDShort = "35" + (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + (Build.USER.length()%10) ; 
        String mAndroidID = Settings.Secure.getString(pContext.getContentResolver(),Settings.Secure.ANDROID_ID); 
        String mLongID, mPackageName;
        
        if (isApp){
        	mPackageName = pContext.getPackageName();
        	mLongID = mDevIDShort + mAndroidID + mPackageName;
        }
        else{        	
        	mLongID = mDevIDShort + mAndroidID;        	        	
        }
        
        MessageDigest m = null; 
        try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} 
        
        m.update(mLongID.getBytes(),0,mLongID.length()); 
        byte p_md5Data[] = m.digest(); 
        
        String mUniqueID = new String(); 
    
        for (int i=0;i<p_md5Data.length;i++) {
            int b = (0xFF & p_md5Data[i]);
            // if it is a single digit, make sure it have 0 in front (proper padding)   
           if (b <= 0xF) mUniqueID+="0";
           // add number to string        
           mUniqueID+=Integer.toHexString(b); 
           }   
        
        return mUniqueID.toUpperCase();         
    }    
    
}
