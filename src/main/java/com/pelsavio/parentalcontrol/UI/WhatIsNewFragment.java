/*
 * One intro page that shows a drawable. Its arguments carry the drawable id and the number of
 * pages left to the end, and the page whose count is 1 also makes its button visible.
 */
package com.pelsavio.parentalcontrol.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelsavio.parentalcontrol.R;

public class WhatIsNewFragment extends Fragment {
    
    private int mResId;
    private EditText mPhoneNumber;
    private EditText mPassword;
    private ImageView mContact;
    private Button mOpen;
    private String phone_num = "";
    private String password;
    private static final String mRegex_phone_num= "[0-9]";
    private final int REQUEST_CONTACT = 1;
    /**
     * Pages from this one to the end, this one included, so 1 marks the last page.
     */
    private int mToEndPageOffset;

    /**
     * The fragment manager re-creates a page through this one, with the arguments below.
     */
    public WhatIsNewFragment() {
    }

    public WhatIsNewFragment(int resId, int pageOffset) {
        // The values go into the arguments bundle, so a page rebuilt through the empty constructor
        // still has them.
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        args.putInt("pageOffset", pageOffset);
        setArguments(args);
    }

    /**
     * Shows the page image; the last page also shows the button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View view = null;
        mResId = getArguments().getInt("resId");
        mToEndPageOffset = getArguments().getInt("pageOffset");
        // A count of 0 inflates nothing and returns null; the adapter always passes at least 1.
        if (mToEndPageOffset != 0) {
            view = inflater.inflate(R.layout.fragment_what_is_new, null);
            ((ImageView) view.findViewById(R.id.img_what_is_new)).setImageResource(mResId);
        } 
        if (mToEndPageOffset == 1) {
            // Only the last page shows btn_what_is_new, and the activity handles its tap.
            view.findViewById(R.id.btn_what_is_new).setVisibility(View.VISIBLE);
        }   
        
        return view;
    }

}
