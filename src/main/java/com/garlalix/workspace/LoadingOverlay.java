/*
 * Activity that shows a progress bar while an app is prepared or reloaded. In launch mode it reads
 * a WorkspaceApps from the APP_JSON extra and runs DownloadSpalshImage, which saves the portrait
 * and landscape splash images into the cache's WorkspaceImages folder. Each image fills half of
 * the 0 to 100 bar. When the task completes and the activity is not finishing, startApplication
 * opens GarlalixCruzActivity. In refresh mode it only shows the bar and text and starts no task.
 * The static instance is set in onCreate and cleared in finish; the task checks it to see whether
 * the overlay is still alive.
 */
package com.garlalix.workspace;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.WorkspaceFileManager;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class LoadingOverlay extends Activity {
public static LoadingOverlay instance=null;
private WorkspaceApps app;
public ProgressBar mDownloadProgress;
boolean isRefresh=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ws_loadingoverlay);
        
    	// Single-app viewers get a solid grey background behind the overlay.
    	if((PreferencesManager.instance(this)).hasSingleAppInGarlalixViewer())
        	findViewById(R.id.parentLayout).setBackgroundColor(Color.parseColor("#989898"));
        
        isRefresh = getIntent().getBooleanExtra("FOR_REFRESH", false);
        
        
         boolean isPreview = Utility.isPreviewMode(this);
         // The refresh branch starts no task, so the overlay stays open until other code finishes
         // it or moves its bar.
         if(isRefresh){
        	 ((ProgressBar)findViewById(R.id.refresh_progressbar)).setVisibility(View.VISIBLE);
        	 mDownloadProgress = ((ProgressBar)findViewById(R.id.refresh_progressbar));
        	 String refreshText = "Reloading Applications...";
        	 ((TextView)findViewById(R.id.loadtext)).setText(refreshText);
        	 }
         else{
        	 
        	 String appJson = getIntent().getStringExtra("APP_JSON");
    		 Gson gson = new Gson();
    		 app = gson.fromJson(appJson, WorkspaceApps.class);
    		 
    		 ((ProgressBar)findViewById(R.id.applaunch_progressbar)).setVisibility(View.VISIBLE);
        	 mDownloadProgress = ((ProgressBar)findViewById(R.id.applaunch_progressbar));
        	 mDownloadProgress.setVisibility(View.VISIBLE);
    		if(isPreview)
                ((TextView)findViewById(R.id.loadtext)).setText("Loading your application in preview mode...");
        	 
        	 // The task reads params[1] as the portrait URL and params[2] as the landscape URL.
        	 new DownloadSpalshImage().execute(app.getNetworkId(), app.getPortraitSplashUrl(), app.getLandscapeSplashUrl());
         }
        mDownloadProgress.setProgress(0);
        // A maximum of 100 matches the task's split, where the first image fills 0 to 50 and the
        // second fills 50 to 100.
        mDownloadProgress.setMax(100);
        instance = this;
     }
    

    @Override
    public void finish() {
    	instance=null;
    	super.finish();
    }
    /**
     * The launched app is read again from PreferencesManager's current selection, not taken from
     * the app decoded out of APP_JSON.
     */
    private void startApplication() {
  	  GarlalixCruzActivity.mFromWorkspace=true;
		Utility.setLoginPageVisible(false);
  	  Intent lGarlalixCruzIntent = new Intent(this, GarlalixCruzActivity.class);
	    /***
	     * fetching current user's app from PreferenceManager
	     */
	    WorkspaceApps app = (PreferencesManager.instance(getApplicationContext())).getCurrSelectedWorkSpaceApp();
	    if((PreferencesManager.instance(this)).hasSingleAppInGarlalixViewer())
	    	lGarlalixCruzIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    lGarlalixCruzIntent.putExtra("net_id", app.getNetworkId());
	    
  	  startActivity(lGarlalixCruzIntent);
  	  finish();
  	  // for workspace to cruz transition
  	  overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
    
    class DownloadSpalshImage extends AsyncTask<String, Integer, Void> {
      	
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mDownloadProgress.setProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
		}	

		/**
		 * Spaces in the URL become %20 and both timeouts are 5000. Bytes are written only if the
		 * cache dir and its WorkspaceImages folder exist; destinationFilePath is expected to lie
		 * inside that folder.
		 */
		public void saveUrlToFile(String sourceUrl, String destinationFilePath, int start) throws IOException {
			String tempSourceUrl = sourceUrl.replaceAll(" ", "%20");
			URL url = new URL(tempSourceUrl);
		    
		    HttpURLConnection connection =(HttpURLConnection)url.openConnection();
		        connection.setConnectTimeout(5000);
		        connection.setReadTimeout(5000);
		    
		    connection.connect();
		    
		    InputStream input = new BufferedInputStream(connection.getInputStream());
		    
		    File cache = WorkspaceFileManager.getCacheDirectory(getApplicationContext());
			if(cache != null){
				File splashDirectory = new File (cache.getPath() + File.separator + "WorkspaceImages");
				if(!splashDirectory.exists())
					splashDirectory.mkdir();
				else
					Log.d("Workspace", "splashDirectory not created");
				if(splashDirectory.exists()) {		    
				    OutputStream output = new FileOutputStream(destinationFilePath);

				    byte data[] = new byte[1024];
				    long total = 0;
				    int count;
				    int lenghtOfFile = connection.getContentLength();
				    int progress_temp;
				    
				    while ((count = input.read(data)) != -1) {
				        total += count;
				        // Progress runs from start to start + 50. For example, with start 50 and a
				        // content length of 2048, the first 1024 bytes give 1024*50/2048 + 50 =
				        // 75.
				        progress_temp = (int) (total * 50) / lenghtOfFile + start;
				        publishProgress(progress_temp);
				        output.write(data, 0, count);
				    }
	
				    output.flush();
				    output.close();
				    
				} else {
					Log.d("Workspace", "splashDirectory does not exist");
				}
				
			}
		    input.close();
		}
    	
		@Override
		protected Void doInBackground(String... params) {
    		
			try{
				// With both URLs empty, the bar fills in steps of 5 every 100 ms, about 20 steps
				// or two seconds from 0 to 100.
				if((TextUtils.isEmpty(params[1])) && (TextUtils.isEmpty(params[2])) && (instance!=null)) {
	    			while (mDownloadProgress.getProgress() < mDownloadProgress.getMax()) {
	    				Thread.sleep(100);
	    				mDownloadProgress.setProgress(mDownloadProgress.getProgress() + 5);
	    			}
				} else {
					File file = new File(WorkspaceFileManager.getCacheDirectory(getApplicationContext()).getPath() + File.separator + "WorkspaceImages");
					if(!file.exists())
						file.mkdirs();
					
					// Emptying the folder leaves only this app's splash images in it.
					FileUtils.cleanDirectory(file);
					
					// Each file is named by the MD5 hex of its URL plus .png. A value that is not
					// http or https is skipped, and the bar jumps to that image's end point.
					if(params[1].startsWith("http://")|| params[1].startsWith("https://"))
						saveUrlToFile(params[1],file.getAbsolutePath() + File.separator + AQUtility.getMD5Hex(params[1]) +".png",0);
					else
						publishProgress(50);
					if(params[2].startsWith("http://")|| params[2].startsWith("https://"))
						saveUrlToFile(params[2],file.getAbsolutePath() + File.separator + AQUtility.getMD5Hex(params[2]) +".png",50);
					else					
						publishProgress(100);
					}
			}catch(SocketTimeoutException e){
				// The activity is finished here, so onPostExecute sees isFinishing and does not
				// launch the app.
				Log.d("Workspace Splash Timeout", e.getStackTrace().toString());
				if(instance!=null){
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						if(!(isCancelled()))
							Utility.displayAlert(LoadingOverlay.this, R.string.network_error, R.string.no_internet_msg, R.string.ok, null);	
					}
				});
			}catch (Exception e) {
				// Any other failure is only logged; the activity is not finishing, so
				// onPostExecute still launches the app.
				e.printStackTrace();
			}
			
    		return null; 	
    	}  
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(null);
			// The app is launched only when the overlay is still open and the task was not
			// cancelled.
			if(!(isFinishing()) && !(isCancelled())){
				setResult(Activity.RESULT_OK);
				startApplication();
			}
		}
     } 
  
}
