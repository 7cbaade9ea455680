package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * All state is static: one writer and one file stream are shared by every call until closeSession
 * resets them.
 */
class SessionLogger {
	private static RemoteLogger sessionSink = null;

	// file writing variables
	private static FileOutputStream logFileStream = null;
	private static OutputStreamWriter logWriter = null;

	private static String formatTimestamp(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

		Date d = new Date(timestamp);
		return sdf.format(d).toString().trim();
	}

	// main version to use
	public static void logData(String data, Context context, boolean logBugSense, boolean logToFile) {
		long timestamp = System.currentTimeMillis();
		logDataAt(data, timestamp, context, logBugSense, logToFile);
	}

	/**
	 * Synchronized because the shared writer is opened lazily. Nothing is logged unless the
	 * evaluation engine class is present or logging is enabled in config, and nothing is logged
	 * while the evaluation test class is present.
	 */
	public static synchronized void logDataAt(String data, long timestamp, Context context, boolean logBugSense, boolean logToFile) {
		if (!isEvaluationEngineAvailable()
                && !(PointEngine.getInstance(context).getConfig().isLoggingEnabled()))
			return;
		
		// if evaluation test present, don't let normal version logging affect it
		if (isEvaluationTestPresent())
			return;
	 
		Log.d("SessionLogger", "> "
				+ data);

		if (logBugSense && sessionSink != null) {
			sessionSink.log(data);
		}
		if (logToFile) {
			// Line format is "<formatted time>,<millis>,<data>", and a newline is appended only
			// when data lacks one.
			String logline = formatTimestamp(timestamp) + "," + timestamp + ","
					+ (data.endsWith("\n") ? data : (data + "\n"));

			File sdCard = Environment.getExternalStorageDirectory();
			File path = new File(sdCard.getPath() + "/" + "bluelogs");

			if (!path.exists()) {
				path.mkdir();
			}

			// The name includes the current minute but matters only when the writer is first
			// opened. Later lines keep going to that file until closeSession.
			String filename = buildLogFileName(context);
			try {
				if (logWriter == null) {
					File file = new File(path, filename);
					if (!file.exists())
						file.createNewFile();
					logFileStream = new FileOutputStream(file, true);
					logWriter = new OutputStreamWriter(logFileStream);
				}
				logWriter.append(logline);
				logWriter.flush();
			} catch (Exception ex) {
				Log.e("SessionLogger", "logData(): " + ex);
			}
		}
	}

	public static synchronized void closeSession() {
		try {
			logWriter.close();
			logFileStream.close();
			logWriter = null;
			logFileStream = null;
		} catch (Exception ex) {
			Log.e("SessionLogger", "closeSession(): " + ex);
		}
	}

	/**
	 * Looked up by reflection so the class need not be packaged; its absence is the normal case.
	 */
	static boolean isEvaluationEngineAvailable() {
		boolean b = false;
		String enginePackage = ".point.net.engine";
		try {
			Class.forName("au.com.melmeren"
					+ enginePackage
					+ ".EvaluationEngine");
			b = true;
		} catch (ClassNotFoundException e) {
			// this is the normal scenario
			b = false;
		}

		return b;
	}

	private static boolean isEvaluationTestPresent() {
		boolean b = false;
		try {
			Class.forName("au.com.melmeren.point.net.engine.EvaluationEngineCheckInFencesTest");
			b = true;
		} catch (ClassNotFoundException e) {
			// this is the normal scenario
			b = false;
		}

		return b;
	}

	/**
	 * Collects up to maxCount frames that follow the first frame whose method name contains
	 * buildStackTrace, each written as class:method:line-. Returns an empty string when no such
	 * frame exists.
	 */
	static String buildStackTrace(int maxCount) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		String stackTrace = "";

		boolean found = false; // relevant portion found
		int count = 0;

		for (int i = 0; i < stack.length; ++i) {
			StackTraceElement elem = stack[i];

			if (found && count < maxCount) {
				stackTrace += elem.getClassName() + ":" + elem.getMethodName()
						+ ":" + elem.getLineNumber() + "-";
				++count;
			}

			if (elem.getMethodName().contains("buildStackTrace")) {
				found = true;
			}
		}
		return stackTrace;
	}

	/**
	 * Result looks like yyyyMMdd_HHmm_<installRef>_<model without spaces>_SDKLog.csv. Getting
	 * installRef creates and saves the id if none is stored.
	 */
	private static String buildLogFileName(Context context) {
		SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd'_'HHmm", Locale.ENGLISH);

		String model = Build.MODEL.replace(" ", "");
		String timestamp = timestampFormat.format(new Date());
		return timestamp + "_"
				+ ServiceManager.getInstance(context).getInstallRef() + "_"
				+ model + "_" + "SDKLog.csv";
	}
}
