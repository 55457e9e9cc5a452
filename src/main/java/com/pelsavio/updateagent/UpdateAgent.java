/*
 * Checks a remote XML list for a newer build of the running app and either reports the result to a
 * registered listener or offers the update in a dialog. A static call to update starts a
 * CheckUpdateTask, which downloads the whole list on a background thread and hands it back as an
 * in-memory stream. On the UI thread the task pulls out the APP entry whose package name matches
 * this app and compares its version with the installed versionCode. With a listener set, only the
 * status and entry are passed on; otherwise a dialog can start DownloadExecutableService or store
 * the version as ignored in shared preferences.
 */
package com.pelsavio.updateagent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import com.pelsavio.updateagent.service.DownloadExecutableService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateAgent {

    private static final String TAG = UpdateAgent.class.getSimpleName();
    /**
     * Read only in the dialog branch of onPostExecute, never by update itself; the default true
     * means the dialog needs a connected Wi-Fi network.
     */
    private static boolean sIsWifiOnly = true;
    /**
     * Static and shared by every check; whatever is set when a task finishes decides between
     * callback and dialog, and null means the dialog path.
     */
    private static UpdateListener sUpdateListener = null;
    private static DownloadListener sDownloadListener = null;

    private static final String CONFIG_PATH = "http://mobileapp.vendor.example/activeupdate/china/mobilerecommend/recommend.xml";
    private static final String SHARE_PREFERENCE = "updateagent.share.preference";
    /**
     * Holds the versionCode the user chose to ignore; when it was never written it reads as 0, so
     * any positive remote version passes that test.
     */
    private static final String SP_KEY_IGONRE_VERSION_CODE = "updateagent.ignore.version.code";

    /**
     * Status codes given to UpdateListener; NEED_UPDATE only when the remote version is strictly
     * greater than the installed versionCode.
     */
    public static final int STATUS_NO_UPDATE = 0;
    public static final int STATUS_NEED_UPDATE = 1;

    /**
     * Checks for an update of the application if a network is connected.
     * 
     * @param context
     *            the context used for the check.
     */
    public static void update(Context context) {
        // A null context makes the call a silent no-op.
        if (context == null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Any connected network is enough to start the check; the Wi-Fi-only setting is applied
        // later, and only before showing the dialog.
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                // A new task is built on every call because an AsyncTask instance can be executed
                // only once.
                CheckUpdateTask task = new CheckUpdateTask(context);
                task.execute(new URL(CONFIG_PATH));
            } catch (MalformedURLException e) {
                // The URL is a constant, so this only logs; no check is started.
                e.printStackTrace();
            }
        }
    }

    /**
     * If set only update via wifi
     */
    public static void setUpdateOnlyWifi(boolean isOnly) {
        // Takes effect for checks that finish after the call, since the flag is read when the
        // result arrives.
        sIsWifiOnly = isOnly;
    }

    /**
     * Set the notification listener when an update returns.
     */
    public static void setUpdateListener(UpdateListener listener) {
        // Replaces any earlier listener; passing null brings back the dialog behaviour.
        sUpdateListener = listener;
    }

    public static void setOnDownloadListener(DownloadListener listener) {
        sDownloadListener = listener;
    }

    public static interface UpdateListener {
        /**
         * Called from onPostExecute on the UI thread; the ignored version and the network setting
         * are not applied before this call.
         */
        public void onUpdateReturned(int status, UpdateResponse updateInfo);
    }

    public static interface DownloadListener {
        public void OnDownloadEnd(int status);
    }

    /**
     * An entry provides the update information of an application.
     * 
     */
    private static class AppEntry {
        /**
         * Taken from the APP tag's name attribute; null when that attribute is absent.
         */
        public String appName;
        public String appUrl;
        public String appIconUrl;
        public String appPackageName;
        /**
         * Stays 0 when the entry has no version tag, which never counts as newer than an installed
         * versionCode of 0 or more.
         */
        public int appVersion;
        public String appDesc;
        /**
         * Null when the entry has no what_is_new tag; an empty tag gives an empty list.
         */
        public List<String> whatIsNew;
    }

    public static class UpdateResponse {

        AppEntry mAppEntry;

        /**
         * Package-private, so callers outside the package only receive instances through the
         * listener.
         */
        UpdateResponse(AppEntry entry) {
            mAppEntry = entry;
        }

        public List<String> getWhatIsNewList() {
            return mAppEntry.whatIsNew;
        }

        /**
         * Each item is followed by a newline, so the items "A" and "B" give "A\nB\n"; no list
         * gives the empty string.
         */
        public String getWhatIsNewString() {
            if (mAppEntry.whatIsNew == null) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            for (String s : mAppEntry.whatIsNew) {
                sb.append(s);
                sb.append('\n');
            }
            return sb.toString();
        }
    }

    /**
     * Runs the fetch on a worker thread and does the parsing, version comparison and dialog or
     * callback on the UI thread; the Context is held until the task finishes.
     */
    private static class CheckUpdateTask extends AsyncTask<URL, Void, InputStream> {

        private Context mContext;

        /* namespace, null */
        private final String NAME_SPACE = null;

        /* root tag */
        private final String TAG_NAME_ROOT = "APPS";

        /* tag name of app entry */
        private final String TAG_NAME_APP_ENTRY = "APP";

        /* attribute name within app tag. */
        private final String ATTR_NAME_APP_NAME = "name";

        /* tags within app tag. */
        private final String TAG_NAME_URL = "url";
        private final String TAG_NAME_ICON_URL = "iconUrl";
        private final String TAG_NAME_PACKAGE_NAME = "apkname";
        private final String TAG_NAME_DESC = "description";
        private final String TAG_NAME_VERSION = "version";
        private final String TAG_NAME_WHAT_IS_NEW = "what_is_new";
        private final String TAG_NAME_WHAT_IS_NEW_ITEM = "item";

        public CheckUpdateTask(Context context) {
            mContext = context;
        }

        @Override
        protected InputStream doInBackground(URL... urls) {
            // Stays null on a non-200 reply or an IOException, which tells onPostExecute to stop
            // without any callback.
            InputStream is = null;
            HttpURLConnection conn = null;

            try {
                conn = (HttpURLConnection) urls[0].openConnection();
                conn.connect();

                int response = conn.getResponseCode();
                // Any other status, including redirects the connection does not follow, is treated
                // as no result.
                if (response == HttpURLConnection.HTTP_OK) {
                    // read the whole list here: onPostExecute runs on the UI thread
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1, so the full body sits in
                    // memory before the connection is closed below.
                    for (int n; (n = in.read(buf)) != -1;) {
                        out.write(buf, 0, n);
                    }
                    is = new ByteArrayInputStream(out.toByteArray());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnecting here is safe because the body has already been copied into the
                // byte array.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return is;
        }

        @Override
        protected void onPostExecute(InputStream is) {
            // A failed fetch ends the check silently: neither the listener nor the dialog is
            // reached.
            if (is == null) {
                return;
            }

            try {
                AppEntry app = null;
                String packageName = mContext.getPackageName();

                // Null means no APP entry carries this app's package name, so nothing is reported
                // at all.
                app = getAppEntry(is, packageName);
                if (app == null) {
                    return;
                }

                PackageManager pm = mContext.getPackageManager();
                // Asks for this app's own package, so NameNotFoundException is not expected; any
                // exception in this block lands in the catch below.
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                int appVersion = pi.versionCode;
                SharedPreferences sp = mContext.getSharedPreferences(SHARE_PREFERENCE,
                        Context.MODE_PRIVATE);
                int ignoreVersion = sp.getInt(SP_KEY_IGONRE_VERSION_CODE, 0);

                if (sUpdateListener != null) {
                    // Example: remote version 12 and installed 10 give NEED_UPDATE even if 12 was
                    // stored as ignored, because that check belongs to the dialog branch only.
                    sUpdateListener.onUpdateReturned(app.appVersion > appVersion ? STATUS_NEED_UPDATE : STATUS_NO_UPDATE,
                            new UpdateResponse(app));
                } else if (app.appVersion > appVersion && app.appVersion > ignoreVersion
                        && isNetworkAvailable(sIsWifiOnly)) {
                    // Shown only when the remote version beats both the installed and the ignored
                    // version and the network rule holds; remote 12, installed 10, ignored 12
                    // shows nothing.
                    showUpdatePopUp(mContext, app);
                }

                // Reached only on success; the stream wraps a byte array, so closing it frees no
                // system resource.
                is.close();
            } catch (Exception ex) {
                // Parse errors, a non-numeric version (NumberFormatException) or dialog failures
                // are only logged, so the caller never sees a failure.
                ex.printStackTrace();
            }
        }

        /**
         * Shows a dialog offering to download the update or to ignore this version.
         * 
         * @param context
         * @param appEntry
         */
        private void showUpdatePopUp(final Context context, final AppEntry appEntry) {
            // The builder needs a context that can host a dialog, as the caller's context is used
            // directly.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.alert_title_update)
                    .setMessage(getWhatIsNew(appEntry))
                    .setPositiveButton(R.string.btn_update_this_version,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The download itself is delegated to the service; the dialog
                                    // only passes the URL, name and package name as extras.
                                    Toast.makeText(context,
                                            R.string.toast_background_downloading,
                                            Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent();
                                    intent.putExtra(DownloadExecutableService.EXECUTABLE_URL,
                                            appEntry.appUrl);
                                    intent.putExtra(DownloadExecutableService.EXECUTABLE_NAME,
                                            appEntry.appName);
                                    intent.putExtra(
                                            DownloadExecutableService.EXECUTABLE_PACKAGE_NAME,
                                            appEntry.appPackageName);
                                    // An explicit class keeps the intent aimed at the bundled
                                    // service.
                                    intent.setClass(context, DownloadExecutableService.class);
                                    context.startService(intent);
                                }
                            })
                    .setNegativeButton(R.string.btn_ignore_this_version,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences sp = context.getSharedPreferences(
                                            SHARE_PREFERENCE, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    // Only the most recently ignored version is kept; a later,
                                    // higher version shows the dialog again.
                                    editor.putInt(UpdateAgent.SP_KEY_IGONRE_VERSION_CODE,
                                            appEntry.appVersion);
                                    // commit writes synchronously, so the ignored version is
                                    // stored before the next check reads it.
                                    editor.commit();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Builds the dialog message in the same newline-per-item format as
         * UpdateResponse.getWhatIsNewString.
         */
        private String getWhatIsNew(AppEntry app) {
            if (app.whatIsNew == null) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            for (String s : app.whatIsNew) {
                sb.append(s);
                sb.append('\n');
            }
            return sb.toString();
        }

        private boolean isNetworkAvailable(boolean isWifiOnly) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            // Wi-Fi-only asks about the Wi-Fi network specifically, so a connected mobile network
            // does not count even if it is the active one.
            if (isWifiOnly) {
                networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            } else {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
            // No network info at all is treated as unavailable.
            return networkInfo != null && networkInfo.isConnected();
        }

        private AppEntry getAppEntry(InputStream in, String packageName)
                throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off, so tags are matched by their literal names and
            // NAME_SPACE stays null.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the charset from the document itself.
            parser.setInput(in, null);

            AppEntry app = null;
            // Skips the prolog and any leading whitespace to land on the first start tag, which
            // must be APPS.
            parser.nextTag();

            /* read predefined update config */
            parser.require(XmlPullParser.START_TAG, NAME_SPACE, TAG_NAME_ROOT);
            // Walks the root's direct children; nested content is consumed by readApp or skip, so
            // the END_TAG seen here is the root's own.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                // Every other child element of the root is skipped with its whole subtree.
                if (parser.getName().equals(TAG_NAME_APP_ENTRY)) {
                    app = readApp(parser);

                    // The first APP whose apkname equals this package wins; later entries are not
                    // read.
                    if (app.appPackageName.equals(packageName)) {
                        break;
                    } else {
                        // Clearing the entry keeps a non-matching APP from being returned when the
                        // loop ends at the root's end tag.
                        app = null;
                    }
                } else {
                    skip(parser);
                }
            }

            return app;
        }

        /**
         * Parses an app entry.
         * 
         * @param parser
         * @return An AppEntry which holds the update information.
         * @throws XmlPullParserException
         * @throws IOException
         */
        private AppEntry readApp(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Fills only the fields whose tags occur; child tags may come in any order and a
            // repeated tag overwrites the earlier value.
            AppEntry app = new AppEntry();
            parser.require(XmlPullParser.START_TAG, NAME_SPACE, TAG_NAME_APP_ENTRY);
            // Read before advancing, because attributes are only available while the parser sits
            // on the start tag.
            app.appName = parser.getAttributeValue(null, ATTR_NAME_APP_NAME);

            // Stops at the APP end tag, leaving the parser there so the caller's loop resumes with
            // the next sibling.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals(TAG_NAME_URL)) {
                    app.appUrl = readAppUrl(parser);
                } else if (parser.getName().equals(TAG_NAME_ICON_URL)) {
                    app.appIconUrl = readAppIconUrl(parser);
                } else if (parser.getName().equals(TAG_NAME_PACKAGE_NAME)) {
                    app.appPackageName = readAppPackage(parser);
                } else if (parser.getName().equals(TAG_NAME_DESC)) {
                    app.appDesc = readAppDesc(parser);
                } else if (parser.getName().equals(TAG_NAME_VERSION)) {
                    // Text such as "12" becomes 12; an empty version tag yields an empty string
                    // and parseInt throws.
                    app.appVersion = Integer.parseInt(readAppVersion(parser));
                } else if (parser.getName().equals(TAG_NAME_WHAT_IS_NEW)) {
                    app.whatIsNew = readWhatIsNew(parser);
                } else {
                    skip(parser);
                }
            }

            return app;
        }

        /**
         * Parses the url of app, to which tag is &lt;url&gt;
         * 
         * @param parser
         * @return The url of app.
         * @throws IOException
         * @throws XmlPullParserException
         */
        private String readAppUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Every single-value reader checks the start tag, reads the text, then insists the
            // parser now sits on the matching end tag.
            parser.require(XmlPullParser.START_TAG, NAME_SPACE, TAG_NAME_URL);
            String url = readText(parser);
            parser.require(XmlPullParser.END_TAG, NAME_SPACE, TAG_NAME_URL);
            return url;
        }

        /**
         * Parses the icon url of app, to which tag is &lt;iconUrl&gt;
         * 
         * @param parser
         * @return The icon url of app.
         * @throws IOException
         * @throws XmlPullParserException
         */
        private String readAppIconUrl(XmlPullParser parser) throws IOException,
                XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAME_SPACE, TAG_NAME_ICON_URL);
            String url = readText(parser);
            parser.require(XmlPullParser.END_TAG, NAME_SPACE, TAG_NAME_ICON_URL);
            return url;
        }

        /**
         * Parse the package name of app, to which tag is &lt;apkname&gt;
         * 
         * @param parser
         * @return app package name.
         * @throws IOException
         * @throws XmlPullParserException
         */
        private String readAppPackage(XmlPullParser parser) throws IOException,
                XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAME_SPACE, TAG_NAME_PACKAGE_NAME);
            String appPackage = readText(parser);
            parser.require(XmlPullParser.END_TAG, NAME_SPACE, TAG_NAME_PACKAGE_NAME);
            return appPackage;
        }

        /**
         * Parse the description of app, to which tag is &lt;description&gt;
         * 
         * @param parser
         * @return the description of app.
         * @throws IOException
         * @throws XmlPullParserException
         */
        private String readAppDesc(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAME_SPACE, TAG_NAME_DESC);
            String desc = readText(parser);
            parser.require(XmlPullParser.END_TAG, NAME_SPACE, TAG_NAME_DESC);
            return desc;
        }

        /**
         * Parse the version of app, to which tag is &lt;version&gt;
         * 
         * @param parser
         * @return the version of app as text.
         * @throws IOException
         * @throws XmlPullParserException
         */
        private String readAppVersion(XmlPullParser parser) throws IOException,
                XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAME_SPACE, TAG_NAME_VERSION);
            String version = readText(parser);
            parser.require(XmlPullParser.END_TAG, NAME_SPACE, TAG_NAME_VERSION);
            return version;
        }

        /**
         * Parse the list of indicates what new after update, to which tag is
         * &lt;what_is_new&gt;
         * 
         * @param parser
         * @return All the items, each represents an update.
         * @throws XmlPullParserException
         * @throws IOException
         */
        private List<String> readWhatIsNew(XmlPullParser parser) throws XmlPullParserException,
                IOException {
            // Items keep their document order; any child other than item is skipped.
            List<String> whatIsNew = new ArrayList<String>();

            parser.require(XmlPullParser.START_TAG, NAME_SPACE, TAG_NAME_WHAT_IS_NEW);
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals(TAG_NAME_WHAT_IS_NEW_ITEM)) {
                    whatIsNew.add(readWhatIsNewItem(parser));
                } else {
                    skip(parser);
                }
            }
            // The loop only ends on an end tag, so this confirms it is the what_is_new end tag.
            parser.require(XmlPullParser.END_TAG, NAME_SPACE, TAG_NAME_WHAT_IS_NEW);
            return whatIsNew;
        }

        /**
         * Parse the what_is_new item, to which tag is &lt;item&gt;
         * 
         * @param parser
         * @return an item in the what_is_new list.
         * @throws XmlPullParserException
         * @throws IOException
         */
        private String readWhatIsNewItem(XmlPullParser parser) throws XmlPullParserException,
                IOException {
            parser.require(XmlPullParser.START_TAG, NAME_SPACE, TAG_NAME_WHAT_IS_NEW_ITEM);
            String item = readText(parser);
            parser.require(XmlPullParser.END_TAG, NAME_SPACE, TAG_NAME_WHAT_IS_NEW_ITEM);
            return item;
        }

        /**
         * read the text of a tag.
         * 
         * @param parser
         * @return The text of a tag.
         * @throws IOException
         * @throws XmlPullParserException
         */
        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            // An element with no text yields the empty string.
            String result = "";
            // For an empty element next() already returns the END_TAG, so the caller's end-tag
            // check still passes without calling nextTag.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                // Moves past the text to the element's end tag; a child element there instead of
                // an end tag makes nextTag throw.
                parser.nextTag();
            }
            return result;
        }

        /**
         * skip an unused tag together with its children.
         * 
         * @param parser
         * @throws XmlPullParserException
         * @throws IOException
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Must start on a START_TAG so the depth count begins at the element being skipped.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Counts open elements: for <a><b/></a> depth goes 1, 2, 1, 0 and the loop stops on
            // a's end tag, ready for the caller's next().
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                }
            }
        }
    }
}
