package com.pelsavio.lib.urlrating;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import java.util.Properties;

/**
 * Process-wide static state holding update-server addresses, registration status and a configured
 * Wi-Fi proxy; it is never instantiated and nothing here synchronizes access.
 */
public class ProxyInformation {
	public static String auAddress;
	public static String lastVersion;
	
	private static final String TAG = "ProxyInformation";
	public static boolean entRegStat = false;
	public static String mainServerAddress = null;
	public static String altServerAddress = null;
	private static String EMPTY_STR = "";
	private static ConnectivityManager connectivity = null;
    private static NetworkInfo wifiInfo = null;
    private static NetworkInfo mobileInfo = null;
    private static String wifiProxyHost = null;
    private static String wifiProxyPort = null;
    private static String wifiProxyUsername = null;
    private static String wifiProxyPassword = null;
    
    
    public static String getAuAddress() {
        return ProxyInformation.auAddress;
    }

    public static void setAuAddress(String auAddress) {
    	ProxyInformation.auAddress = auAddress;
    }

    
    public static String getLastVersion() {
        return ProxyInformation.lastVersion;
    }

    public static void setLastVersion(String lastVersion) {
        ProxyInformation.lastVersion = lastVersion;
    }
    
    
    /**
     * Returns the proxy host for the connected network: Wi-Fi reads the JVM property
     * http.proxyHost, mobile asks android.net.Proxy. Returns null for a null context or when
     * neither network is connected, and Wi-Fi wins when both are.
     */
    public static String getSystemProxy(Context mcontext) {
        String proxy = null;
        if(mcontext != null) {
        	// These assignments overwrite the shared static fields on every call, so concurrent
        	// callers can see each other's NetworkInfo.
        	connectivity = (ConnectivityManager)mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            {
                if((wifiInfo != null) && wifiInfo.isConnected()) {
                    Log.d(TAG, "TYPE_WIFI");
                    Properties systemProperties=System.getProperties();
                    proxy = systemProperties.getProperty("http.proxyHost",null);
                    Log.d(TAG, "proxy="+proxy);
                    
                }else if((mobileInfo != null) && mobileInfo.isConnected()) {
                    Log.d(TAG, "TYPE_MOBILE");
                    proxy = Proxy.getHost(mcontext);
                }
            }
        }
        
        return proxy;
    }
    
    
    /**
     * Port counterpart of getSystemProxy with the same network precedence; -1 means unknown, no
     * context or no connected network.
     */
    public static int getSystemPort(Context mcontext) {
        int proxyport = -1;
        if(mcontext != null) {
        	connectivity = (ConnectivityManager)mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            {
                if((wifiInfo != null) && wifiInfo.isConnected()) {
                    Properties systemProperties=System.getProperties();
                    String port = systemProperties.getProperty("http.proxyPort",null);
                    Log.d(TAG, "port="+port);
                    try {
                        // A missing or non-numeric http.proxyPort throws here and is swallowed,
                        // leaving -1.
                        proxyport = Integer.parseInt(port);
                    } catch (Exception e) {
                    }
                    
                }else if((mobileInfo != null) && mobileInfo.isConnected()) {
                	proxyport = Proxy.getPort(mcontext);
                }
            }
        }
        
        return proxyport;
    }
    

	public static String getMainServerAddress() {
		return mainServerAddress;
	}


	public static void setMainServerAddress(String mainServerAddress) {
		ProxyInformation.mainServerAddress = mainServerAddress;
	}

	
	public static String getAltServerAddress() {
		return altServerAddress;
	}


	public static void setAltServerAddress(String altServerAddress) {
		ProxyInformation.altServerAddress = altServerAddress;
	}

	
	public static boolean getEntRegStat() {
		return entRegStat;
	}


	public static void setEntRegStat(boolean entRegStat) {
		ProxyInformation.entRegStat = entRegStat;
	}
	
	
	public static String getWifiProxyHost() {
		return wifiProxyHost;
	}


	public static void setWifiProxyHost(String proxyHost) {
		ProxyInformation.wifiProxyHost = proxyHost;
	}

	
	public static String getWifiProxyPort() {
		return wifiProxyPort;
	}


	public static void setWifiProxyPort(String proxyPort) {
		ProxyInformation.wifiProxyPort = proxyPort;
	}
	
	
	public static String getWifiProxyUsername() {
		return wifiProxyUsername;
	}


	public static void setWifiProxyUsername(String proxyUsername) {
		ProxyInformation.wifiProxyUsername = proxyUsername;
	}
	
	
	public static String getWifiProxyPassword() {
		return wifiProxyPassword;
	}


	public static void setWifiProxyPassword(String proxyPassword) {
		ProxyInformation.wifiProxyPassword = proxyPassword;
	}

	
	/**
	 * Returns the configured Wi-Fi host only when both host and port are set and non-empty and the
	 * active network is not mobile; otherwise falls back to the system proxy.
	 */
	public static String getAuProxyHost(Context c) {
		// Use the configured Wi-Fi proxy unless it is unset or mobile data is active
		if(wifiProxyHost != null && wifiProxyPort != null) {
			if(wifiProxyHost.equals(EMPTY_STR) || wifiProxyPort.equals(EMPTY_STR) || isMobileNetworkConnected(c)) {
		    	return getSystemProxy(c);
		    } else {
		    	return wifiProxyHost;
		    }
		}
		else {return getSystemProxy(c);}
	}
	
	
	/**
	 * Mirrors getAuProxyHost's conditions so host and port always come from the same source.
	 */
	public static int getAuProxyPort(Context c) {
		int proxyport = -1;
		
		if(wifiProxyHost != null && wifiProxyPort != null) {
			if(wifiProxyHost.equals(EMPTY_STR) || wifiProxyPort.equals(EMPTY_STR) || isMobileNetworkConnected(c)) {
				proxyport = getSystemPort(c);
			} else {
				// Not guarded: a non-numeric configured port throws NumberFormatException to the
				// caller.
				proxyport = Integer.parseInt(wifiProxyPort);
			}
		}
		else {
			proxyport = getSystemPort(c);
		}
		
		return proxyport;
	}
	
	
	/**
	 * Returns null unless a complete Wi-Fi proxy is configured, the username is non-empty and
	 * mobile data is not active; callers treat null as "no authentication".
	 */
	public static String getAuProxyUsername(Context c) {
		if(wifiProxyHost != null && wifiProxyPort != null) {
			if(wifiProxyHost.equals(EMPTY_STR) || wifiProxyPort.equals(EMPTY_STR) || wifiProxyUsername == null || wifiProxyUsername.equals(EMPTY_STR) || isMobileNetworkConnected(c)) {
		    	return null;
		    } else {
		    	return wifiProxyUsername;
		    }
		}
		else {return null;}
	}
	
	
	/**
	 * Same rule as getAuProxyUsername, applied to the password.
	 */
	public static String getAuProxyPassword(Context c) {
		if(wifiProxyHost != null && wifiProxyPort != null) {
			if(wifiProxyHost.equals(EMPTY_STR) || wifiProxyPort.equals(EMPTY_STR)|| wifiProxyPassword == null || wifiProxyPassword.equals(EMPTY_STR) || isMobileNetworkConnected(c)) {
		    	return null;
		    } else {
		    	return wifiProxyPassword;
		    }
		}
		else {return null;}
	}
	
	
	/**
	 * True only when the active network is available, connected and of mobile type; no active
	 * network gives false. c must be non-null.
	 */
	public static boolean isMobileNetworkConnected(Context c) {
	    boolean ret = false;
	    
	    ConnectivityManager cm = (ConnectivityManager)c.getSystemService( Context.CONNECTIVITY_SERVICE );
	    NetworkInfo nif = cm.getActiveNetworkInfo();
	    
	    if( nif != null)
	    {
	        if( nif.isAvailable() && nif.isConnected() ) {
	            int type = nif.getType();
	            if (type == ConnectivityManager.TYPE_MOBILE) {
	                ret = true;
	            }
	            else {
	                ret = false;
	            }
	        }
	    }
	    
	    return ret;
	}
}
