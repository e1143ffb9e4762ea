// Stands in for Google Analytics' HitBuilders: builds the parameter map of a screen view or an event hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> fParams = new HashMap<String, String>();

		HitBuilder(final String type) {
			fParams.put("&t", type);
		}

		@SuppressWarnings("unchecked")
		T set(final String key, final String value) {
			fParams.put(key, value);
			return (T) this;
		}

		public T setCustomDimension(final int index, final String dimension) {
			return set("&cd" + index, dimension);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fParams);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(final String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(final String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(final String label) {
			return set("&el", label);
		}
	}
}
