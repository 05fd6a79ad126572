/*
 * Initialises the ApplicationConfiguration singleton with this application when the process
 * starts.
 */
package tv.iptv.stb;

import android.app.Application;
import android.content.res.Configuration;

import tv.iptv.config.ApplicationConfiguration;

public class iptvApplication extends Application {

		@Override
	    public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
	    }

		@Override
	    public void onCreate() {		 
			 // This runs before super.onCreate, so the configuration is ready before any
			 // ProgramCache reads its settings.
			 ApplicationConfiguration.getInstance().init(this);
	         super.onCreate();
	    }
}
