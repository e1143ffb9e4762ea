/*
 * Extends the library notice board screen so it shows this app's own header. addHeader inflates
 * the header layout, adds it to the given parent at full width and 56dp height, and sets its title
 * to the notice menu string. When the header view is a HeaderView, its back button logs a click
 * and closes the activity.
 */
package com.elvivan.brown.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

import jp.naver.common.android.notice.board.NoticeBoardActivity;

public class CustomNoticeBoardActivity extends NoticeBoardActivity {

	@Override
	public void addHeader(LinearLayout parentLayout) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Helper.dp(56.0F));
		// The layout is inflated without a root, so the layout params passed to addView are what
		// size it.
		LinearLayout headerLayout = (LinearLayout) inflater.inflate(R.layout.notice_header_view, null);
		parentLayout.addView(headerLayout, layoutParam);

		TextView title = (TextView)headerLayout.findViewById(R.id.header_title);
		title.setText(getString(R.string.menu_notice));
		
		View headerView = headerLayout.findViewById(R.id.header);
		// The instanceof check skips the back button wiring if the layout's header view is some
		// other type.
		if(headerView instanceof HeaderView) {
			HeaderView hv = (HeaderView)headerView;
			
			hv.getBackButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Helper.gaClick(R.string.ga_cat_commonHeader, R.string.ga_lbl_back);
					finish();
				}
			});
		}
	}

}
