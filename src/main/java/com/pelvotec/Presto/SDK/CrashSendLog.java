/*
 * Uploads one crash report as a JSON POST on an AsyncTask background thread. The constructor
 * stores the screenshot, trace list and system-info map. doInBackground then calls request, which
 * maps them, plus package details and a hashed device identifier, to fixed JSON field names. Send
 * failures are only printed, and the connection is closed in every case.
 */
package com.pelvotec.Presto.SDK;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashSendLog extends AsyncTask<String, ArrayList<String>, Void> {
	private Context mContext;
	/**
	 * Kept non-null, so a missing screenshot is sent as an empty string.
	 */
	private String mCapture = "";
	/**
	 * List built by CrashLogging.getCrashStackTrace; request reads index 0 as the full trace and
	 * index 1 as the exception line.
	 */
	private ArrayList<String> mlog;
	private HashMap<String, String> mSystemInfo;

	public CrashSendLog(Context context, String capture, ArrayList<String> log, HashMap<String, String> SystemInfo) {
		mContext = context;

		if (capture != null)
			mCapture = capture;

		mlog = log;
		mSystemInfo = SystemInfo;
	}

	@Override
	protected Void doInBackground(String... params) {
		// The task's params are ignored; the log comes from the constructor.
		request(this.mlog);
		return null;
	}

	/**
	 * Hashes ANDROID_ID, "_" and the build fingerprint with MD5 and returns lowercase hex.
	 * BigInteger drops leading zeros, so the result can be shorter than 32 characters. It is null
	 * if MD5 is unavailable.
	 */
	public String getUUID() {
		String cleanTextContent = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) + "_" + android.os.Build.FINGERPRINT;
		String cleanValue = null;

		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(cleanTextContent.getBytes(), 0, cleanTextContent.length());
			cleanValue = new BigInteger(1, m.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return cleanValue;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public void request(ArrayList<String> log) {
		HttpURLConnection con = null;

		try {
			// The endpoint comes from the presto.crash.url system property, falling back to the
			// built-in address.
			URL url = new URL(System.getProperty("presto.crash.url", "https://crash-collector.example/Crashlytics"));
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setDoOutput(true);

			JSONObject jsonParam = new JSONObject();
			// Supplies versionCode and versionName; if the package lookup fails, nothing is sent.
			PackageInfo pi = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0);

			jsonParam.put("Network", mSystemInfo.get("network"));
			jsonParam.put("NetworkState", mSystemInfo.get("network_state"));
			jsonParam.put("NativeHeapAllocatedSize", mSystemInfo.get("nativeHeapAllocatedSize"));
			jsonParam.put("NativeHeapFreeSize", mSystemInfo.get("nativeHeapFreeSize"));

			jsonParam.put("Phone_brand", mSystemInfo.get("phone_brand"));
			jsonParam.put("Phone_model", mSystemInfo.get("phone_model"));
			jsonParam.put("Phone_version", mSystemInfo.get("phone_version"));
			jsonParam.put("API_Level", mSystemInfo.get("api_level"));

			jsonParam.put("Country", mSystemInfo.get("country"));
			jsonParam.put("Cpu", mSystemInfo.get("cpu"));
			jsonParam.put("Screendirection", mSystemInfo.get("screendirection"));
			jsonParam.put("PackageName", this.mContext.getPackageName());
			jsonParam.put("Package_version_code", pi.versionCode + "");
			jsonParam.put("Package_version", pi.versionName);
			jsonParam.put("UUID", getUUID());
			jsonParam.put("Log", log.get(0));
			jsonParam.put("Screenshot", mCapture);
			jsonParam.put("Exception", log.get(1));
			jsonParam.put("SdcardTotalSize", mSystemInfo.get("sdTotal"));
			jsonParam.put("SdcardUseSize", mSystemInfo.get("sdUse"));
			jsonParam.put("Battery", mSystemInfo.get("battery"));

			OutputStream os = con.getOutputStream();
			os.write(jsonParam.toString().getBytes());
			os.flush();
			os.close();
			// Waits for the server's status so the exchange finishes before disconnect; the code
			// itself is discarded.
			con.getResponseCode();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (con != null)
				con.disconnect();
		}

	}
}
