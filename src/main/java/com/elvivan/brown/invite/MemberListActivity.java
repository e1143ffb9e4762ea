/*
 * Shows a list of users, read as JSON from the "users" intent extra, with one MemberListCell per
 * user. onCreate decodes the list, attaches a BaseAdapter over it, then calls addEvent, which adds
 * nothing beyond BaseActivity.
 */
package com.elvivan.brown.invite;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.invite.view.MemberListCell;
import com.elvivan.brown.model.Invitation;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

import java.util.List;

public class MemberListActivity extends BaseActivity {

	private Invitation fInvitation;
	private User fUser;
	private String fInviteKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitation_memberlist_activity);
		// The TypeToken keeps the generic type, so Gson builds a List<User> rather than a list of
		// maps.
		List<User> users = Helper.GSON.fromJson(getIntent().getStringExtra("users"), new TypeToken<List<User>>() {}.getType());
		makeListView(users);
		addEvent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Helper.gaScreen(R.string.ga_scr_inv_memberList);
	}

	private void makeListView(final List<User> users){
		ListView lv = (ListView)findViewById(R.id.member_list);
		lv.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return users.size();
			}
			@Override
			public User getItem(int position) {
				return  users.get(position);
			}
			@Override
			public long getItemId(int position) {
				// The row position doubles as the item id, because users carry no id that the
				// adapter uses.
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused and only rebound with setData; a new cell is created
				// only when the ListView has none to reuse.
				MemberListCell cellView = (MemberListCell) convertView;
				User user = getItem(position);
				if (cellView == null) {
					cellView = new MemberListCell(MemberListActivity.this);
				}
				cellView.setData(user);
				return cellView;
			}
		});
	}

	// UIイベントを設定
	@Override
	protected void addEvent() {
		super.addEvent();

	}


}
