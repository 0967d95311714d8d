/*
 * Splash screen that first makes sure storage write permission is granted, then shows an image
 * matched to the screen's aspect ratio and, one second later, opens ClsFloMainActivity. The image
 * is read from a cache file on external storage if one exists. Otherwise a bundled resource is
 * picked by aspect ratio, scaled to the screen, shown and saved as that cache. If permission is
 * refused, the app goes to the home screen and this activity finishes.
 */
package com.brarovik.flo.startup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brarovik.flo.R;
import com.brarovik.flo.util.AppHelper;

import java.io.File;

public class ClsSplashScreen extends Activity{
	
	/**
	 * Filled by getScreenAspectRatio, and later used by loadSplashImage as the decode size, so the
	 * ratio must be read first.
	 */
	DisplayMetrics displayMetrics;
	private final String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	public final int permissionRequestCode = 1;
	
	/**
	 * Requests only the first missing permission, then stops; onRequestPermissionsResult checks
	 * again and asks for the next one.
	 */
	private void requestPermissions(String[] permissions) {
		for (String eachPermission : permissions) {
			if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
					&& checkSelfPermission(eachPermission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] {eachPermission},
						permissionRequestCode);
				break;
			 }
            
		}

			
	}
	
	public float getScreenAspectRatio(Context context) {
		try {
			 this.displayMetrics = new DisplayMetrics();
             WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
             wm.getDefaultDisplay().getMetrics(displayMetrics);

             // Width divided by height; for example, 1080 x 1920 gives 0.5625, which counts as
             // portrait.
             return (float)this.displayMetrics.widthPixels/(float)this.displayMetrics.heightPixels;
		}catch(Exception ex) {
			ex.printStackTrace();
			// A ratio of 0 falls into the portrait branch of loadSplashImage.
			return 0;
		}

	}
	
	void showSplash() {
		try {
			setContentView(R.layout.activity_splash_screen);
		
			ImageView splashImageView = (ImageView) findViewById(R.id.splash_image);

			loadSplashImage(getApplicationContext(), splashImageView);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void loadSplashImage(Context context, ImageView splashImageView) {
         AppHelper artStorage = new AppHelper();
         // Called before the cache files are checked or written.
         artStorage.createFLODirectories();
                        
         // landscapeSplashFile caches the landscape image and portraitSplashFile the portrait one.
         // Once a cache file exists, it is reused whatever the screen ratio.
         File landscapeSplashFile = new File(Environment.getExternalStorageDirectory(),
         "/FLO/AppData/splashl.jpg");

         File portraitSplashFile = new File(Environment.getExternalStorageDirectory(),
         "/FLO/AppData/splashp.jpg");
         try {
                                 
      // get or set picture for Main background
             float aspectRatio = getScreenAspectRatio(context);
                                 
             // A square screen (ratio 1) uses the landscape image.
             if (aspectRatio >= 1) {
                            
            	 if (landscapeSplashFile.exists()) 
            		 splashImageView.setImageBitmap(BitmapFactory.decodeFile(landscapeSplashFile.getAbsolutePath()));    
            	 else {
            		 int resourceId;
            		 // Example: 800 x 640 gives 1.25, which uses splash43l; 1920 x 1080 gives
            		 // about 1.78, which uses splash169l.
            		 if (aspectRatio <= 1.333) {
            			 resourceId = R.mipmap.splash43l;
            		 } else { //16:9
            			 resourceId = R.mipmap.splash169l;
            		 }
            		 Bitmap bitmap = new AppHelper().decodeScaledResource(this, resourceId, this.displayMetrics.widthPixels, this.displayMetrics.heightPixels);
                     splashImageView
                                                     .setImageBitmap(bitmap);
                     
                     // run() is called directly, so the save happens on the current thread before
                     // the delay below is scheduled.
                     new BitmapSaver(landscapeSplashFile.getAbsolutePath(), bitmap).run();
            	 }
             } else if (aspectRatio < 1) {
                            
            	 if (portraitSplashFile.exists()) {
            		 splashImageView.setImageBitmap(BitmapFactory.decodeFile(portraitSplashFile.getAbsolutePath()));
                      
            	 }else {
            		 int resourceId;
                
            		 // Example: 768 x 1024 gives 0.75, which uses splash43p; 1080 x 1920 gives
            		 // 0.5625, which uses splash169p.
            		 if (aspectRatio > 0.7) {
            			 resourceId = R.mipmap.splash43p;                            
            		 } else { //16:9
            			 resourceId = R.mipmap.splash169p;                             
                            
            		 }
            		 Bitmap bitmap = new AppHelper().decodeScaledResource(this, resourceId, this.displayMetrics.widthPixels, this.displayMetrics.heightPixels);
            		 splashImageView
                                                     .setImageBitmap(bitmap);
                                                                     
            		 new BitmapSaver(portraitSplashFile.getAbsolutePath(), bitmap).run();
            	 }
             }
        	 
        	 		  // The main menu opens after a one-second delay, whether the image came from
        	 		  // the cache or was just decoded.
        	 		  final Handler handler = new Handler();
	                      handler.postDelayed(new Runnable() {
	
	                              @Override
	                              public void run() {
		                    	  launchActivity(ClsFloMainActivity.class);
	                              }
                              
	                          }, 1000);
                      
	             } catch(Exception ex) {
	            	 ex.printStackTrace();
	             }
	}
	
	public void launchActivity(Class activityClass)
	{
		try {
			startActivity(new Intent(this, activityClass));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			// Finishing the splash removes it from the back stack.
			finish();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns true below API 23 without checking anything; otherwise returns false as soon as one
	 * permission is missing.
	 */
	public boolean hasPermissions(String... permissions) {
		boolean allPermissionsGranted = true;
		for (String eachPermission : permissions) {
			if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
				&& checkSelfPermission(eachPermission) != PackageManager.PERMISSION_GRANTED) {
				
				return false;
			}
			
		}
		
		return allPermissionsGranted;	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		       	     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		}catch(IllegalStateException ex) {
			ex.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// The splash is shown only after permission is confirmed, because the image is read from
		// and saved to external storage.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				&& hasPermissions(storagePermissions) == false ) {
			requestPermissions(storagePermissions);
		} else {
			showSplash();
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		switch (requestCode) {
			// All permissions are checked again because they are requested one at a time. An empty
			// grantResults counts as a denial.
			case permissionRequestCode: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					if (hasPermissions(storagePermissions))
						showSplash();
					else
						requestPermissions(storagePermissions);
				} else {
					// Permission denied, close the app
					Intent intent = new Intent(Intent.ACTION_MAIN);
					// Sends the user to the home screen instead of leaving a blank activity open.
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			return;
			}
		}
	}
}
