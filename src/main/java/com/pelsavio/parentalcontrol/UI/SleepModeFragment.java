/*
 * Shows and edits a sleep window: a start time picked from evening_time and an end time picked
 * from morning_time. Tapping either row opens ChooseTimeDialogFragment preselected at the stored
 * entry's position. onFinishDialog then stores the picked string through SharedFileControl and
 * shows it. Both text views are also written back to storage in onPause.
 */
package com.pelsavio.parentalcontrol.UI;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

public class SleepModeFragment extends Fragment implements ChooseTimeDialogFragment.ChooseTimeDialogFragmentListener {
	private Context mContext;

	private TextView mSleepFrom;
	private TextView mSleepTo;
	private RelativeLayout mSleepTimeFrom;
	private RelativeLayout mSleepTimeTo;
	private String[] evening_time = null;
	/**
	 * Default preselected position in evening_time, used when no stored start time matches an
	 * entry; mRadioButton2 plays the same role for morning_time.
	 */
	private int mRadioButton1 = 7;
    private String[] morning_time = null;
	private int mRadioButton2 = 3;
	    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sleep_mode, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up in the host activity, so this runs only once the fragment's layout
		// has been inflated and attached.
		mContext = getActivity();
		SharedFileControl.setContext(mContext);
		
		evening_time = getResources().getStringArray(R.array.evening_time);
		morning_time = getResources().getStringArray(R.array.morning_time);
		
		mSleepTimeFrom = (RelativeLayout)getActivity().findViewById(R.id.sleep_layout_1);
		mSleepTimeFrom.setOnClickListener(choose_listener);
		mSleepTimeTo = (RelativeLayout)getActivity().findViewById(R.id.sleep_layout_2);
		mSleepTimeTo.setOnClickListener(choose_listener);
		
		mSleepFrom = (TextView)getActivity().findViewById(R.id.sleep_from);	
		mSleepTo = (TextView)getActivity().findViewById(R.id.sleep_to);
		
		// An empty stored time leaves the layout's text and the default position in place.
		if(!SharedFileControl.getSleepFrom().equals("")){
			mSleepFrom.setText(SharedFileControl.getSleepFrom());
			findFromRadioButton(SharedFileControl.getSleepFrom());
		}
        if(!SharedFileControl.getSleepTo().equals("")){
        	mSleepTo.setText(SharedFileControl.getSleepTo());
        	findToRadioButton(SharedFileControl.getSleepTo());
        }
	}
		
	@Override
	public void onPause() {
		super.onPause();
		// Stores whatever the views show, which is the layout's own text when nothing was stored
		// or picked.
		SharedFileControl.setSleepFrom(mSleepFrom.getText().toString());
		SharedFileControl.setSleepTo(mSleepTo.getText().toString());
	}
	
    /**
     * Sets mRadioButton1 to the first position whose label equals from; with no match the previous
     * position stays.
     */
    private void findFromRadioButton(String from){
    	for(int i = 0; i < evening_time.length; i++){
    		if(from.equals(evening_time[i])){
    			mRadioButton1 = i;
        		break;
    		}   			
    	}
    }
    
    private void findToRadioButton(String from){
    	for(int i = 0; i < morning_time.length; i++){
    		if(from.equals(morning_time[i])){
			    mRadioButton2 = i;
        		break;
    		}    			
    	}
    }
	
	private android.view.View.OnClickListener choose_listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.sleep_layout_1:
				{
					// The position is found again from storage on each tap, so the dialog opens on
					// the current choice.
					findFromRadioButton(SharedFileControl.getSleepFrom());
					showDialog(R.id.sleep_layout_1, R.drawable.expander_ic_minimized, "\u7761\u7720\u65f6\u95f4", R.array.evening_time, mRadioButton1);
					break;
				}
			case R.id.sleep_layout_2:
				{
					findToRadioButton(SharedFileControl.getSleepTo());
					showDialog(R.id.sleep_layout_2, R.drawable.expander_ic_minimized, "\u8d77\u5e8a\u65f6\u95f4", R.array.morning_time, mRadioButton2);
					break;
				}
			}
		}
    };
    
    /**
     * register(this) lets the dialog call onFinishDialog back, and ID tells it which row it was
     * opened for.
     */
    private void showDialog(int ID, int icon_id, String title, int arrayList, int whichButton){
        // Create an instance of the dialog fragment and show it
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ChooseTimeDialogFragment dialog = ChooseTimeDialogFragment.newInstance(ID, icon_id, title, arrayList, whichButton);
        dialog.register(this);
        dialog.show(fm, "fragment_dialog");
    }
    
	/**
	 * whichButton indexes the array that was given to the dialog for that row: evening_time for
	 * sleep_layout_1, morning_time for sleep_layout_2.
	 */
	public void onFinishDialog(int ID, int whichButton) {
		switch(ID)
		{
		case R.id.sleep_layout_1:
			SharedFileControl.setSleepFrom(evening_time[whichButton]);
			mSleepFrom.setText(SharedFileControl.getSleepFrom());
        	break;
		case R.id.sleep_layout_2:
			SharedFileControl.setSleepTo(morning_time[whichButton]);
			mSleepTo.setText(SharedFileControl.getSleepTo());
        	break;
		}
	}
}
