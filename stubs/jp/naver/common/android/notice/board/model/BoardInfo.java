// Stands in for the LINE notice SDK's BoardInfo: which board category the board screen shows, its title and page size.
package jp.naver.common.android.notice.board.model;

public class BoardInfo {
	public String category;
	public String headerTitle;
	public int listSize;
}
