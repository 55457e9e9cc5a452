/*
 * Runs a paged home screen: a ViewPager with a circle page indicator, a background thread that has
 * page 0 update its time once a minute, and a refresh of pages 1 and 2 on each resume. The thread
 * never touches views; it posts to myHandler, whose handleMessage looks up page 0 by tag. The back
 * key is consumed, so it does not leave this screen.
 */
package com.pelsavio.parentalcontrol.UI;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.pelsavio.parentalcontrol.R;
import com.viewpagerindicator.CirclePageIndicator;

public class KidsLauncherActivity extends FragmentActivity {

    private ViewPager                   _mViewPager;
    private ViewPagerAdapter            _adapter;
    private Thread                      mTimeThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launcher_main);
        setUpView();
        CirclePageIndicator viewPagerIndicator = (CirclePageIndicator)findViewById(R.id.launcher_page_indicator);
        viewPagerIndicator.setViewPager(_mViewPager);

        //refresh time every minute, until onDestroy
        mTimeThread = new Thread(new myThread());
        mTimeThread.start();
    }

    @Override
    protected void onDestroy() {
        // Interrupting ends myThread's loop; if the thread is asleep, the catch below restores the
        // interrupt flag that the exception clears.
        mTimeThread.interrupt();
        super.onDestroy();
    }
    
    class myThread implements Runnable{
        @Override
        public void run() {
            while(!Thread.currentThread().isInterrupted()){
                // The first message goes out at once, then one after each 60000 ms sleep.
                Message message = new Message();
                message.what = 0;
                myHandler.sendMessage(message);
                try                   
                {
                    Thread.sleep(60000); 
                } 
                catch (InterruptedException e) 
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there, where views may
     * be changed.
     */
    final Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {        
                case 0:
                    // Finds page 0 by a tag of the form "android:switcher:<pager id>:<position>";
                    // if nothing is registered under it, the update is skipped.
                    LauncherPage0Fragment frag0 = (LauncherPage0Fragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + 0);
                    if (frag0 != null) {
                        frag0.updateTime();
                    }
                    break;
            }
        }
    };

    @Override
    @SuppressLint("HandlerLeak")
    protected void onResume() {
        // Each resume gives the pager a new adapter and returns it to page 0 before pages 1 and 2
        // are refreshed.
        setUpView();

        LauncherPage1Fragment frag1 = (LauncherPage1Fragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + 1);
        if (frag1 != null) {
            frag1.refresh();
        }

        LauncherPage2Fragment frag2 = (LauncherPage2Fragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + 2);
        if (frag2 != null) {
            frag2.refresh();
        }

        super.onResume();
    }

    private void setUpView() {
        _mViewPager = (ViewPager)findViewById(R.id.viewPager);
        _adapter = new ViewPagerAdapter(getApplicationContext(), getSupportFragmentManager());
        _mViewPager.setAdapter(_adapter);

        int defaultIndex = 0;
        _mViewPager.setCurrentItem(defaultIndex);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Returning true consumes the back key, so it never reaches the default handling.
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }
}
