/*
 * Loads the address from the app's assets, POSTs the device JSON on a new thread and passes the
 * parsed reply to ApkDeviceDetails.handleRegValidation through a main-looper Handler. Each
 * doRegistration call opens its own thread and connection and shares only the constructor's
 * fields. Any failure, from opening the asset to parsing the reply, is only logged, and the
 * callback is then not called.
 */
package com.quamemex.driver.app.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quamemex.driver.app.callback.ApkDeviceDetails;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Posts the device's details to the device-registration web service (registrationUrl in
 * assets/config.properties) off the main thread, and hands the JSON answer to the callback on the
 * main thread.
 */
public class ApkDevice {
	public static Logger log = null;

	private static Logger getLog() {
		if (log == null)
			log = Logger.getLogger(ApkDevice.class);
		return log;
	}

	private final Context context;
	private final JSONObject deviceDetails;
	private final ApkDeviceDetails callback;

	public ApkDevice(Context context, JSONObject deviceDetails, ApkDeviceDetails callback) {
		this.context = context;
		this.deviceDetails = deviceDetails;
		this.callback = callback;
	}

	public void doRegistration() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Properties config = new Properties();
					InputStream in = context.getAssets().open("config.properties");
					config.load(in);
					in.close();

					// A missing registrationUrl key gives new URL(null), which throws and ends in
					// the catch below.
					HttpURLConnection con = (HttpURLConnection) new URL(config.getProperty("registrationUrl")).openConnection();
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					// With both timeouts at 10 s, a silent server ends the attempt in the catch
					// rather than leaving the thread waiting forever.
					con.setConnectTimeout(10000);
					con.setReadTimeout(10000);
					con.setRequestProperty("Content-Type", "application/json");
					OutputStream out = con.getOutputStream();
					out.write(deviceDetails.toString().getBytes("UTF-8"));
					out.close();

					// The "\\A" delimiter makes next() return the whole body as one token; an
					// empty body has no token, so "{}" is parsed and the callback gets an empty
					// object.
					Scanner answer = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A");
					final JSONObject result = new JSONObject(answer.hasNext() ? answer.next() : "{}");
					answer.close();
					con.disconnect();

					// The main looper runs the callback on the UI thread; result is final so that
					// the inner Runnable can capture it.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							callback.handleRegValidation(result);
						}
					});
				} catch (Exception e) {
					getLog().error("Device registration failed: " + e.getMessage(), e);
				}
			}
		}).start();
	}
}
