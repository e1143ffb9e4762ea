/*
 * A drawer row for one of the user's groups: its display name, member count and group image, with
 * the row selected when the group is the model's current group. It reads the group's members from
 * the shared Model on each bind, so a recycled row reflects the latest membership.
 * GroupListAdapter calls setData once for every bind.
 */
package com.elvivan.brown.main.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.RoundImageView;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

import java.util.List;

/**
 * group list cell
 * 
 */
public class LeftMenuMyGroupCell extends LinearLayout {
	/**
	 * Fetched once when the class is loaded and shared by all cells.
	 */
	public static final Model MODEL = Model.getInstance();

    private View fContainer;// main container
	private TextView fGroupName;// group name
	private TextView fGroupCount;// group count
	private RoundImageView fGroupImage;// group image

	public LeftMenuMyGroupCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView();
	}

	public LeftMenuMyGroupCell(Context context) {
		super(context);
		initContentView();
	}

	private void initContentView() {
		View.inflate(getContext(), R.layout.main_leftmenu_my_group_cell, this);

        fContainer = findViewById(R.id.cell_container);
		fGroupName = (TextView) findViewById(R.id.group_name);
		fGroupCount = (TextView) findViewById(R.id.group_member_count);
		fGroupImage = (RoundImageView) findViewById(R.id.group_image);

		// Default placeholder; setData switches it based on member count.
		fGroupImage.setLoadingImageResource(R.drawable.wru_map_img_noimg01);// loading setting
		
		// On API 16 and lower, the text block is aligned to the start through the RelativeLayout's
		// gravity.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
		    ((RelativeLayout)findViewById(R.id.text_container)).setGravity(Gravity.START);
		}
	}
	
	/**
	 * my Group 設定 
	 * @param group
	 */
	public void setData(Group group) {
		// group.getGroupId() is read before any null check, so a null group fails here.
		List<User> users = MODEL.getGroupUsers(group.getGroupId());
		fGroupName.setText(Helper.getGroupName(group));

		// Selection is by equals against the model's current group; it is set on every bind so a
		// reused cell never keeps an old highlight.
		if (group != null && group.equals(MODEL.getCurrentGroup())) {
            fContainer.setSelected(true);
        } else {
            fContainer.setSelected(false);
        }
		
		// The count is shown in parentheses, e.g. "(3)" for three members.
		fGroupCount.setText("("+users.size()+")");

        // One member uses the single-person placeholder; zero or several use the other image.
        if (users.size() == 1) {
            fGroupImage.setLoadingImageResource(R.drawable.wru_map_img_noimg01);
        }else{
            fGroupImage.setLoadingImageResource(R.drawable.wru_map_img_noimg02);
        }

		Helper.setDefaultGroupImage(fGroupImage, group, users);
	}
}
