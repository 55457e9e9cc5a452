package com.pelsavio.lib.urlrating;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class UrlRating {
	private static final String TAG = "UrlRating";
	private static final int TIMEOUT_FIRST = 10;
	private static final int TIMEOUT_NORMAL = 5;
	private static final Pattern URL_PATTERN = Pattern.compile("(https?://)?([^\\s:/]+(?::(\\d+))?[^\\s]*)");
	private static final int URL_PORT_GROUP_INDEX = 3;
	private static final int URL_WITHOUT_SCHEMA_GROUP_INDEX = 2;
	private static final String DEFAULT_PORT = "80";
	private static boolean bFirstChecked = true;
	private static String proxy_host = null;
	private static String proxy_port = null;
	private static String proxy_username = null;
	private static String proxy_password = null;


	static{
		try {
			System.loadLibrary("wtp");

		} catch (Exception e1) {}
	}


	/**
	 * Synchronized because the native layer reports through TmmsJni's static fields; without the
	 * lock two lookups could mix host, path or rating values. Returns true and fills result only
	 * when both the native parse and the server round trip return 0. sUrl must be non-null.
	 */
	public synchronized static boolean checkUrlFromRatingServer(String sUrl, WtpUrlEntry result) {
		boolean bRet = false;
		final Matcher urlMatcher = URL_PATTERN.matcher(sUrl);
		if (urlMatcher.lookingAt()) {
			final String trimUrl = urlMatcher.group(URL_WITHOUT_SCHEMA_GROUP_INDEX);
			String port = urlMatcher.group(URL_PORT_GROUP_INDEX);
			if (!TextUtils.isEmpty(trimUrl)) {
				if (TextUtils.isEmpty(port))
					port = DEFAULT_PORT;

				int nRet = TmmsJni.getURLInfo(trimUrl);
				if (nRet == 0)
				{
					// The first lookup of the process gets 10 s instead of 5 s; the flag is
					// cleared after the first attempt whether or not it succeeded.
					nRet = sendReq(TmmsJni.getHost(), TmmsJni.getPath(), port, (bFirstChecked) ? TIMEOUT_FIRST : TIMEOUT_NORMAL);
					if (bFirstChecked)
						bFirstChecked = false;
					if (nRet == 0) {
						result.nResType  = TmmsJni.getType();
						result.nResScore = TmmsJni.getScore();
						result.nResRisk  = TmmsJni.getRisk();
						// This flag is set true on success and false on failure, despite its name.
						result.bRatingException = true;
						bRet = true;
					}
					else
						result.bRatingException = false;
				}
				else
					result.bRatingException = false;
			}
		}

		return bRet;
	}


	/**
	 * Builds a new client per request; timeout is in seconds and is applied to both connect and
	 * read, e.g. 5 gives 5000 ms each.
	 */
	private static HttpClient getHttpClient(int timeout) {
		BasicHttpParams httpParams = new BasicHttpParams();

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(httpParams, true);

		HttpConnectionParams.setConnectionTimeout(httpParams, timeout*1000);
		HttpConnectionParams.setSoTimeout(httpParams, timeout*1000);

		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		HttpConnectionParams.setTcpNoDelay(httpParams, true);

		// Register standard protocols.
		final SchemeRegistry sr = new SchemeRegistry();
		sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		sr.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ConnPerRoute conn = new ConnPerRouteBean();
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, conn);
		final ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, sr);

		DefaultHttpClient httpClient = new DefaultHttpClient(manager, httpParams);

		// Use the proxy
		getProxyInfo();
		// Uses the raw configured Wi-Fi proxy fields, not the getAuProxy* fallbacks, so the system
		// proxy and mobile-network checks do not apply here; an empty field is unset, as there.
		if (!TextUtils.isEmpty(proxy_host) && !TextUtils.isEmpty(proxy_port)) {
			// A non-numeric configured port throws NumberFormatException out of this method, which
			// sendReq does not catch; an out-of-range number such as 0 or 70000 becomes 80.
			int port = Integer.parseInt(proxy_port);
			if ((port <= 0) || (port > 65535)) {
				port = 80;
			}
			HttpHost proxy = new HttpHost(proxy_host, port);
			// Credentials are scoped to the proxy host and port and are set only when both
			// username and password are non-null.
			if ((proxy_username != null) && (proxy_password != null)) {
				Credentials creds = new UsernamePasswordCredentials(proxy_username, proxy_password);
				httpClient.getCredentialsProvider().setCredentials (new AuthScope(proxy_host, port), creds);
			}
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		return httpClient;
	}

	/**
	 * Copies the configured proxy settings into this class's statics; the callers of getHttpClient
	 * are serialized by the lock in checkUrlFromRatingServer.
	 */
	private static void getProxyInfo()
	{
		proxy_host = ProxyInformation.getWifiProxyHost();
		proxy_port = ProxyInformation.getWifiProxyPort();
		proxy_username = ProxyInformation.getWifiProxyUsername();
		proxy_password = ProxyInformation.getWifiProxyPassword();
		Log.d(TAG, "host =" + proxy_host + " port =" + proxy_port + " username =" + proxy_username);
	}

	/**
	 * Reads the charset parameter of the first Content-Type element; null when the entity, the
	 * header or the parameter is absent.
	 */
	private static String getContentCharSet(final HttpEntity entity)
	{
		String charset = null;
		if (entity == null) {
			Log.e(TAG,"entity == null, so return charset");
		}
		else {
			if (entity.getContentType() != null) {
				HeaderElement values[] = entity.getContentType().getElements();
				if (values.length > 0) {
					NameValuePair param = values[0].getParameterByName("charset");
					if (param != null)
						charset = param.getValue();
				}
			}
		}
		return charset;
	}

	/**
	 * Returns the body only for HTTP 200 with readable content, decoded with the declared charset
	 * or ISO-8859-1; any other status or missing entity gives null.
	 */
	private static String getResponseBody(final HttpResponse response)
			throws IllegalStateException, IOException {
		String response_text = null;
		if (response != null) {
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.e(TAG, "statusCode = " + statusCode);
			}
			else {
				final HttpEntity entity = response.getEntity();
				if (entity == null) {
					Log.e(TAG, "entity == null");
				} else {
					final InputStream instream = entity.getContent();
					if (instream == null) {
						Log.e(TAG, "instream == null");
					} else {
						final String charset = getContentCharSet(entity);
						final Reader reader = new InputStreamReader(instream, charset == null ? "ISO-8859-1" : charset);
						final StringBuilder buffer = new StringBuilder();
						try {
							final char[] tmp = new char[1024];
							for (int l; (l = reader.read(tmp)) != -1;) {
								buffer.append(tmp, 0, l);
							}
						} finally {
							reader.close();
						}
						response_text = buffer.toString();
					}
				}
			}
		}
		else
			Log.e(TAG, "response == null");

		return response_text;
	}


	/**
	 * Returns the native parse result, or -1 when the request fails or yields no body.
	 */
	private static int sendReq(final String host, final String path, final String port, final int timeout) {
		int ret = -1;
		HttpClient client = getHttpClient(timeout);

		String uri = TmmsJni.getRequestURL(host, path, port);
		HttpGet get = new HttpGet(uri);
		// Asks the server to close the connection, since each request builds a new client that is
		// not reused.
		get.setHeader("Connection","close");
		Log.d(TAG, "uri = " + uri);
		try {
			HttpResponse response = client.execute(get);
			String responseText = getResponseBody(response);
			if (responseText != null)
				ret = TmmsJni.parseResponse(responseText);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// releases the connection, whether or not its answer was read
			client.getConnectionManager().shutdown();
		}

		return ret;
	}
}
