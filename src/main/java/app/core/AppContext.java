package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import compat.midp.ui.game.BaseGameCanvas;

/**
 * What the compat layer shares with the activity: the context, the paused flag and the canvas on
 * show.
 */
public class AppContext {

	/** Used by SoundPlayer and RecordStore for resources and files. */
	public static Context context;
	/** Set by the activity while it is paused. */
	public static boolean paused;

	/**
	 * Null until setCanvas is first called.
	 */
	private static BaseGameCanvas canvas;

	/**
	 * Creates the game named by the manifest's "Main-Class" meta-data through its public no-arg
	 * constructor, which makes its canvas current.
	 */
	public static void init(Activity activity) {
		// Must be set before getMeta, which reads it.
		context = activity;
		try {
			// A missing "Main-Class" entry or a class without a public no-arg constructor fails
			// here.
			Class.forName(getMeta("Main-Class")).getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e) {
			// Unchecked, so a game that cannot be created stops the activity start.
			throw new RuntimeException(e);
		}
	}

	/** The canvas last made current through DisplayManager.setCurrent. */
	public static BaseGameCanvas getCanvas() {
		return canvas;
	}

	public static void setCanvas(BaseGameCanvas current) {
		canvas = current;
	}

	/** An application meta-data string of the manifest, or null when there is none. */
	public static String getMeta(String key) {
		try {
			// metaData is null when the manifest declares no application meta-data.
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return meta == null ? null : meta.getString(key);
		}
		catch (PackageManager.NameNotFoundException e) {
			// Callers treat a missing entry and a failed lookup alike.
			return null;
		}
	}
}
