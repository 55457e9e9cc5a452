/*
 * Shows a draggable floating icon over other apps and, when it is tapped, swaps it for a window
 * listing the user and system apps that SharedFileControl reports as unlocked. A start command
 * builds the icon only when the shared float-window flag is false, and then sets the flag. The
 * touch listener drags the icon and snaps it to a side edge; a tap replaces it with the grid
 * window. Both windows share one WindowManager.LayoutParams and one view field, so a window is
 * always removed before the next is built. Choosing an app, or the minimise button, turns the grid
 * back into the icon.
 */
package com.pelsavio.parentalcontrol.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.AppEntry;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import java.util.ArrayList;
import java.util.List;

public class FloatService  extends Service{

	//window params	
	WindowManager floatWindowManager = null;
   	/**
   	 * Shared by the icon and grid windows, so position and flags set for one carry over to the
   	 * other.
   	 */
   	WindowManager.LayoutParams wmParams = null;
   	//for applist data
    PackageManager    mPm = null;
   	/**
   	 * Guards removeView so it runs once per added window; true while no window is on screen.
   	 */
   	private boolean view_is_removed = true;
   	
    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
    
	//move parameter
    private int screenWidth;
    /**
     * Read only in onCreate, so these keep the display size from when the service started.
     */
    private int screenHeight;	    
	private float mTouchStartX;
	private float mTouchStartY;
	/**
	 * x and y hold the last raw touch point, with y moved up 25 px; StartX and StartY hold that
	 * point at ACTION_DOWN and are used to tell a tap from a drag.
	 */
	private float x,y,StartX,StartY;
	/**
	 * The window currently shown: the icon layout or the app-grid layout.
	 */
	View view;
	int state;
	//view for floatWindows one
	ImageView floatImageIcon;
	
	/**
	 * Clears the shared flag so that a later start builds the icon again.
	 */
	@Override
	public boolean stopService(Intent name) {		
		SharedFileControl.setFloatWindowState(false);	
		return super.stopService(name);
	}
   	
    @Override
    public void onCreate() {
    	super.onCreate();

    	SharedFileControl.setContext(getApplicationContext());
    	// A new service has no float window yet: a flag still true was left by a process that was
    	// killed without onDestroy, so it is cleared and the window is set up again.
    	SharedFileControl.setFloatWindowState(false);
    	boolean floatServiceStarted = SharedFileControl.getFloatWindowState();
    	if(!floatServiceStarted){
        	getScreenSize();
        	initFloatWindowParam();
    	}
    } 
    
    /**
     * Fills screenWidth and screenHeight, which moveViewToEdge and setSecondViewParam use as
     * bounds.
     */
    void getScreenSize(){
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();        
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }
        
    //init for float params
    public void initFloatWindowParam()
    {
    	// Must run before any window is built, since every later step dereferences
    	// floatWindowManager and wmParams.
    	floatWindowManager = (WindowManager) getApplicationContext().getSystemService(getApplication().WINDOW_SERVICE);
    	wmParams =  new WindowManager.LayoutParams();
    }
    
    public void setFirstViewParam()
    {
    	//view should independence from the tab view
		wmParams.type =WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// OR-ed into the existing flags, so a flag left by setSecondViewParam stays set when the
		// grid collapses back to the icon.
		wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		//set view gravity
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;	
		//get last location
		wmParams.x = SharedFileControl.getFloatWindowX();
		// Restores the position stored by saveLastLocation, so the icon reappears where it was
		// last dragged.
		wmParams.y = SharedFileControl.getFloatWindowY();	
		//set view size
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.RGBA_8888;
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // START_STICKY asks the system to restart the service after it is killed. onCreate then
        // clears the flag that the killed process left, so the window is built again.
        return START_STICKY;
    }
	
	void handleStart(Intent intent, int startId) {
		Log.d("test","handleStart ");
		// Any failure while building the window is logged and handled by calling onDestroy, which
		// removes any added view and clears the flag.
		try {
	        super.onStart(intent, startId);
	        // The shared state flag blocks repeat start commands from stacking extra windows. It
	        // is cleared in onCreate, onDestroy and stopService.
	        boolean floatServiceStarted = SharedFileControl.getFloatWindowState();
	        Log.d("test","handleStart:floatServiceStarted is "+floatServiceStarted);
	        if(!floatServiceStarted){	        		        	
	        	createFirstView();
	        	SharedFileControl.setFloatWindowState(true);
	        }  
	    } catch (Exception e) { Log.e("FloatService", "no float window", e); onDestroy(); }
    }	

    //Create First windows
    private void createFirstView() {
    	//window params
    	setFirstViewParam();
    	// Inflates a fresh icon view on each call, so callers remove the current window first.
    	LayoutInflater inflater = LayoutInflater.from(this);
		view = inflater.inflate(
				R.layout.float_windows_first, null);	
		floatImageIcon = (ImageView) view.findViewById(R.id.float_icon_id);	
		floatImageIcon.setVisibility(View.VISIBLE);
		//init window manager
		floatWindowManager.addView(view,wmParams);
		// Set only once addView has succeeded, so RemoveView never removes a view that is not there.
		view_is_removed = false;
		//setup listener for view
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw coordinates are screen-relative, so they stay valid while the window itself
				// moves.
				x = event.getRawX();
				y = event.getRawY() - 25; // 25是系统状态栏的高度
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					state = MotionEvent.ACTION_DOWN;
					StartX = x;
					StartY = y;
					// The finger's offset inside the view, kept so that dragging does not jump the
					// icon's corner to the finger.
					mTouchStartX = event.getX();
					mTouchStartY = event.getY();					
					break;
				case MotionEvent.ACTION_MOVE:
					state = MotionEvent.ACTION_MOVE;
					updateViewPosition();
					break;
				case MotionEvent.ACTION_UP:
					state = MotionEvent.ACTION_UP;						
					// The icon is snapped to the edge before the tap check, so the grid opens only
					// when the finger barely moved.
					moveViewToEdge();	
					openFloatWindow();
					mTouchStartX = mTouchStartY = 0;
					break;
				}
				// Returning true consumes ACTION_DOWN, which is what lets this listener receive
				// the MOVE and UP events that follow.
				return true;
			}
		});
    }
    
	//setup second view window 
    public void setSecondViewParam()
    {
    	// Set before the grid is added at the end of createSecondView, so RemoveView can take that
    	// window down.
    	view_is_removed = false;
    	//create view
    	LayoutInflater inflater = LayoutInflater.from(this);
    	view = inflater.inflate(R.layout.float_windows_opened, null);
        floatCloseImage = (ImageView) view.findViewById(R.id.float_icon_close);
        floatMinImage = (ImageView) view.findViewById(R.id.float_icon_min);    
        
        //window params
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        float newY = 0;
        // Keeps the grid at most 300 px above the bottom edge: with screenHeight 1280 and y 1100,
        // newY becomes 980.
        if(y < screenHeight-300)
        	newY = y;
        else
        	newY = screenHeight-300;      
   	    wmParams.x = 0;
   	    wmParams.y = (int) newY;         
    }
    
	//crearte second view
    AppListAdapter mAdapterUser;
    AppListAdapter mAdapterSys;
    List<AppEntry>  entriesUser = null;    
    List<AppEntry>  entriesSys = null;
    String[] unlockedUserAppList = null;
    int		 unlockedUserAppListLen = 0;
    ImageView floatCloseImage;
    ImageView floatMinImage;	    
    
	/**
	 * Builds the grid window at the last touch height: it fills two adapters from the unlocked
	 * package lists, wires the buttons and item clicks, and then adds the view.
	 */
	public void createSecondView(){
		//set view param
		setSecondViewParam();
		//get installed packages
    	mPm = getApplication().getPackageManager();
    	//set info
		SharedFileControl.setHasShowContact(false);
		SharedFileControl.setHasShowPhone(false);
        mAdapterUser = new AppListAdapter(getApplication());    
        GridView gridviewUser = (GridView)view.findViewById(R.id.floatgridview_user);  
        String[] unlockedUserAppList = SharedFileControl.getUnlockUserPkgList();
        // A null list from SharedFileControl gives zero entries and an empty grid.
        int unlockedUserAppListLen = unlockedUserAppList != null ? unlockedUserAppList.length : 0;     
        entriesUser = new ArrayList<AppEntry>(unlockedUserAppListLen);
    
        for (int i = 0; i < unlockedUserAppListLen; i++) {
        	String packageName = unlockedUserAppList[i];
        	try
        	{
	        	ApplicationInfo info = mPm.getApplicationInfo(packageName, 0);	        	
	        	entriesUser.add(new AppEntry(info.loadLabel(mPm).toString(), info.packageName, info.loadIcon(mPm)));	        
	        }
	        catch (NameNotFoundException e) {
				e.printStackTrace();
	        }
        }
            
        mAdapterUser.setData(entriesUser);
        gridviewUser.setAdapter(mAdapterUser); 
        
        mAdapterSys = new AppListAdapter(getApplication());               
        GridView gridviewSys = (GridView)view.findViewById(R.id.floatgridview_sys);  
        String[] unlockedSysAppList = SharedFileControl.getUnLockSysPkgList();
        int unlockedSysAppListLen = unlockedSysAppList != null ? unlockedSysAppList.length : 0;  
        entriesSys = new ArrayList<AppEntry>();
        for (int i = 0; i < unlockedSysAppListLen; i++) {
        	String packageName = unlockedSysAppList[i];
        	try
        	{
	        	ApplicationInfo info = mPm.getApplicationInfo(packageName, 0);
	        	// Any package whose name contains "contact" counts as contacts; only the first one
	        	// found is shown.
	        	if(info.packageName.contains("contact")){        		
	        		if(SharedFileControl.getHasShowContact() == false){
	        			entriesSys.add(new AppEntry(info.loadLabel(mPm).toString(), info.packageName, info.loadIcon(mPm)));
						SharedFileControl.setHasShowContact(true);
	        		}
	        	}				
	        	else if(info.packageName.equals("com.android.phone") || info.packageName.equals("com.android.htcdialer")){
	        		if(SharedFileControl.getHasShowPhone() == false){
	        			entriesSys.add(new AppEntry(info.loadLabel(mPm).toString(), info.packageName, info.loadIcon(mPm)));
						SharedFileControl.setHasShowPhone(true);
	        		}
	        	}
	        	else if(info.packageName.equals("com.google.android.gsf")){
	        		// This package is left out of the system grid.
	        		continue;
	        	}
	        	else{
		        		entriesSys.add(new AppEntry(info.loadLabel(mPm).toString(), info.packageName, info.loadIcon(mPm)));		        
	        	}
	        }
	        catch (NameNotFoundException e) {
				e.printStackTrace();
	        }
        }       
        mAdapterSys.setData(entriesSys);
        gridviewSys.setAdapter(mAdapterSys);
        
		//minimize float window
    	floatMinImage.setOnClickListener(
    			new OnClickListener() {
    				@Override
                    public void onClick(View view) {
						// Minimise swaps the grid back to the icon without stopping the service.
						RemoveView();
						createFirstView();
    				} 
    			}
    	);
        
    	//close float window
    	floatCloseImage.setOnClickListener(
    			new OnClickListener() {
    				@Override
                    public void onClick(View view) {
    					RemoveView();
    					// The system then calls onDestroy, which clears the state.
    					stopSelf();
    				} 
    			}
    	);
    	
    	//user package name
        gridviewUser.setOnItemClickListener(
        		new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {    
                    	// Positions match entriesUser because the adapter was filled from that
                    	// same list in the same order.
                    	String pkgName =  entriesUser.get(position).getPackageName();    
                        Intent intent=getPackageManager().getLaunchIntentForPackage(pkgName);
                        // a package without a launchable activity has no intent to start
                        if (intent != null) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        //remove or add float
                        RemoveView();
                        createFirstView();
                    }
                });
        
        //system package name
        gridviewSys.setOnItemClickListener(
        		new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,final View view, int position, long id) {    
                    	String pkgName =  entriesSys.get(position).getPackageName();
                    	Intent intent;
                    	// Contacts and dialer entries open a generic view or dial action instead
                    	// of the package's launch intent.
                    	if(pkgName.contains("contact")){
                    		intent = new Intent(Intent.ACTION_VIEW);
                    		intent.setData(Uri.parse("content://contacts/people"));
                    	}
                    	else if (pkgName.equals("com.android.phone") || pkgName.equals("com.android.htcdialer")){
                    		intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")); 
                    	}
                    	else{
		                    intent=getPackageManager().getLaunchIntentForPackage(pkgName);
                    	}
                        if (intent != null) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        //remove or add float
                        RemoveView();
                        createFirstView();
                    }
                });
        
	    //show realMode_view
		floatWindowManager.addView(view, wmParams);		
	}
    
	/**
	 * Counts as a tap only when the finger moved at most 7.5 px on both axes: from a down at
	 * (100,200) to an up at (104,205) the distances are 4 and 5, so the grid opens.
	 */
	public void openFloatWindow() {	
		float distanceX = Math.abs(x - StartX);
		float distanceY = Math.abs(y - StartY);
		//click mode
		if(distanceX > 7.5 || distanceY > 7.5)
			return;
		//remove first Float Wondows
		RemoveView();
		createSecondView();
	}
	
	/**
	 * Keeps the touched point under the finger: with a touch offset of (10,10) and a corrected
	 * point of (300,500), the window corner goes to (290,490).
	 */
	private void updateViewPosition() {
		//set the left-top window point to the finger touch point
		wmParams.x = (int) (x - mTouchStartX);
		wmParams.y = (int) (y - mTouchStartY);
		floatWindowManager.updateViewLayout(view, wmParams);
		saveLastLocation(wmParams.x, wmParams.y);
	}
	
	/**
	 * Picks the nearer side from the icon's left x: with screenWidth 720, x 300 is below 360, so
	 * the icon slides left.
	 */
	private void moveViewToEdge() {
		boolean isLeft = false;
		if(wmParams.x < 0.5*screenWidth)
			isLeft = true;
		
		// Moves one pixel per layout update until x reaches 0 or screenWidth.
		while (wmParams.x > 0 && wmParams.x < screenWidth) {
			if(isLeft == true)
				wmParams.x--;
			else
				wmParams.x++;
			
			floatWindowManager.updateViewLayout(view, wmParams);
		}
		saveLastLocation(wmParams.x, wmParams.y);
	}
	
	/**
	 * Saves the position in SharedFileControl, which setFirstViewParam reads the next time the
	 * icon is built.
	 */
	public void saveLastLocation(int x, int y) {
		//save last window location
		SharedFileControl.setFloatWindowX(x);
		SharedFileControl.setFloatWindowY(y);
	}
		
	/**
	 * Shows each AppEntry as an icon with a label in a grid cell.
	 */
	public static class AppListAdapter extends ArrayAdapter<AppEntry> {
        
        private final LayoutInflater mInflater;
	    public AppListAdapter(Context context) {
	        super(context, R.layout.float_windows_opened);
	        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    } 
	    
	    public void setData(List<AppEntry> data) {
	        // Replaces the contents; null data leaves the adapter empty.
	        clear();
	        if (data != null) {
	            for (AppEntry appEntry : data) {
	            	add(appEntry);
	            }
	        }
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view;
	        // Reuses a recycled cell when the grid offers one and inflates a new cell only
	        // otherwise.
	        if (convertView == null) {
	            view = mInflater.inflate(R.layout.list_item_icon_test, parent, false);
	        } else {
	            view = convertView;
	        }
	        AppEntry item = getItem(position);
	        ((ImageView)view.findViewById(R.id.applist_app_icon)).setImageDrawable(item.getIcon());
	        ((TextView)view.findViewById(R.id.applist_app_text)).setText(item.getLabel());
	        return view;
	    } 
	}
	
	public void RemoveView() {
		//check if the view ramoved or not
		if(view_is_removed == false)
		{
			floatWindowManager.removeView(view);
			view_is_removed = true;
		}
	}
	
	/**
	 * Also called directly by handleStart after a failure, as well as by the system.
	 */
	@Override
	public void onDestroy() {
		Log.d("FloatService", "onDestroy");
		// view is still null when no window was ever built.
		if(view != null)
		{
			RemoveView();
		}
		
		//close floatService
		SharedFileControl.setFloatWindowState(false);
		super.onDestroy();
	} 

}
