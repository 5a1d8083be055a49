/*
 * Stand-in for Play Core's SplitInstallSessionState, which no registry here serves. It is on the
 * test class path only: the app that embeds this library brings the real one.
 */
package com.google.android.play.core.splitinstall;

/**
 * Unlike Play Core, where this class is abstract and built through a static create factory that
 * also takes error code, byte counts and module lists, this stub is concrete and holds only id and
 * status.
 */
public class SplitInstallSessionState {
	private final int sessionId;
	private final int status;

	public SplitInstallSessionState(int sessionId, int status) {
		this.sessionId = sessionId;
		this.status = status;
	}

	public int sessionId() {
		return sessionId;
	}

	public int status() {
		return status;
	}
}
