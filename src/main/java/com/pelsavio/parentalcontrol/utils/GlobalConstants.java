/*
 * Shared constants for the parental-control code: log tags, mode numbers, intent extra keys for
 * call, SMS and browser log entries, an outgoing-SMS action, preference keys with their default
 * values, default package lists, platform version flags, and four tables that sort numeric WTP
 * categories into groups. GlobalSharedPreference reads several of these keys and defaults, so each
 * key string and its default must stay in step with how that class reads them (string, boolean or
 * long).
 */
package com.pelsavio.parentalcontrol.utils;

public class GlobalConstants {
    public static final boolean DEVELOPER_MODE = false;

    /* LOG TAG */
    public static final String LOG_TAG = "TM_PARENTAL_CONTROL_SERVICE";
    public static final String TAG_APPLOCK = "AppLockingThread";

    /* number */
    public static final int NO_MODE_OPEN = 0;
    /**
     * The mode values 0, 1 and 2 are distinct, so a single int can record which mode is open.
     */
    public static final int CLASS_MODE_OPEN = 1;
    public static final int SLEEP_MODE_OPEN = 2;

    /** Notification id */
    public static final int NOTIFICATION_ID = 1000;
    
    /** LOG type */
    public static final int LOG_TYPE_UNKOWN = 0x00;
    /**
     * The log type codes run from 0 (unknown) to 3 and are distinct, so one int extra can carry
     * the type.
     */
    public static final int LOG_TYPE_CALL = 0x01; 
    public static final int LOG_TYPE_SMS = 0x02;
    public static final int LOG_TYPE_BROWSER = 0x03;    
    
    /** Extra key - LOG details type extra key */
    public static final String EXTRA_KEY_LOG_DETAILS_TYPE = "tm.log.details.type";
    public static final String EXTRA_KEY_LOG_PHONE_NUMBER_ID = "tm.log.phone.number.id";
    public static final String EXTRA_KEY_CONTACT_NAME = "tm.contact.name";
    
    public static final String EXTRA_KEY_lOG_TYPE = "tm.logtype";
    public static final String EXTRA_KEY_lOG_CALL_DURATION = "tm.log.call.duration";
    public static final String EXTRA_KEY_lOG_CALL_PHONENUM = "tm.log.call.phonenum";
    public static final String EXTRA_KEY_lOG_CALL_DATE = "tm.log.call.date";
    public static final String EXTRA_KEY_lOG_CALL_TYPE = "tm.log.call.type";   
    
    public static final String EXTRA_KEY_lOG_BROWSER_URL = "tm.log.browser.url";
    public static final String EXTRA_KEY_lOG_BROWSER_VISITS = "tm.log.browser.visits";
    public static final String EXTRA_KEY_lOG_BROWSER_DATE = "tm.log.browser.date";
    public static final String EXTRA_KEY_lOG_BROWSER_WTP = "tm.log.browser.wtp";

    public static final String EXTRA_KEY_lOG_SMS_MESSAGE = "tm.log.sms.mesg";
    public static final String EXTRA_KEY_lOG_SMS_PHONENUM = "tm.log.sms.phonenum";
    public static final String EXTRA_KEY_lOG_SMS_DATE = "tm.log.sms.date";
    public static final String EXTRA_KEY_lOG_SMS_TYPE = "tm.log.sms.type";
    
    
    /** SMS DETAILS - extra key */
    public static final String EXTRA_KEY_SMS_DETAILS_PARAMS_PHONENUMBER_ID = "tm.activity.sms.details.phone.id";
    public static final String EXTRA_KEY_SMS_DETAILS_PARAMS_CONTACT = "tm.activity.sms.details.phone.contact";
    public static final String EXTRA_KEY_SMS_DETAILS_PARAMS_TIMEFILTER = "tm.activity.sms.details.phone.filter";
    
    /** action */
    public static final String ACTION_NEW_OUTGOING_SMS =
            "com.pelsavio.parentalcontrol.monitor.NEW_OUTGOING_SMS";
    
    /** time */
    public static final long       MILLSECONDS_IN_ONE_DAY = 86400000L;    
    
    /** Filter Value */
    public static final int LOW_VALUE = 120;
    /**
     * Values fall from LOW_VALUE (120) through MEDIUM_VALUE (60) to HIGH_VALUE (30), so a higher
     * level has a smaller number.
     */
    public static final int MEDIUM_VALUE = 60;
    public static final int HIGH_VALUE = 30;

    /** shared-preference file */
    public static final String SHARED_PREFERENCE_FILE =
            "SHARED_PREFERENCE_FILE";
    
    /* shared preference key */
    public static final String SP_KEY_RUN_ONCE = "SP_KEY_RUN_ONCE";
    /**
     * Like SP_KEY_RUN_ONCE, the version-code and last-run-time keys live in the private
     * SHARED_PREFERENCE_FILE store rather than the default preferences, and are read as longs that
     * default to 0 when absent.
     */
    public static final String SP_KEY_VERSION_CODE = "SP_KEY_VERSION_CODE";
    public static final String SP_KEY_LASTRUN_TIME = "SP_KEY_LASTRUN_TIME";
    
    public static final String SP_KEY_UNLOCK_SYS_PACKAGE_LIST =
            "key.unlock.sys.package.list";
    
    public static final String SP_KEY_UNLOCK_USER_PACKAGE_LIST =
            "key.unlock.user.package.list";    
    
    /**
     * Read from the default preferences as a string, with SP_VAL_DEFAULT_PASSWORD as the fallback
     * when nothing has been saved.
     */
    public static final String SP_KEY_PASSWORD = "password";
    public static final String SP_KEY_PASSWORD_ISVISIBLE = "password_is_visible";
    public static final String SP_KEY_CLEARLOG_CONFIRMATION = "cl_ask_before_clear";
    /**
     * The relock policy is a boolean defaulting to true; the timeout under the next key is stored
     * as a string and parsed to an int, with -1 used when the policy is off or the text is not a
     * number.
     */
    public static final String SP_KEY_RELOCK_POLICY = "relock_policy";
    public static final String SP_KEY_RELOCK_TIMEOUT = "relock_timeout";
    public static final String SP_KEY_WHITE_LIST = "white_list";
    /**
     * Package names in this default are joined by semicolons.
     */
    public static final String SP_VAL_DEFAULT_WHITE_LIST = "com.google.android.gsf;com.android.phone";

    public static final String SP_KEY_UNLOCK_APP_LIST = "unlock_app_list";

    /**
     * The log limits are stored as strings because they are read with getString and then
     * Integer.parseInt, so the default "100" becomes the int 100.
     */
    public static final String SP_KEY_MAX_SMSLOG = "max_smslog";
    public static final String SP_VAL_DEFAULT_MAX_SMSLOG = "100";

    public static final String SP_KEY_MAX_CALLLOG = "max_calllog";
    public static final String SP_VAL_DEFAULT_MAX_CALLLOG = "200";

    public static final String SP_VAL_DEFAULT_PASSWORD = "1234";
    
    public static final String[] DEFAULT_UNLOCK_SYS_PACKAGE_LIST =
            new String[] {
                "com.android.phone",
                "com.android.camera",
                "com.android.htcdialer",
                "com.android.mms",
                "com.android.htccontacts;",
                "com.android.calendar",
                "com.android.contacts",
                "com.google.android.gsf",
                "com.htc.calendar",
                "com.htc.android.worldclock",
                "com.sec.android.app.clockpackage;",
                "com.sec.android.app.camera"
            };    

    /**
     * Empty arrays rather than null, so callers can loop over them without a null check.
     */
    public static final String[] DEFAULT_UNLOCK_USER_PACKAGE_LIST =
            new String[] { };      
    
    public static final String[] ALWAYS_LOCK_PACKAGE_LIST =
	        new String[] { };    
    
    
    public static final String SP_KEY_LOCKED_SYS_APPLICATION_LIST =
            "locked_sys_app_list";
    public static final String SP_KEY_UNLOCKED_SYS_APPLICATION_LIST =
            "unlocked_sys_app_list";    
    public static final String SP_KEY_LOCKED_APPLICATION_LIST =
            "locked_app_list";    
    public static final String SP_KEY_UNLOCKED_APPLICATION_LIST =
            "unlocked_app_list";        
    public static final String SP_KEY_ALWAYS_LOCK_APP_LIST =
            "always_lock_app_list";    
    /**
     * An empty string here stands for an empty list; the defaults that follow are semicolon-joined
     * package names.
     */
    public static final String SP_VAL_DEFAULT_LOCKED_SYS_APPS = "";
    public static final String SP_VAL_DEFAULT_UNLOCKED_SYS_APPS =
            "com.htc.calendar;com.htc.android.worldclock;com.android.camera;"
            + "com.android.htcdialer;com.android.mms;com.android.calendar;"
            + "com.android.contacts;com.android.htccontacts;"
            + "com.sec.android.app.camera;com.android.phone;"
            + "com.sec.android.app.clockpackage;com.android.deskclock";       
    
    public static final String SP_VAL_DEFAULT_LOCKED_USER_APPS = "com.android.vending";
    public static final String SP_VAL_DEFAULT_UNLOCKED_USER_APPS =
            "";       
 
    /**
     * The count matches the four indices 0 to 3 below and the four maps at the end of the class.
     */
    public static final int WTP_GROUP_COUNT                 = 4;
    public static final int WTP_GROUP_DANGEROUS_INDEX       = 0;
    public static final int WTP_GROUP_SUSPICIOUS_INDEX      = 1;
    public static final int WTP_GROUP_SAFE_INDEX            = 2;
    public static final int WTP_GROUP_UNKNOWN_INDEX         = 3;

    /**
     * Each flag is computed once when the class loads, from the device's SDK_INT, and is true when
     * the API level is at least that of the named release.
     */
    public static boolean SUPPORTS_ICS =
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static boolean SUPPORTS_GINGERBREAD =
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
    public static boolean SUPPORTS_HONEYCOMB =
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    public static boolean SUPPORTS_FROYO =
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
    public static boolean SUPPORTS_ECLAIR =
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR;    
    
    /**
     * Every value from 0 to 90 appears in exactly one of the four maps, so any category number in
     * that range falls into exactly one group; a value outside 0 to 90 is in none of them.
     */
    public static final int[] WTP_GROUP_DANGEROUS_MAP = 
        new int[] {
        1, 3, 4, 5, 6, 8, 9, 10, 11, 14, 15, 16, 22, 25, 26, 30, 62, 63, 64, 
        73, 74, 75, 76, 77, 78, 79, 82, 83, 84, 85
    };
    
    public static final int[] WTP_GROUP_SUSPICIOUS_MAP = 
        new int[] {
        47, 50, 51, 52
    };    
    
    public static final int[] WTP_GROUP_SAFE_MAP = 
        new int[] {
        18, 20, 21, 23, 24, 27, 29, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 
        42, 43, 44, 45, 46, 48, 49, 53, 54, 55, 56, 57, 58, 59, 60, 61, 65, 66, 
        67, 68, 69, 70, 71, 72, 80, 81, 86, 87, 88, 89
    };
    
    public static final int[] WTP_GROUP_UNKNOWN_MAP = 
        new int[] {
        0, 2, 7, 12, 13, 17, 19, 28, 90
    };
}
