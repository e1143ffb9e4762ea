/*
 * Drives the main map screen: it finds the drawer, header, member strip, time-bomb area and
 * start-share area in the given container, wires their listeners, and redraws them from the shared
 * Model in onModelChanged. The constructor builds views, creates the MapController, shows
 * READY_MODE and only then calls addEvent, because addEvent uses fMapController, fHeaderView,
 * fRecyclerView and fLeftMenu. onResume registers with MODEL and redraws once; onPause
 * unregisters. Leaving a group goes through Task.leaveGroup, whose success callback calls sync.
 * Switching groups resets the view, sets the current group id and syncs directly. fLastScreen
 * holds the last label passed to Helper.gaShow, so a redraw that lands on the same screen does not
 * report it again.
 */
package com.elvivan.brown.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivan.brown.Brown;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.MySupportMapFragment;
import com.elvivan.brown.common.TimeBomb;
import com.elvivan.brown.invite.InvitationActivity;
import com.elvivan.brown.invite.InviteFriendsActivity;
import com.elvivan.brown.main.view.FooterMemberListCell;
import com.elvivan.brown.main.view.GroupSettingLayer;
import com.elvivan.brown.main.view.LeftMenu;
import com.elvivan.brown.main.view.MemberPopup;
import com.elvivan.brown.main.view.TimeBombButton;
import com.elvivan.brown.member.MemberListActivity;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.Invitation;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.model.User;
import com.elvivan.brown.place.PlaceDetailActivity;
import com.elvivan.brown.setting.MyProfileActivity;
import com.elvivan.brown.setting.ShareSettingActivity;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.ConfirmListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.LanHelper;
import com.elvivan.brown.util.ModelChangeListener;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

import java.util.Collections;
import java.util.List;

/**
 * Registered with MODEL as a ModelChangeListener from onResume until onPause.
 */
public class MainViewController implements ModelChangeListener {

  /**
   * Keys for makeLayout; only their distinctness matters, and any other value falls to the default
   * branch and changes nothing.
   */
  public static final int READY_MODE = 2003;
  public static final int HAVE_GROUP_MODE = 2002;
  public static final int EMPTY_GROUP_MODE = 1001;

  public static final Brown BROWN = Brown.getInstance();
  public static final Model MODEL = Model.getInstance();

  private View fTimeBombContainer;
  private View fBeginContainer;

  private MapController fMapController;

  private View fMemberListContainer;
  private BaseActivity fActivity;
  private View fContainer;
  private HeaderView fHeaderView;
  private RecyclerView fRecyclerView;
  private LeftMenu fLeftMenu;
  /**
   * Backs the footer adapter; starts as an empty list so getItemCount returns 1 before the first
   * model update, and is replaced wholesale by makeFooterMemberListView.
   */
  private List<User> fUsers = Collections.emptyList();
  private TimeBombButton fTimeBombButton;
  /**
   * Set by openFriendLayer so resetView can dismiss the most recent member popup.
   */
  private MemberPopup fLastPopup;
  private GroupSettingLayer fGroupSettingLayer;
  private boolean fCloseCallback;

  /**
   * Order matters: setView creates the views and setMap the map controller before addEvent
   * attaches listeners to both, and READY_MODE hides every area until model data arrives.
   */
  public MainViewController(BaseActivity activity, View v, MySupportMapFragment mapFragment) {
    fActivity = activity;
    fContainer = v;
    setView();
    setMap(mapFragment);
    makeLayout(READY_MODE);
    addEvent();
  }

  private void setMap(MySupportMapFragment mapFragment) {
    fMapController = new MapController(fActivity, mapFragment);
  }

  private void setView() {
    DrawerLayout drawerLayout = (DrawerLayout) fContainer.findViewById(R.id.drawer_layout);
    // LeftMenu receives the whole drawer layout as well as the drawer child view, plus the
    // activity.
    fLeftMenu = new LeftMenu(drawerLayout, fContainer.findViewById(R.id.leftmenu_drawer), fActivity);

    fMemberListContainer = fContainer.findViewById(R.id.memberList_container);
    fBeginContainer = fContainer.findViewById(R.id.start_share_container);
    fTimeBombContainer = fContainer.findViewById(R.id.timebomb_area);
    fTimeBombButton = new TimeBombButton(fTimeBombContainer, fActivity);
    fHeaderView = (HeaderView) fContainer.findViewById(R.id.header);

    fRecyclerView = (RecyclerView) fContainer.findViewById(R.id.rv);
    // The strip scrolls horizontally, and setHasFixedSize says the RecyclerView's own size does
    // not depend on its items, so item changes need not relayout the parent.
    fRecyclerView.setHasFixedSize(true);
    LinearLayoutManager llm = new LinearLayoutManager(fActivity);
    llm.setOrientation(LinearLayoutManager.HORIZONTAL);
    fRecyclerView.setLayoutManager(llm);
    fGroupSettingLayer = new GroupSettingLayer(fActivity);
    fGroupSettingLayer.addEventListener(new GroupSettingLayer.GroupSettingLayerListener() {
      @Override
      public void onClosedLayer() {
        if (fCloseCallback) {
          fCloseCallback = false;
        }
      }

      @Override
      public void onOpenMemberList() {
        openMemberList();
      }

      @Override
      public void onClickLeave() {
        // The group is captured before the confirm dialog opens, so the leave targets the group
        // that was current when the menu was used.
        final Group group = MODEL.getCurrentGroup();
        String message = fActivity.getString(R.string.msg_rm_leave);
        String title = fActivity.getString(R.string.rm_menu_leave);
        Helper.confirm(fActivity, message, title, new ConfirmListener() {
          @Override
          public void onConfirm() {
            Helper.gaClick(R.string.ga_cat_mainTopMenu, R.string.ga_lbl_leaveConfirm);
            // On success the view is reset and the current group id set to -1 before sync, the
            // same pairing used for expired groups; on error nothing changes except the toast.
            Task.leaveGroup(group.getGroupId(), new AsyncListener<Boolean>() {
              @Override
              public void onResult(Boolean b) {
                resetView();
                MODEL.setCurrentGroupId(-1);
                BROWN.sync();
              }

              @Override
              public void onError(Exception e) {
                Helper.toast(e, 88);
              }
            });
          }

          @Override
          public void onCancel() {
            Helper.gaClick(R.string.ga_cat_mainTopMenu, R.string.ga_lbl_leaveCancel);
          }
        });
      }

      @Override
      public void onClickGroupSetting() {
        Intent intent = new Intent();
        intent.setClass(fActivity, ShareSettingActivity.class);
        fActivity.startActivity(intent);
      }
    });
  }

  /**
   * Switches visibility of the member strip, start-share area and time-bomb area, and opens or
   * closes the guide layers for that mode.
   */
  public void makeLayout(int mode) {
    switch (mode) {
      case EMPTY_GROUP_MODE:
        // 그룹이 없을 때 화면
        fMemberListContainer.setVisibility(View.GONE);
        fBeginContainer.setVisibility(View.VISIBLE);
        fTimeBombContainer.setVisibility(View.GONE);
        // Both guide layers are closed before the share-button guide opens, so a group coach layer
        // left from HAVE_GROUP_MODE does not stay up.
        fActivity.closeShareButtonGuideLayer();
        fActivity.closeGroupCoachLayer();
        fActivity.openShareButtonGuideLayer();
        break;

      case HAVE_GROUP_MODE:
        // 그룹이 있을 때 화면
        fMemberListContainer.setVisibility(View.VISIBLE);
        fBeginContainer.setVisibility(View.GONE);
        fTimeBombContainer.setVisibility(View.VISIBLE);
        // The ghost button reflects whether the current user is enabled for the current group id.
        fGroupSettingLayer.setGhostButton(MODEL.getCurrentUser().isEnabledForGroup(MODEL.getCurrentGroupId()));
        fActivity.closeShareButtonGuideLayer();
        fActivity.openGroupCoachLayer();
        break;

      // Used by the constructor before any model data, so all three areas start hidden and no
      // guide layer is touched.
      case READY_MODE:
        fMemberListContainer.setVisibility(View.GONE);
        fBeginContainer.setVisibility(View.GONE);
        fTimeBombContainer.setVisibility(View.GONE);
        break;

      default:
        break;
    }
  }

  /**
   * Starts at 0, which matches no label, so the first comparison always differs.
   */
  private int fLastScreen = 0;

  /**
   * Reports the screen unconditionally, then sets fLastScreen so the immediate onModelChanged call
   * skips a duplicate report; for example, a group of 3 users reports mainRoom2 here and
   * onModelChanged finds mainRoom2 again and stays silent.
   */
  public void onResume() {
    Group currentGroup = MODEL.getCurrentGroup();
    if (currentGroup == null) {
      fLastScreen = R.string.ga_lbl_mainHome;
      Helper.gaShow(R.string.ga_cat_main, R.string.ga_lbl_mainHome);
    } else {
      int screen = R.string.ga_lbl_mainRoom;
      List<User> currentUsers = MODEL.getCurrentGroupUsers();
      // Two or more users choose mainRoom2; a null list or a single user keeps mainRoom.
      if (currentUsers != null && currentUsers.size() >= 2) {
        screen = R.string.ga_lbl_mainRoom2;
      }
      fLastScreen = screen;
      Helper.gaShow(R.string.ga_cat_main, screen);
    }
    MODEL.addListener(this);
    onModelChanged(MODEL);
    updateNewBadge();
    fMapController.onResume();
  }

  /**
   * Mirrors onResume: the map is paused and the listener removed, so model changes no longer
   * redraw this screen.
   */
  public void onPause() {
    fMapController.onPause();
    MODEL.removeListener(this);
  }

  /**
   * The left menu and footer strip are refreshed on every call, then one of three branches runs:
   * no current group, a group expired on the server, or an active group.
   */
  public void onModelChanged(Model model) {
    User currentUser = model.getCurrentUser();
    Group currentGroup = model.getCurrentGroup();
    List<User> currentUsers = model.getCurrentGroupUsers();
    List<Place> currentPlaces = model.getCurrentPlaces();
    fLeftMenu.setData(currentUser, model.getGroups());
    makeFooterMemberListView(currentUsers);

    if (currentGroup == null) {

      if (fLastScreen != R.string.ga_lbl_mainHome) {
        fLastScreen = R.string.ga_lbl_mainHome;
        Helper.gaShow(R.string.ga_cat_main, R.string.ga_lbl_mainHome);
      }

      fHeaderView.getTitleText().setText(fActivity.getResources().getString(R.string.app_fnm));
      fHeaderView.getCountText().setVisibility(View.GONE);
      makeLayout(EMPTY_GROUP_MODE);
      fHeaderView.getRightButton().setVisibility(View.GONE);
      fHeaderView.changeTitleToLogo();
      fMapController.updateUser(currentUsers, currentPlaces);
    } else {
      // An expired group is dropped locally before the alert: the view is reset and the group id
      // set to -1, while the header and layout are left for the next model update.
      if (currentGroup.isExpiredOnServer()) {
        if (fLastScreen != R.string.ga_lbl_mainHome) {
          fLastScreen = R.string.ga_lbl_mainHome;
          Helper.gaShow(R.string.ga_cat_main, R.string.ga_lbl_mainHome);
        }
        resetView();
        MODEL.setCurrentGroupId(-1);
        alertTimeBomb(currentGroup, false);

      } else {
        // Same screen choice as onResume, but reported only when it differs from fLastScreen, for
        // example when a second member joins and the label moves from mainRoom to mainRoom2.
        int screen = R.string.ga_lbl_mainRoom;
        if (currentUsers != null && currentUsers.size() >= 2) {
          screen = R.string.ga_lbl_mainRoom2;
        }

        if (fLastScreen != screen) {
          fLastScreen = screen;
          Helper.gaShow(R.string.ga_cat_main, screen);
        }
        fHeaderView.getTitleText().setText(Helper.getGroupName(currentGroup));
        fHeaderView.setCount(currentUsers.size());
        makeLayout(HAVE_GROUP_MODE);
        fTimeBombButton.updateTime();
        fHeaderView.getRightButton().setVisibility(View.VISIBLE);
        fMapController.updateUser(currentUsers, currentPlaces);
        fHeaderView.changeTitleToText();
      }
    }
  }

  /**
   * fromLeftMenu only selects the category passed to gaClick; on confirm the expired group is left
   * on the server and a sync follows, while the current group id is left to the caller.
   */
  protected void alertTimeBomb(final Group expiredGroup, final boolean fromLeftMenu) {
    Helper.alert(fActivity, fActivity.getString(R.string.rm_msg_del), new Runnable() {
      @Override
      public void run() {

        if (fromLeftMenu) {
          Helper.gaClick(R.string.ga_cat_mainLeftMenu, R.string.ga_lbl_timerExpireConfirm);
        } else {
          Helper.gaClick(R.string.ga_cat_main, R.string.ga_lbl_timerExpireConfirm);
        }
        Task.leaveGroup(expiredGroup.getGroupId(), new AsyncListener<Boolean>() {
          @Override
          public void onResult(Boolean b) {
            Helper.BROWN.sync();
          }

          @Override
          public void onError(Exception e) {
            Helper.toast(e, 88);
          }
        });
      }
    });
  }

  /**
   * Wires map, header, start-share, member-strip, time-bomb, left-menu and footer-adapter events;
   * it runs once, from the constructor.
   */
  private void addEvent() {
    fMapController.addEventListener(new MapController.MapControllerListener() {
      @Override
      public void onOpenFriendLayer(String userId) {
        // Null ids from the map are ignored rather than opening an empty popup or detail screen.
        if (userId != null) {
          openFriendLayer(userId, null);
        }
      }

      @Override
      public void onOpenPlaceDetail(Long placeId) {
        if (placeId != null) {
          openPlaceDetail(placeId);
        }
      }
    });

    fHeaderView.getBackButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Helper.gaClick(R.string.ga_cat_main, R.string.ga_lbl_headerLeftButton);
        fLeftMenu.open();
      }
    });



    fContainer.findViewById(R.id.start_share_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Helper.gaClick(R.string.ga_cat_main, R.string.ga_lbl_invite);
        newShare(true);
      }
    });
    fContainer.findViewById(R.id.memberListContainer).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Helper.gaClick(R.string.ga_cat_mainMember, R.string.ga_lbl_more);
        openMemberList();
      }
    });
    fTimeBombButton.setEventListener(new TimeBombButton.TimeBombListener() {
      @Override
      public void onSaveTime(final DialogInterface dialog, final long expiry, final long remainTime) {
        // Switching the timer off needs a confirmation; on cancel the time dialog is not
        // dismissed, so another time can still be chosen, while finite times are applied at once.
        if (remainTime == TimeBomb.INFINITE) {
          Helper.confirm(fActivity, fActivity.getString(R.string.tb_off_msg), new ConfirmListener() {
            @Override
            public void onConfirm() {
              Helper.gaClick(R.string.ga_cat_mainTimer, R.string.ga_lbl_alwaysConfirm);
              dialog.dismiss();
              updateGroup(expiry, remainTime);
            }

            @Override
            public void onCancel() {
              Helper.gaClick(R.string.ga_cat_mainTimer, R.string.ga_lbl_alwaysCancel);
            }
          });
        } else {
          dialog.dismiss();
          updateGroup(expiry, remainTime);
        }
      }
    });
    fLeftMenu.addEventListener(new LeftMenu.LeftMenuListener() {

      @Override
      public void onClickNewShare() {
        Helper.gaClick(R.string.ga_cat_mainLeftMenu, R.string.ga_lbl_shareStart);
        newShare(true);
      }

      @Override
      public void onGroupSelected(Group selectedGroup) {

        Helper.gaClick(R.string.ga_cat_mainLeftMenu, R.string.ga_lbl_shareRoom);
        // An expired group is never made current: the user is asked to leave it instead.
        if (selectedGroup.isExpiredOnServer()) {
          alertTimeBomb(selectedGroup, true);
        } else {
          resetView();
          MODEL.setCurrentGroupId(selectedGroup.getGroupId());
          BROWN.sync();
        }


      }

      @Override
      public void onClickPendingInvitation(Invitation invitation, User user) {
        Helper.gaClick(R.string.ga_cat_mainLeftMenu, R.string.ga_lbl_pendingInvitation);
        Intent intent = new Intent();
        intent.setClass(fActivity, InvitationActivity.class);
        intent.putExtra("pendingInvitation", invitation);
        intent.putExtra("inviteKey", invitation.getInviteKey());
        intent.putExtra("user", user);
        fActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_INVITATION);
      }

      @Override
      public void onClickUserAddress() {
        Helper.gaClick(R.string.ga_cat_mainLeftMenu, R.string.ga_lbl_profileAddress);
        // With a group open, this only clears the current group id; with none open, it centers the
        // map on the current user and selects them. The menu closes in both cases.
        if (MODEL.getCurrentGroup() != null) {
          MODEL.setCurrentGroupId(-1);
        } else {
          fMapController.moveToUser(MODEL.getCurrentUser().getUserId());
          fMapController.selectUser(MODEL.getCurrentUser().getUserId(), true);
        }

        fLeftMenu.close();
      }

      @Override
      public void onSliding() {
        fGroupSettingLayer.closeLayer();
      }

      @Override
      public void onDrawerClosed() {
        Helper.gaClose(R.string.ga_cat_mainLeftMenu, R.string.ga_lbl_leftMenu);
      }

      @Override
      public void onDrawerOpened() {
        Helper.gaOpen(R.string.ga_cat_mainLeftMenu, R.string.ga_lbl_leftMenu);
        // Opening the drawer copies the current notice arrival count and latest version into the
        // header_checked preferences before the badges are refreshed.
        BROWN.setPreference("header_checked_notice_count", BROWN.getPreference("new_notice_arrival_count", 0));
        BROWN.setPreference("header_checked_version", BROWN.getLatestVersion());
        updateNewBadge();
      }

      @Override
      public void onClickUserPhoto() {
        Intent intent = new Intent();
        intent.setClass(fActivity, MyProfileActivity.class);
        fActivity.startActivity(intent);
        fLeftMenu.close();
      }
    });

    fRecyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

      // One extra leading cell: position 0 binds a null user, which the click handler treats as
      // the invite cell. For 3 users there are 4 items and position 2 binds fUsers.get(1).
      @Override
      public int getItemCount() {
        return fUsers.size() + 1;
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        User user = null;
        if (position != 0) {
          user = fUsers.get(position - 1);
        }
        FooterMemberListCell itemView = (FooterMemberListCell) viewHolder.itemView;
        itemView.setData(user);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final FooterMemberListCell view = new FooterMemberListCell(fActivity);
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            User user = view.getUser();
            if (user == null) {
              Helper.gaClick(R.string.ga_cat_mainMember, R.string.ga_lbl_invite);
              newShare(false);
            } else {
              Helper.gaClick(R.string.ga_cat_mainMember, R.string.ga_lbl_selectMember);
              fMapController.setToDefaultLevel();
              // When the map cannot select the user, selectUser returns false and the member popup
              // opens instead.
              if (false == fMapController.selectUser(user.getUserId(), true)) {
                openFriendLayer(user.getUserId(), null);
              }
              // The index is shifted by one for the leading invite cell, so the first user scrolls
              // to position 1.
              fRecyclerView.smoothScrollToPosition(fUsers.indexOf(user) + 1);
            }
          }
        });
        // ViewHolder is abstract, so an empty anonymous subclass wraps the cell.
        return new RecyclerView.ViewHolder(view) {};
      }
    });
  }

  protected void openPlaceDetail(Long placeId) {
    Intent intent = new Intent(fActivity, PlaceDetailActivity.class);
    intent.putExtra("placeId", placeId);
    fActivity.startActivity(intent);
  }

  /**
   * Works on a copy of the current group so MODEL changes only when the server accepts the update.
   * currentRemainTime is read before the change to choose the toast: finite to INFINITE shows off,
   * INFINITE to finite shows on, finite to finite shows changed, and INFINITE to INFINITE shows
   * nothing.
   */
  private void updateGroup(long expiry, final long remainTime) {
    Helper.gaTimerSetting(remainTime);
    final Group group = new Group(MODEL.getCurrentGroup());
    final long currentRemainTime = group.getRemainTime();
    group.setRemainTime(remainTime);
    group.setExpiry(expiry);
    Task.updateGroup(group, new AsyncListener<Group>() {
      @Override
      public void onResult(Group result) {
        MODEL.setCurrentGroup(result);
        if (currentRemainTime != TimeBomb.INFINITE && remainTime == TimeBomb.INFINITE) {
          Helper.toast(fActivity.getString(R.string.tm_msg_off), 88);
        }
        if (currentRemainTime == TimeBomb.INFINITE && remainTime != TimeBomb.INFINITE) {
          Helper.toast(fActivity.getString(R.string.tm_msg_on), 88);
        }
        if (currentRemainTime != TimeBomb.INFINITE && remainTime != TimeBomb.INFINITE) {
          Helper.toast(fActivity.getString(R.string.tm_msg_ch), 88);
        }
      }

      @Override
      public void onError(Exception exception) {
        Helper.toast(exception, 88);
      }
    });
  }

  /**
   * Started for a result, so the activity receives a result code when the member list closes.
   */
  private void openMemberList() {
    Intent intent = new Intent();
    intent.setClass(fActivity, MemberListActivity.class);
    fActivity.startActivityForResult(intent, 1000100);
  }

  /**
   * Returns true when the back key was consumed. The drawer is checked first, then a layer still
   * animating (flagged through setClosedCallBack), then an open layer; otherwise the flag is
   * cleared and false is returned.
   */
  public boolean handleBackKey() {
    if (fLeftMenu.isOpened()) {
      fLeftMenu.close();
      return true;
    } else if (fGroupSettingLayer.isAnimating()) {
      fGroupSettingLayer.setClosedCallBack(true);
      return true;
    } else if (fGroupSettingLayer.isOpened()) {
      fGroupSettingLayer.toggleGroupSettingLayer();
      return true;
    } else {
      fGroupSettingLayer.setClosedCallBack(false);
    }
    return false;
  }

  /**
   * Clears only UI state: popup, time-bomb dialog, header title, setting layer and drawer; callers
   * change the current group id themselves.
   */
  public void resetView() {
    if (fLastPopup != null) {
      fLastPopup.dismiss();
    }
    fTimeBombButton.close();
    TextView title = (TextView) fContainer.findViewById(R.id.header_title);
    title.setText("");
    fGroupSettingLayer.closeLayer();
    fLeftMenu.close();
  }

  /**
   * Replaces the backing list and rebinds every cell, including the leading invite cell.
   */
  private void makeFooterMemberListView(List<User> users) {
    fUsers = users;
    fRecyclerView.getAdapter().notifyDataSetChanged();
  }

  /**
   * The popup lists the current group's users with the chosen user taken from MODEL; its address
   * action dismisses the popup, resets the map level and selects that user.
   */
  protected void openFriendLayer(String userId, DialogInterface.OnShowListener onShowListener) {
    final List<User> groupUsers = MODEL.getCurrentGroupUsers();
    final MemberPopup friendInfoLayer = new MemberPopup(fActivity);
    friendInfoLayer.setEventListener(new MemberPopup.FriendInfoLayerListener() {
      @Override
      public void onClickProfileSetting(String userId) {
        Intent intent = new Intent();
        intent.setClass(fActivity, MyProfileActivity.class);
        fActivity.startActivity(intent);
      }

      @Override
      public void onClickChatting(String userId) {
        Helper.handleLineChatting(fActivity, userId);
      }

      @Override
      public void onClickAddress(String userId) {
        friendInfoLayer.dismiss();
        fMapController.setToDefaultLevel();
        fMapController.selectUser(userId, true);

      }
    });
    friendInfoLayer.setOnShowListener(onShowListener);
    friendInfoLayer.show();
    friendInfoLayer.setData(groupUsers, MODEL.getUser(userId));
    fLastPopup = friendInfoLayer;
  }

  /**
   * The flag is passed to InviteFriendsActivity as newShare: true from the start-share button and
   * the left menu, false from the footer invite cell.
   */
  private void newShare(boolean newShare) {
    Intent intent = new Intent();
    intent.setClass(fActivity, InviteFriendsActivity.class);
    intent.putExtra("newShare", newShare);
    fActivity.startActivity(intent);
  }

  /**
   * Only result code 1 is acted on, and then data must be non-null; a missing userId extra leaves
   * the map unchanged.
   */
  public void handleMemberListResult(int resultCode, Intent data) {
    if (resultCode == 1) {
      String userId = data.getStringExtra("userId");
      if (userId != null) {
        fMapController.setToDefaultLevel();
        fMapController.selectUser(userId, true);
      }
    }
  }

  /**
   * The count returned by the request is not read here; both badges refresh on success, and errors
   * are ignored, so the badges keep their previous state.
   */
  private void updateNewBadge() {
    LanHelper.requestNewNotice(new AsyncListener<Integer>() {
      @Override
      public void onResult(Integer result) {
        fHeaderView.updateNewBadge();
        fLeftMenu.updateNewBadge();
      }

      @Override
      public void onError(Exception exception) {}
    });
  }
}
