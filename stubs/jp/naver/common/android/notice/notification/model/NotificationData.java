// Stands in for the LINE notice SDK's NotificationData: one popup notice.
package jp.naver.common.android.notice.notification.model;

public class NotificationData {
	public final long id;
	public final NotificationType type;
	public final String title;
	public final String body;
	public final long time;

	public NotificationData(final long id, final NotificationType type, final String title, final String body, final long time) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.body = body;
		this.time = time;
	}
}
