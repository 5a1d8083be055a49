/*
 * Sets up a process-aware app start-up: in attachBaseContext it works out which process it runs
 * in, installs a crash handler, loads a native library, passes device details and an optional NDK
 * crash symbol file path to native calls, and starts a report thread either at once or when the
 * first activity starts. The static helpers share the base context in _base and the instance in
 * appApplication, so they only give results after attachBaseContext has run. Processes flagged as
 * alert_dialog or ip_service skip this setup in both attachBaseContext and onCreate. Other static
 * helpers read a binary XML entry from an archive, query system properties and installed packages,
 * write report files, gather device stats, and build dex element arrays through reflection.
 */
package com.privofen.appsealing;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privofen.appsealing.org.xmlpull.v1.AXMLPrinter;
import com.privofen.appsealing.org.xmlpull.v1.AXMLPrinterNode;
import com.privofen.appsealing.utils.ReflectUtil;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppSealingApplication extends Application {
	/**
	 * Set from ActivityManager for this pid and stays empty if no match is found;
	 * attachBaseContext later replaces '.', ':' and ' ' with '_', so code that reads it afterwards
	 * sees the rewritten form.
	 */
	private static String currentProcessName = "";
	/**
	 * The manifest's process name for the application, used as a second way to recognise the main
	 * process.
	 */
	private static String manifestProcessName = "";

	/**
	 * These three flags are set once in attachBaseContext, and onCreate reads them to decide
	 * whether to skip its work.
	 */
	private static boolean isMainProcess = false;
	private static boolean isAlertDialogProcess = false;
	/**
	 * Also set to true by getProcessName when the process lookup throws SecurityException.
	 */
	private static boolean isIpServiceProcess = false;

	/**
	 * Status value that preprocessSplitInstallManagerUpdateState compares against a split install
	 * session's status.
	 */
	public final static int INSTALLED = 5;
	private static int rooting_emulator_checked = -1;
	/**
	 * Null until attachBaseContext stores the base context; getProp and getPackageCheckIndex hit a
	 * NullPointerException before then, which their catch blocks turn into null and -1.
	 */
	private static Context _base = null;
	private static String _param = "";
	private static boolean run_ipService = false;
	public static Application appApplication = null;
	/**
	 * Session ids already seen as installed, so eee runs at most once per session id; only the
	 * synchronized preprocessSplitInstallManagerUpdateState touches it.
	 */
	private static HashMap<Integer, Integer> dynamicFeatureDownloadSessionState = new HashMap<Integer, Integer>();

	public static native String _initialize(Context context, AppSealingApplication sealingApp, ClassLoader baseClassLoader, AssetManager am, String processName, String _param, String sd_fileName);
	public static native String ___(Context context, AppSealingApplication sealingApp, ClassLoader baseClassLoader, AssetManager am, String processName, String _param, String sd_fileName);
	public static native void ____(Context context, ClassLoader classLoader, AssetManager am);
	public static native void ______(Context context, AppSealingApplication sealingApp, AssetManager am, boolean isMainProcess);
	public native static void ccc();
	public native static void ddd(Context context, List<String> msg, int runningTime);
	public native static void eee(AssetManager apk, ClassLoader dexloader);
	/**
	 * Set when the crash handler is installed; together with exception_occurred_time it gives the
	 * seconds the process ran before a crash.
	 */
	private static long exception_init_time;
	private static long exception_occurred_time;
	public static final int ERROR_FAILED_NATIVE_LOAD_LIBRARY = 70034;

	private HandlerThread handlerThread = null;
	private AppSealingReport appsealingReport = null;
	/**
	 * Stays null until a report thread starts; SMCallback uses the null check to start the thread
	 * only once.
	 */
	private Thread reportThread = null;

	// Starts the report thread once an activity is started, if it is not running yet
	Application.ActivityLifecycleCallbacks SMCallback = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityStarted(Activity activity) {
			// Runs on every activity start; if creating the report or starting the thread throws,
			// reportThread stays null and the next activity start tries again.
			if( AppSealingApplication.this.reportThread == null ) {
				try {
					if( AppSealingApplication.this.appsealingReport == null ) {
						AppSealingApplication.this.appsealingReport = new AppSealingReport(AppSealingApplication.appApplication, AppSealingApplication.currentProcessName);
					}
					AppSealingApplication.this.reportThread = AppSealingApplication.this.appsealingReport.startReportQueueProcessThread();
				}
				catch( Exception e ) {}
			}
		}

		// Only onActivityStarted does any work; the other callbacks are required by the interface
		// and left empty.
		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {}

		@Override
		public void onActivityDestroyed(Activity activity) {}

		@Override
		public void onActivityPaused(Activity activity) {}

		@Override
		public void onActivityResumed(Activity activity) {}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

		@Override
		public void onActivityStopped(Activity activity) {}
	};

	/**
	 * Returns null until attachBaseContext has run.
	 */
	public static Context getContext() {
		return _base;
	}

	@Override
	public final Context getApplicationContext() {
		if( AppSealingApplication.appApplication != null ) {
			return AppSealingApplication.appApplication;
		}
		else {
			return super.getApplicationContext();
		}
	}

	/**
	 * The argument is ignored; callers use this as a fallback when getContext() returns null.
	 */
	public static Context getContext(Object object) {
		return AppSealingApplication.appApplication;
	}

	/**
	 * Finds this process's name by matching its pid against the running processes (if several
	 * match, the last one wins), then reads the manifest process name. If getRunningAppProcesses
	 * returns null, the NullPointerException is swallowed and both names stay empty.
	 */
	private void getProcessName(Context context) {
		try {
			int pid = android.os.Process.myPid();
			ActivityManager amg = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			for ( ActivityManager.RunningAppProcessInfo appProcess : amg.getRunningAppProcesses()){
				if( appProcess.pid == pid ){
					currentProcessName = appProcess.processName;
				}
			}

			PackageManager pm = context.getPackageManager();
			if( pm != null ) {
				PackageInfo pif = null;
				// Android 13 and later take a flags object; older versions take a plain int.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
					pif = pm.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
				}
				else
				{
					pif = pm.getPackageInfo(context.getPackageName(), 0);
				}
				
				if( pif != null )
				{
					manifestProcessName = pif.applicationInfo.processName;
				}
			}
		}
		catch( SecurityException se )
		{
			// With the name still empty, attachBaseContext will not recompute this flag, so the
			// process returns early as an ip_service process.
			isIpServiceProcess = true;
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Walks the tree depth-first with an explicit stack, looking for a file whose path contains
	 * "crashlytics" and ends in ".dmp". For ".../abc.dmp" it checks abc.maps, abc.binary_libs and
	 * abc.device_info; when device_info and at least one of the other two exist, it returns the
	 * .maps path if present, otherwise the .binary_libs path. Returns "" when the path is not a
	 * directory or no complete set is found.
	 */
	public static String findBinaryLibsInFolder(String path) {
		File folder = new File(path);

		if (folder.exists() && folder.isDirectory()) {
			File[] listFiles;
			Set<String> folderList = new HashSet<String>();
			Stack<File> folderfiles = new Stack<File>();
			folderfiles.add(folder);

			while (!folderfiles.isEmpty()) {
				try {
					File currentFile = folderfiles.pop();

					listFiles = currentFile.listFiles();
					// listFiles returns null for unreadable folders or on I/O errors; such folders
					// are skipped.
					if (listFiles == null) {
						continue;
					}

					for (File file : listFiles) {
						if (file.isDirectory()) {
							// Directories are tracked by canonical path, so a symbolic link cycle
							// cannot push the same directory twice.
							if (folderList.add(file.getCanonicalPath())) {
								folderfiles.push(file);
							}
						} else {
							String filePath = file.getAbsolutePath();
							if (filePath.endsWith(".dmp")
									&& filePath.contains("crashlytics")) {
								File symbolsFile = new File(filePath.replace(
										".dmp", ".maps"));

								File binaryLibsFile = new File(filePath.replace(
										".dmp", ".binary_libs"));

								File deviceInfoFile = new File(filePath.replace(
										".dmp", ".device_info"));

								if (deviceInfoFile.exists()
										&& (binaryLibsFile.exists() || symbolsFile
												.exists())) {
									if (symbolsFile.exists()) {
										return symbolsFile.getAbsolutePath();
									}

									return binaryLibsFile.getAbsolutePath();
								} else {
									// An incomplete dump in a folder named "pending" (in any
									// letter case) is left alone; elsewhere the entire listing is
									// deleted along with the parent folder. On a directory,
									// File.delete succeeds only when it is empty.
									if (file.getParentFile().getName()
											.compareToIgnoreCase("pending") != 0) {
										for (File removeFile : listFiles) {
											removeFile.delete();
										}

										file.getParentFile().delete();
										// Stops iterating the listing that was just deleted;
										// directories already on the stack are still visited.
										break;
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return "";
	}

	private static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;
	/**
	 * Keeps the previous default handler so a crash still reaches it after local handling, and
	 * records the time used to compute running time.
	 */
	private void initUncaughtExceptionHandler()
	{
		defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		exception_init_time = System.currentTimeMillis();
				
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
	}

	/**
	 * Builds crash lines that look like a standard Java crash log: a header with the thread name,
	 * the throwable, one "at" line per frame, and only the cause's toString (none of its frames).
	 */
	private static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler{
		@Override
		public void uncaughtException(Thread thread, Throwable throwable)
		{
			exception_occurred_time = System.currentTimeMillis();
			// Integer division truncates: for example, an init time of 1,000 ms and a crash at
			// 7,500 ms gives 6 seconds.
			int runningTime_sec = (int)((exception_occurred_time - exception_init_time) / 1000);
			List<String> crashStack = new ArrayList<String>();
			crashStack.add("FATAL EXCEPTION: " + thread.getName());
			crashStack.add(throwable.toString());

			StackTraceElement[] stacks = throwable.getStackTrace();
			for( StackTraceElement stack : stacks ) {
				crashStack.add("    at " + stack);
			}

			Throwable cause = throwable.getCause();
			if( cause != null ) {
				crashStack.add("Caused by: " + cause);
			}

			// Called before chaining to the previous handler, because that handler normally ends
			// the process.
			ddd(getContext(), crashStack, runningTime_sec);

			if( defaultUncaughtExceptionHandler != null ) {
				defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
			}
			else {
				// With no previous handler, exit is posted three seconds later on the current
				// thread's Looper.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						System.exit(0);
					}
				}, 3000L);
			}
		}
	};

	@Override
	protected void attachBaseContext(Context context) {
		// super must run first so that getSystemService, getPackageManager and getFilesDir work;
		// the two statics are set next so that helpers and native code called later can reach a
		// context.
		super.attachBaseContext(context);

		_base = context;
		AppSealingApplication.appApplication = this;

		getProcessName(context);
		// If the name is unknown, the flags keep their defaults, and the process is treated as not
		// the main one. For example, with package com.example, "com.example:alert_dialog" sets
		// isAlertDialogProcess.
		if( !currentProcessName.isEmpty() ) {
			isMainProcess = currentProcessName.equals(context.getPackageName()) || currentProcessName.equals(manifestProcessName);
			isAlertDialogProcess = currentProcessName.equals(context.getPackageName() + ":alert_dialog");
			isIpServiceProcess = currentProcessName.equals(context.getPackageName() + ":ip_service");
		}
		
		// The helper processes skip the crash handler, native loading and reporting entirely.
		if( isAlertDialogProcess ) {
			return;
		}

		if( isIpServiceProcess ) {
			return;
		}

		initUncaughtExceptionHandler();

		Log.d("AppSealing", "[JAVA] AppSealingLoader ...........................................");

		// The library has to be loaded before any native call below, including the device info
		// callback and the two native initializers.
		System.loadLibrary("covault-appsec");

		// Each type/value pair reported through the callback is forwarded to
		// Covault.nativeSetDeviceInfo.
		Covault.setDeviceInfos(context, new NativeSetDeviceInfo(){
			public void setDeviceInfo(String type, String value)
			{
				Covault.nativeSetDeviceInfo(type, value);
			}
		});

		// Checks the older Fabric NDK folder first and the Firebase NDK folder only if that finds
		// nothing; "" means no symbol file.
		String sd_fileName = null;
		try {
			sd_fileName = findBinaryLibsInFolder(new File(getFilesDir(),
					".Fabric/com.crashlytics.sdk.android.crashlytics-ndk")
					.getAbsolutePath());

			if (null == sd_fileName || sd_fileName.isEmpty()) {
				sd_fileName = findBinaryLibsInFolder(new File(getFilesDir(),
						".com.google.firebase.crashlytics-ndk")
						.getAbsolutePath());
			}

		} catch (Exception e1) {
		}

		// For example, "com.example:remote" becomes "com_example_remote" before it is given to the
		// report object and to native code.
		currentProcessName = currentProcessName.replace('.', '_');
		currentProcessName = currentProcessName.replace(':', '_');
		currentProcessName = currentProcessName.replace(' ', '_');
		this.appsealingReport = new AppSealingReport(appApplication, currentProcessName);
		appsealingReport.init();

		// ______ runs before ___; the string ___ returns is parsed further down for the main
		// process only.
		______(this, this, this.getAssets(), isMainProcess);

		// The VM version string is passed as _param, and null replaces an empty symbol path.
		String param = ___(this, this, AppSealingApplication.class.getClassLoader(), this.getAssets(), currentProcessName, System.getProperty("java.vm.version"), sd_fileName.isEmpty() ? null : sd_fileName);

		// Defaults to API 25 and retries the read up to three times with 10 ms pauses; if every
		// read fails, the direct thread start below is used.
		int apiLevel = Build.VERSION_CODES.N_MR1;
		for( int limit = 0; limit < 3; ++limit )
		{
			try {
				apiLevel = Build.VERSION.SDK_INT;
				break;
			}
			catch( Exception tt )
			{
				try {
					Thread.sleep(10);
				}
				catch( InterruptedException e ) {}
			}
		}

		// Up to API 25 the report thread starts here; on newer versions it is deferred to the
		// first onActivityStarted. A throw leads to up to three attempts, 10 ms apart.
		for( int limit = 0; limit < 3; ++limit )
		{
			try {
				if( apiLevel <= Build.VERSION_CODES.N_MR1 )
				{
					this.reportThread = this.appsealingReport.startReportQueueProcessThread();
				}
				else
				{
					if( appApplication == null )
						appApplication = this;
					appApplication.registerActivityLifecycleCallbacks(SMCallback);
				}
				break;
			}
			catch( Exception tt )
			{
				try {
					Thread.sleep(10);
				}
				catch( InterruptedException e ) {}
			}
		}

		// Everything below applies only to the main process.
		if( !isMainProcess ) {
			return;
		}

		// Runs only when param is over 40 characters and a symbol file was found. param holds
		// "key,value" pairs separated by ';'; with package com.example, "a,1;b,2" sets the system
		// properties com.example_a=1 and com.example_b=2. Pairs without exactly one comma are
		// skipped.
		if( param != null && !param.isEmpty() && param.length() > 40 && sd_fileName != null && !sd_fileName.isEmpty() ) {
			String token[] = param.split(";");
			if( token != null ) {
				for( String s : token ) {
					String pair[] = s.split(",");
					if( pair != null ) {
						if( pair.length == 2 ) {
							System.setProperty(context.getPackageName() + "_" + pair[0], pair[1]);
						}
					}
				}
			}
		}

		try {
			// Below Lollipop, start-up pauses for 100 ms before returning.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
				Thread.sleep(100);
			}
		}
		catch( Exception e ) {}
	}

	@Override
	public void onCreate() {
		// The same process filters as attachBaseContext; any Exception from ____ ends the process,
		// while Errors propagate.
		if( isAlertDialogProcess ) {
			return;
		}

		if( isIpServiceProcess ) {
			return;
		}
		
		try {
			____(_base, AppSealingApplication.class.getClassLoader(), this.getAssets());
		}
		catch(Exception e){
			System.exit(0);
		}
	}

	/**
	 * Both arguments must be arrays with the identical component type (not merely assignable), or
	 * IllegalArgumentException is thrown. Array reflection also handles primitive arrays:
	 * int[]{1,2} and int[]{3} give int[]{1,2,3}.
	 */
	public static Object joinArrays(Object a, Object b) {
		Class<?> clazzA = a.getClass().getComponentType();
		Class<?> clazzB = b.getClass().getComponentType();

		if (clazzA != clazzB)
			throw new IllegalArgumentException();

		int aLen = Array.getLength(a);
		int bLen = Array.getLength(b);
		Object c = Array.newInstance(clazzA, aLen + bLen);

		int j = 0;
		for (int i = 0; i < aLen; i++) {
			Array.set(c, j, Array.get(a, i));
			j++;
		}

		for (int i = 0; i < bLen; i++) {
			Array.set(c, j, Array.get(b, i));
			j++;
		}

		return c;
	}

	/**
	 * Returns null when neither context is available. The native library path is the private
	 * "payload_lib" dir, or files/library if mkdirs throws. If constructing the loader throws, it
	 * retries with the files dir as the library path, and returns null if that also fails. The
	 * parent loader is always the context's class loader.
	 */
	public static DexClassLoader getDexClassLoader(String dexPathList,
										   String optimizedDirectory) {
		Context context = AppSealingApplication.getContext();
		if (null == context) {
			context = AppSealingApplication.getContext(null);
		}

		if (null == context) {
			return null;
		}

		DexClassLoader dexClassLoader = null;

		try {
			File cacheDir = context.getDir("payload_lib", Context.MODE_PRIVATE);
			if (!cacheDir.exists()) {
				try {
					cacheDir.mkdirs();
				} catch (Exception e) {
					cacheDir = new File(context.getFilesDir(), "library");
					if (!cacheDir.exists()) {
						try {
							cacheDir.mkdirs();
						} catch (Exception e1) {
						}
					}
				}
			}

			dexClassLoader = new DexClassLoader(dexPathList,
					optimizedDirectory, cacheDir.getAbsolutePath(),
					context.getClassLoader());
		} catch (Exception e) {
			try {
				if (null != context.getDir("payload_lib", Context.MODE_PRIVATE)
						&& null != context.getFilesDir()) {
					dexClassLoader = new DexClassLoader(dexPathList, optimizedDirectory, context.getFilesDir().getAbsolutePath(), context.getClassLoader());
				}
			} catch (Exception ex) {
			}
		}

		return dexClassLoader;
	}

	public static void show_Toast(final Context _context)
	{
		// CountDownTimer runs about 1,000 seconds with a 6-second interval, so a new toast is
		// built and shown about every 6 seconds for roughly 16 minutes; it needs a thread with a
		// Looper.
		CountDownTimer FakeToastAlert = new CountDownTimer(1000000,6000) {

			public void onTick(long millisUntilFinished)
			{
				try {
					LinearLayout linearLayout = new LinearLayout(_context);
					TextView textView = new TextView(_context);
					textView.setTextColor(Color.WHITE);
					textView.setTextSize(20);
					textView.setBackgroundColor(Color.BLACK);
					textView.setGravity(Gravity.CENTER_VERTICAL);

					textView.setText("Appsealing Test Version.");
					linearLayout.addView(textView);

					Toast toast = new Toast(_context);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(linearLayout);
					toast.setGravity(Gravity.TOP, -600, 0);
					toast.show();
				}
				catch(Exception e)
				{}
			}
			public void onFinish() {
			}
		};
		FakeToastAlert.start();
	}

	/**
	 * Returns the text form of the first entry whose name exactly matches manifestNameInZip
	 * (case-sensitive), sorted before printing. Returns "" when the archive cannot be opened, no
	 * entry matches, or decoding fails.
	 */
	public static String getXmlData(String filePath, String manifestNameInZip)
	{
		String xml = "";
		ZipFile zip = null;
		try {
			zip = new ZipFile(new File(filePath));
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while( entries.hasMoreElements() )
			{
				ZipEntry entry = entries.nextElement();
				if( entry.isDirectory() )
				{
					continue;
				}
				if( entry.getName().compareTo(manifestNameInZip) != 0 )
				{
					continue;
				}
				ByteArrayOutputStream os = new ByteArrayOutputStream((int)entry.getSize());
				byte[] buf = new byte[10240];
				int nRead = 0;
				InputStream is = zip.getInputStream(entry);
				while( true )
				{
					nRead = is.read(buf);
					if( nRead < 0 )
						break;
					os.write(buf, 0, nRead);
					
					// A read that returns zero bytes leads to a 100 ms pause before the next read.
					if( nRead == 0 )
					{
						try {
							Thread.sleep(100);
						}
						catch(InterruptedException iex ){}
					}
				}
				is.close();
				int limit = 0;
				// Decoding is attempted up to three times; the third failure is rethrown, but the
				// outer catch swallows it, so the method returns "".
				while( limit < 3 )
				{
					try {
						AXMLPrinterNode printer = AXMLPrinter.run(os.toByteArray());
						printer.sort();
						xml = printer.toString();
						break;
					}
					catch(ArrayIndexOutOfBoundsException ex1){
						if( limit == 2 )
						{
							ex1.printStackTrace();
							throw ex1;
						}
					}
					catch(IOException ex2){
						if( limit == 2 )
						{
							ex2.printStackTrace();
							throw ex2;
						}
					}
					++limit;
				}
				
				os.close();
				break;
			}
		}catch(RuntimeException e)
		{
		} catch (Exception e) {
		}finally {
			if(zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
		return xml;
	}

	/**
	 * Loads android.os.SystemProperties through the app class loader and calls its static
	 * get(String) by reflection; the receiver passed to invoke is ignored for a static method. Any
	 * Error or Exception, including a null _base, gives null.
	 */
	public static String getProp(String name)
	{
		try {
			ClassLoader classLoader = AppSealingApplication._base.getClassLoader();
			if (classLoader == null)
				return null;

			Class<?> clazz = classLoader.loadClass("android.os.SystemProperties");
			if (clazz == null)
				return null;

			Method getter = clazz.getMethod("get", String.class);
			if (getter == null)
				return null;

			return (String)getter.invoke(clazz, name);
		} catch (Error | Exception ex) {
		}

		return null;
	}

	/**
	 * Splits needles on spaces and returns the index of the needle that is a substring of a
	 * package or class name, checking launcher activities first, then installed applications, then
	 * (below Android 8) running services. Returns -1 for null input, no match or any failure.
	 */
	public static int getPackageCheckIndex(String needles)
	{
		if (needles == null)
			return -1;

		try {
			String[] needleArray = needles.split(" ");
			PackageManager pm = AppSealingApplication._base.getPackageManager();
			if (pm == null) {
				return -1;
			}

			Intent appIntent = new Intent(Intent.ACTION_MAIN, null);
			appIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> apps = null;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
				apps = pm.queryIntentActivities(appIntent, PackageManager.ResolveInfoFlags.of(0));
			}
			else
			{
				apps = pm.queryIntentActivities(appIntent, 0);
			}

			if (apps != null) {
				// Apps form the outer loop, so the first app to match any needle decides the
				// result: with needles "foo bar" and apps [x.bar, y.foo], the result is 1.
				for (ResolveInfo app : apps) {
					for (int i = 0; i < needleArray.length; ++i) {
						String key = needleArray[i];
						if (app.activityInfo != null) {
							if (app.activityInfo.packageName
									.contains(key)) {
								return i;
							}
						}
					}
				}
			}

			List<ApplicationInfo> packages = null;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
				packages = pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
			}
			else
			{
				packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			}

			if (packages != null) {
				for (ApplicationInfo packageInfo : packages) {
					for (int i = 0; i < needleArray.length; ++i) {
						String key = needleArray[i];
						if (packageInfo.packageName != null) {
							if (packageInfo.packageName
									.contains(key)) {
								return i;
							}
						}
					}
				}
			}

			// The running services list is only read below Android 8 and is capped at 256 entries.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
				ActivityManager manager = (ActivityManager) AppSealingApplication._base
						.getSystemService(Context.ACTIVITY_SERVICE);
				if (manager != null) {
					List<ActivityManager.RunningServiceInfo> runningServices = manager
							.getRunningServices(256);
					if (runningServices != null) {
						for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
							if (serviceInfo.service != null) {
								String servicePackageName = serviceInfo.service
										.getClassName();
								for (int i = 0; i < needleArray.length; ++i) {
									String key = needleArray[i];
									if (servicePackageName != null) {
										if (servicePackageName.contains(key)) {
											return i;
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Error | Exception ex) {
		}

		return -1;
	}

	/**
	 * Writes one file per call into "Sealing_reports", next to the files dir. The name puts the
	 * AM/PM marker between the day and the 12-hour time, so 3:15:22 PM ends in "PM031522.hkr". Two
	 * reports in the same second write to the same file, and the second overwrites the first.
	 * Failures are silently ignored.
	 */
	public static void createHackingReport(int errCode, String errMsg) {
		Log.d("AppSealingApplication", "CreateHackingReport");

		Context context = AppSealingApplication.getContext();
		if (null == context) {
			context = AppSealingApplication.getContext(null);
		}

		if (null == context) {
			return;
		}

		FileOutputStream outstream = null;
		try {
			File reportDir = new File(context.getFilesDir().getParentFile(),
					"Sealing_reports");
			if (!reportDir.exists()) {
				reportDir.mkdirs();
			}

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-ddaahhmmss", new Locale("en", "US"));
			String createdtime = simpleDateFormat.format(new Date());

			String packagename = context.getPackageName();
			File file = new File(reportDir, createdtime + ".hkr");

			// "%%" becomes "%", so errCode 70034 and msg "x" yield
			// "ErrCode$%^70034|*|msg$%^x|*|PACKAGENAME$%^..." with fields split by "|*|".
			String msg = String
					.format("ErrCode$%%^%d|*|msg$%%^%s|*|PACKAGENAME$%%^%s|*|createdTime$%%^%s",
							errCode, errMsg, packagename, createdtime);
			outstream = new FileOutputStream(file);
			outstream.write(msg.getBytes());
		} catch (FileNotFoundException e) {
		} catch (IOException e2) {
		} catch (Exception e2) {
		} finally {
			try {
				if (null != outstream) {
					outstream.close();
				}
			} catch (IOException e3) {
			}
		}
	}

	/**
	 * Returns a flat list of alternating keys and values, such as ["TOTAL_MEMORY", "3.73GB", ...],
	 * or null before attachBaseContext. Each group has its own try, so a failure stops that group
	 * at the point it fails while later groups still run.
	 */
	public static List<String> collectDeviceStats() {
		if (null == AppSealingApplication.appApplication) {
			return null;
		}

		List<String> stats = new ArrayList<String>();

		try {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) AppSealingApplication.appApplication.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(memoryInfo);

			// Bytes are divided by 1024^3; 4,000,000,000 bytes prints as "3.73GB".
			double totalRAM = memoryInfo.totalMem / Math.pow(1024, 3);
			String totalRAMStr = String.format("%.2fGB", totalRAM);
			stats.add("TOTAL_MEMORY");
			stats.add(totalRAMStr);

			double freeRAM = memoryInfo.availMem / Math.pow(1024, 3);
			String freeRAMStr = String.format("%.2fGB", freeRAM);
			stats.add("AVAIL_MEMORY");
			stats.add(freeRAMStr);
		} catch (Exception e) {
		}

		try {
			// Registering a null receiver returns the current sticky battery intent without
			// registering anything.
			Intent batteryStatus = AppSealingApplication.appApplication.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

			// A level of 45 on a scale of 100 gives "45%".
			float batteryLevel = (float) (level * 100) / scale;
			String batteryLevelStr = String.format("%.0f%%", batteryLevel);
			stats.add("BATTERY_LEVEL");
			stats.add(batteryLevelStr);

			String chargingSts = "";

			switch (status) {
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
					chargingSts = "UNKNOWN";
					break;

				case BatteryManager.BATTERY_STATUS_CHARGING:
					chargingSts = "CHARGING";
					break;

				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					chargingSts = "DISCHARGING";
					break;

				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					chargingSts = "NOT_CHARGING";
					break;

				case BatteryManager.BATTERY_STATUS_FULL:
					chargingSts = "FULL";
					break;

				default:
					chargingSts = "unknown";
					break;
			}
			stats.add("BATTERY_STATUS");
			stats.add(chargingSts);
		} catch (Exception e) {
		}

		try {
			double freeExternalStorage = getFreeExternalMemory()
					/ Math.pow(1024, 3);
			String freeExternalStorageStr = String.format("%.2fGB", freeExternalStorage);
			stats.add("FREE_EX_DISK");
			stats.add(freeExternalStorageStr);

			double freeInternalStorage = getFreeInternalMemory()
					/ Math.pow(1024, 3);
			String freeInternalStorageStr = String.format("%.2fGB", freeInternalStorage);
			stats.add("FREE_IN_DISK");
			stats.add(freeInternalStorageStr);
		} catch (Exception e) {
		}

		try {
			// uptimeMillis does not count deep sleep; 3,725,000 ms becomes 3725 s, formatted as
			// "1h2m5s".
			long totalSec = SystemClock.uptimeMillis() / 1000L;
			long sec = totalSec % 60;

			long totalMin = totalSec / 60;
			long minute = totalMin % 60;

			long hour = totalMin / 60;

			String uptime = String.format("%dh%dm%ds", hour, minute, sec);
			stats.add("UPTIME");
			stats.add(uptime);
		} catch (Exception e) {
		}

		return stats;
	}

	public static long getFreeInternalMemory() {
		return getFreeMemory(Environment.getDataDirectory());
	}

	public static long getFreeExternalMemory() {
		return getFreeMemory(Environment.getExternalStorageDirectory());
	}

	/**
	 * Free space is block size times available blocks. On older APIs, the cast to long before
	 * multiplying keeps a result like 4096 × 1,000,000 = 4,096,000,000 from overflowing int.
	 */
	public static long getFreeMemory(File filePath) {
		StatFs stat = new StatFs(filePath.getAbsolutePath());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		} else {
			return (long) stat.getBlockSize() * stat.getAvailableBlocks();
		}
	}


	/**
	 * Reads sessionId and status from a SplitInstallSessionState by reflection, so there is no
	 * compile-time dependency on that library. The first time a session reports INSTALLED, eee
	 * receives the base context's assets and class loader. Any exception, including a null
	 * context, is logged and rethrown; a session already recorded is not retried.
	 */
	public static synchronized void preprocessSplitInstallManagerUpdateState(Object splitInstallSessionState) throws Exception {
		try {
			Class<?> klass = Class.forName("com.google.android.play.core.splitinstall.SplitInstallSessionState");

			Method methodSessionId = klass.getDeclaredMethod("sessionId");
			int sessionId = (int) methodSessionId.invoke(splitInstallSessionState);

			Method methodStatus = klass.getDeclaredMethod("status");
			int status = (int) methodStatus.invoke(splitInstallSessionState);

			if (status == INSTALLED && !dynamicFeatureDownloadSessionState.containsKey(sessionId)) {
				dynamicFeatureDownloadSessionState.put(sessionId, INSTALLED);
				AppSealingApplication.eee(AppSealingApplication.getContext().getAssets(), AppSealingApplication.getContext().getClassLoader());
			}
		} catch (Exception e) {
			Log.e("AppSealing", "SplitInstallSessionState exception : " + e.toString());
			throw e;
		}
	}


	/**
	 * Calls a path-list method, named by the caller, to build dex element arrays, picking the
	 * signature by API level: path elements on Android 6+, dex elements with a
	 * suppressed-exceptions list on 4.4–5.1, and the two-argument form on 4.0–4.3; below that, it
	 * returns null.
	 */
	public static final class Installer {
		public static Object[] makeElements(Object hostPathList,
											ArrayList<File> files, File optimizedDirectory,
											String makeDexElementsMethod, String makePathElementsMethod,
											ArrayList<IOException> suppressedExceptions)
				throws IllegalAccessException, InvocationTargetException,
				NoSuchMethodException {
			Object[] dexElements = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				dexElements = makePathElements(hostPathList, files,
						optimizedDirectory, makeDexElementsMethod, makePathElementsMethod,
						suppressedExceptions);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				dexElements = makeDexElements(hostPathList, files,
						optimizedDirectory, makeDexElementsMethod, suppressedExceptions);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				dexElements = makeDexElements(hostPathList, files,
						optimizedDirectory, makeDexElementsMethod);
			}

			return dexElements;
		}

		private static Object[] makeDexElements(Object hostPathList,
												ArrayList<File> files, File optimizedDirectory,
												String makeDexElementsMethod)
				throws IllegalAccessException, InvocationTargetException,
				NoSuchMethodException {
			// Two-argument form (ArrayList, File), used on Android 4.0–4.3.
			Method method = ReflectUtil
					.findMethod(hostPathList, makeDexElementsMethod,
							ArrayList.class, File.class);
			return (Object[]) method.invoke(hostPathList,
					files, optimizedDirectory);
		}

		private static Object[] makeDexElements(Object hostPathList,
												ArrayList<File> files,
												File optimizedDirectory,
												String makeDexElementsMethod,
												ArrayList<IOException> suppressedExceptions)
				throws IllegalAccessException, InvocationTargetException,
				NoSuchMethodException {
			Method method = null;
			try {
				// Tries the (ArrayList, File, ArrayList) signature first, then (List, File, List).
				method = ReflectUtil.findMethod(hostPathList,
						makeDexElementsMethod, ArrayList.class, File.class,
						ArrayList.class);
			} catch (NoSuchMethodException e) {
				method = ReflectUtil.findMethod(hostPathList,
						makeDexElementsMethod, List.class, File.class,
						List.class);
			}
			return (Object[]) method.invoke(hostPathList,
					files, optimizedDirectory, suppressedExceptions);
		}

		private static Object[] makePathElements(Object hostPathList,
												 ArrayList<File> files,
												 File optimizedDirectory, String makeDexElementsMethod,
												 String makePathElementsMethod,
												 ArrayList<IOException> suppressedExceptions)
				throws IllegalAccessException, InvocationTargetException,
				NoSuchMethodException {
			Method method = null;
			try {
				// Tries the List signature, then the ArrayList signature, and finally falls back
				// to makeDexElements with the dex method name when neither exists.
				method = ReflectUtil.findMethod(hostPathList,
						makePathElementsMethod, List.class, File.class,
						List.class);
			} catch (NoSuchMethodException e) {
				try {
					method = ReflectUtil.findMethod(hostPathList,
							makePathElementsMethod, ArrayList.class, File.class,
							ArrayList.class);
				} catch (NoSuchMethodException e3) {
					return makeDexElements(hostPathList,
							files, optimizedDirectory, makeDexElementsMethod,
							suppressedExceptions);
				}
			}
			return (Object[]) method.invoke(hostPathList,
					files, optimizedDirectory, suppressedExceptions);
		}
	}
}
