package com.pelsavio.parentalcontrol.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Static facade over the app's default SharedPreferences. Every setter writes one key and commits
 * at once, so a value is on disk before the setter returns. No getter or setter works until init
 * has run.
 */
public class SharedFileControl {
		private static final String TAG = SharedFileControl.class.getSimpleName();
		private static Context sContext ;
		private static SharedPreferences sSharedPreferences;
		/**
		 * The key strings below are what is stored on the device, not just names. Changing one,
		 * even its spelling as in "frist_use" or "sent_report_frequnecy", makes earlier stored
		 * values unreachable, and the getter falls back to its default.
		 */
		public static final String FRIST_USE = "frist_use";
		public static final String IS_PHONE = "is_phone";
		public static final String EMAIL_ADDRESS = "emailAddr";
		public static final String LAST_SENT_EMAIL_TIME = "last_sent_email_time";
		public static final String IS_SENT_CALL = "isSentCall";
		public static final String IS_SENT_MESSAGE = "isSentMessage";
		public static final String READ_TUTORIAL = "read_tutorial";
		public static final String HAS_DROP_DOWN = "has_drop_down";
		public static final String IS_FIRST_USE_BROWSER_HISTORY = "is_first_use_browser_history";
		public static final String IS_FIRST_USE_CALL_HISTORY = "is_first_use_call_history";
		public static final String IS_FIRST_USE_SMS_HISTORY = "is_first_use_sms_history";
		public static final String IS_SENT_WEB_VIEW = "isWebView";
		public static final String PHONE_NUMBER = "phone_number";
		public static final String CLASS_SWITCH = "class_switch";
		public static String SAFETY_SWITCH = "safety_switch";
		public static final String SLEEP_SWITCH = "sleep_switch";
		public static String MODE_SETTING_TUTORIAL = "mode_setting_tutorial";
		public static final String CHOOSE_DAY = "choose_day";
		public static final String MORNING_CHECKBOX = "morning_checkbox";
		public static final String AFTERNOON_CHECKBOX = "afternoon_checkbox";
		public static final String EVENING_CHECKBOX = "evening_checkbox";
		public static final String MORNING_TIME_FROM = "morning_time_from";
		public static final String MORNING_TIME_TO = "morning_time_to";
		public static final String AFTERNOON_TIME_FROM = "afternoon_time_from";
		public static final String AFTERNOON_TIME_TO = "afternoon_time_to";
		public static final String EVENING_TIME_FROM = "evening_time_from";
		public static final String EVENING_TIME_TO = "evening_time_to";
		public static final String HALF_HOUR_UNLOCK = "half_hour_unlock";
		public static final String SLEEP_FROM = "sleep_from";
		public static final String SLEEP_TO = "sleep_to";
		public static final String IS_CHANGE_PASSWORD = "is_change_password" ;
		public static final String LAST_UNLOCK_TIME = "last_unlock_time";
		public static final String LAST_RINGER_MODE = "last_ringer_mode";
		public static final String HAS_RESET_RINGER_MODE = "has_reset_ringer_mode";
		public static final String HAS_STORE_RINGER_MODE = "has_store_ringer_mode";
		public static final String HAS_OPEN_CLASS_MODE = "has_open_class_mode";
		public static final String HAS_CLOSE_CLASS_MODE = "has_close_class_mode";
		public static final String SENSITIVE_VALUE = "sensitive_value";
		public static final String OPEN_SETTING = "open_setting";
		public static final String SENT_REPORT_FREQUENCY = "sent_report_frequnecy";
		private final static String PKG_LIST_DELIMITER = ";";
		public static final String SHOW_USER_APP_LIST_IN_LAUNCHER = "show_user_app_list_in_luncher";
		/**
		 * init this SharedFileControl.
		 * 
		 * @param ctx The Context which this SharedFileControl creates from.
		 */
		public static void init(Context ctx) {
			sContext = ctx;
			// This must run before any other method. Until then sSharedPreferences is null and
			// every getter or setter throws NullPointerException. The default preferences file is
			// the same one PreferenceManager-based settings screens use, so keys here share a
			// namespace with them.
			sSharedPreferences=PreferenceManager.getDefaultSharedPreferences(sContext);
		}
		
		public static void setContext(Context context) {
			init(context);
		}
		
		/**
		 * Get this first use flag.
		 * @return <code>true</code> if this application is used for the first time,
		 * <code>false</code> if not. 
		 */
		public static boolean getIsFirstUse() {
			// This defaults to true, so a fresh install, or one whose data was cleared, reports
			// first use until setIsFirstUse(false) is committed.
			return sSharedPreferences.getBoolean(FRIST_USE, true);
		}
		
		/**
		 * Set this first use flag.
		 * 
		 * @param isFirstUse <code>true</code> if this application is used for the first time,
		 * <code>false</code> if not. 
		 */
		public static void setIsFirstUse(boolean isFirstUse) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(FRIST_USE, isFirstUse); 
			// commit writes synchronously and returns whether it succeeded. That result is
			// discarded here and in every other setter, so a failed write goes unreported.
			editor.commit(); 
		}
		
		/**
		 * Get the is phone flag.
		 * @return <code>true</code> if this application can do the phone function,
		 * <code>false</code> if not. 
		 */
		public static boolean getIsPhone() { 
			// This defaults to true when the flag was never written.
			return sSharedPreferences.getBoolean(IS_PHONE, true);
		}
		
		/**
		 * Set the is phone flag.
		 * 
		 * @param isPhone <code>true</code> if this application can do the phone function,
		 * <code>false</code> if not. 
		 */
		public static void setIsPhone(boolean isPhone) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(IS_PHONE, isPhone); 
			editor.commit(); 
		}
		
		/**
		 * Get the is first use the sms history  flag.
		 * @return <code>true</code> if this application is the first to use sms history,
		 * <code>false</code> if not. 
		 */
		public static boolean getIsFirstUseSmsHisttory() {
			// The first-use history flags default to true until explicitly cleared.
			return sSharedPreferences.getBoolean(IS_FIRST_USE_SMS_HISTORY, true);
		}
		
		/**
		 * Set the is first use the sms history flag.
		 * 
		 * @param isFirstUse <code>true</code> if this application is the first to use the sms history,
		 * <code>false</code> if not. 
		 */
		public static void setIsFirstUseSmsHisttory(boolean isFirstUse) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(IS_FIRST_USE_SMS_HISTORY, isFirstUse); 
			editor.commit(); 
		}
		
		/**
		 * Get the is first use the call history  flag.
		 * @return <code>true</code> if this application is the first to use call history,
		 * <code>false</code> if not. 
		 */
		public static boolean getIsFirstUseCallHisttory() {
			return sSharedPreferences.getBoolean(IS_FIRST_USE_CALL_HISTORY, true);
		}

		/**
		 * Set the is first use the call history  flag.
		 * @param isFirstUse <code>true</code> if this application is the first to use call history,
		 * <code>false</code> if not. 
		 */
		public static void setIsFirstUseCallHisttory(boolean isFirstUse) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(IS_FIRST_USE_CALL_HISTORY, isFirstUse); 
			editor.commit(); 
		}
		
		/**
		 * Get the is first use the Browser  history  flag.
		 * @return <code>true</code> if this application is the first to use Browser history,
		 * <code>false</code> if not. 
		 */
		public static boolean getIsFirstUseBrowserHisttory() {
			return sSharedPreferences.getBoolean(IS_FIRST_USE_BROWSER_HISTORY, true);
		}
			
		/**
		 * Set the is first use the Browser history  flag.
		 * @param isFirstUse <code>true</code> if this application is the first to use Browser history,
		 * <code>false</code> if not. 
		 */
		public static void setIsFirstUseBrowserHisttory(boolean isFirstUse) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(IS_FIRST_USE_BROWSER_HISTORY, isFirstUse); 
			editor.commit(); 
		}
		
		public static boolean getClassSwitch() {
			// The class, sleep and safety switches all default to off.
			return sSharedPreferences.getBoolean(CLASS_SWITCH, false);
		}
			
		public static void setClassSwitch(boolean check) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(CLASS_SWITCH, check); 
			editor.commit(); 
		}
		
		public static boolean getSleepSwitch() {
			return sSharedPreferences.getBoolean(SLEEP_SWITCH, false);
		}
			
		public static void setSleepSwitch(boolean check) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(SLEEP_SWITCH, check); 
			editor.commit(); 
		}
		
		public static boolean getSafetySwitch() {
			return sSharedPreferences.getBoolean(SAFETY_SWITCH, false);
		}
			
		public static void setSafetySwitch(boolean check) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(SAFETY_SWITCH, check); 
			editor.commit(); 
		}
		
		public static String getChooseDay() {
			// The value holds seven semicolon-separated booleans, one per day. Callers parsing it
			// depend on that count and order. The default marks the first and last entries false
			// and the five between true.
			return sSharedPreferences.getString(CHOOSE_DAY, "false;true;true;true;true;true;false");
		}
			
		public static void setChooseDay(String days) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putString(CHOOSE_DAY, days); 
			editor.commit(); 
		}
		
		public static boolean getMorningCheckbox() {
			// The morning and afternoon periods default to enabled and the evening period to
			// disabled. The three periods are independent keys.
			return sSharedPreferences.getBoolean(MORNING_CHECKBOX, true);
		}
			
		public static void setMorningCheckbox(boolean check) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(MORNING_CHECKBOX, check); 
			editor.commit(); 
		}
		
		public static boolean getAfternoonCheckbox() {
			return sSharedPreferences.getBoolean(AFTERNOON_CHECKBOX, true);
		}
			
		public static void setAfternoonCheckbox(boolean check) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(AFTERNOON_CHECKBOX, check); 
			editor.commit(); 
		}
		
		public static boolean getEveningCheckbox() {
			return sSharedPreferences.getBoolean(EVENING_CHECKBOX, false);
		}
			
		public static void setEveningCheckbox(boolean check) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(EVENING_CHECKBOX, check); 
			editor.commit(); 
		}
		
		public static String getMorningTimeFrom() {
			// Times are kept as "H:mm" strings with an unpadded hour, such as "8:00". Nothing here
			// checks the format, so a setter stores whatever string it gets.
			return sSharedPreferences.getString(MORNING_TIME_FROM, "8:00");
		}
			
		public static void setMorningTimeFrom(String time) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putString(MORNING_TIME_FROM, time); 
			editor.commit(); 
		}
		
		public static String getMorningTimeTo() {
			return sSharedPreferences.getString(MORNING_TIME_TO, "11:30");
		}
			
		public static void setMorningTimeTo(String time) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putString(MORNING_TIME_TO, time); 
			editor.commit(); 
		}
		
		public static String getAfternoonTimeFrom() {
			return sSharedPreferences.getString(AFTERNOON_TIME_FROM, "14:00");
		}
			
		public static void setAfternoonTimeFrom(String time) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putString(AFTERNOON_TIME_FROM, time); 
			editor.commit(); 
		}
		
		public static String getAfternoongTimeTo() {
			return sSharedPreferences.getString(AFTERNOON_TIME_TO, "17:30");
		}
		
		public static void setAfternoonTimeTo(String time) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putString(AFTERNOON_TIME_TO, time); 
			editor.commit(); 
		}
		
		public static String getEveningTimeFrom() {
			return sSharedPreferences.getString(EVENING_TIME_FROM, "18:30");
		}
		
		public static void setEveningTimeFrom(String time) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putString(EVENING_TIME_FROM, time); 
			editor.commit(); 
		}
		
		public static String getEveningTimeTo() {
			return sSharedPreferences.getString(EVENING_TIME_TO, "21:30");
		}
		
		public static void setEveningTimeTo(String time) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putString(EVENING_TIME_TO, time); 
			editor.commit(); 
		}
		
		public static String getSleepFrom() {
			// The default sleep window starts at 22:00 and ends at 6:30 the next day. Readers
			// comparing "from" against "to" must allow "to" to be earlier than "from".
			return sSharedPreferences.getString(SLEEP_FROM, "22:00");
		}
		
		public static void setSleepFrom(String time) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putString(SLEEP_FROM, time); 
			editor.commit(); 
		}
		
		public static String getSleepTo() {
			// The default "6:30" is earlier than the default sleep start, because the window wraps
			// past midnight.
			return sSharedPreferences.getString(SLEEP_TO, "6:30");
		}
		
		public static void setSleepTo(String time) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putString(SLEEP_TO, time); 
			editor.commit(); 
		}
		
		/**
		 * Get the time the report was last sent.
		 * @return the last sent time, or <code>0</code> if none is stored.
		 */
		public static long getLastSentEmailTime() { 				
			// 0 is returned when no send has been recorded, so a caller comparing elapsed time
			// treats the first run as long overdue.
			return sSharedPreferences.getLong(LAST_SENT_EMAIL_TIME, 0); 
		}

	/**
		 * Set the time the report was last sent.
		 * @param time The last sent time.
		 */
		public static void setLastSentEmailTime(long time) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putLong(LAST_SENT_EMAIL_TIME, time); 
			editor.commit(); 
		}
		
		/**
		 * Get the admin E-mail address.
		 * @return the stored E-mail address, or an empty string if none.
		 */
		public static String getEmailAddress() { 				
			// The empty string, not null, marks "no address stored".
			return sSharedPreferences.getString(EMAIL_ADDRESS, ""); 
		}

	/**
		 * Set the admin E-mail address.
		 * @param address E-mail address.
		 */
		public static void setEmailAddress(String address) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putString(EMAIL_ADDRESS, address); 
			editor.commit(); 
		}
		
		/**
		 * Get the send phone number.
		 * @return the stored phone number, or an empty string if none.
		 */
		public static String getPhoneNumber() { 				
			// The empty string, not null, marks "no number stored".
			return sSharedPreferences.getString(PHONE_NUMBER, ""); 
		}

	/**
		 * Set the send phone number.
		 * @param phone_num The phone number.
		 */
		public static void setPhoneNumber(String phone_num) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putString(PHONE_NUMBER, phone_num); 
			editor.commit(); 
		}
		
		/**
		 * Get the send E-mail frequency(days).
		 * @return the frequency in days, <code>7</code> by default.
		 */
		public static int getSentReportFrequency() { 				
			// Seven days is the default when nothing is stored. The setter stores any int without
			// a range check, including zero or negative values.
			return sSharedPreferences.getInt(SENT_REPORT_FREQUENCY, 7); 
		}

	/**
		 * Set the  the send E-mail frequency(days).
		 * @param days The days.
		 */
		public static void setSentReportFrequency(int days) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putInt(SENT_REPORT_FREQUENCY, days); 
			editor.commit(); 
		}
		
		/**
		 * Get the send call history flag.
		 * @return <code>true</code> if the call history is sent,
		 * <code>false</code> if not. 
		 */
		public static boolean getIsSentCall() { 				
			// The sent-history flags default to true, so call, message and web history are
			// included until turned off.
			return sSharedPreferences.getBoolean(IS_SENT_CALL, true); 
		}

	/**
		 * Set the send call history flag.
		 * @param is_sent <code>true</code> if the call history is sent,
		 * <code>false</code> if not. 
		 */
		public static void setIsSentCall(boolean is_sent) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(IS_SENT_CALL, is_sent); 
			editor.commit(); 
		}
		
		/**
		 * Get the has drop down flag.
		 */
		public static boolean getHasDropDown() { 				
			return sSharedPreferences.getBoolean(HAS_DROP_DOWN, false); 
		}

	/**
		 * Set the has drop down flag.
		 */
		public static void setHasDropDown(boolean hasDropDown) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(HAS_DROP_DOWN, hasDropDown); 
			editor.commit(); 
		}
		
		/**
		 * Get the send message history flag.
		 * @return <code>true</code> if the message history is sent,
		 * <code>false</code> if not. 
		 */
		public static boolean getIsSentMessage() { 				
			return sSharedPreferences.getBoolean(IS_SENT_MESSAGE, true); 
		}

	/**
		 * Set the send message history flag.
		 * @param is_sent <code>true</code> if the message history is sent,
		 * <code>false</code> if not. 
		 */
		public static void setIsSentMessage(boolean is_sent) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(IS_SENT_MESSAGE, is_sent); 
			editor.commit(); 
		}
		
	/**
		 * Get the send web view history flag.
		 * @return <code>true</code> if the web view history is sent,
		 * <code>false</code> if not. 
		 */
		public static boolean getIsSentWebView() { 				
			return sSharedPreferences.getBoolean(IS_SENT_WEB_VIEW, true); 
		}

	/**
		 * Set the send web view history flag.
		 * @param is_sent <code>true</code> if the web view history is sent,
		 * <code>false</code> if not. 
		 */
		public static void setIsSentWebView(boolean is_sent) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			editor.putBoolean(IS_SENT_WEB_VIEW, is_sent); 
			editor.commit(); 
		}
		
		public static Boolean getIsChangePassword() {
			// The stored primitive is boxed on return. The matching setter takes a Boolean and
			// unboxes it for putBoolean, so passing null throws NullPointerException.
			return sSharedPreferences.getBoolean(IS_CHANGE_PASSWORD, false);
		}
		
		public static void setIsChangePassword(Boolean is_change_password) {
			SharedPreferences.Editor editor = sSharedPreferences.edit(); 
			// The Boolean argument is unboxed here and must not be null.
			editor.putBoolean(IS_CHANGE_PASSWORD, is_change_password); 
			editor.commit(); 
		}

	public static void setIsReadTutorial(boolean isFirstUse) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putBoolean(READ_TUTORIAL, isFirstUse); 
		editor.commit(); 
	}
	
	public static boolean getIsReadTutorial() {
		// Both tutorial flags default to false, meaning not yet read.
		return sSharedPreferences.getBoolean(READ_TUTORIAL, false);
	}

	public static void setIsReadModeSettingTutorial(boolean isFirstUse) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putBoolean(MODE_SETTING_TUTORIAL, isFirstUse); 
		editor.commit(); 
	}
	
	public static boolean getIsReadModeSettingTutorial() {
		return sSharedPreferences.getBoolean(MODE_SETTING_TUTORIAL, false);
	}

	public static void setIsHalfHourUnlock(boolean isUnlock) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putBoolean(HALF_HOUR_UNLOCK, isUnlock); 
		editor.commit(); 
	}
	
	public static boolean getIsHalfHourUnlock() {
		// This defaults to false. It is stored separately from getLastUnlockTime, and nothing here
		// keeps the two in step.
		return sSharedPreferences.getBoolean(HALF_HOUR_UNLOCK, false);
	}
	
	public static long getLastUnlockTime() {
		// 0 means no unlock time has been stored yet.
		return sSharedPreferences.getLong(LAST_UNLOCK_TIME, 0);
	}
	
	public static void setLastUnlockTime(long time) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putLong(LAST_UNLOCK_TIME, time); 
		editor.commit(); 
	}
	
	public static int getLastRingerMode() {
		// 0 is returned when no mode was stored. Callers can use getHasStoreRingerMode to tell a
		// stored value from this default.
		return sSharedPreferences.getInt(LAST_RINGER_MODE, 0);
	}
	
	public static void setLastRingerMode(int mode) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putInt(LAST_RINGER_MODE, mode); 
		editor.commit(); 
	}
	
	public static boolean getHasResetRingerMode() {
		// This defaults to true, so on a fresh install the ringer mode counts as already reset.
		return sSharedPreferences.getBoolean(HAS_RESET_RINGER_MODE, true);
	}

	public static void setHasResetRingerMode(boolean has) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putBoolean(HAS_RESET_RINGER_MODE, has); 
		editor.commit(); 
	}
	
	public static boolean getHasStoreRingerMode() {
		// This defaults to false until a ringer mode has been saved with setLastRingerMode.
		return sSharedPreferences.getBoolean(HAS_STORE_RINGER_MODE, false);
	}

	public static void setHasStoreRingerMode(boolean has) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putBoolean(HAS_STORE_RINGER_MODE, has); 
		editor.commit(); 
	}
	
	public static boolean getHasOpenClassMode() {
		return sSharedPreferences.getBoolean(HAS_OPEN_CLASS_MODE, false);
	}

	public static void setHasOpenClassMode(boolean has) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putBoolean(HAS_OPEN_CLASS_MODE, has); 
		editor.commit(); 
	}
	
	public static boolean getHasCloseClassMode() {
		return sSharedPreferences.getBoolean(HAS_CLOSE_CLASS_MODE, false);
	}

	public static void setHasCloseClassMode(boolean has) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putBoolean(HAS_CLOSE_CLASS_MODE, has); 
		editor.commit(); 
	}
	
	public static boolean getOpenSetting() {
		return sSharedPreferences.getBoolean(OPEN_SETTING, false);
	}
	
	public static void setOpenSetting(boolean open) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putBoolean(OPEN_SETTING, open); 
		editor.commit(); 
	}
	
	public static int getSensitiveValue() {
		// 60 is the default when no value has been saved. No range is enforced on write.
		return sSharedPreferences.getInt(SENSITIVE_VALUE, GlobalConstants.MEDIUM_VALUE);
	}
	
	public static void setSensitiveValue(int value) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putInt(SENSITIVE_VALUE, value); 
		editor.commit(); 
	}
	
	public static String[] getUnLockSysPkgList() {
		String unLockSysPkgList = sSharedPreferences.getString(GlobalConstants.SP_KEY_UNLOCK_SYS_PACKAGE_LIST, "");
		// The stored value is one string joined with ";". When nothing is stored, splitting ""
		// gives a one-element array holding an empty string, never an empty array. Trailing empty
		// entries are dropped by split, so "a;b;" reads back as ["a","b"].
		return unLockSysPkgList.split(PKG_LIST_DELIMITER);
	}
	
	public static void setUnLockSysPkgList(String[] pkgList) {
		// This is the inverse of getUnLockSysPkgList. For example, ["a","b"] is stored as "a;b".
		// An empty array is stored as "" and reads back as [""]. An entry that itself contains ";"
		// comes back as two entries.
		sSharedPreferences.edit().putString(GlobalConstants.SP_KEY_UNLOCK_SYS_PACKAGE_LIST, 
				TextUtils.join(PKG_LIST_DELIMITER, pkgList)).commit();
	}
	
	public static String[] getUnlockUserPkgList() {
		String unLockUserPkgList = sSharedPreferences.getString(GlobalConstants.SP_KEY_UNLOCK_USER_PACKAGE_LIST, "");
		// Same format and empty-value behaviour as getUnLockSysPkgList, under a separate key.
		return unLockUserPkgList.split(PKG_LIST_DELIMITER);
	}
	
	public static void setUnlockUserPkgList(String[] pkgList) {
		// Joined with ";" the same way, so the round trip with getUnlockUserPkgList holds only for
		// entries without ";".
		sSharedPreferences.edit().putString(GlobalConstants.SP_KEY_UNLOCK_USER_PACKAGE_LIST, 
				TextUtils.join(PKG_LIST_DELIMITER, pkgList)).commit();
	}
	
	public static String[] getShowUserPkgList() {
		String showUserPkgList = sSharedPreferences.getString(SHOW_USER_APP_LIST_IN_LAUNCHER, "");
		// The key is SHOW_USER_APP_LIST_IN_LAUNCHER. With nothing stored, this returns [""] rather
		// than an empty array.
		return showUserPkgList.split(PKG_LIST_DELIMITER);
	}
	
	public static void setShowUserPkgList(String[] pkgList) {
		// Joined with ";". Storing an empty array makes getShowUserPkgList return [""].
		sSharedPreferences.edit().putString(SHOW_USER_APP_LIST_IN_LAUNCHER, 
				TextUtils.join(PKG_LIST_DELIMITER, pkgList)).commit();
	}
	
	/*
	 * Set the state of float window.
	*/
	public static void setFloatWindowState(boolean visible) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putBoolean("FLOAT_WINDOW_STATE", visible); 
		editor.commit();
	}
	
	/*
	 * Get the state of float window.
	*/
	public static boolean getFloatWindowState() {
		// The key literals for the float window and contact flags are not in the constants above,
		// so any other code reading them must repeat the exact string.
		return sSharedPreferences.getBoolean("FLOAT_WINDOW_STATE", false);
	}
	
	/*
	 * Save the x position of float window.
	*/
	public static void setFloatWindowX(int x) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putInt("FLOAT_WINDOW_WEIGHT", x); 
		editor.commit();
	}
	
	/*
	 * Get the saved x position of float window.
	*/
	public static int getFloatWindowX() {
		// Both coordinates default to 10 when nothing is stored.
		return sSharedPreferences.getInt("FLOAT_WINDOW_WEIGHT", 10);
	}
	
	/*
	 * Save the y position of float window.
	*/
	public static void setFloatWindowY(int y) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putInt("FLOAT_WINDOW_HEIGHT", y); 
		editor.commit();
	}
	
	/*
	 * Get the saved y position of float window.
	*/
	public static int getFloatWindowY() {
		return sSharedPreferences.getInt("FLOAT_WINDOW_HEIGHT", 10);
	}

	public static void setHasShowContact(boolean yes_no) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putBoolean("HAS_SHOW_CONTACT", yes_no); 
		editor.commit();		
	}
	
	public static boolean getHasShowContact() {
		return sSharedPreferences.getBoolean("HAS_SHOW_CONTACT", false);
	}
	
	public static void setHasShowPhone(boolean yes_no) {
		SharedPreferences.Editor editor = sSharedPreferences.edit(); 
		editor.putBoolean("HAS_SHOW_PHONE", yes_no); 
		editor.commit();			
	}
	
	public static boolean getHasShowPhone() {
		return sSharedPreferences.getBoolean("HAS_SHOW_PHONE", false);
	}
}
