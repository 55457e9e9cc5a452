/*
 * Shows a numeric PIN pad that guards the app and, on the right PIN, opens MainActivity. It can
 * optionally open a 30-minute session in ParentalControlApp. A forgotten PIN is replaced with a
 * random four-digit one, which is saved and then sent by SMS or by mail. The mail path runs on a
 * worker thread that reports to a main-thread Handler. Digits, OK and backspace all go through one
 * click listener, and touches on the field are intercepted so the soft keyboard stays hidden.
 */
package com.pelsavio.parentalcontrol.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelsavio.parentalcontrol.ParentalControlApp;
import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.GlobalSharedPreference;
import com.pelsavio.parentalcontrol.utils.MailSender;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LockScreenActivity extends Activity {
	private static final String TAG = "LockScreenActivity";

	public final static String BlockedPackageName = "locked package name";
	public final static String BlockedActivityName = "locked activity name";

	private Button btn_key_zero, btn_key_one, btn_key_two, btn_key_three, btn_key_four, btn_key_five,
			btn_key_six, btn_key_seven, btn_key_eight, btn_key_nine, btn_key_ok;
	private ImageButton btn_key_backspace;
	private EditText txtPassword;

	private boolean mIsUnlock;

	private CheckBox mUnlock;
    
	public static final String ACTION_APPLICATION_PASSED = "com.gueei.applocker.applicationpassedtest";

	public static final String EXTRA_PACKAGE_NAME = "com.gueei.applocker.extra.package.name";
	
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, added to the current time when the unlock checkbox is ticked.
	 */
	private static final long SESSION_EXPIRE_TIME_IN_MILLI = 30 * 60 * 1000; // 30 minutes
	
	/**
	 * The first three values are dialog ids for onCreateDialog; SEND_START and SEND_END are
	 * Message.what codes for mHandler, so the two sets never meet.
	 */
	private static final int INPUT_EMAIL_ADDRESS = 0;
	private static final int OPEN_WIFI = 1;
	private static final int SURE_SEND_NEW_PASSWORD = 2;
	private static final int SEND_START = 5;
	private static final int SEND_END = 6;
	/**
	 * Used with Matcher.find(), so a valid-looking address anywhere inside the typed text is
	 * enough to pass.
	 */
	private static final String mRegex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
	/**
	 * Set only by generateRandPassword and read afterwards by the SMS text and sendmail, so each
	 * must run after generation.
	 */
	private int mNewPw;
	private LinearLayout mForget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockscreen);
		
		// Done before any other SharedFileControl call in this class, including those made later
		// from dialogs and the worker thread.
		SharedFileControl.setContext(getApplicationContext());
		mContext = getApplicationContext();
		// The network state is read once here; checkConnectivity reports this snapshot, not the
		// state at call time.
		connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);  
		networkinfo = connectivity.getActiveNetworkInfo(); 

		btn_key_zero = (Button) findViewById(R.id.btn_key_zero);
		btn_key_one = (Button) findViewById(R.id.btn_key_one);
		btn_key_two = (Button) findViewById(R.id.btn_key_two);
		btn_key_three = (Button) findViewById(R.id.btn_key_three);
		btn_key_four = (Button) findViewById(R.id.btn_key_four);
		btn_key_five = (Button) findViewById(R.id.btn_key_five);
		btn_key_six = (Button) findViewById(R.id.btn_key_six);
		btn_key_seven = (Button) findViewById(R.id.btn_key_seven);
		btn_key_eight = (Button) findViewById(R.id.btn_key_eight);
		btn_key_nine = (Button) findViewById(R.id.btn_key_nine);
		btn_key_ok = (Button) findViewById(R.id.btn_key_ok);
		btn_key_backspace = (ImageButton) findViewById(R.id.btn_key_backspace);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		// A stored preference picks whether the PIN is shown as plain digits or masked.
		if(GlobalSharedPreference.getInstance(this).getPasswordVisible()) {
			txtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		else {
			txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		btn_key_zero.setOnClickListener(listener);
		btn_key_one.setOnClickListener(listener);
		btn_key_two.setOnClickListener(listener);
		btn_key_three.setOnClickListener(listener);
		btn_key_four.setOnClickListener(listener);
		btn_key_five.setOnClickListener(listener);
		btn_key_six.setOnClickListener(listener);
		btn_key_seven.setOnClickListener(listener);
		btn_key_eight.setOnClickListener(listener);
		btn_key_nine.setOnClickListener(listener);
		btn_key_ok.setOnClickListener(listener);
		btn_key_backspace.setOnClickListener(listener);

		txtPassword.setOnTouchListener(touchListener);
		
		mForget = (LinearLayout) findViewById(R.id.forget_password_layout);
        mForget.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Fires the icon's own click handler as well, then asks whether to send a new PIN
            	// by SMS.
            	LockScreenActivity.this.findViewById(R.id.forget_password_icon).performClick();
                showDialog(SURE_SEND_NEW_PASSWORD);
            }
        });
		
		mUnlock = (CheckBox) findViewById(R.id.unlock_checkbox);
		// mIsUnlock mirrors the checkbox, so verifyPassword reads the current tick state without
		// touching the view.
		mUnlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mIsUnlock = true;
				} else {
					mIsUnlock = false;
				}
			}
			
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The lock screen finishes whenever it stops being visible, so a half-typed PIN never
		// survives leaving it.
		finish();
	}


	/**
	 * One shared listener dispatches on the view id: digits append, OK verifies, and backspace
	 * sends a DEL key event.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_key_zero:
				btnNumClick(0);
				break;
			case R.id.btn_key_one:
				btnNumClick(1);
				break;
			case R.id.btn_key_two:
				btnNumClick(2);
				break;
			case R.id.btn_key_three:
				btnNumClick(3);
				break;
			case R.id.btn_key_four:
				btnNumClick(4);
				break;
			case R.id.btn_key_five:
				btnNumClick(5);
				break;
			case R.id.btn_key_six:
				btnNumClick(6);
				break;
			case R.id.btn_key_seven:
				btnNumClick(7);
				break;
			case R.id.btn_key_eight:
				btnNumClick(8);
				break;
			case R.id.btn_key_nine:
				btnNumClick(9);
				break;
			case R.id.btn_key_ok:
				verifyPassword();
				break;
			case R.id.btn_key_backspace:
				// DEL removes the character before the cursor; touchListener keeps the cursor at
				// the end, so this removes the last digit.
				txtPassword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Appends the digit of a pressed NumberPad button to the password field
	 */
	private void btnNumClick(int btnVal) {
		txtPassword.append(Integer.toString(btnVal));
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Setting TYPE_NULL for the duration of the native handler stops the standard keyboard
			// from opening, while the field still receives the touch.
			int inType = txtPassword.getInputType(); // Backup the input type
			txtPassword.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
			txtPassword.onTouchEvent(event); // Call native handler
			txtPassword.setInputType(inType); // Restore input type
			// Puts the cursor back at the end after the touch may have moved it, so backspace
			// keeps deleting the newest digit.
			txtPassword.setSelection(txtPassword.getText().length());
			return true; // Consume touch event
		}
	};

	private void verifyPassword() {
		// An exact string comparison with the stored PIN; an empty entry matches only if the
		// stored value is empty.
		boolean verified = txtPassword.getText().toString().equals(
				GlobalSharedPreference.getInstance(this).getPassword());

		if (verified) {
			if(mIsUnlock) {
				// The expiry is set only when the checkbox is ticked; without it only the unlocked
				// flag below is set.
				ParentalControlApp.setSessionExpireTimestamp(System.currentTimeMillis() + SESSION_EXPIRE_TIME_IN_MILLI);
			}
			ParentalControlApp.setIsOurAppUnlocked(true);
			// CLEAR_TOP reuses an existing MainActivity in the task and removes anything above it.
			startActivity(new Intent(this, MainActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		}
		else {
			// A wrong PIN attaches the shake animation and clears the field for a fresh attempt.
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			txtPassword.setAnimation(shake);
			txtPassword.setText("");
		}
	}

    @Override
    public void onBackPressed() {
		exitLockScreen();
	}

	void exitLockScreen(){
		Intent intent = new Intent();
		// Back goes to the home screen instead of the screen underneath, so the lock cannot be
		// skipped with back.
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	private ConnectivityManager connectivity = null;  
	private NetworkInfo networkinfo = null;
	
	/**
	 * Returns true only when the snapshot exists and is both available and connected; a null
	 * snapshot falls through to the final false.
	 */
	public boolean checkConnectivity()  
     {  
         if (null == networkinfo)  
         {             
         }  
         else if (!networkinfo.isAvailable() || !networkinfo.isConnected())  
         {  
          return false;  
         }
         else  
          return true;  
         
         return false;  
     } 
	
	private Context mContext;
    /**
     * Uses the legacy managed-dialog API: the activity calls this once per id and reuses the
     * dialog on later showDialog calls; an unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater = null;
        View layout;
        EditText input_mail;

        switch(id) {
        case INPUT_EMAIL_ADDRESS:
            inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.input_mail, null);
            input_mail = (EditText) layout.findViewById(R.id.input_mail);
            dialog = new AlertDialog.Builder(LockScreenActivity.this)
                .setTitle(getResources().getString(R.string.input_email_address))
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String emailAddr = input_mail.getText().toString();
                        Pattern p = Pattern.compile(mRegex);
                        Matcher m = p.matcher(emailAddr);
                        // Empty text or text with no address-like part gives a toast and nothing
                        // is saved or sent.
                        if (emailAddr == null || emailAddr.equals("") || !m.find()) 
                        {
                            Toast.makeText(getApplicationContext(), R.string.invalid_email, Toast.LENGTH_LONG).show();  
                        }
                        else
                        {
                            SharedFileControl.setEmailAddress(emailAddr);
                            Toast.makeText(getApplicationContext(), "新密码已发送至家长邮箱，请查收", Toast.LENGTH_LONG).show();
                            // Mailing runs on a worker thread because network I/O may not run on
                            // the main thread; RequestThread also generates the new PIN.
                            new Thread(new RequestThread(mHandler)).start(); 
                        }
                    }
                })
                .create();
            break;
        case OPEN_WIFI:
            dialog=new AlertDialog.Builder(LockScreenActivity.this)
                .setTitle("网络未开启")
                .setMessage("没有可以使用的网络,无法将新密码发送至您的邮箱，是否打开网络？")
                .setPositiveButton("好", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the settings screen opens; RequestThread clears
                        // it again after a mail attempt.
                        SharedFileControl.setOpenSetting(true);
						Intent intent2 = new Intent(Intent.ACTION_MAIN,null);
						intent2.addCategory(Intent.CATEGORY_LAUNCHER);
						ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
						intent2.setComponent(cn);
						// NEW_TASK opens the system Wi-Fi settings in their own task, apart from
						// the lock screen.
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LockScreenActivity.this.startActivity(intent2);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
				   }
				}).
				create();
			break;
        case SURE_SEND_NEW_PASSWORD:
            dialog=new AlertDialog.Builder(LockScreenActivity.this)
			    .setTitle("忘记密码")
			    .setMessage(forgetPasswordMessage)
			
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

				    public void onClick(DialogInterface dialog, int whichButton) {
                        // generate a new password and send it to the parent's phone by SMS
                    	Toast.makeText(mContext, getResources().getString(R.string.send_report_toast),
								Toast.LENGTH_LONG).show();
						SmsManager sms = SmsManager.getDefault();
						
						// The old PIN is kept first because generateRandPassword saves the new one
						// immediately, before the SMS is tried.
						String oldPassword = GlobalSharedPreference.getInstance(mContext).getPassword();
						generateRandPassword();
						
						try {
							// The destination is the number stored in SharedFileControl; mNewPw is
							// appended as an int, so it always has four digits.
							sms.sendTextMessage(SharedFileControl.getPhoneNumber(), null, "家长控制新密码是：" + mNewPw + "请妥善保管", null, null);
							Log.e(TAG, "send message");
						} catch (RuntimeException e) {
							// not sent (no number stored, or no SMS here): the old password stays
							GlobalSharedPreference.getInstance(mContext).savePassword(oldPassword);
						}
                    }
			     })  
			
			    .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
			
			    	public void onClick(DialogInterface dialog, int whichButton) {  
			    	}  
		        })
				.create();
		    break;
        default:
        }

        return dialog;
	}




	/**
	 * Builds a PIN digit by digit, with the digit for 10^i at step i, and saves it at once as the
	 * current password. Steps 0 to 2 allow any digit, while step 3, the thousands place, redraws
	 * until nonzero, so the result is always 1000 to 9999. Example: draws 7, 0, 2, then 5 give 7 +
	 * 0 + 200 + 5000 = 5207.
	 */
	private void generateRandPassword(){
		int pw = 0;
		Random rand = new SecureRandom();
		for(int i = 0; i < 4; i ++){
			if(i == 3){
				int tmp = 0;
				do{
					tmp = rand.nextInt(10);
				}while(tmp == 0);
				// Math.pow returns a double; the compound += narrows the sum back to int.
				pw += Math.pow(10, i) * tmp;
			}else{
				pw += Math.pow(10, i) * rand.nextInt(10);
			}
		}
		Log.e("test", "new password generated");
		mNewPw = pw;
		GlobalSharedPreference.getInstance(getApplicationContext()).savePassword(String.valueOf(mNewPw));
	}
	
	
	
	private String forgetPasswordMessage = 	"确定发送新密码至家长手机吗？";

	/**
	 * Created during construction on the main thread, so messages from RequestThread are handled
	 * there; both codes currently do nothing.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SEND_START:
				break;
			case SEND_END:
				break;
			}
		}
	};


    /**
     * Runs off the main thread: it signals start, makes and saves a new PIN, mails it, clears the
     * open-setting flag, then signals the end. The PIN is already replaced before sendmail, so a
     * failed mail still leaves the new PIN in place.
     */
    public class RequestThread implements Runnable {
        private Handler mHandler = null;

		/**
		 * Generates a new password and mails it, reporting start and end to the handler
		 * */
		public RequestThread(Handler pHandler) {
			// A null handler is allowed; run() then skips both notifications.
			mHandler = pHandler;
		}
			
		@Override
		public void run() {
			if (mHandler != null) mHandler.sendEmptyMessage(SEND_START);	
	               
			generateRandPassword();
			sendmail();
	 
			SharedFileControl.setOpenSetting(false);
			if (mHandler != null) mHandler.sendEmptyMessage(SEND_END);
		}
	}

	/**
	 * Mails the current mNewPw to the address saved by the email dialog; any failure is only
	 * logged.
	 */
	private void sendmail() {
		try {
			MailSender sender = new MailSender("sender@mail.example");  
			sender.sendMail("家长控制新密码", "新密码是："+ mNewPw + "\n", "sender@mail.example",SharedFileControl.getEmailAddress());  
		} catch (Exception e) {   
			Log.e("SendMail", e.getMessage(), e);
		} 
	}
}
