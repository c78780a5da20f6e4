package it.codegen.mobile.dialogtraveller;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean(null);
}
