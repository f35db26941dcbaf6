/*
 * Installs a process-wide uncaught-exception handler that, on a crash, gathers a device snapshot,
 * a trace summary and an optional screenshot. It hands them to CrashSendLog for upload, then
 * passes the exception on to the handler that was installed before it. Building an instance is
 * what installs the handler. The context it receives sits in a static field that the handler, the
 * screenshot and the network lookup all read, so a later instance replaces it. Most probes catch
 * their own failures and return a fallback (0, 99 or null), so one failing probe does not stop the
 * report.
 */
package com.pelvotec.Presto.SDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CrashLogging {
	/**
	 * Cast to Activity in takeScreenshot, so a context that is not an Activity gives no
	 * screenshot.
	 */
	private static Context mContext;
	/**
	 * Handler that was in place when the constructor ran; the crash handler forwards to it after
	 * the upload attempt so the usual crash handling still happens.
	 */
	private Thread.UncaughtExceptionHandler androidDefaultUEH;
	private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// Everything is collected on the crashing thread before the upload task is created.
			HashMap<String, String> Sysinfo = getSystemInfo(mContext);
			CrashSendLog crashLog = new CrashSendLog(mContext, takeScreenshot(), getCrashStackTrace(ex), Sysinfo);
			// Waits for the report, at most 10 s, as the previous handler ends the process.
			try {
				crashLog.execute().get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				Log.e("CrashLogging", "SendLog Fail");
			}

			// pass the exception on to the previous default handler
			androidDefaultUEH.uncaughtException(thread, ex);
		}

		// Builds the string map that CrashSendLog reads by key; every number is stored as decimal
		// text.
		private HashMap<String, String> getSystemInfo(Context context) {
			HashMap<String, String> SysInfo = new HashMap<String, String>();

			long nativeHeapAllocatedSize = getNativeHeapAllocatedSize();
			long nativeHeapFreeSize = getNativeHeapFreeSize();

			// Holds the Configuration orientation constant as an int, not a name.
			int Screendirection = context.getResources().getConfiguration().orientation;

			// Sdcard
			long sd_use = getAvailableMemorySize();
			// Both storage figures are measured on the data directory's file system, though the
			// keys say sd.
			long sd_total = getTotalMemorySize();

			// Battery
			int batteryLevel = getBatteryPercentage(context);

			// Network
			int[] result = getNetworkInfo();

			// Cpu
			String CPU = Build.CPU_ABI + "|" + Build.CPU_ABI2;
			// Starts as "abi|abi2" but is replaced by CPU_ABI when that is non-empty, or else by
			// CPU_ABI2, so the joined form survives only when both are empty.
			if (!TextUtils.isEmpty(Build.CPU_ABI))
				CPU = Build.CPU_ABI;
			else if (!TextUtils.isEmpty(Build.CPU_ABI2))
				CPU = Build.CPU_ABI2;

			// result[0] is the type flag and result[1] the state bitmask from getNetworkInfo.
			SysInfo.put("network", result[0] + "");
			SysInfo.put("network_state", result[1] + "");
			SysInfo.put("nativeHeapAllocatedSize", nativeHeapAllocatedSize + "");
			SysInfo.put("nativeHeapFreeSize", nativeHeapFreeSize + "");
			SysInfo.put("phone_brand", android.os.Build.BRAND);
			SysInfo.put("phone_model", android.os.Build.MODEL);
			SysInfo.put("phone_version", android.os.Build.VERSION.RELEASE);
			SysInfo.put("api_level", android.os.Build.VERSION.SDK_INT + "");
			SysInfo.put("country", Locale.getDefault().getCountry());
			SysInfo.put("cpu", CPU);
			SysInfo.put("screendirection", Screendirection + "");
			SysInfo.put("sdUse", sd_use+"");
			SysInfo.put("sdTotal", sd_total+"");
			SysInfo.put("battery", batteryLevel+"");
			return SysInfo;
		}
	};

	public CrashLogging(Context context) {
		// setup handler for uncaught exception
		mContext = context;
		// Read before the replacement on the next line; otherwise the handler would forward to
		// itself.
		androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/**
	 * Index 0 of the list ends up holding the printed trace text and index 1 the first throwable's
	 * "class: message". The next three entries are the file, line and method of its chosen frame.
	 */
	private ArrayList<String> getCrashStackTrace(Throwable ex) {
		StringWriter stackTrace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTrace);
		ArrayList<String> destStacks = new ArrayList<String>();
		Throwable target = ex;
		destStacks.add("");

		int offset = 0;
		boolean error_class_check = false;

		while (target != null) {
			StackTraceElement[] StackList = target.getStackTrace();
			String destStack = target.getClass().getName() + ": " + target.getMessage();

			if (destStacks.size() <= 2 || destStacks.get(1) == null)
				destStacks.add(offset + 1, destStack);
			else
				destStacks.set(offset + 1, destStack);

			// Takes the first frame whose class name contains "Activity", other than the framework
			// Activity class, as the app-side location.
			for (int i = 0; i < StackList.length; i++) {
				if (StackList[i].getClassName().contains("Activity") && !StackList[i].getClassName().contains("android.app.Activity")) {
					destStacks.add(StackList[i].getFileName());
					destStacks.add(StackList[i].getLineNumber() + "");
					destStacks.add(StackList[i].getMethodName());
					offset += 3;
					error_class_check = true;
					break;
				}
			}

			// Falls back to the top frame, but only when the trace has more than one frame.
			if (!error_class_check && StackList.length > 1) {
				destStacks.add(StackList[0].getFileName());
				destStacks.add(StackList[0].getLineNumber() + "");
				destStacks.add(StackList[0].getMethodName());
				offset += 3;
			}
			// Each throwable in the cause chain appends its printed trace to the same writer.
			target.printStackTrace(printWriter);
			target = target.getCause();
		}
		printWriter.close();
		// Replaces the empty placeholder added at the start, keeping the entries behind it in
		// place.
		destStacks.set(0, stackTrace.toString());
		return destStacks;
	}

	/**
	 * Shrinks the longer side to at most 600 px, then encodes PNG (lossless, so 100 has no effect)
	 * as one-line Base64.
	 */
	private static String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap = resizeBitmapImage(bitmap, 600);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * On failure the 0 stays as the reported value.
	 */
	private Long getNativeHeapAllocatedSize() {
		Long nativeHeapSize = 0L;
		try {
			nativeHeapSize = Debug.getNativeHeapAllocatedSize();
		} catch (Exception e) {
			Log.e("CrashLogging", "GetNativeHeapAllocatedSize Fail");
		}

		return nativeHeapSize;
	}

	private Long getNativeHeapFreeSize() {
		Long nativeHeapSize = 0L;
		try {
			nativeHeapSize = Debug.getNativeHeapFreeSize();
		} catch (Exception e) {
			Log.e("CrashLogging", "GetNativeHeapFreeSize Fail");
		}

		return nativeHeapSize;
	}

	private int[] getNetworkInfo() {
		// Both slots stay 99 when the lookup throws, for example when there is no active network
		// and networkInfo is null.
		int[] nResult = { 99, 99 };
		int result = 0;

		try {
			final ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

			// 0 for Wi-Fi, 1 for any other network type.
			if(networkInfo.getTypeName().equals("WIFI"))
				nResult[0] = 0;
			else
				nResult[0] = 1;

			// 네트워크 상태정보 등록.
			if (networkInfo.isAvailable())
				result |= 1;
			// Bits add up; for example, available, connected and connecting but not roaming gives
			// 1|2|4 = 7.
			if (networkInfo.isConnected())
				result |= 2;
			if (networkInfo.isConnectedOrConnecting())
				result |= 4;
			if (networkInfo.isFailover())
				result |= 8;
			if (networkInfo.isRoaming())
				result |= 16;

			nResult[1] = result;

		} catch (Exception e) {
			Log.e("CrashLogging", "GetNetworkInfo Fail");
		}

		return nResult;
	}

	/**
	 * Keeps the aspect ratio. For example, 1080x1920 has the taller side over 600, so rate =
	 * 600/1920 = 0.3125 and the result is 337x600. Images already within 600 keep their size.
	 */
	private static Bitmap resizeBitmapImage(Bitmap source, int maxResolution){
		int width = source.getWidth();
		int height = source.getHeight();
		int newWidth = width;
		int newHeight = height;
		float rate = 0.0f;

		// Square images take the else branch and scale by height.
		if(width > height){
			if(maxResolution < width){
				rate = maxResolution / (float) width;
				newHeight = (int) (height * rate);
				newWidth = maxResolution;
			}
		}else{
			if(maxResolution < height){
				rate = maxResolution / (float) height;
				newWidth = (int) (width * rate);
				newHeight = maxResolution;
			}
		}

		return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
	}

	/**
	 * Captures the window's root view through its drawing cache. It returns null when the view is
	 * not shown or when anything throws.
	 */
	private static String takeScreenshot() {
		String imgString = null;
		try{
			Activity activity = (Activity) mContext;
			View view = activity.getWindow().getDecorView().getRootView();
			view.setDrawingCacheEnabled(true);

			// With no capture, CrashSendLog sends an empty Screenshot string.
			if(!view.isShown())
				return imgString;

			Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);
			imgString = getEncoded64ImageStringFromBitmap(bitmap);
		}catch(Throwable thr){
			thr.printStackTrace();
		}

		return imgString;
	}

	/**
	 * Free bytes are available blocks times block size, e.g. 1,000,000 × 4096 = 4,096,000,000.
	 */
	public long getAvailableMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	
	public int getBatteryPercentage(Context context) {
		int level = 0;
		try {
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	        // A null receiver only fetches the last sticky battery broadcast; nothing stays
	        // registered.
	        Intent batteryStatus = context.registerReceiver(null, iFilter);
	        
	        int rawlevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	        float scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	        // Float division, so 45 of scale 100 gives 0.45, which becomes 45; any failure returns
	        // 0.
	        float percent = rawlevel / scale;
	        
	        level = (int) (percent * 100);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return level;
	}

	/**
	 * Uses the same file system as getAvailableMemorySize, with the total block count.
	 */
	public long getTotalMemorySize() {
		final StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stats.getBlockSize();
		long totalBlocks = stats.getBlockCount();
		return totalBlocks * blockSize;
	}
}
