/*
 * Shows a full-screen toast built from one inflated layout on each start command, unless
 * CancelToast has already run, after which starts cancel the toast instead. A local binder gives
 * clients in the same process the service instance, so they can call CancelToast.
 */
package com.pelsavio.parentalcontrol.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.pelsavio.parentalcontrol.R;

public class ShowToastService extends Service{
	
	private Toast mToast;    
	private View mLayout;
	/**
	 * Once set, later start commands cancel the toast instead of showing a new one.
	 */
	private boolean mIsCanceled = false;
	
    @Override
	public void onCreate() {
		super.onCreate();
        LayoutInflater inflater = LayoutInflater.from(this);
        mLayout = inflater.inflate(R.layout.toast_layout, null);
	}    
    
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	 @Override
	   public int onStartCommand(Intent intent, int flags, int startId) {
		 ShowToast(this, Toast.LENGTH_LONG);
	     return START_NOT_STICKY;
	   }
	
	  public class LocalBinder extends Binder {
        public ShowToastService getService() {
            return ShowToastService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    
	private void ShowToast(Context mContext, int duration) {
		if (mIsCanceled) {
			CancelToast();
		} else {
			mToast = new Toast(mContext);
			// FILL gravity stretches the toast over the whole screen.
			mToast.setGravity(Gravity.FILL, 0, 0);
			// The same layout view, inflated once in onCreate, is reused for every toast.
			mToast.setView(mLayout);
			mToast.setDuration(duration);
			mToast.show();
		}
	}

	public void CancelToast() {
		try {
			// If no toast was shown yet, mToast is null, so cancel throws before the flag is set
			// and the flag stays false.
			mToast.cancel();
			mIsCanceled = true;
		} catch (Exception e) {

		}
	}

}
