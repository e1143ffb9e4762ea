/*
 * A drawer row showing who sent a pending invitation: the requester's image and name, or an
 * unknown label when the user could not be found. It keeps the invitation and user from the last
 * bind, so LeftMenu's click listener can read them through the getters and report the right pair,
 * even after the cell has been recycled.
 */
package com.elvivan.brown.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.RoundImageView;
import com.elvivan.brown.model.Invitation;
import com.elvivan.brown.model.User;
import com.linecorp.inhouse.linewru.R;

/**
 * confirmed UserCell
 * 
 */
public class LeftMenuPendingInvitationCell extends LinearLayout {
	public static final Model MODEL = Model.getInstance();
	private Invitation fInvitation;// Invitation
	private User fUser;// User

	public LeftMenuPendingInvitationCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView();
	}

	public LeftMenuPendingInvitationCell(Context context) {
		super(context);
		initContentView();
	}

	private void initContentView() {
		// It shares its layout with LeftMenuInvitedGroupCell and uses only the requester image and
		// name views.
		View.inflate(getContext(), R.layout.main_leftmenu_pengding_group_cell, this);
	}

	/**
	 * set Invitation & user
	 * @param invitation
	 * @param user
	 */
	public void setInvitation(Invitation invitation, User user) {
		// They are stored before the views are updated, so the getters match what is on screen
		// even when user is null.
		fInvitation = invitation;
		fUser = user;

		RoundImageView userImage = (RoundImageView) findViewById(R.id.request_user_image);
		TextView userName = (TextView) findViewById(R.id.request_user_name);

		if (user != null) {// user setting
			userImage.setUrl(user.getImageUrl());
			userName.setText(user.getName().toString());
		} else {
			// A null user clears the image and shows the unknown label instead of a name.
			userImage.setUrl(null);
			userName.setText(getContext().getString(R.string.com_unknown));
		}
	}

	/**
	 * Invitation get
	 * @return
	 */
	public Invitation getInvitation() {
		return fInvitation;
	}
	/**
	 * User get
	 * @return
	 */
	public User getUser() {
		return fUser;
	}

}
