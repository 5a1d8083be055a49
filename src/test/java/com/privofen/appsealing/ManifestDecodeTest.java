/*
 * Builds a small APK with the aapt command and the framework resources at a fixed path, so aapt
 * must be on the PATH. It then checks that getXmlData turns the binary manifest into sorted text.
 * It also checks that a missing entry, a non-zip file, plain text or truncated data each give the
 * empty string.
 */
package com.privofen.appsealing;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ManifestDecodeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File aaptPackage() throws Exception {
		File manifest = tmp.newFile("AndroidManifest.xml");
		// Plain XML with a namespace, an escaped ampersand, a boolean, a framework reference, and
		// two sibling activities whose file order differs from their sorted order.
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
				+ "    package=\"org.example.decode\" android:versionCode=\"3\">\n"
				+ "  <uses-permission android:name=\"android.permission.INTERNET\" />\n"
				+ "  <application android:label=\"Decode &amp; test\" android:debuggable=\"true\"\n"
				+ "      android:icon=\"@android:drawable/sym_def_app_icon\">\n"
				+ "    <activity android:name=\".A\" />\n"
				+ "    <activity android:name=\".B\" android:exported=\"false\" />\n"
				+ "  </application>\n"
				+ "</manifest>\n").getBytes());
		File apk = new File(tmp.getRoot(), "decode.apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(),
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
				.inheritIO().start();
		// A non-zero exit means the package was not built.
		assertEquals(0, aapt.waitFor());
		return apk;
	}

	@Test
	public void binaryManifestBecomesSortedXmlText() throws Exception {
		String xml = AppSealingApplication.getXmlData(aaptPackage().getPath(), "AndroidManifest.xml");
		// aapt adds the framework's version attributes, which depend on the installed framework-res.
		xml = xml.replaceAll(" \\w*:?(compileSdkVersion|compileSdkVersionCodename|platformBuildVersionCode|platformBuildVersionName)=\"[^\"]*\"", "");
		// Attributes are sorted by name and children by their text. .B comes first because
		// android:exported sorts before android:name, and the decoded & is escaped again as &amp;.
		assertEquals("<manifest android:versionCode=\"3\" package=\"org.example.decode\">\n"
				+ "  <application android:debuggable=\"true\" android:icon=\"@1080093\" android:label=\"Decode &amp; test\">\n"
				+ "    <activity android:exported=\"false\" android:name=\".B\" />\n"
				+ "    <activity android:name=\".A\" />\n"
				+ "  </application>\n"
				+ "  <uses-permission android:name=\"android.permission.INTERNET\" />\n"
				+ "</manifest>\n", xml);
	}

	@Test
	public void missingEntryOrDataThatIsNotBinaryXmlGiveEmptyText() throws Exception {
		File apk = aaptPackage();
		// A missing entry gives empty text.
		assertEquals("", AppSealingApplication.getXmlData(apk.getPath(), "Missing.xml"));
		// A plain file that is not a zip also gives empty text.
		assertEquals("", AppSealingApplication.getXmlData(tmp.getRoot() + "/AndroidManifest.xml", "AndroidManifest.xml"));

		byte[] binary;
		try (ZipFile zip = new ZipFile(apk)) {
			binary = zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes();
		}
		File broken = new File(tmp.getRoot(), "broken.apk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(broken))) {
			out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			// Stores the text manifest, which is not binary XML, under the manifest's name.
			out.write(Files.readAllBytes(new File(tmp.getRoot(), "AndroidManifest.xml").toPath()));
			out.putNextEntry(new ZipEntry("Truncated.xml"));
			// Only half of the binary manifest is stored, so reading runs off the end.
			out.write(binary, 0, binary.length / 2);
		}
		assertEquals("", AppSealingApplication.getXmlData(broken.getPath(), "AndroidManifest.xml"));
		assertEquals("", AppSealingApplication.getXmlData(broken.getPath(), "Truncated.xml"));
	}
}
