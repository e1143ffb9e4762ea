// Stands in for the LINE notice SDK's AppInfoData: the app's latest version.
package jp.naver.common.android.notice.appinfo.dto;

public class AppInfoData {
	public String version;
}
