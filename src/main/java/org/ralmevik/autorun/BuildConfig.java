package org.ralmevik.autorun;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
