// Stands in for the LINE notice SDK's NoticeCallbackResult: the data a request returned.
package jp.naver.common.android.notice.model;

public class NoticeCallbackResult<T> {
	private final T fData;

	public NoticeCallbackResult(final T data) {
		fData = data;
	}

	public T getData() {
		return fData;
	}
}
