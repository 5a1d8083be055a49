/*
 * A single-method callback, so a lambda can serve as receiver.
 */
package com.privofen.appsealing;

// Receives each device info that Covault.setDeviceInfos hands on, as a key and a value.
public interface NativeSetDeviceInfo {
	void setDeviceInfo(String type, String value);
}
