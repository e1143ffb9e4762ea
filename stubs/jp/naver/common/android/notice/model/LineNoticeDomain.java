// Stands in for the LINE notice SDK's LineNoticeDomain: which server domain the app uses.
package jp.naver.common.android.notice.model;

public enum LineNoticeDomain {
	LINE3RD
}
