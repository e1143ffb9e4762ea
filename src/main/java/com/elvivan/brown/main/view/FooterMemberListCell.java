/*
 * A footer member cell that shows either a user's name and round photo or, when given no user, an
 * invite placeholder. It keeps only the user id, and getUser looks the user up again in the shared
 * model.
 */
package com.elvivan.brown.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivan.brown.common.UserRoundImageView;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

public class FooterMemberListCell extends RelativeLayout{
	
	private String fUserId = null;
	private TextView fUserName;
	private UserRoundImageView fUserPhoto;
	
	public FooterMemberListCell(Context context) {
		super(context);
		initContentView();
	}
	public FooterMemberListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView();
	}
	

	private void initContentView(){
		// Inflates the cell layout into this view, so the findViewById calls below and in setData
		// search its children.
		inflate(getContext(), R.layout.main_footer_memberlist_cell, this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(lp);

		fUserName = (TextView) findViewById(R.id.user_name);
		fUserPhoto = (UserRoundImageView) findViewById(R.id.user_photo);
	}

	public void setData(User user){
		View userContainer = findViewById(R.id.user_container);
		View inviteContainer = findViewById(R.id.invite_container);
		
		// A null user switches the cell to the invite placeholder and clears the stored id.
		if (user == null) {
			fUserId = null;
			userContainer.setVisibility(View.GONE);
			inviteContainer.setVisibility(View.VISIBLE);
		} else {
			fUserId = user.getUserId();
			userContainer.setVisibility(View.VISIBLE);
			inviteContainer.setVisibility(View.GONE);
			String userName = user.getName().toString();
			if(!fUserName.getText().equals(userName)) {
				fUserName.setText(userName);
			}
			fUserPhoto.setVisibility(View.VISIBLE);
			// The photo is given the current group alongside the user.
			fUserPhoto.setUser(user, Helper.MODEL.getCurrentGroup());
		}
	}
	public User getUser(){
		// Resolves the stored id at call time; after setData(null) the id passed is null.
		return Helper.MODEL.getUser(this.fUserId);
	}

}
