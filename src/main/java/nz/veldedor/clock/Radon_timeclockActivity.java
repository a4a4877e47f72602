/*
 * Runs a full-screen web time clock: a WebView loads the server page named in the default shared
 * preferences, and touches on the WebView are mapped to an on-screen keypad whose keys are pushed
 * into the page through JavaScript calls. The page calls back into the activity through the
 * radonTCS bridge to show messages, reload, or receive the stored client codes. A WebViewClient
 * starts a per-page timer from MyServerTimeout and replaces slow or failed pages with a local page
 * that retries every 10 seconds; when the network is down, reloading first tries to bring Wi-Fi
 * back. The menu opens the settings screen, reloads, exits, or downloads an update APK and hands
 * it to the installer.
 */
package nz.veldedor.clock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class Radon_timeclockActivity extends Activity implements View.OnTouchListener {
	
	WebView webview;
	String MyServerURL;
	String MyGroupCode;
	String MyCompanyCode;	
	String MySecurityKey;	
	/**
	 * Seconds to wait for a page before the timeout page replaces it; kept as a digit string so
	 * the timer thread can parse it.
	 */
	String MyServerTimeout;
	ProgressBar pd = null;
	/**
	 * Created in onCreate, acquired in onResume and released in onPause, so the dimmed screen
	 * stays on only while the clock is in the foreground.
	 */
	private PowerManager.WakeLock wl;
	/**
	 * Built once here and reused by every DownloadFile run.
	 */
	ProgressDialog mProgressDialog;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);

	    //show WebView progress bar
	    pd = (ProgressBar) findViewById(R.id.web_view_progress_bar);

	    mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Downlading application");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    
	    //--specify web based elements
	    webview = (WebView) findViewById(R.id.webview);

	    webview.getSettings().setJavaScriptEnabled(true);
	    webview.getSettings().setLightTouchEnabled(true);
	    WebSettings webSettings = webview.getSettings();
	    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);	    
	    webview.setWebViewClient(new TimeClockWebViewClient());
	    webview.setOnTouchListener(this);
		webview.addJavascriptInterface(new radonTCS(), "radonTCS");
		webview.setWebChromeClient(new WebChromeClient() {
		   public void onProgressChanged(WebView view, int progress)
		   {
			   // The bar is shown only when a report below 100 arrives while it is hidden, and it
			   // is hidden again at 100, so a finished page never leaves it showing.
			   if(progress < 100 && pd.getVisibility() == ProgressBar.GONE){
				    pd.setVisibility(ProgressBar.VISIBLE);
				  }
				  pd.setProgress(progress);
				  if(progress == 100) {
				    pd.setVisibility(ProgressBar.GONE);
				  }
		     }
		});
		
		//take preferences and apply to settings
		//where not set by default use the ones specified below
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		//define some string arguments from preferences file
		MyServerURL=prefs.getString("MyServerURL", "https://go.clockserver.example/androidclock/");
		MyGroupCode=prefs.getString("MyGroupCode", "DEMO");
		MyCompanyCode=prefs.getString("MyCompanyCode", "FRODO");
		MySecurityKey=prefs.getString("MySecurityKey", "demo");
		MyServerTimeout=prefs.getString("MyServerTimeout", "30");

		//server timeout minimum of 20 seconds (also when it is no number)
		if (!MyServerTimeout.matches("[0-9]{1,9}") || Long.parseLong(MyServerTimeout) < 20) {
			MyServerTimeout="20";
		}			
		
		//save preferences
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("MyServerURL",MyServerURL);
		prefEditor.putString("MyGroupCode", MyGroupCode);
		prefEditor.putString("MyCompanyCode", MyCompanyCode);
		prefEditor.putString("MySecurityKey", MySecurityKey);
		prefEditor.putString("MyServerTimeout", MyServerTimeout);
		prefEditor.commit();
		
		//start loading URL
		webview.loadUrl(MyServerURL);
		
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // Acquired in onResume, which runs after onCreate, so wl is set before its first use.
	    wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "KeepPowerOn");
	}	

    @Override
    protected void onPause() {
    	super.onPause();
        wl.release();
    }

    @Override
    protected void onResume() {
    	super.onResume();
        // The page is reloaded on every return to the foreground, so it always starts fresh.
        wl.acquire();
        webview.clearView();
        webview.loadUrl(MyServerURL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {	    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.xml.menu, menu);
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning true for every item marks the selection as handled, including ids that match
        // no case.
        switch (item.getItemId())
        {
            case R.id.ServerSettings:
            	Intent settingsActivity = new Intent(getBaseContext(),WifiSettings.class);
                startActivity(settingsActivity);
                break;
            case R.id.UpgradeApp:
                // A new task is created for each selection because an AsyncTask can be executed
                // only once.
                DownloadFile downloadFile = new DownloadFile();
                //Starting file download
                downloadFile.execute("https://www.clockserver.example/timeclock_update.apk");
                break;
            case R.id.RefreshApplication:
            	//reload server page
                webview.clearView();
                webview.loadUrl(MyServerURL);            	
            	break;
            case R.id.exitApp:
            	System.exit(0);
            	break;
        }
        return true;
    }

//services element interaction
	@Override
	public boolean onTouch(android.view.View v, MotionEvent event) {
		// The density is needed because getKeypadKey works in density-independent units.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int w_width = metrics.widthPixels;
		int w_height = metrics.heightPixels;
		float w_density = metrics.density;
		
		String k="";
		if (v.getId()==R.id.webview) {
			if(event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
				// A touch with a coordinate of zero or less skips the keypad lookup and leaves k
				// empty.
				if ((event.getX()>0) && (event.getY()>0)) {
					k=Radon_timeclockActivity.this.getKeypadKey(event.getX(),event.getY(),w_width,w_height,w_density);
				}
				if (k.length()>0) {
					// When offline, ENTER is not sent to the page; it starts a reconnect attempt
					// instead, and the touch is consumed.
					if ((k=="ENTER") && (Radon_timeclockActivity.this.isNetworkAvailable()==false)){
						Radon_timeclockActivity.this.connectAndLoadTCS();
						return true;
					}
					// The key is passed to the page's jsUpdateCode and then start_ss_timer is
					// called; returning true consumes the touch, so the WebView does not also
					// handle it.
					Radon_timeclockActivity.this.webview.loadUrl("javascript:jsUpdateCode('"+k+"')");
					Radon_timeclockActivity.this.webview.loadUrl("javascript:start_ss_timer()");
					return true;
				}
				else {
					// Touches outside the keypad still call start_ss_timer but return false, so
					// the WebView handles them normally.
					Radon_timeclockActivity.this.webview.loadUrl("javascript:start_ss_timer()");
					return false;	            	    	
				}
			}
			if(event.getAction() == android.view.MotionEvent.ACTION_UP) {
				Radon_timeclockActivity.this.webview.loadUrl("javascript:start_ss_timer()");
				return false;	            	    	
			}
		}
		// Other actions, such as moves, and touches on any other view are consumed here.
		return true;
	}
    
	/**
	 * Maps a touch to a key label on a grid of 3 columns and 5 rows. The coordinates and width are
	 * first divided by density, a layout is chosen by width, and then the row and column are found
	 * separately. At width 1280 the grid starts at top 150 and left 640, with buttons 100 high and
	 * 200 wide and 5-unit gaps, so a tap at (900, 300) falls in row 2, column 2 and gives "5".
	 * Gaps and areas outside the grid give an empty string.
	 */
	public String getKeypadKey(float ox, float oy, float screenWidth, float screenHeight, float screenDensity) {
 		ox=ox/screenDensity;
		oy=oy/screenDensity;
		screenWidth=screenWidth/screenDensity;
		screenHeight=screenHeight/screenDensity;
		String k="";
		//defaults for touch screen keypad (keypad top, left, button height, button width)
		int k_top=125;
		int k_l=515;
		int k_bh=78;
		int k_bw=155;
		//keypad layout for narrower screens
		if (screenWidth<1024) {
			k_top=99;
			k_l=418;
			k_bh=65;
			k_bw=110;
		}
		//keypad layout for high res screens
		if (screenWidth>=1280) {
			k_top=150;
			k_l=640;
			k_bh=100;
			k_bw=200;
		}
		//keypad layout for low res screens
		if (screenWidth<800) {
			k_top=80;
			k_l=295;
			k_bh=45;
			k_bw=90;
		}
        int k_row=0;
        int k_col=0;
        int k_b_c1t=0;
        int k_b_c1b=0;
        int k_b_r1l=0;
        int k_b_r1r=0;
        //loop for row (top to bottom) search
        for (int i=1;i<=5;i++) {
        	// Row i spans from k_top+(i-1)(k_bh+5) to k_top+i(k_bh+5)-5, which leaves a 5-unit gap
        	// between rows where k_row stays 0.
        	k_b_c1t=k_top+(i-1)*(k_bh+5);
        	k_b_c1b=k_top+(i)*(k_bh+5)-5;
        	if ((oy>=k_b_c1t) && (oy<=k_b_c1b)) {
        		k_row=i;
        	}
        }       	
        if (k_row==5) {
        	//bottom row is a single wide ENTER key
        	k_b_r1l=k_l;
        	// The key is as wide as three buttons plus two 5-unit gaps, so it ends where the third
        	// column ends.
        	k_b_r1r=k_l+10+3*k_bw;
        	if ((ox>=k_b_r1l) && (ox<=k_b_r1r)) {
        		// Any column from 1 to 3 counts as a hit for the ENTER check below; 2 simply marks
        		// the hit.
        		k_col=2;
        	}        	
        } else {
            //loop for column (left to right) search
            for (int i=1;i<=3;i++) {
            	k_b_r1l=k_l+(i-1)*(k_bw+5);
            	k_b_r1r=k_l+(i)*(k_bw+5)-5;
            	if ((ox>=k_b_r1l) && (ox<=k_b_r1r)) {
            		k_col=i;
            	}
            }
        }
        
        //calculate key pressed
        if ((k_col==1) && (k_row==1)) {k="7";}
        if ((k_col==2) && (k_row==1)) {k="8";}
        if ((k_col==3) && (k_row==1)) {k="9";}
        if ((k_col==1) && (k_row==2)) {k="4";}
        if ((k_col==2) && (k_row==2)) {k="5";}
        if ((k_col==3) && (k_row==2)) {k="6";}
        if ((k_col==1) && (k_row==3)) {k="1";}
        if ((k_col==2) && (k_row==3)) {k="2";}
        if ((k_col==3) && (k_row==3)) {k="3";}
        if ((k_col==1) && (k_row==4)) {k="0";}
        if ((k_col==2) && (k_row==4)) {k="C";}
        if ((k_col==3) && (k_row==4)) {k="CE";}
        if (((k_col==1) || (k_col==2) || (k_col==3)) && (k_row==5)) {k="ENTER";}   	
		return k;
	}
	
	/**
	 * Returns true only when a reload of the server page was issued. While Wi-Fi is switching
	 * state, or when it had to be turned on, it returns false without loading and leaves the
	 * reload to a later call, such as the error page's 10-second retry.
	 */
	public boolean connectAndLoadTCS() {
		if (isNetworkAvailable()==false) {
			//check WIFI adapter status
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if ((wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLING) || (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLING)){
				return false;
			} 
			
			//reconnect WIFI networks
			if (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				wifi.setWifiEnabled(true);
				// Each saved network is enabled with disableOthers set to true, so every call
				// disables the ones enabled before it.
				List<WifiConfiguration> list=wifi.getConfiguredNetworks();
				if (list != null) {
					for(WifiConfiguration i:list){
					    wifi.enableNetwork(i.networkId, true);
					}
				}
				//attempt re-connect of wifi here
				wifi.setWifiEnabled(true);
				return false;
			}				
			
			//attempt reload server page
            webview.clearView();
            webview.loadUrl(MyServerURL);
			return true;				
		} else {
			//reload server page
            webview.clearView();
            webview.loadUrl(MyServerURL);	               
			return true;
		}
	}

	//check a network connection
	private boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    
	    // The network counts as usable only when an active network exists and is both connected
	    // and available; a null active network means offline.
	    if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
	    	return true;	
	    } else {
	    	return false;
	    }
	}
	
	
	//------------ Interface Class exposed to page JavaScript ------------
	
	class radonTCS {
				
		public void showmsg(String str) {
			Toast msg = Toast.makeText(getBaseContext(), str, Toast.LENGTH_LONG);
			msg.show();				
		}
		
		public void reload() {
			runOnUiThread(new Runnable() { public void run() {
			Radon_timeclockActivity.this.connectAndLoadTCS();			
			}});
		}
		
		/**
		 * Rereads the preferences so that values changed on the settings screen take effect
		 * without a restart. It then passes the group code, company code and security key to the
		 * page's validateClient function.
		 */
		public void validate() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Radon_timeclockActivity.this);
			//define some string arguments from preferences file
			Radon_timeclockActivity.this.MyServerURL=prefs.getString("MyServerURL", "https://go.clockserver.example/androidclock/");
			Radon_timeclockActivity.this.MyGroupCode=prefs.getString("MyGroupCode", "DEMO");
			Radon_timeclockActivity.this.MyCompanyCode=prefs.getString("MyCompanyCode", "FRODO");
			Radon_timeclockActivity.this.MySecurityKey=prefs.getString("MySecurityKey", "demo");
			Radon_timeclockActivity.this.MyServerTimeout=prefs.getString("MyServerTimeout", "30");
			//the page timer reads it as a number
			if (!Radon_timeclockActivity.this.MyServerTimeout.matches("[0-9]{1,9}")) {
				Radon_timeclockActivity.this.MyServerTimeout="20";
			}
			
			runOnUiThread(new Runnable() { public void run() {
			Radon_timeclockActivity.this.webview.loadUrl("javascript:validateClient('"+MyGroupCode+"','"+MyCompanyCode+"','"+MySecurityKey+"')");
			}});
		}
		
	}


	//------------ Inner Class Dealing With Time Outs ------------
    private class TimeClockWebViewClient extends WebViewClient {
    	//time out variable
       boolean timeout;
       //pages started, so that a timer only times out the page it was started for
       int pages;
    	
       /**
        * Each start increments pages and arms timeout. The posted check fires only if no newer
        * page has started and neither onPageFinished nor onReceivedError has cleared timeout. Both
        * fields are read on the UI thread, where the check is posted.
        */
       @Override
       public void onPageStarted(WebView view, String url, Bitmap favicon) {
               //setup the server timeout
               timeout = true;
               final int page = ++pages;
               new Thread() {
                       public void run() {
                               try {
                                       // The digit-only check keeps parseLong from throwing, and
                                       // nine digits multiplied by 1000 still fit in a long.
                                       sleep(Long.parseLong(MyServerTimeout)*1000);
                               } catch (InterruptedException e) {
                                       e.printStackTrace();
                               }
                               runOnUiThread(new Runnable() { public void run() {
                               if(timeout && page == pages) {
                            	   String summary = "<html><body>";
                            	   summary+= "Server timeout while attempting to contact TimeClock server on <b>"+ MyServerURL + "</b><br/>";
                            	   summary+= "Please check that your internet connection is working <br/>";
                            	   summary+= "Will automatically try re-establish connection every 10 seconds <br/>";
                            	   summary+= "Also maybe increase the server timeout setting (currently is at "+ MyServerTimeout + " seconds)<br/></br>";
                                   summary+= "If the problem persists, please contact Sam Taylor on <b>021 555 0199</b> (021 555 0199)<br/>";                                 
                                   // Every 10 seconds the page calls radonTCS.reload through the
                                   // bridge, which runs connectAndLoadTCS.
                                   summary+= "<script language='javascript'>setInterval(\"radonTCS.reload()\",10000);</script>";
                                   summary+= "</body></html>";                                   

                                   webview.loadData(summary, "text/html", "utf-8");
                               }
                               }});
                       }
               }.start();
       }
       @Override
       public boolean shouldOverrideUrlLoading(WebView view, String url) {	               
               // Every followed link loads inside this WebView instead of being handed to another
               // app.
               view.loadUrl(url);
               return true;
       }

       @Override
       public void onPageFinished(WebView view, String url) {
               //stop the timeout
               timeout = false;
       }
       
	   @Override
	   public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	       // Cancelling aborts the load on any certificate error.
	       handler.cancel();
	   }
	   
       @Override
       public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
           //handle the error (usually happen when there is no internet connection)
           String summary = "<html><body>";
           summary+= "Error loading TimeClock server from <b>"+ MyServerURL + "</b><br/><br/>";
           summary+= "Will automatically try re-establishing connection every 10 seconds <br/>";
           summary+= "If problem persists - check your internet connection is working<br/></br>";
           summary+= "For additional help please contact Sam Taylor on <b>021 555 0199</b><br/>";
           summary+= "<script language='javascript'>setInterval(\"radonTCS.reload()\",10000);</script>";
           summary+= "</body></html>";
           //display error page
           view.loadData(summary, "text/html", "utf-8");
           // Clearing timeout stops the pending timer from replacing this error page with the
           // timeout page.
           timeout=false;
       }

    }
    
	/**
	 * Downloads the update APK on a background thread to external storage and reports percentage
	 * progress to mProgressDialog. doInBackground returns null on success or the exception text on
	 * failure, and onPostExecute uses that value to choose between launching the installer and
	 * only reporting the error.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... sUrl) {
			try {
				URL url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100%
				// progress bar
				int fileLength = connection.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/timeclock_update.apk");
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress (only when the length is known)
					if (fileLength > 0) {
						// Because total is a long, total*100 does not overflow for large files;
						// for example, 262144 bytes read of 524288 gives 50. An unknown length of
						// -1 skips the progress report.
						publishProgress((int)(total*100/fileLength));
					}
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				return e.toString();
			}
			return null;

		}
		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        mProgressDialog.show();
	    }

		
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        // On success the toast shows only the prefix "download complete: ".
	        Toast msg = Toast.makeText(getBaseContext(), result == null ? "download complete: " : "download failed: " + result, Toast.LENGTH_LONG);
	        msg.show();
	        mProgressDialog.hide();
	        if (result != null) {
	        	return;
	        }
	        
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// This is the same path that doInBackground writes to, and the package-archive MIME
			// type makes the system open the installer.
			intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/timeclock_update.apk")), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
	    }		
		
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	        // Receives the single percentage passed to publishProgress.
	        mProgressDialog.setProgress(progress[0]);
	    }		
		
	}	
	
}
