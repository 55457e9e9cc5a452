/*
 * Shows a three-level sensitivity setting as radio buttons and stores the chosen level in shared
 * settings. onCreate sets the context for SharedFileControl before reading the stored value, then
 * checks the matching button; an unmatched value leaves none checked. Each click turns the safety
 * switch on and saves the level for the clicked button: rb1 low, rb2 medium, rb3 high.
 */
package com.pelsavio.parentalcontrol.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.GlobalConstants;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

public class SensorSettingActivity extends SherlockActivity{
	private RadioButton rb1, rb2, rb3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sensor_setting);
		getSupportActionBar().setTitle(R.string.sensor_setting);
		// SharedPreference related
		SharedFileControl.setContext(getApplicationContext());
		rb1 = (RadioButton)findViewById(R.id.rb1);
		rb2 = (RadioButton)findViewById(R.id.rb2);
		rb3 = (RadioButton)findViewById(R.id.rb3);
		switch(SharedFileControl.getSensitiveValue()){
			case GlobalConstants.HIGH_VALUE:
				rb3.setChecked(true);
				break;
			case GlobalConstants.MEDIUM_VALUE:
				rb2.setChecked(true);
				break;
			case GlobalConstants.LOW_VALUE:
				rb1.setChecked(true);
				break;
		}
	}
	/**
	 * Called with the clicked view; its id picks the level, and a view with another id only turns
	 * the safety switch on.
	 */
	public void onClick(View view){
		SharedFileControl.setSafetySwitch(true);
		switch(view.getId()){
			case R.id.rb1:
				SharedFileControl.setSensitiveValue(GlobalConstants.LOW_VALUE);
				break;
			case R.id.rb2:
				SharedFileControl.setSensitiveValue(GlobalConstants.MEDIUM_VALUE);
				break;
			case R.id.rb3:
				SharedFileControl.setSensitiveValue(GlobalConstants.HIGH_VALUE);
				break;
		}
	}

}
