package com.pelsavio.parentalcontrol.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.services.DownloadService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Lists the recommended apps of the recommend list (the list UpdateAgent reads);
 * a tap downloads the app in DownloadService.
 */
public class RecommendActivity extends Activity {

	/**
	 * Fetched each time the screen opens; nothing is cached between visits.
	 */
	private static final String RECOMMEND_PATH = "http://mobileapp.vendor.example/activeupdate/china/mobilerecommend/recommend.xml";

	private ListView mList;

	/**
	 * Any field stays null when its attribute or tag is missing from the entry.
	 */
	static class RecommendApp {
		String name;
		String url;
		String apkName;

		@Override
		public String toString() {
			return name;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		setTitle(R.string.recommend_title);

		mList = (ListView) findViewById(R.id.recommend_list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// url or apkName may be null here if the entry lacked that tag.
				RecommendApp app = (RecommendApp) parent.getItemAtPosition(position);
				Intent intent = new Intent(RecommendActivity.this, DownloadService.class);
				intent.putExtra("URL", app.url);
				intent.putExtra("Apkname", app.apkName);
				intent.putExtra("Activityname", app.name);
				startService(intent);
			}
		});

		// The list is loaded off the main thread; on newer Android, network access on the main
		// thread throws.
		new LoadTask().execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, List<RecommendApp>> {

		@Override
		protected List<RecommendApp> doInBackground(Void... params) {
			List<RecommendApp> apps = new ArrayList<RecommendApp>();
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(RECOMMEND_PATH).openConnection();
				// Any response other than 200 gives an empty list, which shows the empty view.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					readApps(is, apps);
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return apps;
		}

		@Override
		protected void onPostExecute(List<RecommendApp> apps) {
			// The empty view is attached only once loading ends, so it does not appear while the
			// list is loading.
			mList.setEmptyView(findViewById(R.id.recommend_empty));
			mList.setAdapter(new ArrayAdapter<RecommendApp>(RecommendActivity.this,
					android.R.layout.simple_list_item_1, apps));
		}
	}

	/**
	 * Reads the APP entries of the list: attribute name, tags url and apkname.
	 */
	private void readApps(InputStream in, List<RecommendApp> apps) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		RecommendApp app = null;
		// url and apkname tags count only inside an APP element. An APP entry is added at its end
		// tag even when some fields are missing.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (tag.equals("APP")) {
					app = new RecommendApp();
					app.name = parser.getAttributeValue(null, "name");
				} else if (app != null && tag.equals("url")) {
					// nextText moves the parser to the url end tag, and the loop goes on from
					// there.
					app.url = parser.nextText().trim();
				} else if (app != null && tag.equals("apkname")) {
					app.apkName = parser.nextText().trim();
				}
			} else if (event == XmlPullParser.END_TAG && parser.getName().equals("APP")) {
				apps.add(app);
				app = null;
			}
		}
	}
}
