/*
 * Lets the user edit a weekly class-mode schedule made of seven day toggles and three periods
 * (morning, afternoon, evening), each with an enable checkbox and a from/to time.
 * onActivityCreated reads the stored settings through SharedFileControl, binds views and listeners
 * in the host activity's layout, loads the three time arrays and calls initData to paint the
 * stored state. Tapping a time row finds the stored value's index in its array and opens
 * ChooseTimeDialogFragment with that index preselected. The dialog reports back through
 * onFinishDialog, which stores the chosen time at once. Day toggles and checkbox states stay in
 * memory until onPause writes them back.
 */
package com.pelsavio.parentalcontrol.UI;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import java.util.ArrayList;

/**
 * Implements the dialog listener so that ChooseTimeDialogFragment can hand back the picked index
 * through onFinishDialog once showDialog has registered this fragment.
 */
public class ClassModeFragment extends Fragment implements ChooseTimeDialogFragment.ChooseTimeDialogFragmentListener{

    /**
     * Time labels, one per period and boundary; each shows the stored value and is recoloured by
     * canChooseTime or cannotChooseTime as its checkbox changes.
     */
    private TextView             mMorningTimeFrom;
    private TextView             mMorningTimeTo;
    private TextView             mAfternoonTimeFrom;
    private TextView             mAfternoonTimeTo;
    private TextView             mEveningTimeFrom;
    private TextView             mEveningTimeTo;

    /**
     * Per-period enable boxes; their state reaches SharedFileControl only in onPause.
     */
    private CheckBox             mMorningCheckBox; 
    private CheckBox             mAfternoonCheckBox;
    private CheckBox             mEveningCheckBox;

    /**
     * Clickable rows that open the time dialog; listener tells them apart by view id, and the same
     * id is passed to the dialog and comes back in onFinishDialog.
     */
    private RelativeLayout       mChooseMorningTimeFrom;
    private RelativeLayout       mChooseMorningTimeTo;
    private RelativeLayout       mChooseAfternoonTimeFrom;
    private RelativeLayout       mChooseAfternoonTimeTo;
    private RelativeLayout       mChooseEveningTimeFrom;
    private RelativeLayout       mChooseEveningTimeTo;

    /**
     * Preselected dialog indexes, one per row in the order morning from/to, afternoon from/to,
     * evening from/to. A findXxx method overwrites its field only when the stored time is found in
     * its array; otherwise the index from the last successful lookup, or this initial value, goes
     * to the dialog.
     */
    private int mWhichButton1 = 6;
    private int mWhichButton2 = 13;
    private int mWhichButton3 = 1;
    private int mWhichButton4 = 10;
    private int mWhichButton5 = 0;
    private int mWhichButton6 = 6;

    private Context mContext;
    /**
     * Time choices loaded from resources in onActivityCreated; onFinishDialog turns a dialog index
     * back into text through these, so it depends on them being loaded.
     */
    private String[] morning_time = null;
    private String[] afternoon_time = null;
    private String[] evening_time = null;

    /**
     * The digit in each name is its index into mDays and mDaySwitch: 0 is bound to the sun view,
     * and 1 to 6 to mon through sat.
     */
    private ImageView mDay0;
    private ImageView mDay1;
    private ImageView mDay2;
    private ImageView mDay3;
    private ImageView mDay4;
    private ImageView mDay5;
    private ImageView mDay6;
    /**
     * Icons in index order, so initData can match the i-th stored token to the i-th icon.
     */
    private ArrayList<ImageView>  mDays = new ArrayList<ImageView>();
    /**
     * In-memory on/off state per day, using the same indexes as mDays; Day_listener flips entries
     * and prepareDataForNextTime saves them.
     */
    private ArrayList<Boolean> mDaySwitch = new ArrayList<Boolean>();  
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.class_mode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // SharedFileControl is used only through static calls, so its context has to be set here
        // before any get or set below.
        this.mContext = getActivity();
        SharedFileControl.setContext(mContext);
         
        // add days switch
        String[] day = SharedFileControl.getChooseDay().split(";");
        // One Boolean per ";"-separated token, so the list size follows the stored string;
        // Boolean.valueOf gives false for any token other than "true" (case-insensitive).
        // Day_listener reads indexes 0 to 6, so a string with fewer than seven tokens throws
        // there. A retained fragment comes here again with each new view, so both lists start
        // empty.
        mDaySwitch.clear();
        mDays.clear();
        for (int i=0; i<day.length; i++) {
            mDaySwitch.add(Boolean.valueOf(day[i]));
        }
        // The lookup runs on the whole activity hierarchy, which by this callback includes the
        // layout inflated in onCreateView.
        mDay1 = (ImageView) getActivity().findViewById(R.id.mon);
        mDay2 = (ImageView) getActivity().findViewById(R.id.tue);
        mDay3 = (ImageView) getActivity().findViewById(R.id.wen);
        mDay4 = (ImageView) getActivity().findViewById(R.id.thu);
        mDay5 = (ImageView) getActivity().findViewById(R.id.fri);
        mDay6 = (ImageView) getActivity().findViewById(R.id.sat);
        mDay0 = (ImageView) getActivity().findViewById(R.id.sun);

        mDay0.setOnClickListener(Day_listener);
        mDay1.setOnClickListener(Day_listener);
        mDay2.setOnClickListener(Day_listener);
        mDay3.setOnClickListener(Day_listener);
        mDay4.setOnClickListener(Day_listener);
        mDay5.setOnClickListener(Day_listener);
        mDay6.setOnClickListener(Day_listener);

        // This order fixes the index mapping: the sun view goes first, so index 0 refers to it in
        // both the stored string and mDaySwitch.
        mDays.add(mDay0);
        mDays.add(mDay1);
        mDays.add(mDay2);
        mDays.add(mDay3);
        mDays.add(mDay4);
        mDays.add(mDay5);
        mDays.add(mDay6);

        // add 3 checkbox
        mMorningCheckBox = (CheckBox)getActivity().findViewById(R.id.morning_checkbox);
        mAfternoonCheckBox = (CheckBox)getActivity().findViewById(R.id.afternoon_checkbox);
        mEveningCheckBox = (CheckBox)getActivity().findViewById(R.id.evening_checkbox);
        // Listeners are attached before initData, so any setChecked call there that changes a
        // box's state also runs checkbox_listener.
        mMorningCheckBox.setOnCheckedChangeListener(checkbox_listener);
        mAfternoonCheckBox.setOnCheckedChangeListener(checkbox_listener);
        mEveningCheckBox.setOnCheckedChangeListener(checkbox_listener);

         // add 6 layouts
        mChooseMorningTimeFrom =(RelativeLayout)getActivity().findViewById(R.id.morning_layout_1);
        mChooseMorningTimeTo =(RelativeLayout)getActivity().findViewById(R.id.morning_layout_2);
        mChooseAfternoonTimeFrom =(RelativeLayout)getActivity().findViewById(R.id.afternoon_layout_1);
        mChooseAfternoonTimeTo =(RelativeLayout)getActivity().findViewById(R.id.afternoon_layout_2);
        mChooseEveningTimeFrom =(RelativeLayout)getActivity().findViewById(R.id.evening_layout_1);
        mChooseEveningTimeTo =(RelativeLayout)getActivity().findViewById(R.id.evening_layout_2);

        mChooseMorningTimeFrom.setOnClickListener(listener);
        mChooseMorningTimeTo.setOnClickListener(listener);
        mChooseAfternoonTimeFrom.setOnClickListener(listener);
        mChooseAfternoonTimeTo.setOnClickListener(listener);
        mChooseEveningTimeFrom.setOnClickListener(listener);
        mChooseEveningTimeTo.setOnClickListener(listener);
        
        // init TextView
        mMorningTimeFrom = (TextView)getActivity().findViewById(R.id.morning_time_from);
        mMorningTimeTo = (TextView)getActivity().findViewById(R.id.morning_time_to);
        mAfternoonTimeFrom = (TextView)getActivity().findViewById(R.id.afternoon_time_from);
        mAfternoonTimeTo = (TextView)getActivity().findViewById(R.id.afternoon_time_to);
        mEveningTimeFrom = (TextView)getActivity().findViewById(R.id.evening_time_from);
        mEveningTimeTo = (TextView)getActivity().findViewById(R.id.evening_time_to);

        // The arrays have to be loaded before a time row is clicked or a dialog result arrives,
        // since both index into them.
        morning_time = getResources().getStringArray(R.array.morning_time);
        afternoon_time = getResources().getStringArray(R.array.afternoon_time);
        evening_time = getResources().getStringArray(R.array.evening_time);

        // Runs last because it fills every view bound above.
        initData();

    }
    
    /**
     * Paints the stored settings onto the views: day icons, the six time labels, and the three
     * checkboxes with their matching label colour. The day string is read again from
     * SharedFileControl rather than taken from mDaySwitch.
     */
    private void initData() {
        // init day switch
        String[] day = SharedFileControl.getChooseDay().split(";");

        // Only the exact token "true" turns an icon green; any other token, including "TRUE",
        // gives grey. A token at index 7 or above has no icon in mDays, and mDays.get throws for
        // it.
        for (int i=0; i<day.length; i++) {
            if(day[i].equals("true")) {
                mDays.get(i).setImageResource(R.drawable.icon_green);
            } else {   
                mDays.get(i).setImageResource(R.drawable.icon_grey);
            } 
        }

        // init data for morning 
        mMorningTimeFrom.setText(SharedFileControl.getMorningTimeFrom());
        mMorningTimeTo.setText(SharedFileControl.getMorningTimeTo());

        // Checkbox state and label colour are set together: black labels for an enabled period,
        // the disabled colour otherwise.
        if (SharedFileControl.getMorningCheckbox()) {
            mMorningCheckBox.setChecked(true);
            canChooseTime(mMorningTimeFrom, mMorningTimeTo);
        } else {
            mMorningCheckBox.setChecked(false);
            cannotChooseTime(mMorningTimeFrom, mMorningTimeTo);
        }

        // init data for afternoon 
        mAfternoonTimeFrom.setText(SharedFileControl.getAfternoonTimeFrom());
        mAfternoonTimeTo.setText(SharedFileControl.getAfternoongTimeTo());

        if (SharedFileControl.getAfternoonCheckbox()) {
            mAfternoonCheckBox.setChecked(true);
            canChooseTime(mAfternoonTimeFrom, mAfternoonTimeTo);
        } else {
            mAfternoonCheckBox.setChecked(false);
            cannotChooseTime(mAfternoonTimeFrom, mAfternoonTimeTo);
        } 

        // init data for evening
        mEveningTimeFrom.setText(SharedFileControl.getEveningTimeFrom());
        mEveningTimeTo.setText(SharedFileControl.getEveningTimeTo());

        if (SharedFileControl.getEveningCheckbox()) {
            mEveningCheckBox.setChecked(true);
            canChooseTime(mEveningTimeFrom, mEveningTimeTo);
        } else {
            mEveningCheckBox.setChecked(false);
            cannotChooseTime(mEveningTimeFrom, mEveningTimeTo);
        } 
        
    }
    
    /**
     * Marks a period's two labels as active by painting them black, and does nothing unless both
     * are non-null. Colour is the only effect, because the rows open the dialog whether or not the
     * period is enabled.
     */
    private void canChooseTime(TextView ed1, TextView ed2) {
        if (ed1 != null && ed2 != null) {
            ed1.setTextColor(Color.BLACK);
            ed2.setTextColor(Color.BLACK);
        }
    }

    /**
     * Counterpart of canChooseTime for a disabled period; it uses the fixed opaque colour
     * 0xFF8F8C8C (alpha byte FF) under the same null guard.
     */
    private void cannotChooseTime(TextView ed1, TextView ed2) {
        if (ed1 != null && ed2 != null) {
            ed1.setTextColor(0xFF8F8C8C);
            ed2.setTextColor(0xFF8F8C8C);
        }
    }

    /**
     * Settings are saved on every pause, so they are persisted however the screen is left.
     */
    @Override
    public void onPause(){
        super.onPause();
        prepareDataForNextTime();
    }
          
    /**
     * Writes the in-memory day switches and checkbox states back. Times are written only for
     * checked periods, but onFinishDialog has already stored any time picked in the dialog, so an
     * unchecked period keeps whatever time it last had.
     */
    private void prepareDataForNextTime() {
        
        String day = "";
        // Joins the switches with ";" except after index 6; for example [false, true, true, true,
        // true, true, false] becomes "false;true;true;true;true;true;false", the form that
        // onActivityCreated and initData split again.
        for (int i=0; i<mDaySwitch.size(); i++){
            day += mDaySwitch.get(i).toString();
            if (i != 6) {
                day += ";";
            }
        }
        SharedFileControl.setChooseDay(day);

          // set morning
        if (mMorningCheckBox.isChecked()) {
            SharedFileControl.setMorningCheckbox(true);
            // The label text was filled from SharedFileControl by initData or onFinishDialog, so
            // this writes back the values already stored.
            SharedFileControl.setMorningTimeFrom(mMorningTimeFrom.getText().toString());
            SharedFileControl.setMorningTimeTo(mMorningTimeTo.getText().toString());
       } else {
            SharedFileControl.setMorningCheckbox(false);
       }   

          // set afternoon
          if (mAfternoonCheckBox.isChecked()) {
              SharedFileControl.setAfternoonCheckbox(true);
              SharedFileControl.setAfternoonTimeFrom(mAfternoonTimeFrom.getText().toString());
              SharedFileControl.setAfternoonTimeTo(mAfternoonTimeTo.getText().toString());   
         } else {
              SharedFileControl.setAfternoonCheckbox(false);
         } 

          // set evening
          if (mEveningCheckBox.isChecked()) {
              SharedFileControl.setEveningCheckbox(true);
              SharedFileControl.setEveningTimeFrom(mEveningTimeFrom.getText().toString());
              SharedFileControl.setEveningTimeTo(mEveningTimeTo.getText().toString());   
         } else {
              SharedFileControl.setEveningCheckbox(false);
         }

    }

    /**
     * Linear search for the stored morning start time in morning_time; on a match it sets
     * mWhichButton1 to that index, so a value equal to morning_time[3] gives 3. With no match the
     * previous index stays.
     */
    private void findFromRadioButton1(String from){
        for(int i=0;i<morning_time.length;i++){
            if (from.equals(morning_time[i])) {
                mWhichButton1 = i;
                break;
            }
        }

    }
    
    /**
     * Same search for the morning end time, into mWhichButton2.
     */
    private void findToRadioButton1(String from){
        for(int i=0;i<morning_time.length;i++){
            if (from.equals(morning_time[i])) {
                mWhichButton2 = i;
                break;
            }
        }

    }

    /**
     * Afternoon start time against afternoon_time, into mWhichButton3.
     */
    private void findFromRadioButton2(String from){
        for(int i=0;i<afternoon_time.length;i++){
            if (from.equals(afternoon_time[i])) {
                mWhichButton3 = i;
                break;
            }
        }

    }
    
    /**
     * Afternoon end time against afternoon_time, into mWhichButton4.
     */
    private void findToRadioButton2(String from){
        for(int i=0;i<afternoon_time.length;i++){
            if (from.equals(afternoon_time[i])) {
                mWhichButton4 = i;
                break;
            }
        }

    }

    /**
     * Evening start time against evening_time, into mWhichButton5.
     */
    private void findFromRadioButton3(String from){
        for(int i=0;i<evening_time.length;i++){
            if (from.equals(evening_time[i])) {
                mWhichButton5 = i;
                break;
            }
        }

    }
    
    /**
     * Evening end time against evening_time, into mWhichButton6.
     */
    private void findToRadioButton3(String from){
        for(int i=0;i<evening_time.length;i++){
            if (from.equals(evening_time[i])) {
                mWhichButton6 = i;
                break;
            }
        }

    }

    /**
     * Opens the picker on the activity's fragment manager. ID is the clicked row's view id and
     * comes back unchanged in onFinishDialog for routing; arrayList is the resource id of the
     * choices and whichButton the preselected index; register(this) makes this fragment the
     * receiver of the result.
     */
    private void showDialog(int ID, int icon_id, String title, int arrayList, int whichButton) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ChooseTimeDialogFragment dialog = ChooseTimeDialogFragment.newInstance(ID, icon_id, title, arrayList, whichButton);
        dialog.register(this);
        dialog.show(fm, "fragment_dialog");
    }

    /**
     * Time rows: the preselected index is refreshed from the currently stored value before the
     * dialog opens with the matching array. The lookup reads SharedFileControl, not the label;
     * onFinishDialog updates both together, so they agree.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.morning_layout_1:
                    findFromRadioButton1(SharedFileControl.getMorningTimeFrom());
                    showDialog(R.id.morning_layout_1, R.drawable.expander_ic_minimized,
                               "开始时间", R.array.morning_time,  mWhichButton1);
                    break;
    
                case R.id.morning_layout_2:
                    findToRadioButton1(SharedFileControl.getMorningTimeTo());
                    showDialog(R.id.morning_layout_2, R.drawable.expander_ic_minimized,
                                "结束时间", R.array.morning_time,  mWhichButton2);
                    break;
                    
                case R.id.afternoon_layout_1:
                    findFromRadioButton2(SharedFileControl.getAfternoonTimeFrom());
                    showDialog(R.id.afternoon_layout_1,R.drawable.expander_ic_minimized,
                               "开始时间", R.array.afternoon_time, mWhichButton3);
                    break;
    
                case R.id.afternoon_layout_2:
                    findToRadioButton2(SharedFileControl.getAfternoongTimeTo());
                    showDialog(R.id.afternoon_layout_2,R.drawable.expander_ic_minimized,
                               "结束时间", R.array.afternoon_time, mWhichButton4);
                    break;

                case R.id.evening_layout_1:
                    findFromRadioButton3(SharedFileControl.getEveningTimeFrom());
                    showDialog(R.id.evening_layout_1,R.drawable.expander_ic_minimized,
                               "开始时间", R.array.evening_time, mWhichButton5);
                    break;
    
                case R.id.evening_layout_2:
                    findToRadioButton3(SharedFileControl.getEveningTimeTo());
                    showDialog(R.id.evening_layout_2,R.drawable.expander_ic_minimized,
                               "结束时间", R.array.evening_time, mWhichButton6);
                    break;

                default:
                    break;
            }
        }
    };
    
    // override interface
    @Override
    public void onFinishDialog( int ID, int whichButton) {
        // Dialog callback: ID selects the row, and whichButton has to be a valid index into that
        // row's array or the array access throws. The choice is stored at once, independent of
        // onPause and of the checkbox, and the label is then refreshed from the stored value.
        switch (ID) {
            case R.id.morning_layout_1:
                SharedFileControl.setMorningTimeFrom(morning_time[whichButton]);
                mMorningTimeFrom.setText(SharedFileControl.getMorningTimeFrom());
                break;

            case R.id.morning_layout_2:
                SharedFileControl.setMorningTimeTo(morning_time[whichButton]);
                mMorningTimeTo.setText(SharedFileControl.getMorningTimeTo());
                break;

            case R.id.afternoon_layout_1:
                SharedFileControl.setAfternoonTimeFrom(afternoon_time[whichButton]);
                mAfternoonTimeFrom.setText(SharedFileControl.getAfternoonTimeFrom());
                break;

            case R.id.afternoon_layout_2:
                SharedFileControl.setAfternoonTimeTo(afternoon_time[whichButton]);
                mAfternoonTimeTo.setText(SharedFileControl.getAfternoongTimeTo());
                break;

            case R.id.evening_layout_1:
                SharedFileControl.setEveningTimeFrom(evening_time[whichButton]);
                mEveningTimeFrom.setText(SharedFileControl.getEveningTimeFrom());
                break;

            case R.id.evening_layout_2:
                SharedFileControl.setEveningTimeTo(evening_time[whichButton]);
                mEveningTimeTo.setText(SharedFileControl.getEveningTimeTo());
                break;

            default:
                break;
        }
    }

    /**
     * Only recolours the period's labels; the checked state itself is saved later by
     * prepareDataForNextTime.
     */
    private CompoundButton.OnCheckedChangeListener checkbox_listener = new CheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            switch(buttonView.getId()){
                case R.id.morning_checkbox:
                    if(isChecked){
                        canChooseTime(mMorningTimeFrom, mMorningTimeTo);
                    }else{
                        cannotChooseTime(mMorningTimeFrom, mMorningTimeTo);
                    }     
                    break;

                case R.id.afternoon_checkbox:
                    if(isChecked){
                        canChooseTime(mAfternoonTimeFrom, mAfternoonTimeTo);
                    }else{   
                        cannotChooseTime(mAfternoonTimeFrom, mAfternoonTimeTo);
                    } 
                    break;

                case R.id.evening_checkbox:
                    if(isChecked){
                        canChooseTime(mEveningTimeFrom, mEveningTimeTo);
                    }else{
                        cannotChooseTime(mEveningTimeFrom, mEveningTimeTo);
                    } 
                    break; 
            }
        }
    };

    /**
     * Each click flips the entry at the icon's index in mDaySwitch and swaps the icon between
     * green and grey to match. Nothing is stored here; the change is saved on pause.
     */
    private View.OnClickListener Day_listener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {

            switch(v.getId()){
                case R.id.mon:
                    if (mDaySwitch.get(1)) {
                        mDay1.setImageResource(R.drawable.icon_grey);                 
                        mDaySwitch.set(1, false);
                    } else {
                        mDay1.setImageResource(R.drawable.icon_green);
                        mDaySwitch.set(1, true);
                    }
                    break;
                    
                case R.id.tue:
                    if (mDaySwitch.get(2)) {
                        mDay2.setImageResource(R.drawable.icon_grey);                 
                        mDaySwitch.set(2, false);
                    } else {
                        mDay2.setImageResource(R.drawable.icon_green);
                        mDaySwitch.set(2, true);
                    }
                break;

                case R.id.wen:
                    if (mDaySwitch.get(3)) {
                        mDay3.setImageResource(R.drawable.icon_grey);                 
                        mDaySwitch.set(3, false);
                    } else {
                        mDay3.setImageResource(R.drawable.icon_green);
                        mDaySwitch.set(3, true);
                    }
                    break;

                case R.id.thu:
                    if (mDaySwitch.get(4)) {
                        mDay4.setImageResource(R.drawable.icon_grey);                 
                        mDaySwitch.set(4, false);
                    } else {
                        mDay4.setImageResource(R.drawable.icon_green);
                        mDaySwitch.set(4, true);
                    }
                    break;

                case R.id.fri:
                    if (mDaySwitch.get(5)) {
                        mDay5.setImageResource(R.drawable.icon_grey);                 
                        mDaySwitch.set(5, false);
                    } else {
                        mDay5.setImageResource(R.drawable.icon_green);
                        mDaySwitch.set(5, true);
                    }
                    break;

                case R.id.sat:
                    if (mDaySwitch.get(6)) {
                        mDay6.setImageResource(R.drawable.icon_grey);                 
                        mDaySwitch.set(6, false);
                    } else {
                        mDay6.setImageResource(R.drawable.icon_green);
                        mDaySwitch.set(6, true);
                    }
                    break;

                // sun uses index 0, matching its first place in mDays.
                case R.id.sun:
                    if (mDaySwitch.get(0)) {
                        mDay0.setImageResource(R.drawable.icon_grey);                 
                        mDaySwitch.set(0, false);
                    } else {
                        mDay0.setImageResource(R.drawable.icon_green);
                        mDaySwitch.set(0, true);
                    }
                    break;
            
            }
        }
    };

}
