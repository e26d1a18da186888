/*
 * Lazily created singleton that opens activities. Only the home screen is reachable publicly, and
 * it goes through the shared loadView helper.
 */
package com.lorrato.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import com.lorrato.activity.LorraToHomeActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationUtils {
  
	private static final Logger LOG = LoggerFactory.getLogger(NavigationUtils.class);

    private static NavigationUtils INSTANCE = null;

    private NavigationUtils() {

    }

    private static synchronized void createInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NavigationUtils();
        }
    }

    public static NavigationUtils getInstance() {

        // The null check without the lock skips locking once the instance exists. createInstance
        // checks again under the lock, so two racing threads still create only one instance.
        if (INSTANCE == null) createInstance();

        return INSTANCE;
    }
    
    // Home
    public void loadHomeView(Context context) {

		loadView(context, LorraToHomeActivity.class, null, 0);

	}
    
    /**
     * An optional Parcelable is attached under the key "Parcelable", the simple name of the class.
     * From a FragmentActivity the screen is started for a result with requestCode, so the caller's
     * onActivityResult can see it return; from any other context it is started plainly.
     */
    private void loadView(Context context, Class<?> clss, Parcelable value, int requestCode) {
    	
        Intent intent = new Intent();
        intent.setClass(context, clss);
        
        if (value != null) {
        	intent.putExtra(Parcelable.class.getSimpleName(), value);
        }
        
        if (context instanceof FragmentActivity) {
        	((FragmentActivity) context).startActivityForResult(intent, requestCode);
        } else {        
            context.startActivity(intent);
        }
        
    }
}
