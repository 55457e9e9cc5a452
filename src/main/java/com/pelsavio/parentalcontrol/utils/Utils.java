/*
 * Static helpers for three jobs: formatting and parsing times with shared date formats, deciding
 * whether the class or sleep schedule blocks use right now, and animating and labelling the pie
 * chart. The schedule checks read their settings from SharedFileControl and reduce every time to
 * minutes since midnight through changeTime before comparing. getLastRunTime keeps the one piece
 * of state that lasts between calls, in GlobalSharedPreference. Each time reads the system clock
 * in the default time zone.
 */
package com.pelsavio.parentalcontrol.utils;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.parentalcontrol.utils.pie.PieCountName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * HOME_TIME_FORMAT formats full timestamps and also parses the midnight and cutoff strings
     * below, so its pattern has to match those literals exactly.
     */
    private static final DateFormat HOME_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Milliseconds for a full 360° turn; playPieRotate scales this by the angle actually turned.
     */
    private static final int ROTATE_SPEED = 2300;

    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis();
    }

    public static String getDateString(Date date) {
        return DATE_FORMAT.format(date);
    }

    public static String getTimeString(Date date) {
        return TIME_FORMAT.format(date);
    }

    /**
     * Returns the time stored by the previous call and stores the current time in its place, so
     * each call yields the start of the interval since the last run.
     */
    public static long getLastRunTime(Context context) {
        long currentTime = System.currentTimeMillis();
        long lastTime = GlobalSharedPreference.getInstance(context).getLastRunTime();

        // Nothing is stored yet (0), so the first call reports an empty interval ending now
        // instead of one starting at the epoch.
        if (lastTime == 0) {
            lastTime = currentTime;
        }
        // The write must follow the read, or the method would return the current time every time.
        GlobalSharedPreference.getInstance(context).setLastRunTime(currentTime);

        return lastTime;
    }

    public static String convertTimetoString(long time) {
        String ret = HOME_TIME_FORMAT.format(time);
        return ret;
    }

    /**
     * Formats today's date, appends midnight, and parses the result back, giving the epoch
     * milliseconds of local midnight today.
     */
    public static Long getTodayBeginMillseconds() {
        long milliseconds = System.currentTimeMillis();
        String nowDate = DATE_FORMAT.format(milliseconds);
        long ret = 0L;
        try {
            Date date = HOME_TIME_FORMAT.parse(nowDate + " 00:00:00");
            ret = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Stays 0 if parsing fails, so callers get the epoch instead of an exception.
        return ret;
    }

    /**
     * True once the current time is past the fixed cutoff parsed below, and false if that string
     * fails to parse.
     */
    public static boolean isExpired() {
        boolean ret = false;
        Date expiredDate;
        try {
            expiredDate = HOME_TIME_FORMAT.parse("2012-12-31 23:59:59");
            long currentTime = System.currentTimeMillis();

            if (currentTime > expiredDate.getTime()) {
                ret = true;
            } else {
                ret = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void disable_keybord(Context ct, EditText ed) {
        ((InputMethodManager) ct.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ed.getWindowToken(),
                0);
        // With input type TYPE_NULL, focusing the field does not bring the soft keyboard back
        // after it was hidden above.
        ed.setInputType(InputType.TYPE_NULL);
    }

    /**
     * True when today is a checked day, the class switch is on, and now falls strictly inside any
     * enabled morning, afternoon or evening period; all are compared in minutes since midnight.
     */
    public static boolean whetherClassModeBlock() {
        boolean mBlock = false;

        // ///////////////////// 获取当前的系统时间
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日;HH:mm:ss");
        final Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        final String str = formatter.format(curDate);
        // The ";" in the pattern splits the date from the time, and ":" then splits out the hour
        // and minute, e.g. "14:05:33" gives "14" and "05".
        final String mHour = str.split(";")[1].split(":")[0];// 得到当前系统时间中的小时
        final String mMinuts = str.split(";")[1].split(":")[1];// 得到当前系统时间中的分钟
        final int NowTime = changeTime(mHour, mMinuts);

        // /////////////////////////获取已勾选星期
        final long time = System.currentTimeMillis();
        final Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(time);
        // DAY_OF_WEEK counts from Sunday as 1, so this gives Sunday 0 to Saturday 6, the index
        // into the ";"-separated chosen-day string.
        final int day_of_week = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        final String cc = SharedFileControl.getChooseDay();
        // Boolean.valueOf is true only for the text "true" in any case; any other entry leaves
        // that day unblocked.
        if (Boolean.valueOf(cc.split(";")[day_of_week]) && SharedFileControl.getClassSwitch()) {

            // ######################上午课程表
            if (SharedFileControl.getMorningCheckbox()) {
                final String morningFrom = SharedFileControl.getMorningTimeFrom();// 过滤时间
                final int From1 = changeTime(morningFrom.split(":")[0], morningFrom.split(":")[1]);
                final String morningTo = SharedFileControl.getMorningTimeTo();// 过滤时间
                final int To1 = changeTime(morningTo.split(":")[0], morningTo.split(":")[1]);

                // Both bounds are exclusive: for 08:00–12:00, From1 is 480 and To1 is 720, so
                // 08:00 itself (480) is not blocked but 08:01 (481) is.
                if (From1 < NowTime && NowTime < To1) {
                    mBlock = true;
                }
            }

            // ########################下午课程表
            if (SharedFileControl.getAfternoonCheckbox()) {
                final String AfternoonFrom = SharedFileControl.getAfternoonTimeFrom();// 过滤时间
                final int From2 = changeTime(AfternoonFrom.split(":")[0], AfternoonFrom.split(":")[1]);
                final String AfternoonTo = SharedFileControl.getAfternoongTimeTo();// 过滤时间
                final int To2 = changeTime(AfternoonTo.split(":")[0], AfternoonTo.split(":")[1]);

                if (From2 < NowTime && NowTime < To2) {
                    mBlock = true;
                }

            }
            // ########################晚上课程表
            if (SharedFileControl.getEveningCheckbox()) {
                final String EveningFrom = SharedFileControl.getEveningTimeFrom();// 过滤时间
                final int From3 = changeTime(EveningFrom.split(":")[0], EveningFrom.split(":")[1]);
                final String EveningTo = SharedFileControl.getEveningTimeTo();// 过滤时间
                final int To3 = changeTime(EveningTo.split(":")[0], EveningTo.split(":")[1]);
                if (From3 < NowTime && NowTime < To3) {
                    mBlock = true;
                }
            }

        }
        return mBlock;
    }

    /**
     * True when the sleep switch is on and now is after the start or before the end, which lets
     * the window run past midnight.
     */
    public static boolean whetherSleepModeBlock() {
        boolean mBlock = false;

        // ///////////////////// 获取当前的系统时间
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日;HH:mm:ss");
        final Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        final String str = formatter.format(curDate);
        final String mHour = str.split(";")[1].split(":")[0];// 得到当前系统时间中的小时
        final String mMinuts = str.split(";")[1].split(":")[1];// 得到当前系统时间中的分钟
        final int NowTime = changeTime(mHour, mMinuts);

        if (SharedFileControl.getSleepSwitch()) {
            final String SleepFrom = SharedFileControl.getSleepFrom();// 过滤时间
            final int From4 = changeTime(SleepFrom.split(":")[0], SleepFrom.split(":")[1]);
            final String SleepTo = SharedFileControl.getSleepTo();// 过滤时间
            final int To4 = changeTime(SleepTo.split(":")[0], SleepTo.split(":")[1]);
            // 在晚上的范围内
            if ((From4 < NowTime && NowTime < GlobalConstants.MILLSECONDS_IN_ONE_DAY) || (NowTime >= 0 && NowTime < To4)) {
                mBlock = true;
            }
        }
        return mBlock;
    }

    /**
     * Minutes since midnight, e.g. ("07", "30") gives 450; non-numeric text throws
     * NumberFormatException.
     */
    public static int changeTime(String hour, String min) {
        return Integer.valueOf(hour) * 60 + Integer.valueOf(min);
    }

    /**
     * Joins with commas and drops the trailing one, e.g. {1, 2, 3} gives "1,2,3"; an empty array
     * gives "".
     */
    public static String getStringFromIntArray(int[] array) {
        StringBuilder sb = new StringBuilder();
        for (int i : array) {
            sb.append(i);
            sb.append(',');
        }
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    public static void playPieRotate(View img_circle, float beginDegree, float endDegree, Context mContext) {
        // When the angles are equal there is nothing to turn, so no animation is started.
        if (beginDegree != endDegree) {
            // Moves the end by 360 so the pie turns the short way: from 350 to 10, the gap 340
            // exceeds 180, so the end becomes 370 and the turn is +20°.
            if (endDegree - beginDegree > 180) {
                endDegree = endDegree - 360;
            }
            if (beginDegree - endDegree > 180) {
                endDegree = endDegree + 360;
            }
            RotateAnimation localRotateAnimation = new RotateAnimation(beginDegree, endDegree, Animation.RELATIVE_TO_SELF, 0.5F,
                    Animation.RELATIVE_TO_SELF, 0.5F);

            Log.i("beginDegree", String.valueOf(beginDegree));
            Log.i("endDegree", String.valueOf(endDegree));

            float rotateDurateTime = 0;
            // Duration grows with the angle: a 20° turn lasts 2300 * 20 / 360 ≈ 127.8, truncated
            // to 127 ms.
            rotateDurateTime = ROTATE_SPEED *
                    ((endDegree - beginDegree > 0) ? (endDegree - beginDegree) : (beginDegree - endDegree)) / 360;

            localRotateAnimation.setDuration((long) rotateDurateTime);
            localRotateAnimation.setInterpolator(AnimationUtils.loadInterpolator(mContext,
                    android.R.anim.anticipate_overshoot_interpolator));
            // Keeps the view at the end angle after the animation, so the next turn starts from
            // where this one stopped.
            localRotateAnimation.setFillAfter(true);
            localRotateAnimation.start();
            img_circle.setAnimation(localRotateAnimation);
        }
    }

    /**
     * The percentage argument is used as an index into mPieCountName; -1 or an index past the end
     * leaves both text views unchanged.
     */
    public static void updatePiePercentage(int percentage, List<PieCountName> mPieCountName, TextView tv_pie_volume,
            TextView tv_pie_item_name) {
        if (-1 != percentage && percentage < mPieCountName.size()) {
            // The item's percentage is rounded to the nearest whole number before it is shown.
            int volume = (int) Math.round(mPieCountName.get(percentage).getPercentage());
            String pie_item_name = mPieCountName.get(percentage).getName();
            Log.i("dc", pie_item_name);
            tv_pie_volume.setText(String.valueOf(volume));
            tv_pie_item_name.setText(pie_item_name);
        }
    }
}
