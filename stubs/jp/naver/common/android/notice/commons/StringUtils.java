// Stands in for the LINE notice SDK's StringUtils: joining a collection's items with a separator.
package jp.naver.common.android.notice.commons;

import java.util.Collection;

public class StringUtils {

	public static String join(final Collection<?> items, final String separator) {
		if (items == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				sb.append(separator);
			}
			sb.append(item);
			first = false;
		}
		return sb.toString();
	}
}
