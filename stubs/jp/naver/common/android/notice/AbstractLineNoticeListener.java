// Stands in for the LINE notice SDK's AbstractLineNoticeListener: told when showNotices has finished.
package jp.naver.common.android.notice;

import jp.naver.common.android.notice.notification.model.NotificationData;

public abstract class AbstractLineNoticeListener {

	public void onFinishShowNotifications() {
	}

	public abstract void onShowBanner(NotificationData data);

	public abstract void onReceiveAppLink(String url);
}
