// Stands in for the LINE notice SDK's LineNoticeCallback: told on the main thread when a request ends.
package jp.naver.common.android.notice;

import jp.naver.common.android.notice.model.NoticeCallbackResult;

public interface LineNoticeCallback<T> {
	void onResult(boolean success, NoticeCallbackResult<T> result);
}
