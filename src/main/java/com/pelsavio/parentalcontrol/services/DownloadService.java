/*
 * Downloads APK files one at a time and hands each to the system installer. Each start request
 * appends a file name, URL and activity name to three parallel lists. A single background thread,
 * created on the first request, polls these lists every second. It saves the head entry's URL into
 * the public Downloads folder while posting progress notifications, opens the result with an
 * install intent, and only then removes the entry. Because the entry stays queued during its
 * download, a repeat request for the same activity name is dropped until that download is done.
 */
package com.pelsavio.parentalcontrol.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.UI.RecommendActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;


public class DownloadService extends Service {
	
	/**
	 * A single notification id is reused, so each update replaces the previous notification.
	 */
	private static final int ID_ONGOING_NOTIFICATION = 100;
	private File mFile;
	private String urlStr;
	private String mApkname;
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	
	private Thread mThread;
	private List<String> mDownloadList = new ArrayList<String>();
	private List<String> mDownloadURLList = new ArrayList<String>();
	private List<String> mAPKNameList = new ArrayList<String>(); 
	/**
	 * Set and read only by the worker thread; it is false while an entry is downloading.
	 */
	private boolean isLastTaskFinished = true;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {	
			if(intent != null) {
				this.urlStr = intent.getStringExtra("URL");
				// A missing extra becomes "null.apk" through string concatenation.
				this.mApkname = intent.getStringExtra("Apkname") + ".apk";
				String mActivityName = intent.getStringExtra("Activityname");
				updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// The three lists are shared with the worker thread and change together under one lock.
				synchronized (mDownloadList) {
					boolean isContain = false;
					for(String AName : mAPKNameList){
						if(TextUtils.equals(AName, mActivityName)){
							isContain = true;
							break;
						}
					}
				
					// Returning here also skips super.onStart.
					if(isContain)
						return;
				
					mDownloadList.add(mApkname);
					mDownloadURLList.add(urlStr);
					mAPKNameList.add(mActivityName);
				}
				
				// Only the first request creates the worker; later requests just enqueue.
				if(mThread == null){
					mThread = new Thread(new Runnable()
					{

						@Override
						public void run() {
							try{
								while(true){
									
									if(!mDownloadList.isEmpty() && isLastTaskFinished){
										isLastTaskFinished = false;
										String app, url, downloadName;
										synchronized (mDownloadList) {
											// The head is read under the lock, but the download
											// runs outside it, so onStart can keep enqueuing in
											// the meantime.
											app = mDownloadList.get(0);
											url = mDownloadURLList.get(0);
											downloadName = mAPKNameList.get(0);
										}
										mFile = downLoadFile(url, app, downloadName);
										// a failed download gives no file to install
										if (mFile != null) {
											openFile(mFile);
										}
										
										isLastTaskFinished = true;
										synchronized (mDownloadList) {
											// Removing by value drops the first equal element,
											// which is the head read above, since that is its
											// earliest occurrence.
											mDownloadList.remove(app);
											mDownloadURLList.remove(url);
											mAPKNameList.remove(downloadName);
										}
									}
									
									// If onDestroy interrupts during this sleep, the thread ends.
									Thread.sleep(1*1000);
																
								}
							}catch(InterruptedException e){
								return ;
							}
							
						}
						
					});		
					mThread.start();
				}
				
				super.onStart(intent, startId);
			} else{
				super.onStart(intent, startId);
			}
		}
	
	@Override
	public void onDestroy() {
		// The worker notices the interrupt only when it sleeps, so join waits for any download
		// already running to finish.
		mThread.interrupt();
		try {
			mThread.join();
		} catch (InterruptedException e) {
		}
		super.onDestroy();
	}
	// notify user downloading
	public void updateNotify() {
		// Creates the notification and its RecommendActivity intent on first use and shows the
		// head entry at 0%. downLoadFile calls this before its copy loop, which updates the same
		// notification object and intent.
		if(!mAPKNameList.isEmpty()){
			String apkName = mAPKNameList.get(0);
			if (updateNotification == null) {
	
				updateNotification = new Notification();
	
			}
	
			if (updateIntent == null) {
	
				updateIntent = new Intent(this, RecommendActivity.class);
				updatePendingIntent = PendingIntent.getActivity(this, 0,
						updateIntent, 0);
	
			}
	
			updateNotification.icon = R.drawable.ic_notification;
			updateNotification.tickerText = "正在下载" + apkName;
			updateNotification.setLatestEventInfo(this, apkName, "0%",
					updatePendingIntent);
	
			updateNotification.when = System.currentTimeMillis();
			updateNotificationManager.notify(ID_ONGOING_NOTIFICATION,
					updateNotification);
		}
	}

	/**
	 * Streams httpUrl into the public Downloads folder in 256-byte reads, naming the file by the
	 * last path part of packageName, so "dir/app.apk" becomes "app.apk". Returns the file. Returns
	 * null after a malformed URL, or after an I/O error, in which case any partly written file is
	 * deleted.
	 */
	protected File downLoadFile(String httpUrl, String packageName, String mActivityName) {
		int downloadCount = 0;
		long totalSize = 0;
		File outputFile = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				new File(packageName).getName());

		URL url = null;
		try {
			url = new URL(httpUrl);
			try {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(outputFile);
				byte[] buf = new byte[256];
				conn.connect();
				int updateTotalSize = conn.getContentLength();
	
				// A status of 400 or more skips the copy loop and shows a short toast.
				if (conn.getResponseCode() >= 400) {
					Toast.makeText(this, "连接超时", Toast.LENGTH_SHORT).show();
	
				} else {
					updateNotify();
					while (true) {
						int numread = is.read(buf);
						if (numread <= 0) {
	
							break;
	
						} else {
	
							fos.write(buf, 0, numread);
							totalSize += numread;
							// without a length (-1, or 0) there is no percentage to show
							if (updateTotalSize > 0 && (downloadCount == 0
									|| (int) (totalSize * 100 / updateTotalSize) - 10 > downloadCount)) {
								
								// downloadCount is the last reported step. With 10000 bytes, the
								// first read reports 2% and sets it to 10. The next report comes
								// once the percentage passes 20 (23% after nine reads) and sets it
								// to 20, so updates come about every 10%.
								downloadCount += 10;
	
								
								updateNotification.setLatestEventInfo(this, "正在下载"
										+ mActivityName, (int) (totalSize * 100
										/ updateTotalSize) + "%",
										updatePendingIntent);
	
								/* 把Notification传递给NotificationManager */
								updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
								updateNotificationManager.notify(
										ID_ONGOING_NOTIFICATION,
										updateNotification);
	
							}
						}
					}
					// Shown as 100% once the stream ends, whether or not the length was known.
					updateNotification.setLatestEventInfo(this,
							"" + mActivityName + "下载完毕", "100%",
							updatePendingIntent);
					updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
					updateNotificationManager.notify(ID_ONGOING_NOTIFICATION,
							updateNotification);
				}
				fos.close();
				conn.disconnect();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				outputFile.delete();
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	
		return outputFile;
	
	}
	
	
	/**
	 * Asks the system to open the file with the APK MIME type. FLAG_ACTIVITY_NEW_TASK is needed
	 * because the activity is started from a service rather than an activity.
	 */
	private void openFile(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	
}
