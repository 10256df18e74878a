/*
 * Uncaught-exception handler that writes each crash to a timestamped log file, with app and device
 * details before the stack trace. It then passes the exception on to defaultHandler, or kills the
 * process if there is none. The shared INSTANCE needs context set before a crash, because the log
 * path, the package lookup and the toast all read it.
 */
package app.feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import app.util.text.log.DebugLog;

import com.pelreren.musictageditor.Util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	public Thread.UncaughtExceptionHandler defaultHandler; // 转交异常的处理器
	public Context context;
	public static CrashReporter INSTANCE = new CrashReporter(); // 共享实例

	public void uncaughtException(Thread thread, Throwable ex) {
		// 将Crash信息写到文件
		try {
			// Logging failures are caught here, so the exception still reaches the handoff below.
			writeCrashLog(ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ex.printStackTrace();
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid()); // 退出程序
		}
	}

	/**
	 * 将Crash 信息写到文件
	 */
	public final void writeCrashLog(Throwable ex) {
		// One timestamp feeds both parts, so date and time always match; the file is named in the
		// form yyyy-MM-dd HH_mm_ss.log, with underscores in place of colons.
		long current = System.currentTimeMillis();
		String time = new SimpleDateFormat("HH_mm_ss").format(new Date(current));
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(current));
		PrintWriter pw = null;
		String folder = Util.getLogFilePath(context, Util.getVersionCode(context), "java");
		File file = new File(DebugLog.builder(folder).append(File.separator).append(date).append(" ").append(time).append(".log").toString());
		try {
			pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			// An exception after the file opens, such as a package lookup failure here, ends the
			// write early; finally still closes the writer.
			writeDeviceInfo(pw);
			pw.println();
			ex.printStackTrace(pw);
			Toast.makeText(context, "Error:"+ex.toString(), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
		} finally {
			if (pw != null)
				pw.close();
		}
	}

	public final void writeDeviceInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
		PackageManager pm = context.getPackageManager();

		PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		pw.println(DebugLog.builder("App Version: ").append(pi.versionName).toString());
		pw.println("App Version code: " + pi.versionCode);
		pw.println("Android release version: " + Build.VERSION.RELEASE);
		pw.println("Android Sdk version: "+ Build.VERSION.SDK_INT);
		pw.println("Device manufacturer: "+ Build.MANUFACTURER);
		pw.println(Build.MODEL);
		pw.print("CPU ABI: "+ Build.CPU_ABI);
	}
}
