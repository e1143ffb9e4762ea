// Stands in for the LINE notice SDK's BoardNewCount: how many board entries came since the board was last opened.
package jp.naver.common.android.notice.board.model;

public class BoardNewCount {
	private final int fNewCount;

	public BoardNewCount(final int newCount) {
		fNewCount = newCount;
	}

	public int getNewCount() {
		return fNewCount;
	}
}
