/*
 * Gathers the package name, build details and this process's run id, and passes each to the given
 * callback as a key and value pair. The native method takes pairs of the same shape.
 */
package com.privofen.appsealing;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

public class Covault {
	// Marks this process's run; made once per process.
	public static final String RID = UUID.randomUUID().toString();

	public static native void nativeSetDeviceInfo(String type, String value);

	static void setDeviceInfos(Context context, NativeSetDeviceInfo callback) {
		callback.setDeviceInfo("RUNTIME_PACKAGENAME", context.getPackageName());
		callback.setDeviceInfo("MANUFACTURER", Build.MANUFACTURER);
		callback.setDeviceInfo("MODEL", Build.MODEL);
		callback.setDeviceInfo("OS_VERSION", Build.VERSION.RELEASE);
		callback.setDeviceInfo("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
		callback.setDeviceInfo("RID", RID);
	}
}
