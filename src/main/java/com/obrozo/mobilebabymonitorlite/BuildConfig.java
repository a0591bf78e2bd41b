package com.obrozo.mobilebabymonitorlite;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
