/*
 * A reusable list row for editing group members: it inflates a layout with a round user photo, a
 * name label and an ImageSwitcher used as a check mark, and setData fills them for one user. The
 * check mark follows whether the user's id is in the caller's deletion set, and setChecked lets
 * callers change it directly.
 */
package com.elvivan.brown.member.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.UserRoundImageView;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.User;
import com.linecorp.inhouse.linewru.R;

import java.util.Set;

public class MemberEditCell extends LinearLayout {

	private Model MODEL = Model.getInstance();

	private UserRoundImageView fEditUserPhoto;
	private TextView fEditUserName;
	private ImageSwitcher fCheckBox;

	public MemberEditCell(Context context) {
		super(context);
		initContentView();
	}

	public MemberEditCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView();
	}

	/**
	 * Both constructors run this, and the layout must contain the three ids looked up here.
	 */
	private void initContentView() {
		View.inflate(getContext(), R.layout.member_edit_cell, this);
		fEditUserPhoto = (UserRoundImageView) findViewById(R.id.member_edit_user_view);
		fEditUserName = (TextView) findViewById(R.id.edit_user_name);
		fCheckBox = (ImageSwitcher) findViewById(R.id.edit_checkBox);
	}

	/**
	 * The check state is rebuilt from deleteUserIds on every call, so a reused cell never keeps
	 * the last row's mark. user, its name and the set must be non-null.
	 */
	public void setData(long groupId, User user, Set<String> deleteUserIds) {
		fEditUserName.setText(user.getName().toString());
		Group group = MODEL.getGroup(groupId);

		fEditUserPhoto.setUser(user, group);

		setChecked(deleteUserIds.contains(user.getUserId()));
	}

	public void setChecked(boolean b) {
		fCheckBox.setSelected(b);
	}
}
