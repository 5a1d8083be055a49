/*
 * Robolectric tests for AppSealingApplication and the helpers it exposes, run in the application's
 * main process, where start-up has already happened before each test. Most outcomes are read from
 * the messages logged under covault-appsec, which engineLog collects in order. Others are read
 * from files, system properties, the package manager, toasts and a Messenger reply. Some tests
 * attach a second instance to the running application's base context to repeat start-up under new
 * conditions.
 */
package com.privofen.appsealing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.play.core.splitinstall.SplitInstallSessionState;

import dalvik.system.DexClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSealingApplicationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Keeps only the message texts, in logging order; tags and levels are dropped.
	 */
	static List<String> engineLog() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("covault-appsec"))
			lines.add(item.msg);
		return lines;
	}

	/**
	 * Creates the directory, then one file per name whose content is the name itself, so no file
	 * is empty.
	 */
	static File touch(File dir, String... names) throws IOException {
		dir.mkdirs();
		for (String name : names)
			Files.write(new File(dir, name).toPath(), name.getBytes());
		return dir;
	}

	/**
	 * The base context of the application Robolectric already created, used to attach further
	 * instances.
	 */
	private static Context base() {
		return RuntimeEnvironment.getApplication().getBaseContext();
	}

	@Test
	public void hostStartsTheApplicationInTheMainProcess() {
		// The application object is an AppSealingApplication, and its start-up made the nested
		// handler the default.
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppSealingApplication);
		assertEquals(AppSealingApplication.class.getName() + "$UncaughtExceptionHandler",
				Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
		List<String> log = engineLog();
		// The whole log is the failure message, so a failure shows what was logged instead.
		assertTrue(log.toString(), log.contains("setDeviceInfo RUNTIME_PACKAGENAME=com.privofen.appsealing"));
		assertTrue(log.contains("setDeviceInfo RID=" + Covault.RID));
		assertTrue(log.contains("______ isMainProcess=true"));
		// The process tag writes the package name with underscores, e.g. com_privofen_appsealing.
		assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("___ process,com_privofen_appsealing;vm,")));
		// The last start-up line is "____", so nothing else is logged after it.
		assertEquals("____", log.get(log.size() - 1));
	}

	@Test
	public void engineAnswerBecomesPropertiesOnlyWhenADumpWasFound() throws IOException {
		// No property exists before a dump is planted, so the values checked below come from the
		// attach call.
		assertNull(System.getProperty("com.privofen.appsealing_process"));

		// A dump folder in the files directory holding .dmp, .device_info and .maps files; the
		// dump property should name the .maps file.
		File dumps = touch(new File(RuntimeEnvironment.getApplication().getFilesDir(),
				".Fabric/com.crashlytics.sdk.android.crashlytics-ndk/native/1"),
				"crash.dmp", "crash.device_info", "crash.maps");
		// A second instance attached to the same base context repeats start-up, now with the dump
		// present.
		new AppSealingApplication().attachBaseContext(base());

		assertEquals("com_privofen_appsealing", System.getProperty("com.privofen.appsealing_process"));
		assertEquals(new File(dumps, "crash.maps").getAbsolutePath(), System.getProperty("com.privofen.appsealing_dump"));
	}

	@Test
	public void crashLinesReachTheEngineThenTheEarlierHandler() {
		List<Throwable> earlier = new ArrayList<Throwable>();
		// Installed before attaching, so the new handler captures this one as the earlier handler
		// to call.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> earlier.add(throwable));
		new AppSealingApplication().attachBaseContext(base());
		// Clears the start-up lines so that index 0 is the first crash line.
		ShadowLog.reset();

		RuntimeException crash = new RuntimeException("boom", new IllegalStateException("root"));
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

		List<String> log = engineLog();
		// Every crash line carries the ddd prefix. The header names the thread, followed by the
		// exception line, then indented stack frames.
		assertEquals("ddd FATAL EXCEPTION: " + Thread.currentThread().getName(), log.get(0));
		assertEquals("ddd java.lang.RuntimeException: boom", log.get(1));
		assertTrue(log.get(2).startsWith("ddd     at "));
		// Causes are written out too, after the frames.
		assertTrue(log.contains("ddd Caused by: java.lang.IllegalStateException: root"));
		// runningTime is always the last line.
		assertEquals("ddd runningTime=0", log.get(log.size() - 1));
		// The same Throwable reaches the earlier handler exactly once.
		assertEquals(Arrays.asList(crash), earlier);
	}

	@Test
	public void dumpSearchFindsCompleteDumpsAndRemovesIncompleteOnes() throws IOException {
		File root = tmp.newFolder("crashlytics");
		// With all four files present, the .maps path is returned.
		touch(new File(root, "a"), "x.dmp", "x.device_info", "x.binary_libs", "x.maps");
		assertEquals(new File(root, "a/x.maps").getAbsolutePath(), AppSealingApplication.findBinaryLibsInFolder(root.getPath()));

		root = tmp.newFolder("crashlytics2");
		// Without a .maps file, the .binary_libs path is returned.
		touch(new File(root, "b"), "x.dmp", "x.device_info", "x.binary_libs");
		assertEquals(new File(root, "b/x.binary_libs").getAbsolutePath(), AppSealingApplication.findBinaryLibsInFolder(root.getPath()));

		root = tmp.newFolder("crashlytics3");
		// A folder named Pending is left alone even though it lacks the needed files.
		File pending = touch(new File(root, "Pending"), "y.dmp", "y.device_info");
		// A folder with .dmp and .maps but no .device_info is deleted entirely, and the empty
		// string means nothing was found.
		File stale = touch(new File(root, "old"), "z.dmp", "z.maps");
		assertEquals("", AppSealingApplication.findBinaryLibsInFolder(root.getPath()));
		assertTrue(new File(pending, "y.dmp").exists());
		assertFalse(stale.exists());

		// A missing root gives the empty string instead of an exception.
		assertEquals("", AppSealingApplication.findBinaryLibsInFolder(new File(root, "missing").getPath()));
	}

	@Test
	public void getPropReadsPlatformPropertiesAndGivesNullOnFailure() {
		// The expected 35 ties this test to the SDK level Robolectric is configured to emulate.
		assertEquals("35", AppSealingApplication.getProp("ro.build.version.sdk"));
		// A null key gives null instead of throwing.
		assertNull(AppSealingApplication.getProp(null));
	}

	@Test
	public void packageCheckGivesTheIndexOfTheFirstNeedleInstalled() {
		PackageInfo tool = new PackageInfo();
		tool.packageName = "org.example.hooktool";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tool);

		// The argument lists needles separated by spaces. Index 1 means the second needle,
		// hooktool, matched the installed org.example.hooktool although it is only part of that
		// name.
		assertEquals(1, AppSealingApplication.getPackageCheckIndex("absent.pkg hooktool"));
		// No match and null input both give -1.
		assertEquals(-1, AppSealingApplication.getPackageCheckIndex("absent.pkg"));
		assertEquals(-1, AppSealingApplication.getPackageCheckIndex(null));
	}

	@Test
	public void hackingReportIsWrittenUnderSealingReports() throws IOException {
		// The file exists once the call returns, so it can be read straight away.
		AppSealingApplication.createHackingReport(7, "hooked");

		// Reports go to Sealing_reports, beside the files directory in the app's data directory.
		File[] reports = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "Sealing_reports").listFiles();
		assertEquals(1, reports.length);
		assertTrue(reports[0].getName().endsWith(".hkr"));
		String text = new String(Files.readAllBytes(reports[0].toPath()));
		// The file name without .hkr is the createdTime value, so the name and the content agree.
		String time = reports[0].getName().replace(".hkr", "");
		// Fields are written as key$%^value, joined by |*|, in the order ErrCode, msg,
		// PACKAGENAME, createdTime.
		assertEquals("ErrCode$%^7|*|msg$%^hooked|*|PACKAGENAME$%^com.privofen.appsealing|*|createdTime$%^" + time, text);
	}

	@Test
	public void deviceStatsListKeysAndValues() {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
		// A sticky broadcast stays available to later readers of the battery state.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);

		List<String> stats = AppSealingApplication.collectDeviceStats();
		List<String> keys = new ArrayList<String>();
		// The list alternates key and value, so even indexes hold keys.
		for (int i = 0; i < stats.size(); i += 2)
			keys.add(stats.get(i));
		assertEquals(Arrays.asList("TOTAL_MEMORY", "AVAIL_MEMORY", "BATTERY_LEVEL", "BATTERY_STATUS",
				"FREE_EX_DISK", "FREE_IN_DISK", "UPTIME"), keys);
		// Level 45 on a scale of 50 is 90%.
		assertEquals("90%", stats.get(stats.indexOf("BATTERY_LEVEL") + 1));
		assertEquals("CHARGING", stats.get(stats.indexOf("BATTERY_STATUS") + 1));
		// Uptime reads as hours, minutes and seconds, e.g. 1h2m3s.
		assertTrue(stats.get(stats.size() - 1).matches("\\d+h\\d+m\\d+s"));
	}

	@Test
	public void joinArraysKeepsOrderAndRefusesOtherComponentTypes() {
		assertArrayEquals(new String[]{"a", "b", "c"},
				(String[]) AppSealingApplication.joinArrays(new String[]{"a"}, new String[]{"b", "c"}));
		assertThrows(IllegalArgumentException.class,
				() -> AppSealingApplication.joinArrays(new int[]{1}, new String[]{"b"}));
	}

	@Test
	public void payloadLoaderAndPlatformElements() throws Exception {
		File payload = tmp.newFolder("payload");
		// A null second argument is accepted, and the loader's description contains
		// app_payload_lib.
		DexClassLoader loader = AppSealingApplication.getDexClassLoader(payload.getPath(), null);
		assertTrue(loader.toString(), loader.toString().contains("app_payload_lib"));

		// Reads the loader's private pathList, which makeElements takes as its target.
		Field field = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
		field.setAccessible(true);
		Object pathList = field.get(loader);
		ArrayList<IOException> suppressed = new ArrayList<IOException>();
		// Given the names of the platform's element factories, one folder yields one element that
		// names it.
		Object[] elements = AppSealingApplication.Installer.makeElements(pathList,
				new ArrayList<File>(Arrays.asList(payload)), null, "makeDexElements", "makePathElements", suppressed);
		assertEquals(1, elements.length);
		assertTrue(elements[0].toString(), elements[0].toString().contains(payload.getPath()));

		// When neither named method exists, NoSuchMethodException propagates to the caller.
		assertThrows(NoSuchMethodException.class, () -> AppSealingApplication.Installer.makeElements(pathList,
				new ArrayList<File>(), null, "noDexElements", "noPathElements", suppressed));
	}

	@Test
	public void testVersionToastShowsEverySixSeconds() {
		AppSealingApplication.show_Toast(RuntimeEnvironment.getApplication());
		// Running the main looper's pending work shows the first toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		// The toast uses a custom LinearLayout view whose first child holds the text.
		TextView text = (TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
		assertEquals("Appsealing Test Version.", text.getText().toString());

		// Advancing the clock six seconds runs the repeat and brings the second toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void installedSplitCallsTheEngineOncePerSession() throws Exception {
		// State 2 is not INSTALLED, so it leads to no eee line.
		AppSealingApplication.preprocessSplitInstallManagerUpdateState(new SplitInstallSessionState(1, 2));
		AppSealingApplication.preprocessSplitInstallManagerUpdateState(new SplitInstallSessionState(1, AppSealingApplication.INSTALLED));
		// A second INSTALLED for the same session id is ignored, so eee appears only once.
		AppSealingApplication.preprocessSplitInstallManagerUpdateState(new SplitInstallSessionState(1, AppSealingApplication.INSTALLED));
		assertEquals(1, engineLog().stream().filter(l -> l.equals("eee")).count());

		// Any argument that is not a session state is refused.
		assertThrows(IllegalArgumentException.class,
				() -> AppSealingApplication.preprocessSplitInstallManagerUpdateState("not a session state"));
	}

	@Test
	public void ipServiceAnswersThroughTheMessenger() throws Exception {
		List<Integer> answers = new ArrayList<Integer>();
		// Replies are handled on the main looper, so the loop below must idle it.
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg.arg1);
			}
		});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppSealingIPService.class)
				.putExtra("ppp", 4242).putExtra("hhh", messenger);
		AppSealingIPService service = Robolectric.buildService(AppSealingIPService.class, intent).create().get();
		// The service is declared to run in its own :ip_service process.
		assertEquals("com.privofen.appsealing:ip_service", RuntimeEnvironment.getApplication().getPackageManager()
				.getServiceInfo(intent.getComponent(), 0).processName);

		assertNotNull(service.onBind(intent));
		// Polls up to 50 times at 100 ms, about five seconds, since the reply may come after
		// onBind returns.
		for (int i = 0; i < 50 && answers.isEmpty(); ++i) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The reply's arg1 is the ppp value, sent once.
		assertEquals(Arrays.asList(4242), answers);

		Intent noMessenger = new Intent(intent).putExtra("hhh", (Messenger) null);
		// Without a Messenger, binding gives null and a start is not sticky.
		assertNull(service.onBind(noMessenger));
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(noMessenger, 0, 1));
	}
}
