// Stands in for the LINE notice SDK's NotificationType: the kinds of popup notice.
package jp.naver.common.android.notice.notification.model;

public enum NotificationType {
	maintenance, forceupdate, system
}
