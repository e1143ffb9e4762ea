/*
 * Lists the current group's members, with an invite row as the list header and a header button
 * that opens MemberEditActivity. On each resume it finishes if there is no current group;
 * otherwise it records the group id, subscribes to the shared Model until pause, and refreshes the
 * title, member count and rows. Tapping a row closes the screen with result code 1, carrying the
 * user id only for a member still enabled in the group, or opens the member popup for a member who
 * is not; tapping the profile icon always opens the popup. The invite row asks Helper.invite for
 * an invite key and then starts InviteFriendsActivity with it.
 */
package com.elvivan.brown.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.invite.InviteFriendsActivity;
import com.elvivan.brown.main.view.MemberPopup;
import com.elvivan.brown.member.view.MemberListCell;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.User;
import com.elvivan.brown.setting.MyProfileActivity;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.ModelChangeListener;
import com.linecorp.inhouse.linewru.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 멤버목록 표시 액티비티 클래스
 * 
 */
public class MemberListActivity extends BaseActivity implements ModelChangeListener {

  public static final Model MODEL = Model.getInstance();

  private long fGroupId;
  private ListView fListView;
  private BaseAdapter fBaseAdapter;
  /**
   * Starts empty so the adapter can report zero rows before onResume loads the members.
   */
  private List<User> fUsers = Collections.emptyList();
  private HeaderView fHeaderView;
  private View fListHeaderView;
  private View fInviteLayer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.member_list_activity);

    setView();
    addEvent();
  }

  protected void onStart() {
    super.onStart();

    Helper.gaScreen(R.string.ga_scr_memberList);
  }

  private void setView() {
    // 헤더 설정
    fHeaderView = (HeaderView) findViewById(R.id.header);

    // 리스트뷰 설정
    fListView = (ListView) findViewById(R.id.member_listview);
    fListView.setFocusable(false);

    // 멤버 리스트 헤더 설정
    fListHeaderView = getLayoutInflater().inflate(R.layout.member_list_header, fListView, false);
    fListView.addHeaderView(fListHeaderView);

    // 초대 버튼 설정
    fInviteLayer = fListHeaderView.findViewById(R.id.invite_btn_layer);
    TextView textView = (TextView) fListHeaderView.findViewById(R.id.invite_title);
    textView.setTextAppearance(this.getApplicationContext(), R.style.text_mamberlist_name);
  }

  @Override
  public void onResume() {
    super.onResume();
    // 현재 그룹이 없으면 종료한다
    Group group = MODEL.getCurrentGroup();
    // With no current group there is nothing to list, so the activity closes instead of
    // subscribing.
    if (group == null) {
      finish();
    }
    else {
      // The group id is refreshed on each resume, so cells and clicks use the group that is
      // current at that time.
      fGroupId = group.getGroupId();
      MODEL.addListener(this);
      updateViewFromModel();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    MODEL.removeListener(this);
  }

  @Override
  public void onModelChanged(Model model) {
    if (model.hasUsersChanged() || model.hasPlacesChanged()) {
      updateViewFromModel();
    }
  }

  private void updateViewFromModel() {
    fUsers = MODEL.getCurrentGroupUsers();
    fHeaderView.getTitleText().setText(Helper.getGroupName(MODEL.getCurrentGroup()));

    fHeaderView.setCount(fUsers.size());

    // 만일 자신밖에 없을 경우 편집 불가
    if (fUsers.size() <= 1) {
      fHeaderView.getRightTextButton().setVisibility(View.GONE);
    }
    else {
      fHeaderView.getRightTextButton().setVisibility(View.VISIBLE);
    }

    fBaseAdapter.notifyDataSetChanged();
  }

  protected void addEvent() {
    super.addEvent();

    fInviteLayer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Helper.gaClick(R.string.ga_cat_memberList, R.string.ga_lbl_invite);
        newShare();
      }
    });

    // 편집 액티비티로 이동
    fHeaderView.getRightButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Helper.gaClick(R.string.ga_cat_memberList, R.string.ga_lbl_edit);
        Intent intent = new Intent(MemberListActivity.this, MemberEditActivity.class);
        // Returning from the edit screen goes through onResume, which reloads the members.
        startActivity(intent);
      }
    });

    // 어댑터 설정
    fBaseAdapter = new BaseAdapter() {
      @Override
      public final int getCount() {
        return fUsers.size();
      }

      @Override
      public final User getItem(int position) {
        return fUsers.get(position);
      }

      @Override
      public final long getItemId(int position) {
        return position;
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
        final User user = getItem(position);
        MemberListCell cellView = (MemberListCell) convertView;
        if (cellView == null) {
          final MemberListCell cv = new MemberListCell(MemberListActivity.this);
          cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Helper.gaClick(R.string.ga_cat_memberList, R.string.ga_lbl_member);
              // The tag holds the user id set in getView. The user is looked up again at click
              // time, so the enabled check uses current Model data.
              String userId = (String) cv.getTag();
              User user = MODEL.getUser(userId);
              // A member no longer enabled in this group gets the popup instead of the map. An id
              // with no user in the Model falls through to moveToMap, which then returns without a
              // userId extra.
              if (user != null && !user.isEnabledForGroup(fGroupId)) {
                // 삭제한 멤버의 경우
                showMemberPopUp(userId);
              }
              else {
                moveToMap(userId);
              }
            }
          });

          // 친구 프로필 아이콘 터치시 친구 프로필 팝업 보여줌
          cv.getUserView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Helper.gaClick(R.string.ga_cat_memberList, R.string.ga_lbl_profileIcon);
              String userId = (String) cv.getTag();
              showMemberPopUp(userId);
            }
          });

          cellView = cv;
        }
        // Data and tag are set on every bind, since a recycled cell still carries the previous
        // row's user.
        cellView.setData(fGroupId, user);
        cellView.setTag(user.getUserId());

        return cellView;
      }
    };
    fListView.setAdapter(fBaseAdapter);
  }

  private void showMemberPopUp(String userId) {
    List<User> users = MODEL.getCurrentGroupUsers();
    // The popup is shown first and then filled with the group's users and the tapped user.
    final MemberPopup friendInfoLayer = new MemberPopup(this);
    friendInfoLayer.show();
    friendInfoLayer.setData(users, MODEL.getUser(userId));
    friendInfoLayer.setEventListener(new MemberPopup.FriendInfoLayerListener() {
      @Override
      public void onClickProfileSetting(String aUserId) {
        Intent intent = new Intent();
        intent.setClass(MemberListActivity.this, MyProfileActivity.class);
        startActivity(intent);
      }

      @Override
      public void onClickChatting(String aUserId) {
        Helper.handleLineChatting(MemberListActivity.this, aUserId);
      }

      @Override
      public void onClickAddress(String aUserId) {
        // The popup is closed first because moveToMap finishes this activity.
        friendInfoLayer.dismiss();
        moveToMap(aUserId);
      }
    });
  }

  private void moveToMap(String userId) {
    User user = MODEL.getUser(userId);
    Intent intent = new Intent();
    // The userId extra is added only for a member still enabled in the group; otherwise the caller
    // gets result code 1 with an empty intent.
    if (user != null && user.isEnabledForGroup(fGroupId)) {
      intent.putExtra("userId", userId);
    }
    setResult(1, intent);
    finish();
  }

  private void newShare() {
    final Context activity = this;
    final Group group = MODEL.getCurrentGroup();

    // 공유 설정
    InviteFriendsActivity inviteFriendsActivity = new InviteFriendsActivity();
    Helper.invite(inviteFriendsActivity, group, new AsyncListener<Map<String, Object>>() {
      @Override
      public void onResult(Map<String, Object> result) {
        // The invite key is read from the result map; if the entry is absent, the started activity
        // receives a null inviteKey.
        String inviteKey = (String) result.get("inviteKey");

        Intent intent = new Intent();
        intent.setClass(activity, InviteFriendsActivity.class);
        intent.putExtra("inviteKey", inviteKey);
        activity.startActivity(intent);
      }

      @Override
      public void onError(Exception e) {
        // On failure only the error is shown and no screen is opened.
        Helper.toast(e);
      }
    });
  }
}
