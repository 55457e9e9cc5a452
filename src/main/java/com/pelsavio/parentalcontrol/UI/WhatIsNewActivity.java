/*
 * Shows a set of intro pages in a ViewPager with a circle indicator. WhatIsNewFragmentAdapter
 * makes one WhatIsNewFragment per drawable and tells each page how far it is from the end. The
 * button on the last page starts NewLoginActivity.
 */
package com.pelsavio.parentalcontrol.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

public class WhatIsNewActivity extends FragmentActivity {
    
    
    private PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_what_is_new);
        
        mPagerAdapter = new WhatIsNewFragmentAdapter(getSupportFragmentManager());
        
        SharedFileControl.setContext(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.what_is_new_pager);
        viewPager.setAdapter(mPagerAdapter);

        CirclePageIndicator viewPagerIndicator = (CirclePageIndicator) findViewById(R.id.what_is_new_indicator);
        viewPagerIndicator.setViewPager(viewPager);    
    }
        
    /**
     * Handles btn_what_is_new, which WhatIsNewFragment shows only on the last page; it starts
     * NewLoginActivity without finishing this activity.
     */
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.btn_what_is_new:{
                Intent intent = new Intent(this, NewLoginActivity.class);
                startActivity(intent);
                break;  
            } 
        }

    }
    
    class WhatIsNewFragmentAdapter extends FragmentPagerAdapter {

        /**
         * One drawable per page, and the array length sets the page count.
         */
        private int[] resIdArray = {
            R.drawable.b1,
            R.drawable.b2,
            R.drawable.b3,
        };
        
        public WhatIsNewFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // The second argument counts pages to the end, this one included: with three pages,
            // index 0 gets 3 and index 2 gets 1, which the fragment reads to show its button.
            return new WhatIsNewFragment(resIdArray[index], resIdArray.length - index);
        }

        @Override
        public int getCount() {
            return resIdArray.length;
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
