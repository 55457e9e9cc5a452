/*
 * Collects a phone number and a password, checks both, stores them and then opens MainActivity.
 * onCreate binds the layout's views and wires three buttons: one shows an explanatory dialog, one
 * opens the system phone-contact picker, and one validates the form. A picked contact comes back
 * through onActivityResult, which looks up that row's number and writes it into the phone field.
 * Validation then reads the field as if it had been typed. SharedFileControl gets this activity as
 * its context before any of its setters run.
 */
package com.pelsavio.parentalcontrol.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.GlobalSharedPreference;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewLoginActivity extends Activity {
    
    private static final String TAG = "NewLoginActivity";
    
    private Activity mAc;
    private EditText mPassword;
    private EditText mRepeatPassword;
    private EditText mPhoneNumber;
    private Button mOpen;
    private Button mContact;
    private Button mintroduce;
    
    /**
     * Passed to startActivityForResult and matched again in onActivityResult to recognise the
     * contact picker's reply.
     */
    private final int REQUEST_CONTACT = 1;
    /**
     * Used with find(), so a single digit anywhere is enough: "abc1" passes and "abcd" fails.
     */
    private static final String mRegex_num = "[0-9]";
    /**
     * Accepts 11 digits split 3-3-5. The first group may sit in parentheses, and each split may be
     * a dash or a space, so "(123) 456-78901" matches.
     */
    private static final String expression_r_r = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";
    /**
     * Same shape split 3-4-4, such as "123 4567 8901"; a bare "12345678901" matches both patterns.
     */
    private static final String expression_r_r2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";
    
    private String password;
    private String phone_num = "";
    private String re_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_login);
        // Must run before the open button's handler calls SharedFileControl's setters.
        SharedFileControl.setContext(this);
        
        mAc = this;
        mintroduce = (Button) findViewById(R.id.introduce_pw);
        mPhoneNumber = (EditText) findViewById(R.id.login_phone_num);
        mPassword = (EditText) findViewById(R.id.login_password);
        mRepeatPassword = (EditText) findViewById(R.id.repeat_login_password);
        mContact = (Button) findViewById(R.id.goto_contact_list);
        
        mintroduce.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(mAc).setTitle(getResources().getString(R.string.myown_titel)).setMessage(getResources().getString(R.string.introduce_message)).setPositiveButton(getResources().getString(R.string.sure), null).create().show();
            }
        });
        
        mContact.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, REQUEST_CONTACT);
            }
        });
        
        mOpen = (Button) findViewById(R.id.open_parental_control);
        mOpen.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                
                // Read at click time, so a number filled in by the contact picker goes through the
                // same checks as a typed one.
                phone_num = mPhoneNumber.getText().toString();
                Pattern p1 = Pattern.compile(expression_r_r);  
                Matcher m1 = p1.matcher(phone_num);
                Pattern p2 = Pattern.compile(expression_r_r2);
                Matcher m2 = p2.matcher(phone_num);
                // the number is accepted in either of the two layouts
                if(TextUtils.isEmpty(phone_num) || (!m1.matches() && !m2.matches())) {
                    Toast.makeText(getApplication(), R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
                    return;
                }
                
                password = mPassword.getText().toString();
                re_password = mRepeatPassword.getText().toString();
                Pattern pattern = Pattern.compile(mRegex_num);
                Matcher matcher = pattern.matcher(password);
                // Both length bounds are inclusive, so 4 to 10 characters are allowed: "ab12"
                // passes while "abc" fails.
                if( TextUtils.isEmpty(password) || !matcher.find() || password.length() < 4 || password.length() > 10) {
                    Toast.makeText(getApplication(), R.string.invalid_password, Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Compared only after the first password passed its checks, so this toast appears
                // only for a missing or mismatched repeat.
                if(TextUtils.isEmpty(re_password) || !re_password.equals(password)) {
                    Toast.makeText(getApplication(), R.string.wrong_repeat_password, Toast.LENGTH_LONG).show();
                    return;
                }
                // Nothing is stored until all three checks pass, so a rejected form leaves earlier
                // saved values untouched.
                SharedFileControl.setPhoneNumber(phone_num);
                GlobalSharedPreference.getInstance(getApplication()).savePassword(password);
                
                // Cleared only after the number and password are stored.
                SharedFileControl.setIsFirstUse(false);
                startActivity(new Intent(getApplication(), MainActivity.class));
                // Finishing removes this screen from the back stack, so pressing back in
                // MainActivity does not return here.
                finish();
            }
        });
    }
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // A cancelled picker returns a result other than RESULT_OK, which leaves the phone field
        // as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CONTACT:
                    if (data != null) {
                    String phone_number = "";   
                    Cursor cursor = null;
                    try{
                        Uri result = data.getData();
                        // The last segment of the returned URI is used as the Phone row's _ID, and
                        // only that row's number column is queried.
                        String id = result.getLastPathSegment();
                        cursor = getContentResolver().query(Phone.CONTENT_URI,
                                new String[] {Phone.NUMBER}, Phone._ID + "=?",
                                new String[] {id}, null
                                );
                        if(cursor != null) {
                            // When no row matches, phone_number stays "", which later clears the
                            // phone field.
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                phone_number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                            }
                            cursor.close();
                        }
                    } finally{
                        // drop the "+86" country prefix and the space after it, if any
                        if (phone_number.startsWith("+86")) {
                            // For example, "+86 12345678901" becomes "12345678901". No other
                            // reformatting is done, so a number with other separators must still
                            // fit the patterns above.
                            phone_number = phone_number.substring(3).trim();
                        } 
                        // Runs in finally, so the field is updated even if the lookup throws.
                        mPhoneNumber.setText(phone_number);
                        }
                    } else {
                        Log.e(TAG,"error no data");
                    }
                    break;
                default:
                    Log.e(TAG,"error no data");
                    break;
            }
        }
    }
}
