/*
 * Lets a parent set a phone number, a password, how often reports go out and which records (calls,
 * messages, web) they include, reading and writing each value through SharedFileControl and
 * GlobalSharedPreference. onCreate fills the fields from stored values. Each checkbox image writes
 * its flag the moment it is tapped, and the frequency dialog stores a day count and then refreshes
 * the field through switchDayToText. The number and password are saved only when back is pressed
 * and both pass validation; otherwise the screen stays open. switchDayToText also keeps
 * mRadioButton in step, so the dialog opens on the stored choice.
 */
package com.pelsavio.parentalcontrol.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.GlobalConstants;
import com.pelsavio.parentalcontrol.utils.GlobalSharedPreference;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;
import com.pelsavio.parentalcontrol.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingActivity extends SherlockFragmentActivity {

	private EditText mPhoneNumberEditText;
	private String phone_num = ""; 
	private EditText mFrequencyEditText;	
	private EditText mPassword;
	private String password = "";
	private ImageView mSentCall;
	private ImageView mSentMessage;
	private ImageView mSentWebView;
    private Context mContext;
    /**
     * Matches one digit; onBackPressed uses find() with it, so a password passes this test if it
     * has a digit anywhere.
     */
    private static final String mRegex_num= "[0-9]";
    /**
     * Dialog ids for showDialog and onCreateDialog; PHONE_NUMBER_DIALOG builds no dialog of its
     * own.
     */
    private final int PHONE_NUMBER_DIALOG = 0;
    private final int SENT_REPORT_FREQUENCY = 1;
    private String[] frequency_string = null;
    /**
     * Preselected list position in the frequency dialog (0, 1 and 2 stand for 1, 3 and 7 days);
     * switchDayToText keeps it in line with storage.
     */
    private int mRadioButton = 2;
    private Dialog dialog = null;

    public DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_page);	
        mContext = getApplicationContext();
        if(! GlobalConstants.SUPPORTS_ICS){
	        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_compat_background));
	    	getSupportActionBar().setIcon(R.drawable.ic_banner);
	    	getSupportActionBar().setTitle(getResources().getString(R.string.safe_setting));
        }
        
        // SharedFileControl gets its context here, before any of its getters below are called.
        SharedFileControl.setContext(mContext);
        // Loaded before switchDayToText is first called, since that method indexes this array.
        frequency_string = getResources().getStringArray(R.array.sent_report_frequency);
        mPhoneNumberEditText = (EditText)findViewById(R.id.parent_phone_number);
    	phone_num = SharedFileControl.getPhoneNumber();
        // With a stored number, the field shows it and the cursor goes to its end; an empty one
        // leaves the field as laid out.
        if(!phone_num.equals("")){
        	mPhoneNumberEditText.setText(phone_num);
        	mPhoneNumberEditText.setSelection(phone_num.length());
        }
        
        mFrequencyEditText = (EditText)findViewById(R.id.send_frequency_edittext);
        mFrequencyEditText.setText(switchDayToText(SharedFileControl.getSentReportFrequency()));
        
        mPassword = (EditText)findViewById(R.id.password);
        if(GlobalSharedPreference.getInstance(mContext).getPassword() != ""){
        	mPassword.setText(GlobalSharedPreference.getInstance(mContext).getPassword());
        }
        
        mSentCall = (ImageView)findViewById(R.id.call_checkbox);
        mSentCall.setOnClickListener(ImageView_listener);
        mSentMessage = (ImageView)findViewById(R.id.message_checkbox);
        mSentMessage.setOnClickListener(ImageView_listener);
        mSentWebView = (ImageView)findViewById(R.id.webview_checkbox);
        mSentWebView.setOnClickListener(ImageView_listener);
        
        updateImageView();
        Utils.disable_keybord(mContext, mFrequencyEditText);
	}
	
	/**
	 * Built through showDialog. For SENT_REPORT_FREQUENCY it makes a single-choice list
	 * preselected at mRadioButton. For PHONE_NUMBER_DIALOG it returns whatever the dialog field
	 * holds, which is null if no dialog has been built yet.
	 */
	protected Dialog onCreateDialog(int id) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    switch (id) {
	    case PHONE_NUMBER_DIALOG:
	        break;

	    case SENT_REPORT_FREQUENCY:
	        dialog = builder.setIcon(R.drawable.expander_ic_minimized)
		        	   .setTitle("\u53d1\u9001\u62a5\u544a\u9891\u7387")
		        	   .setSingleChoiceItems(R.array.sent_report_frequency, mRadioButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Maps list position to days: 0 to 1, 1 to 3, 2 to 7.
									// switchDayToText holds the same mapping in reverse, so the
									// two must change together.
									switch(whichButton)
									{
										case 0:
											SharedFileControl.setSentReportFrequency(1);
											break;
										case 1:
											SharedFileControl.setSentReportFrequency(3);
											break;
										case 2:
											SharedFileControl.setSentReportFrequency(7);
											break;
									}
									// Reading the stored value back refreshes the field text and
									// mRadioButton together.
									mFrequencyEditText.setText(switchDayToText(SharedFileControl.getSentReportFrequency()));
									dialog.dismiss();
								}
		        	   }).create();
	        break;
	    }
	    return dialog;
	}
	
    /**
     * Each of the three images is blue when its stored flag is true and grey otherwise.
     */
    private void updateImageView(){
    	if(SharedFileControl.getIsSentCall())
    		mSentCall.setImageResource(R.drawable.checkbox_blue);
    	else
    		mSentCall.setImageResource(R.drawable.checkbox_grey);
    	
    	if(SharedFileControl.getIsSentMessage())
    		mSentMessage.setImageResource(R.drawable.checkbox_blue);
    	else
    		mSentMessage.setImageResource(R.drawable.checkbox_grey);
    	
    	if(SharedFileControl.getIsSentWebView())
    		mSentWebView.setImageResource(R.drawable.checkbox_blue);
    	else
    		mSentWebView.setImageResource(R.drawable.checkbox_grey);
    }

    /**
     * Flips the stored flag of the tapped checkbox and sets its image to match in the same step,
     * so the picture and storage agree.
     */
    private View.OnClickListener ImageView_listener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.call_checkbox:
            	if(SharedFileControl.getIsSentCall()){
            		mSentCall.setImageResource(R.drawable.checkbox_grey);
            		SharedFileControl.setIsSentCall(false);
            	}else{
            		mSentCall.setImageResource(R.drawable.checkbox_blue);
            		SharedFileControl.setIsSentCall(true);
            	}
                break;
            case R.id.message_checkbox:
            	if(SharedFileControl.getIsSentMessage()){
            		mSentMessage.setImageResource(R.drawable.checkbox_grey);
            		SharedFileControl.setIsSentMessage(false);
            	}else{
            		mSentMessage.setImageResource(R.drawable.checkbox_blue);
            		SharedFileControl.setIsSentMessage(true);
            	}
            	break;
            case R.id.webview_checkbox:
            	if(SharedFileControl.getIsSentWebView()){
            		mSentWebView.setImageResource(R.drawable.checkbox_grey);
            		SharedFileControl.setIsSentWebView(false);
            	}else{
            		mSentWebView.setImageResource(R.drawable.checkbox_blue);
            		SharedFileControl.setIsSentWebView(true);
            	}
            	break;
            default:
            	break;
            }
        }
    };
    
    /**
     * Turns a stored day count into its label and sets mRadioButton. For example, 3 gives
     * frequency_string[1] and position 1. Any other value shows the third label but leaves
     * mRadioButton as it was.
     */
    private String switchDayToText(int day){
    	String return_txt = "";
    	switch(day){
    	case 1:
    		return_txt = frequency_string[0];
    		mRadioButton = 0;
    		break;
    	case 3:
    		return_txt = frequency_string[1];
    		mRadioButton = 1;
    		break;
    	case 7:
    		return_txt = frequency_string[2];
    		mRadioButton = 2;
    		break;
    	default:
    		return_txt = frequency_string[2];
    		break;
    	}
        return return_txt;
    }
    
	/**
	 * This is the only place the number and password are saved. An empty number, or a password
	 * with no digit or with a length outside 4 to 10, shows a toast and keeps the screen open. For
	 * example, "abcd" fails for lack of a digit, and "12345678901" fails at length 11.
	 */
	@Override
	public void onBackPressed() {
        phone_num = mPhoneNumberEditText.getText().toString();
		password = mPassword.getText().toString();
		Pattern pattern = Pattern.compile(mRegex_num);
    	Matcher matcher2 = pattern.matcher(password);
    	if(phone_num == null || phone_num.equals("")){
    		Toast.makeText(getApplicationContext(), R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
    		return;
    	}else if(password == null || password.equals("") || !matcher2.find() || password.length() < 4 || 
    			password.length() > 10){
    		Toast.makeText(getApplicationContext(), R.string.invalid_password, Toast.LENGTH_LONG).show();
        	return;
        }else{
        	SharedFileControl.setPhoneNumber(phone_num);
        	GlobalSharedPreference.getInstance(mContext).savePassword(password);
        	// Saving also sets the last-sent-email time to now.
        	SharedFileControl.setLastSentEmailTime(System.currentTimeMillis());
			// The default back handling runs only after every save has been made.
			super.onBackPressed();
        }		
	}

	/**
	 * Row taps pass on to the matching control. The frequency row or field opens the dialog, and
	 * each record row clicks its checkbox image, so the toggle logic stays in ImageView_listener.
	 */
	public void onClick(View view) {
        switch (view.getId()) {
	        case R.id.send_frequency_layout:
	        case R.id.send_frequency_edittext:
	        	showDialog(SENT_REPORT_FREQUENCY);
	        	break;
	        case R.id.sent_call_layout:
	        	mSentCall.performClick();
	        	break;
	        case R.id.sent_message_layout:
	        	mSentMessage.performClick();
	        	break;
	        case R.id.sent_web_record_layout:
	        	mSentWebView.performClick();
	        	break;
	        default:
	        	break;
        }
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Tells the analytics agent this screen resumed; it is paired with the call in onPause.
        MobclickAgent.onResume(this);
    }
     
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
