// Stands in for Google Cloud Messaging (GCM): a registration id kept per device, message type read from the intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context fContext;

	private GoogleCloudMessaging(final Context context) {
		fContext = context;
	}

	public static GoogleCloudMessaging getInstance(final Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * The id is made once per device (app data) and kept, so later calls return the same id.
	 */
	public synchronized String register(final String... senderIds) throws IOException {
		final SharedPreferences preferences = fContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String id = preferences.getString("registration_id", null);
		if (id == null) {
			// The id is made locally; GCM's register asks Google's servers for one and throws
			// IOException when that fails.
			id = "gcm-" + UUID.randomUUID();
			preferences.edit().putString("registration_id", id).commit();
		}
		return id;
	}

	public String getMessageType(final Intent intent) {
		final String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
