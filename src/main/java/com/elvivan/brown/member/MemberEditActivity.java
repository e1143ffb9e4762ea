/*
 * Lets the user mark other members of the current group and remove them from it. The list holds
 * the group's users minus the current user, and it is refreshed on resume and whenever the shared
 * Model reports user or place changes while the activity is in the foreground. Tapping a row
 * toggles its checkbox and adds or removes the member's id and name in two selection collections;
 * the delete button is enabled only while a name is selected. After confirmation the selected ids
 * go to Task.banUser, and on success the activity syncs, shows the removed names and finishes.
 */
package com.elvivan.brown.member;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ListView;

import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.member.view.MemberEditCell;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.ConfirmListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.ModelChangeListener;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.naver.common.android.notice.commons.StringUtils;

/**
 * 멤버 수정 액티비티 클래스
 *
 * @Class Name : MemberEditActivity
 */
public class MemberEditActivity extends BaseActivity implements ModelChangeListener {

  public static final Model MODEL = Model.getInstance();

  private long fGroupId;
  private ListView fListView;
  private BaseAdapter fBaseAdapter;
  /**
   * Starts empty so the adapter reports zero rows until the first model load in onResume.
   */
  private List<User> fUsers = Collections.emptyList();
  private HeaderView fHeaderView;
  private Button fDeleteButton;
  /**
   * Ids of the marked members, sent on delete and handed to every cell so a recycled row draws its
   * checkbox from the current selection.
   */
  private Set<String> fDeleteUserIds = new HashSet<String>();
  // A list, so that two selected members with the same name are both kept.
  private List<String> fDeleteUserNames = new ArrayList<String>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.member_edit_activity);

    // Assumes a current group exists; its id is read once here and used for the whole lifetime of
    // the activity.
    fGroupId = MODEL.getCurrentGroup().getGroupId();
    fHeaderView = (HeaderView) findViewById(R.id.header);
    fDeleteButton = (Button) findViewById(R.id.delete_user_btn);
    fListView = (ListView) findViewById(R.id.member_listview);
    fListView.setFocusable(false);
    // addEvent creates fBaseAdapter, which the refresh in onResume needs. updateButton then
    // disables the button because nothing is selected yet.
    addEvent();
    updateButton();
  }

  protected void onStart() {
    super.onStart();

    Helper.gaScreen(R.string.ga_scr_memberEdit);
  }

  @Override
  public void onResume() {
    super.onResume();
    MODEL.addListener(this);
    updateViewFromModel();
  }

  @Override
  public void onPause() {
    super.onPause();
    MODEL.removeListener(this);
  }

  @Override
  public void onModelChanged(Model model) {
    if (model.hasUsersChanged() || model.hasPlacesChanged())
      updateViewFromModel();
  }

  private void updateViewFromModel() {
    List<User> users = MODEL.getCurrentGroupUsers();
    // The current user is taken out of the returned list, so they can never be marked for removal.
    users.remove(MODEL.getCurrentUser());
    fUsers = users;
    fBaseAdapter.notifyDataSetChanged();
  }

  private void updateButton() {
    if (fDeleteUserNames != null && !fDeleteUserNames.isEmpty()) {
      fDeleteButton.setEnabled(true);
    } else {
      fDeleteButton.setEnabled(false);
    }
  }

  protected void addEvent() {
    super.addEvent();

    fDeleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (fDeleteUserNames != null && !fDeleteUserNames.isEmpty()) {
          Helper.gaClick(R.string.ga_cat_memberEdit, R.string.ga_lbl_delete);
          Helper.confirm(MemberEditActivity.this,
              getString(R.string.msg_user_del, StringUtils.join(fDeleteUserNames, ",")), new ConfirmListener() {
                @Override
                public void onConfirm() {
                  Helper.gaClick(R.string.ga_cat_memberEdit, R.string.ga_lbl_deleteConfirm);
                  deleteUser();
                }

                @Override
                public void onCancel() {
                  Helper.gaClick(R.string.ga_cat_memberEdit, R.string.ga_lbl_deleteCancel);
                }
              });
        }
      }
    });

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
        MemberEditCell cellView = (MemberEditCell) convertView;
        // A click listener is attached only when a new cell is made. It reads the user from the
        // view tag because the same cell is rebound to other rows as the list scrolls.
        if (cellView == null) {
          final MemberEditCell view = new MemberEditCell(MemberEditActivity.this);
          view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Helper.gaClick(R.string.ga_cat_memberEdit, R.string.ga_lbl_member);

              User u = (User) v.getTag();
              ImageSwitcher checkBox = (ImageSwitcher) view.findViewById(R.id.edit_checkBox);
              if (checkBox.isSelected()) {
                fDeleteUserIds.remove(u.getUserId());
                // List.remove drops only the first equal name, so when two marked members share a
                // name, unmarking one leaves one entry for the other.
                fDeleteUserNames.remove(u.getName().toString());
                checkBox.setSelected(false);
              } else {
                checkBox.setSelected(true);
                fDeleteUserIds.add(u.getUserId());
                fDeleteUserNames.add(u.getName().toString());
              }
              updateButton();
            }
          });

          cellView = view;
        }
        cellView.setTag(user);
        cellView.setData(fGroupId, user, fDeleteUserIds);
        return cellView;
      }
    };
    fListView.setAdapter(fBaseAdapter);
  }

  private void deleteUser() {
    if (fDeleteUserIds.size() != 0) {
      // The id set is copied into a list for the request; nothing is sent when the set is empty.
      List<String> deleteUserIds = new ArrayList<String>(fDeleteUserIds);

      Task.banUser(fGroupId, deleteUserIds, new AsyncListener<List<User>>() {
        @Override
        public void onResult(List<User> result) {
          // Triggers a sync, then reports the removed names from the current selection and closes
          // the screen.
          Helper.BROWN.sync();
          Helper.toast(getString(R.string.msg_user_delok, StringUtils.join(fDeleteUserNames, ",")));
          finish();
        }

        @Override
        public void onError(Exception e) {
          // On failure the error is shown and the selection stays as it was, so the user can try
          // again.
          Helper.toast(e);
        }
      });
    }
  }
}
