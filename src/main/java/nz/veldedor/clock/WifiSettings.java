/*
 * Settings screen built from R.xml.wifi_settings, stored in the default shared preferences that
 * the main activity reads.
 */
package nz.veldedor.clock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class WifiSettings extends PreferenceActivity {

	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.wifi_settings);
	  }
}
