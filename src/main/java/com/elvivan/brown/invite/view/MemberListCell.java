/*
 * A list row that inflates the member cell layout into itself and binds one user's photo URL and
 * name to it through setData.
 */
package com.elvivan.brown.invite.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.RoundImageView;
import com.elvivan.brown.model.User;
import com.linecorp.inhouse.linewru.R;

public class MemberListCell extends LinearLayout {

    private Model MODEL = Model.getInstance();

    public MemberListCell(Context context) {
        super(context);
        initContentView();
    }

    public MemberListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContentView();
    }

    private void initContentView() {
        // The layout is inflated with this as its parent, so setData can find the image and name
        // views directly on the cell.
        View.inflate(getContext(), R.layout.invitation_memberlist_cell, this);
    }

    /**
     * Views are looked up again on every call, and the cell can be rebound any number of times as
     * the list recycles it.
     */
    public void setData(User user) {

    	RoundImageView userPhoto = (RoundImageView)findViewById(R.id.user_image);
        userPhoto.setUrl(user.getImageUrl());

        // ユーザ名
        TextView userName = (TextView) findViewById(R.id.user_name);
        userName.setText(user.getName().toString());
    }
}
