/*
 * A drawer row showing a single group's name, using the display name from Helper.getGroupName.
 */
package com.elvivan.brown.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivan.brown.model.Group;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

/**
 * Invited Group Cell
 */
public class LeftMenuInvitedGroupCell extends LinearLayout {
	private TextView fGroupName;//group name
	
	
	public LeftMenuInvitedGroupCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView();
	}
	
	public LeftMenuInvitedGroupCell(Context context) {
		super(context);
		initContentView();
	}
	
	private void initContentView() {
		// It inflates the same layout as LeftMenuPendingInvitationCell but reads only group_name.
		View.inflate(getContext(), R.layout.main_leftmenu_pengding_group_cell, this);
		fGroupName = (TextView)findViewById(R.id.group_name);
	}
	/**
	 * set group
	 * @param group
	 */
	public void setData(Group group ){
		fGroupName.setText(Helper.getGroupName(group));
	} 
}
