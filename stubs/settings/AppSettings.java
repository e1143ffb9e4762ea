// For the stand-ins in stubs/: reads the app's settings file, as the sign-in and notice stand-ins need it.
package settings;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AppSettings {
	private AppSettings() {
	}

	/**
	 * A setting from the app's assets/brown.properties; a JVM system property of the same name overrides it.
	 */
	public static String get(final Context context, final String key) {
		final String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		final Properties properties = new Properties();
		try (InputStream in = context.getAssets().open("brown.properties")) {
			properties.load(in);
		} catch (IOException e) {
			return null;
		}
		return properties.getProperty(key);
	}
}
