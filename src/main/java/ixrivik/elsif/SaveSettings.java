package ixrivik.elsif;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings (printer address and model, sort keys, map filters), kept across runs in the
 * app's SharedPreferences; they do not depend on the active company.
 */
public class SaveSettings {

	private static final String PREFS_NAME = "SaveSettings";

	private static SharedPreferences Prefs(Context ctx) {
		return ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringSetting(Context ctx, String aChave, String aDefault) {
		return Prefs(ctx).getString(aChave, aDefault);
	}

	public static void setStringSetting(Context ctx, String aChave, String aValor) {
		Prefs(ctx).edit().putString(aChave, aValor).commit();
	}

	public static int getIntSetting(Context ctx, String aChave, int aDefault) {
		return Prefs(ctx).getInt(aChave, aDefault);
	}

	public static void setIntSetting(Context ctx, String aChave, int aValor) {
		Prefs(ctx).edit().putInt(aChave, aValor).commit();
	}
}
