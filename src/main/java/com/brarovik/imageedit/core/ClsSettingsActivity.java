/*
 * A settings screen that mirrors two flags of the shared static ClsFloProcessingActivity.sToolbox.
 * isLocked drives autoSaveSwitch, and isVisible chooses between leftRadioButton and
 * rightRadioButton. syncSettings sets the widgets from those flags before any listeners are
 * attached. After that, every change writes its flag back and saves the whole sToolbox through
 * AppHelper.saveSerializedObject. Leaving by the back button or the back icon finishes the screen
 * with result code 201.
 */
package com.brarovik.imageedit.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.brarovik.flo.R;
import com.brarovik.flo.util.AppHelper;

public class ClsSettingsActivity extends Activity {

	
		
	RadioButton leftRadioButton;
	
	RadioButton rightRadioButton;

	RadioGroup alignGroup;

	ImageView backButton;

	Switch autoSaveSwitch;
	
	
	/**
	 * This must run before the listeners are set; otherwise these setChecked calls would trigger
	 * them and save the settings again.
	 */
	private void syncSettings(){
		
		if(ClsFloProcessingActivity.sToolbox.isLocked())
    		autoSaveSwitch.setChecked(true);
    	else
    		autoSaveSwitch.setChecked(false);
	
		// True checks the left button and false checks the right one; the RadioGroup keeps only
		// one of them checked.
		if(ClsFloProcessingActivity.sToolbox.isVisible())
			leftRadioButton.setChecked(true);
		else
			rightRadioButton.setChecked(true);
	}
	
	
	/**
	 * Returns result code 201 with an empty Intent, so the caller can tell this screen closed from
	 * the code alone.
	 */
	private void finishWithResult(){

		Intent intent = new Intent();

		setResult(201, intent);

		finish();

	}
	
	
	@Override
	public void onBackPressed() {

		finishWithResult();

		super.onBackPressed();

	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		try{
            	// requestWindowFeature must come before setContentView, or it throws. A failure
            	// here is only printed, and the screen continues with its normal window.
            	requestWindowFeature(Window.FEATURE_NO_TITLE);
            	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            	                          WindowManager.LayoutParams.FLAG_FULLSCREEN);    
            
		} catch(Exception ex){    		
    		
			ex.printStackTrace();   
    		
    	}
		
		
		setContentView(R.layout.settings);
		
		
		backButton = (ImageView)findViewById(R.id.backBtn);
		
		autoSaveSwitch = (Switch)findViewById(R.id.autoSaveSwitch);
		
		alignGroup = (RadioGroup)findViewById(R.id.alignradioGroup);
		leftRadioButton = (RadioButton)findViewById(R.id.leftRadioButton);
		rightRadioButton = (RadioButton)findViewById(R.id.rightRadioButton);
		
		
		syncSettings();
		
		
		autoSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
              boolean isChecked) {
         		// Each toggle is saved at once, so the change is stored even if the screen is not
         		// closed through finishWithResult.
         		ClsFloProcessingActivity.sToolbox.setLocked(isChecked);		
        		
        		AppHelper appHelper = new AppHelper();
        		appHelper.saveSerializedObject(getApplicationContext(), ClsFloProcessingActivity.sToolbox, AppHelper.settingsFolder, AppHelper.settingsFileName);
        		
            }});
		
		
		alignGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(RadioGroup group,
              int checkedId) {
             // Checked IDs other than the two known buttons change nothing and save nothing.
             if(checkedId==R.id.leftRadioButton){	
            	 
            	 ClsFloProcessingActivity.sToolbox.setVisible(true);	
         		
         		AppHelper appHelper = new AppHelper();
         		appHelper.saveSerializedObject(getApplicationContext(), ClsFloProcessingActivity.sToolbox, AppHelper.settingsFolder, AppHelper.settingsFileName);
         		
             }else if(checkedId==R.id.rightRadioButton){
             	ClsFloProcessingActivity.sToolbox.setVisible(false);	

         		AppHelper appHelper = new AppHelper();
         		appHelper.saveSerializedObject(getApplicationContext(), ClsFloProcessingActivity.sToolbox, AppHelper.settingsFolder, AppHelper.settingsFileName);
         		
             }
             
            }});
		
		
		
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finishWithResult();

			}
		});
		
		
	}

}
