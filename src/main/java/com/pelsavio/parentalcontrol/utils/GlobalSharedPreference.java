/*
 * Caches the app's settings in fields and serves them through getters from one shared instance.
 * The default preferences hold user settings (log limits, password, relock timeout, clear-log
 * confirmation) and are re-read in full through the registered change listener. The private
 * SHARED_PREFERENCE_FILE holds the run-once flag, last-run version code and last-run time; it is
 * read once at construction and afterwards kept current only by the setters here.
 */
package com.pelsavio.parentalcontrol.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GlobalSharedPreference implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences mPref;
    private SharedPreferences mInternalPref;
    
    /**
     * The only single instance class
     */
    private static GlobalSharedPreference mInstance = null;
    
    private GlobalSharedPreference(Context context) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);

        mInternalPref =
        		context.getSharedPreferences(
                        GlobalConstants.SHARED_PREFERENCE_FILE,
                                Context.MODE_PRIVATE);
        // The listener is registered before the first load; the instance stays reachable through
        // the static field, so the registration is not lost.
        mPref.registerOnSharedPreferenceChangeListener(this);
        
        reloadExternalPreferences();
        reloadInternalPreferences(context);
    }
    
    /**
     * Get the only one instance
     * 
     * @param context Context
     * @return Preference
     */
    public static GlobalSharedPreference getInstance(Context context) {
        // The first call builds the instance with its context; later calls return that same object
        // and ignore the context they pass.
        if (null == mInstance) {
            mInstance = new GlobalSharedPreference(context);
        }
        
        return mInstance;
    }

    private boolean mPasswordVisible;
    private int mRelockTimeout;
    private int mMaxSMSLog;
    private int mMaxCallLog;
    private String mPassword;
    private boolean mClearLogConfirm;
    private boolean mRunOnce;
    private long mLastRunVersionCode;
    private long mLastRunTime;

    /**
     * Absent keys give false and 0, the values a first run reports.
     */
    private void reloadInternalPreferences(Context context) {
    	mRunOnce = mInternalPref.getBoolean(
    			GlobalConstants.SP_KEY_RUN_ONCE, false);
    	mLastRunVersionCode = mInternalPref.getLong(
    			GlobalConstants.SP_KEY_VERSION_CODE, 0);
    	mLastRunTime = mInternalPref.getLong(
    			GlobalConstants.SP_KEY_LASTRUN_TIME, 0);
    }
    
    private void reloadExternalPreferences() {
        // Unlike the relock timeout below, no exception is caught here, so a non-numeric stored
        // value makes parseInt throw NumberFormatException out of the constructor or the listener.
        mMaxCallLog = Integer.parseInt(mPref.getString(
        		GlobalConstants.SP_KEY_MAX_CALLLOG,
        		GlobalConstants.SP_VAL_DEFAULT_MAX_CALLLOG));
        mMaxSMSLog = Integer.parseInt(mPref.getString(
        		GlobalConstants.SP_KEY_MAX_SMSLOG,
        		GlobalConstants.SP_VAL_DEFAULT_MAX_SMSLOG));
        mPassword = mPref.getString(
        		GlobalConstants.SP_KEY_PASSWORD,
        		GlobalConstants.SP_VAL_DEFAULT_PASSWORD);
        mPasswordVisible = mPref.getBoolean(
        		GlobalConstants.SP_KEY_PASSWORD_ISVISIBLE, false);
        mClearLogConfirm = mPref.getBoolean(
        		GlobalConstants.SP_KEY_CLEARLOG_CONFIRMATION, true);

        // Examples: policy on and timeout "30" gives 30; policy on with no timeout stored gives
        // "-1", so -1; policy on with "abc" is caught and gives -1; policy off gives -1 whatever
        // is stored.
        boolean isReLockAvaibled = mPref.getBoolean(
        		GlobalConstants.SP_KEY_RELOCK_POLICY, true);
        if (isReLockAvaibled) {
            try {
                mRelockTimeout = Integer.parseInt(mPref.getString(
                		GlobalConstants.SP_KEY_RELOCK_TIMEOUT, "-1"));
            } catch (Exception e) {
                mRelockTimeout = -1;
            }
        } else {
            mRelockTimeout = -1;
        }
    }
    
    public boolean getPasswordVisible() {
        return mPasswordVisible;
    }

    public int getRelockTimeout() {
        return mRelockTimeout;
    }

    public int getMaxCallLog() {
        return mMaxCallLog;
    }
    
    public int getMaxSMSLog() {
        return mMaxSMSLog;
    }
    
    public String getPassword() {
        return mPassword;
    }

    public boolean getClearLogConfirm() {
        return mClearLogConfirm;
    }    
    
    /**
     * The field is set before the commit; the commit fires onSharedPreferenceChanged, which
     * reloads and reads back the same value.
     */
    public void savePassword(String password) {
    	mPassword = password;
        mPref.edit().putString(GlobalConstants.SP_KEY_PASSWORD, password)
        	.commit();
    }

    /**
     * Every external value is reloaded whatever key changed; the internal store has no listener,
     * so its fields change only through the setters below.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	reloadExternalPreferences();
    }
    
    public boolean getRunOnce() {
    	return mRunOnce;
    }
    
    /**
     * The flag can only be set to true here; this class offers no way to clear it.
     */
    public void setRunOnce() {
    	mRunOnce = true;
    	mInternalPref.edit().putBoolean(
    			GlobalConstants.SP_KEY_RUN_ONCE, true).commit();
    }
    
    public long getLastRunVersionCode() {
    	return mLastRunVersionCode;
    }
    
    /**
     * The value is committed synchronously before the cached field is updated.
     */
    public void setLastRunVersionCode(long lrvCode) {
    	mInternalPref.edit().putLong(
    			GlobalConstants.SP_KEY_VERSION_CODE, lrvCode).commit();
    	mLastRunVersionCode = lrvCode;
    }

    public long getLastRunTime() {
    	return mLastRunTime;
    }
    
    public void setLastRunTime(long lrTime) {
    	mInternalPref.edit().putLong(
    			GlobalConstants.SP_KEY_LASTRUN_TIME, lrTime).commit();
    	mLastRunTime = lrTime;
    }    
}
