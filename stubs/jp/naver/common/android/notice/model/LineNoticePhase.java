// Stands in for the LINE notice SDK's LineNoticePhase: which server phase the app uses.
package jp.naver.common.android.notice.model;

public enum LineNoticePhase {
	BETA, REAL
}
