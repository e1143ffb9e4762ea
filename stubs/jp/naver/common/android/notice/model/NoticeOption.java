// Stands in for the LINE notice SDK's NoticeOption: the notice types one showNotices call shows.
package jp.naver.common.android.notice.model;

import java.util.LinkedHashSet;
import java.util.Set;

import jp.naver.common.android.notice.notification.model.NotificationType;

public class NoticeOption {
	private final Set<NotificationType> fShowingTypes = new LinkedHashSet<NotificationType>();

	public void addShowingType(final NotificationType type) {
		fShowingTypes.add(type);
	}

	public Set<NotificationType> getShowingTypes() {
		return fShowingTypes;
	}
}
