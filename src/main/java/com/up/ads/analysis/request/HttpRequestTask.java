/*
 * Runs one HTTP GET or POST per start on a static cached thread pool and passes the reply body to
 * a ResponseCallback. Subclasses supply the URL, parameters, user agent and retry policy.
 * startRequest sets running and submits a RequestRunnable. That runnable builds the URL or form
 * body with buildQueryUrl and performs the exchange. It then calls back, restarts through
 * startRequest when shouldRetry allows, or just clears running. startRequest ignores calls while
 * running is set.
 */
package com.up.ads.analysis.request;

import android.text.TextUtils;

import com.up.ads.analysis.util.Logger;
import com.up.ads.analysis.stats.record.AnalysisFlags;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HttpRequestTask {
	/**
	 * Shared by all subclasses and created on the first startRequest.
	 */
	private static ExecutorService executor;
	private ResponseCallback callback;
	/**
	 * Only grows, once before each automatic restart; shouldRetry implementations can read it
	 * through getRetryCount to cap retries.
	 */
	private int retryCount = 0;
	/**
	 * Volatile because it is set in startRequest but cleared from the pool thread.
	 */
	private volatile boolean running = false;
	
	/**
	 * Asked only when no body was delivered; returning true restarts the request immediately with
	 * no delay.
	 */
	public abstract boolean shouldRetry();
	
	/**
	 * When true, a null map means a GET on the bare base URL or a POST with an empty body.
	 */
	public abstract boolean allowsNullParams();
	
	public boolean acceptsEmptyBody(){
		return false;
	}

	public abstract String getBaseUrl();
	
	public abstract String getUserAgent();

	/**
	 * An exception thrown here is treated like a null map.
	 */
	public abstract Map getParams();
	
	public boolean usesPost(){
		return false;
	}
	
	public void setCallback(ResponseCallback callback) {
		this.callback = callback;
	}
	
	private void markIdle(){
		running = false;
	}
	
	public void incrementRetryCount(){
		retryCount++;
	}
	
	public boolean isRunning(){
		return running;
	}
	
	public int getRetryCount(){
		return retryCount;
	}
	
	private class RequestRunnable implements Runnable {
		@Override
		public void run() {
			String baseUrl = getBaseUrl();
			if (TextUtils.isEmpty(baseUrl)) {
				markIdle();
				return;
			}
				
			Map params = null;
			try {
				params = getParams();
			} catch (Throwable t){
			}
			if (params == null && !allowsNullParams()) {
				markIdle();
				
				if (AnalysisFlags.debug) {
					Logger.log("GetterTask fail: map is null");
				}
				return;
			}
			
			String url = !usesPost() ? buildQueryUrl(params, baseUrl) : baseUrl;
			URL uUrl = null;
			try {
				uUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
			if (uUrl == null) {
				markIdle();
				
				if (AnalysisFlags.debug) {
					Logger.log("GetterTask fail: url is null");
				}
				return;
			}
			// These stay empty and 0 if the exchange throws; a non-200 code also leaves response
			// empty, so both cases reach the retry check.
			String response = "";
			int code = 0;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) uUrl.openConnection();
				conn.setConnectTimeout(25000);
				conn.setReadTimeout(15000);
				conn.setUseCaches(false);
				String method = usesPost() ? "POST" : "GET";
				conn.setRequestMethod(method);
				// A 3xx reply therefore counts as a failure.
				conn.setInstanceFollowRedirects(false);
				String contentType = null;
				if (usesPost()) {
					conn.setDoInput(true);
					conn.setDoOutput(true);

					contentType = "application/x-www-form-urlencoded" + ";"
							+ "text/plain" + ";" + "application/json" + ";"
							+ "charset=" + "UTF-8";
				} else {
					conn.setDoOutput(false);
					contentType = "text/plain" + ";"
							+ "application/json" + ";" + "charset=" + "UTF-8";
				}

				conn.setRequestProperty("Content-type", contentType);
				conn.setRequestProperty("Accept", "*/*");
				conn.setRequestProperty("Content-Encoding", "gzip");

				// User-Agent
				if (!TextUtils.isEmpty(getUserAgent())) {
					conn.setRequestProperty("User-Agent", getUserAgent());
				}

				if (usesPost()) {
					OutputStream outStream = conn.getOutputStream();
					// With an empty base, buildQueryUrl returns just the encoded pairs, e.g. {a=1,
					// b=x y} gives a=1&b=x+y.
					outStream.write(buildQueryUrl(params, "").getBytes("UTF-8"));
					outStream.close();
				}

				code = conn.getResponseCode();

				if (AnalysisFlags.verbose) {
					Logger.log("GetterTask http url: " + uUrl.toString());
					Logger.log("GetterTask http method: "
							+ (!usesPost() ? "GET" : method));
					if (usesPost()) {
						Logger.log("GetterTask http body: " + buildQueryUrl(params, ""));
					}
					Logger.log("GetterTask http code: " + code);
				}

				if (code == 200) {
					InputStream inStream = conn.getInputStream();
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len = -1;
					while ((len = inStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
					}
					response = outStream.toString();
					inStream.close();
					outStream.close();
				}

			} catch (Exception e) {
				Logger.log("GetterTask exception: " + e);
				e.printStackTrace();
			} finally {
				try{
					conn.disconnect();
				} catch (Throwable t){
					t.printStackTrace();
				}
			}

			//输出结果
			if (!TextUtils.isEmpty(response)) {
				// A non-empty response only comes from a 200 reply; the callback runs on the pool
				// thread while running is still true.
				if (callback != null) {
					callback.onResponse(response, code);
				}
			} else if (code == 200 && acceptsEmptyBody()) {
				if (callback != null){
					callback.onResponse(response, code);
				}
			} else if (shouldRetry()){
				incrementRetryCount();
				// markIdle must come first, or startRequest would see running set and drop the
				// retry.
				markIdle();
				startRequest();
				return;
			}
			markIdle();
		}
	}

	/**
	 * 把参数编码后拼接到 baseUrl；map 为空时直接返回 baseUrl
	 */
	private String buildQueryUrl(Map map ,String baseUrl){
		String query = "";
		if (map == null) {
			// A null map returns the base unchanged, so the empty base used for a POST gives an
			// empty body.
			query = baseUrl;
		} else if (map != null) {
			StringBuilder builder = new StringBuilder();
			Iterator i = map.keySet().iterator();

			while (i.hasNext()) {
				String key = (String) i.next();
				String value = (String) map.get(key);
				if (builder.length() > 0) {
					builder.append('&');
				}
				
				if (value == null) {
					value = "";
				}
				
				try {
					builder.append(URLEncoder.encode(key, "UTF-8"));
					builder.append('=');
					builder.append(URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
			}
			
			query = builder.toString();
			if (!baseUrl.isEmpty()) {
				if (baseUrl.contains("?")) {
					query = baseUrl + "&" + query;
				} else {
					query = baseUrl + "?" + query;
				}
			}
		}
		return query;
	}
	
	/**
	 * The instance lock guards the running check; the class lock guards creating the static
	 * executor.
	 */
	public synchronized void startRequest() {
		if (isRunning()){
			return;
		}
		running = true;
		if (executor == null) {
			synchronized (HttpRequestTask.class) {
				if (executor == null) {
					executor = Executors.newCachedThreadPool();
				}
			}
		}
		executor.execute(new RequestRunnable());
		
		if (AnalysisFlags.debug) {
			Logger.log("startRequest...");
		}
	}
	
	/**
	 * A null map, a null or empty key, or a null value is skipped; an empty string value is kept.
	 */
	public void addParam(Map<String, String> map, String key, String value) {
		if (map != null && !TextUtils.isEmpty(key) && value != null) {
			map.put(key, value);
		}
	}

}
