/*
 * Builds HttpClient clients from the Android port of the Apache library; they share one cookie
 * store, user agent and auth context, all guarded by one lock. Proxy settings are loaded from
 * AppSettings on the first buildClient call unless configureProxy set them first, and
 * configureProxy also saves them. validateProxy runs the same checks without changing anything.
 * Server credentials from setServerCredentials are kept apart from proxy credentials and added to
 * a client only on request. Changing either set of credentials drops the cached auth cache and
 * context, so getSharedContext rebuilds them.
 */
package org.norrilio.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cz.msebera.android.httpclient.impl.client.BasicAuthCache;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class HttpClientManager {
	
	// Clear the shared cookie store
	public static void clearCookies() {
		synchronized(lock) {
			if (cookieStore != null) {
				cookieStore.clear();
			}
		}
	}
	
	// Reset cached auth and request configurations
	public static void clearCaches() {
		// Both are rebuilt lazily by getSharedContext, so credentials changed after this call take
		// effect on the next call.
		synchronized(lock) {
			authCache = null;
			sharedContext = null;
		}
	}
	
	// Create client including the default server credentials
	public static cz.msebera.android.httpclient.impl.client.CloseableHttpClient createClient(Context context, boolean useCookies) throws ProxyException {
		// Always includes the session credentials set by setServerCredentials.
		return buildClient(context, useCookies, true);
	}
	
	// Build client
	public static cz.msebera.android.httpclient.impl.client.CloseableHttpClient buildClient(Context context, boolean useCookies, boolean useSessionCredentials) throws ProxyException {
		// Holding the lock while building keeps the proxy and session fields consistent with each
		// other for this client.
		synchronized(lock) {
			// Make sure the defaults are initialised
			ensureInitialized(context);
			// Request options
			cz.msebera.android.httpclient.client.config.RequestConfig.Builder requestBuilder = cz.msebera.android.httpclient.client.config.RequestConfig.custom();
			// IGNORE_COOKIES stops cookie handling even though the shared store is still set on
			// the builder.
			requestBuilder.setCookieSpec(useCookies ? cz.msebera.android.httpclient.client.config.CookieSpecs.DEFAULT : cz.msebera.android.httpclient.client.config.CookieSpecs.IGNORE_COOKIES);
			cz.msebera.android.httpclient.client.config.RequestConfig compiledRequestConfig = requestBuilder.build();
			// Client builder
			cz.msebera.android.httpclient.impl.client.HttpClientBuilder clientBuilder = cz.msebera.android.httpclient.impl.client.HttpClients.custom();
			clientBuilder.setUserAgent(getUserAgent(context));
			clientBuilder.setDefaultCookieStore(getCookieStore());
			// The lax strategy also follows redirects of POST requests, not only GET and HEAD.
			clientBuilder.setRedirectStrategy(new cz.msebera.android.httpclient.impl.client.LaxRedirectStrategy());
			clientBuilder.setDefaultRequestConfig(compiledRequestConfig);
			// Proxy if one is set
			cz.msebera.android.httpclient.client.CredentialsProvider credentialsProvider = new cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider();
			if (proxyHost != null) {
				// System properties are read only when a proxy is set; without one the builder
				// uses its own defaults.
				clientBuilder.useSystemProperties();
				clientBuilder.setProxy(proxyHost);
				if (proxyScope != null && proxyCredentials != null) {
					credentialsProvider.setCredentials(proxyScope, proxyCredentials);
				}
			}
			// Session credentials apply only to the server host and port given to
			// setServerCredentials.
			if (useSessionCredentials && sessionScope != null && sessionCredentials != null) {
				credentialsProvider.setCredentials(sessionScope, sessionCredentials);
			}
			clientBuilder.setDefaultCredentialsProvider(credentialsProvider);			
			return clientBuilder.build();
		}
	}
	
	// Apply default request configuration settings
	public static void applyRequestDefaults(cz.msebera.android.httpclient.client.methods.HttpRequestBase httpRequest, boolean systemRequest) {
		int timeout = systemRequest ? -1 : 60000;	// System requests keep the default timeouts, server requests use 60 seconds
		cz.msebera.android.httpclient.client.config.RequestConfig currentConfig = httpRequest.getConfig();
		cz.msebera.android.httpclient.client.config.RequestConfig.Builder configBuilder;
		// Copying keeps the request's other settings, such as its cookie spec; only the three
		// timeouts are overwritten.
		if (currentConfig != null) {
			configBuilder = cz.msebera.android.httpclient.client.config.RequestConfig.copy(currentConfig);
		}
		else {
			configBuilder = cz.msebera.android.httpclient.client.config.RequestConfig.custom();
		}
		configBuilder.setConnectTimeout(timeout);
		configBuilder.setConnectionRequestTimeout(timeout);
		configBuilder.setSocketTimeout(timeout);
		httpRequest.setConfig(configBuilder.build());
	}

	// Load the stored proxy settings if none were applied yet
	private static void ensureInitialized(Context context) throws ProxyException {
		// If the stored settings are invalid, applyProxy throws before setting proxyConfigured, so
		// the next build reads them again and fails again.
		if (!proxyConfigured) {
			AppSettings settings = AppSettings.getInstance(context);			
			// Activates the stored values without writing them back.
			applyProxy(context, settings.getProxyUrl(), settings.getProxyPort(), settings.getProxyUsername(), settings.getProxyPassword(), true, false);
		}
	}

	// Get the reused cookies store
	private static cz.msebera.android.httpclient.client.CookieStore getCookieStore() {
		synchronized(lock) {
			if (cookieStore == null) {
				cookieStore = new BasicCookieStore();
			}
			return cookieStore;
		}
	}

	// Get the shared context with its auth cache
	public static cz.msebera.android.httpclient.client.protocol.HttpClientContext getSharedContext() {
		synchronized(lock) {
			// Passing this context to execute lets later requests reuse authentication results
			// cached by earlier ones.
			if (authCache == null) {
				authCache = new BasicAuthCache();
			}
			if (sharedContext == null) {
				sharedContext = cz.msebera.android.httpclient.client.protocol.HttpClientContext.create();
				sharedContext.setAuthCache(authCache);
			}
			return sharedContext;
		}
	}

	// Build the user agent string once
	public static String getUserAgent(Context context) {
		synchronized(lock) {
			// Built once per process. For example, a package name without "home" and no
			// versionName gives "NorriLio/0.1 (Android " plus the OS release and ")".
			if (userAgent == null) {
				Context applicationContext = context.getApplicationContext();
				PackageManager packageManager = applicationContext.getPackageManager();
				String packageName = applicationContext.getPackageName();
				try {
					PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
					userAgent = ((packageInfo.packageName.contains("home")) ? "NorriLioHome/" : "NorriLio/") + ((packageInfo.versionName != null) ? packageInfo.versionName : "0.1");
				}
				catch(PackageManager.NameNotFoundException e) {
					userAgent = "NorriLio/0.1";
				}
				userAgent += " (" + "Android " + Build.VERSION.RELEASE + ")";
			}
			return userAgent;
		}
	}

	// Public method to allow user to set a proxy
	public static void configureProxy(Context context, String proxyUrl, String proxyPortText, String proxyUsername, String proxyPassword) throws ProxyException {
		// Unlike ensureInitialized, this saves the settings as well, so they are used after a
		// restart.
		applyProxy(context, proxyUrl, proxyPortText, proxyUsername, proxyPassword, true, true);
	}

	// Set up the persistent proxy settings
	private static void applyProxy(Context context, String proxyUrl, String proxyPortText, String proxyUsername, String proxyPassword, boolean activate, boolean storeProxy) throws ProxyException {
		AppSettings settings = null;
		cz.msebera.android.httpclient.HttpHost newProxyHost = null;
		cz.msebera.android.httpclient.auth.AuthScope newProxyScope = null;
		cz.msebera.android.httpclient.auth.UsernamePasswordCredentials newProxyCredentials = null;
		// A null or empty URL means no proxy: activating clears the proxy fields and storing
		// blanks the saved settings.
		if ((proxyUrl != null) && (proxyUrl.length() != 0)) {
			int proxyPort = 0;
			URL validUrl = null;
			try {
				// Check the proxy URL
				validUrl = new URL(proxyUrl);
			}
			catch(MalformedURLException mue) {
				throw new ProxyException("Proxy URL is invalid", mue);
			}
			if (!validUrl.getProtocol().equals("http") && !validUrl.getProtocol().equals("https")) {
				throw new ProxyException("Proxy scheme must be http/https");
			}
			proxyPort = validUrl.getPort();
			if ((proxyPortText != null) && (proxyPortText.length() != 0)) {
				// Port must be number greater than 0 and no more than 16-bit range if it's specified
				try {
					proxyPort = Integer.parseInt(proxyPortText, 10);
				}
				catch(NumberFormatException nfe) {
					throw new ProxyException("Proxy port is invalid");
				}
				// Port text must be in 1 to 65535; "0" and "70000" are rejected.
				if ((proxyPort <= 0) || (proxyPort >= 0x10000)) {
					throw new ProxyException("Proxy port is invalid");
				}
			}
			newProxyHost = new cz.msebera.android.httpclient.HttpHost(validUrl.getHost(), proxyPort, validUrl.getProtocol());
			// Proxy credentials are used only when both the username and the password are
			// non-empty.
			if ((proxyUsername != null) && (proxyUsername.length() != 0) && (proxyPassword != null) && (proxyPassword.length() != 0)) {
				newProxyScope = new cz.msebera.android.httpclient.auth.AuthScope(validUrl.getHost(), proxyPort);
				newProxyCredentials = new cz.msebera.android.httpclient.auth.UsernamePasswordCredentials(proxyUsername, proxyPassword);
			}
		}
		if (activate) {
			// clearCaches takes the same lock again, which Java monitors allow from the thread
			// that already holds it.
			synchronized(lock) {
				proxyConfigured = true;
				proxyHost = newProxyHost;
				proxyScope = newProxyScope;
				proxyCredentials = newProxyCredentials;
				clearCaches();
			}
		}
		if (storeProxy) {
			settings = AppSettings.getInstance(context);
			// Store the settings if a URL is set, otherwise clear them
			if ((proxyUrl != null) && (proxyUrl.length() != 0)) {
				settings.setProxyUrl(proxyUrl);
				// The port, username and password are saved as typed, with null saved as "".
				settings.setProxyPort(proxyPortText == null ? "" : proxyPortText);
				settings.setProxyUsername(proxyUsername == null ? "" : proxyUsername);
				settings.setProxyPassword(proxyPassword == null ? "" : proxyPassword);
			}
			else {
				settings.setProxyUrl("");
				settings.setProxyPort("");
				settings.setProxyUsername("");
				settings.setProxyPassword("");
			}
			settings.saveServerSettings();
		}
	}

	// Public method get an alternative client to the session default
	public static cz.msebera.android.httpclient.impl.client.CloseableHttpClient createProxyClient(Context context, String proxyUrl, String proxyPortText, String proxyUsername, String proxyPassword, boolean useCookies) throws ProxyException {
		cz.msebera.android.httpclient.HttpHost newProxyHost = null;
		cz.msebera.android.httpclient.auth.AuthScope newProxyScope = null;
		cz.msebera.android.httpclient.auth.UsernamePasswordCredentials newProxyCredentials = null;
		// Request options
		cz.msebera.android.httpclient.client.config.RequestConfig.Builder requestBuilder = cz.msebera.android.httpclient.client.config.RequestConfig.custom();
		requestBuilder.setCookieSpec(useCookies ? cz.msebera.android.httpclient.client.config.CookieSpecs.DEFAULT : cz.msebera.android.httpclient.client.config.CookieSpecs.IGNORE_COOKIES);
		cz.msebera.android.httpclient.client.config.RequestConfig compiledRequestConfig = requestBuilder.build();
		// Client builder
		cz.msebera.android.httpclient.impl.client.HttpClientBuilder clientBuilder = cz.msebera.android.httpclient.impl.client.HttpClients.custom();
		clientBuilder.setUserAgent(getUserAgent(context));
		clientBuilder.setDefaultCookieStore(getCookieStore());
		clientBuilder.setRedirectStrategy(new cz.msebera.android.httpclient.impl.client.LaxRedirectStrategy());
		clientBuilder.setDefaultRequestConfig(compiledRequestConfig);
		// Proxy if there is one set
		if ((proxyUrl != null) && (proxyUrl.length() != 0)) {
			int proxyPort = 0;
			URL validUrl = null;
			try {
				// Check the proxy URL
				validUrl = new URL(proxyUrl);
			}
			catch(MalformedURLException mue) {
				throw new ProxyException("Proxy URL is invalid",  mue);
			}
			if (!validUrl.getProtocol().equals("http") && !validUrl.getProtocol().equals("https")) {
				throw new ProxyException("Proxy scheme must be http/https");
			}
			proxyPort = validUrl.getPort();
			if ((proxyPortText != null) && (proxyPortText.length() != 0)) {
				// Port must be number greater than 0 and no more than 16-bit range if it's specified
				try {
					proxyPort = Integer.parseInt(proxyPortText, 10);
				}
				catch(NumberFormatException nfe) {
					throw new ProxyException("Proxy port is invalid");
				}
				if ((proxyPort <= 0) || (proxyPort >= 0x10000)) {
					throw new ProxyException("Proxy port is invalid");
				}
			}
			newProxyHost = new cz.msebera.android.httpclient.HttpHost(validUrl.getHost(), proxyPort, validUrl.getProtocol());
			if ((proxyUsername != null) && (proxyUsername.length() != 0) && (proxyPassword != null) && (proxyPassword.length() != 0)) {
				newProxyScope = new cz.msebera.android.httpclient.auth.AuthScope(validUrl.getHost(), proxyPort);
				newProxyCredentials = new cz.msebera.android.httpclient.auth.UsernamePasswordCredentials(proxyUsername, proxyPassword);
			}
			clientBuilder.useSystemProperties();
			clientBuilder.setProxy(newProxyHost);
			// A provider is set only when proxy credentials were given.
			if (newProxyScope != null && newProxyCredentials != null) {
				cz.msebera.android.httpclient.client.CredentialsProvider credentialsProvider = new cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider();
				credentialsProvider.setCredentials(newProxyScope, newProxyCredentials);
				clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
			}
		}
		return clientBuilder.build();
	}

	// Set default credentials for the given server
	public static void setServerCredentials(URI serverUri, String username, String password) {
		// A URI with no port gives -1, which AuthScope treats as any port on that host.
		cz.msebera.android.httpclient.auth.AuthScope serverScope = new cz.msebera.android.httpclient.auth.AuthScope(serverUri.getHost(), serverUri.getPort());
		cz.msebera.android.httpclient.auth.UsernamePasswordCredentials serverCredentials = new cz.msebera.android.httpclient.auth.UsernamePasswordCredentials(username, password);
		new cz.msebera.android.httpclient.HttpHost(serverUri.getHost(), serverUri.getPort(), serverUri.getScheme());
		synchronized(lock) {
			sessionScope = serverScope;
			sessionCredentials = serverCredentials;
			// Dropping the caches stops auth results cached under the old credentials from being
			// reused.
			clearCaches();
		}
	}
	
	// Proxy error exception
	public static class ProxyException extends Exception {
		public ProxyException(String s) {
			super(s);
		}
		
		public ProxyException(String s, Throwable t) {
			super(s, t);
		}
	}

	// Validate proxy settings without applying or storing them
	public static void validateProxy(String proxyUrl, String proxyPortText, String proxyUsername, String proxyPassword) throws ProxyException {
		// A null context is fine because with activate and storeProxy both false applyProxy never
		// reads it.
		applyProxy(null, proxyUrl, proxyPortText, proxyUsername, proxyPassword, false, false);			
	}
	
	// Privates
	private static final Object lock = new Object();
	/**
	 * Set once any proxy settings, including an empty proxy, have been applied, so the stored ones
	 * are not reloaded over them.
	 */
	private static boolean proxyConfigured = false;
	/**
	 * Null means clients connect without a proxy.
	 */
	private static cz.msebera.android.httpclient.HttpHost proxyHost = null;
	private static cz.msebera.android.httpclient.auth.AuthScope proxyScope = null;
	private static cz.msebera.android.httpclient.auth.UsernamePasswordCredentials proxyCredentials = null;
	/**
	 * Session credentials from setServerCredentials, kept apart from the persisted proxy ones.
	 */
	private static cz.msebera.android.httpclient.auth.AuthScope sessionScope = null;
	private static cz.msebera.android.httpclient.auth.UsernamePasswordCredentials sessionCredentials = null;
	/**
	 * Built on first use and kept for the life of the process.
	 */
	private static String userAgent = null;
	private static cz.msebera.android.httpclient.client.CookieStore cookieStore = null;
	/**
	 * Rebuilt on the next getSharedContext call after clearCaches.
	 */
	private static cz.msebera.android.httpclient.client.AuthCache authCache = null;
	private static cz.msebera.android.httpclient.client.protocol.HttpClientContext sharedContext = null;
}
