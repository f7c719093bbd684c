package ixrivik.elsif;

import android.os.Build;

/**
 * CryptBlowFish calls apply() before every Blowfish use. The SecureRandom fixes it stands for
 * concern only Android 4.1 to 4.3 (API 16 to 18), below the app's minimum (API 21), so there is
 * nothing to install.
 */
public final class PRNGFixes {

	private PRNGFixes() {
	}

	public static void apply() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
			return;
		// The app does not install below API 21, so this point is never reached.
	}
}
