package com.pelsavio.lib.urlrating;

/**
 * Static bridge to the native "wtp" library; the cb_ methods are called back from native code and
 * park their results in these shared fields, so a call and the reads of its results must not
 * interleave with another call.
 */
public class TmmsJni {
	public static String host = null;
	public static String path = null;
	public static int type = -1;
	public static int score = -1;
	public static int risk = -1;
	
	
	public static String getHost() {
		return host;
	}


	public static void setHost(String host) {
		TmmsJni.host = host;
	}


	public static String getPath() {
		return path;
	}


	public static void setPath(String path) {
		TmmsJni.path = path;
	}


	public static int getType() {
		return type;
	}

	
	public static void setType(int type) {
		TmmsJni.type = type;
	}

	
	public static int getScore() {
		return score;
	}

	
	public static void setScore(int score) {
		TmmsJni.score = score;
	}

	
	public static int getRisk() {
		return risk;
	}

	
	public static void setRisk(int risk) {
		TmmsJni.risk = risk;
	}


	/**
	 * Native calls; 0 means success for the int-returning ones, as checkUrlFromRatingServer relies
	 * on.
	 */
	public static native int getURLInfo(String url);
	public static native int parseResponse(String response);
	public static native String getRequestURL(String host, String path, String port);
	public static native int getResultFromRatingServer(String host, String path, String port, int timeout);
	
	
	/**
	 * Callback that stores the host and path split out by getURLInfo.
	 */
	public static void cb_tmmsGetHostPath(String host, String path) {
		setHost(host);
		setPath(path);
	}
	
	
	/**
	 * Callback that stores the rating result produced while parsing a server response.
	 */
	public static void cb_tmmsGetReputationResult(int type, int score, int risk) {
		setType(type);
		setScore(score);
		setRisk(risk);
	}
}
