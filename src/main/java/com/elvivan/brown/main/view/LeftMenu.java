/*
 * Builds and drives the main screen's navigation drawer: it shows the current user's photo, name
 * and reverse-geocoded address, a list of the user's groups, and a header holding pending
 * invitations and a "new share" button. The constructor looks up the views, attaches the header
 * and the group adapter, then wires the click and drawer events, all of which forward to a single
 * LeftMenuListener. setData fills everything at once: user view, share guide, pending list and
 * group list. Preferences stored through Brown back both the settings badge and the one-time share
 * guide.
 */
package com.elvivan.brown.main.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivan.brown.Brown;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.UserRoundImageView;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.Invitation;
import com.elvivan.brown.model.Location;
import com.elvivan.brown.model.User;
import com.elvivan.brown.setting.SettingActivity;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MainActivity leftmenu
 * 
 *
 */
public class LeftMenu {
    private Context context;
    /**
     * Root view of the drawer content; it is also the view passed to openDrawer and isDrawerOpen.
     */
    private View fContainer;// Drawer 메뉴 내부 다 들어있음
    private View fHeaderView;//my Group header
    private DrawerLayout drawerLayout;
    private View drawerView;
    
    /**
     * Backs GroupListAdapter; setData replaces the reference with the caller's list rather than
     * copying it.
     */
    private List<Group> fGroups = new ArrayList<Group>();

    private TextView fAddressView;
    private ListView fListView;
    /**
     * Lives inside fHeaderView, not in the main container, so it scrolls with the group list as
     * its header.
     */
    private ListView fPendingListView;
    private BaseAdapter fAdapter;// Group Adapter
    /**
     * Preference key that, once true, keeps the new-share guide hidden for good.
     */
    private String NEW_SHARE_GUIDE_KEY="NEW_SHARE_GUIDE_KEY";
    public interface LeftMenuListener {
        void onDrawerOpened();

        void onDrawerClosed();

        void onSliding();

        void onClickUserPhoto();

        void onClickUserAddress();

        void onGroupSelected(Group group);

        void onClickNewShare();

        void onClickPendingInvitation(Invitation invitation,User user);
    }

    /**
     * Stays null until addEventListener is called, so every forwarded event checks for null and is
     * dropped before then.
     */
    private LeftMenuListener customListener;

    public LeftMenu(DrawerLayout drawerLayout, View container, Context context) {
        this.context = context;
        this.drawerLayout = drawerLayout;
        fContainer = container;
        // setView must run first, because setEvent uses fAddressView and fHeaderView, which
        // setView assigns.
        setView();
        setEvent();
        }

    /**
     * MainActivity LeftMenuListener set
     * @param e
     */
    public void addEventListener(LeftMenuListener e) {
        customListener = e;
    }

    private void setView() {
        drawerView = fContainer;// MainActivity root
        fAddressView = (TextView) fContainer.findViewById(R.id.leftmenu_user_address);
        fListView = (ListView) fContainer.findViewById(R.id.leftmenu_my_group);//MainActivity Listview
        
        fHeaderView = View.inflate(context,R.layout.left_menu_header, null);
        fPendingListView=(ListView)fHeaderView.findViewById(R.id.pending_share_list);
        // The header must be added before setAdapter below, as the header sits ahead of the
        // adapter's rows.
        fListView.addHeaderView(fHeaderView);
        
        fAdapter = new GroupListAdapter();
        fListView.setAdapter(fAdapter);
    }

    private void setEvent() {
        // set event
        fContainer.findViewById(R.id.leftmenu_user_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customListener != null) {
                    customListener.onClickUserPhoto();
                }
            }
        });
        
        //store checked notice count and version, then refresh the badge
        fContainer.findViewById(R.id.settings_image).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_mainLeftMenu, R.string.ga_lbl_setting);
                Intent intent = new Intent();
                intent.setClass(context, SettingActivity.class);
                context.startActivity(intent);
                // Marks the current notice count and latest version as seen, so updateNewBadge
                // hides the badge until new notices arrive or a newer version appears.
                Brown brown =Brown.getInstance();
                brown.setPreference("left_menu_checked_notice_count", brown.getPreference("new_notice_arrival_count", 0));
                brown.setPreference("left_menu_checked_version",brown.getLatestVersion());
                updateNewBadge();
            }});
        fAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customListener != null) {
                    customListener.onClickUserAddress();
                }
            }
        });

        // group header 設定
        fHeaderView.findViewById(R.id.new_share)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (customListener != null) {
                            customListener.onClickNewShare();
                            // Only reached when a listener is set, so without one the guide is
                            // never marked as seen.
                            hideShareButtonGuideLayer();
                        }

                    }
                });


        // drawer setting
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerClosed(View drawerView) {
                if (customListener != null) {
                    customListener.onDrawerClosed();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (customListener != null) {
                    customListener.onDrawerOpened();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (customListener != null) {
                    customListener.onSliding();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                switch (newState) {
                case DrawerLayout.STATE_IDLE:
                    break;
                }
            }
        });
    }

    /**
     *  Judge latest setting Version and new notice_count 
     */
    public void updateNewBadge(){
        // The badge shows when (updatedCount > 0 and savedCount != updatedCount) or
        // Helper.needToAppUpdate returns true, because && binds tighter than ||. For example,
        // saved 3 and arrived 5 shows it; saved 5 and arrived 5 hides it unless an update is
        // needed; 0 arrived never triggers the count branch. With no version stored, "0.0.1" is
        // compared.
        View badge=fContainer.findViewById(R.id.leftmenu_new_badge);
        Brown brown=Brown.getInstance();
        int savedCount=brown.getPreference("left_menu_checked_notice_count", 0);
        int updatedCount=brown.getPreference("new_notice_arrival_count", 0);
        String pastVersion=brown.getPreference("left_menu_checked_version","0.0.1");
        String latestVersion =brown.getLatestVersion();
        if (updatedCount>0&&savedCount!=updatedCount||Helper.needToAppUpdate(pastVersion, latestVersion)){
            badge.setVisibility(View.VISIBLE);
        }else{
            badge.setVisibility(View.GONE);
        }
    }
    
    /**
     * If you tap the "+"(Plus) one time, the next time the first time does not display the "Show Instruction"
     */
    private void hideShareButtonGuideLayer() {
        View guideLayer =fHeaderView.findViewById(R.id.new_share_guide);

        // Writes the flag only if the guide is showing, so later taps after it is hidden write
        // nothing.
        if(guideLayer.getVisibility()==View.VISIBLE){
        	
	        SharedPreferences pref = Brown.getInstance().getPreference();
	        SharedPreferences.Editor editor =pref.edit();
	        //將key存入pref 再將guide view 隱藏
	        editor.putBoolean(NEW_SHARE_GUIDE_KEY, true);
	        editor.commit();
	        guideLayer.setVisibility(View.GONE);
	    
        }
        
    }
    
    /**
     *if new Share not pressed show gudie view
     */
    private void openShareButtonGuideLayer() {

        // The guide reappears on every empty group list until the key has been stored as true.
        SharedPreferences pref = Brown.getInstance().getPreference();
        boolean isExist =pref.getBoolean(NEW_SHARE_GUIDE_KEY, false);
        if(!isExist){
        	 View guideLayer =fHeaderView.findViewById(R.id.new_share_guide);
        	 guideLayer.setVisibility(View.VISIBLE);
        }
        
    }

    /**
     * To check the size of group list.
     *
     */
    public void changeLayoutByGroup(List<Group> groups){
    	
        View shareGuideView = fHeaderView.findViewById(R.id.new_share_guide);
        
        
        // A null list throws here; an empty list may show the guide, and any non-empty list always
        // hides it.
        if (groups.size()==0) {
            openShareButtonGuideLayer();    
        }else {
            shareGuideView.setVisibility(View.GONE);
        }
    }

    /**
     * 顯示待確認資料
     *
     */
    public void setPendingListView(){
    	View pendingView =fContainer.findViewById(R.id.pending_share_list_conatainers);
    	// Invitations come from Brown's cached list; the users behind them are fetched
    	// asynchronously, and only then is the section shown.
    	List<Invitation> pendingInvitations = Brown.getInstance().getPendingInvitations();
        final List<String> requestUserIds = new ArrayList<String>();
        // With no invitations, the whole section is hidden and no fetch is made.
        if (pendingInvitations.size() == 0) {
            pendingView.setVisibility(View.GONE);
            return;
        }
        
        for (Invitation invitation : pendingInvitations){
            // One id per invitation in order, so repeated requesters produce repeated ids.
            requestUserIds.add(invitation.getRequestUserId());
        }
        
        AsyncListener<List<User>> l =new AsyncListener<List<User>>(){

			@Override
			public void onResult(List<User> result) {				
				setPendingInvitationView(pendingView,pendingInvitations,result);
			}

			@Override
			public void onError(Exception exception) {
				Helper.toast(exception, 88f);
			}			
        };
        Task.getUsers(requestUserIds, l);
        
    }
    
    /**
     * 顯示待確認資料內容
     * @param pendingView
     * @param pendingInvitations
     * @param result
     */
    private void setPendingInvitationView(final View pendingView, final List<Invitation> pendingInvitations,List<User> result){
    	// Indexes the fetched users by id; when ids repeat, the later user wins. Invitations whose
    	// requester was not returned get a null user, which the cell shows as unknown.
    	final Map<String,User> users = new HashMap<String, User>();
        for (User user : result){
            users.put(user.getUserId(), user);
        }

        pendingView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = fPendingListView.getLayoutParams();
        // The list is given a fixed height of 65dp per invitation, so all rows show without inner
        // scrolling inside the header; for example, 2 invitations give 130dp.
        layoutParams.height = pendingInvitations.size()
                * Helper.dp(65);
        fPendingListView.setLayoutParams(layoutParams);
        fPendingListView.setAdapter(   
        		
                new BaseAdapter() {

                    @Override
                    public int getCount() {
                        return pendingInvitations.size();
                    }

                    @Override
                    public Invitation getItem(int position) {
                        return pendingInvitations.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView,
                            ViewGroup parent) {
                        // Recycled rows arrive as convertView; a new cell is created only when
                        // none is given.
                        LeftMenuPendingInvitationCell cellView = (LeftMenuPendingInvitationCell) convertView;

                        Invitation invitation = this.getItem(position);
                        User user = users.get(invitation.getRequestUserId());

                        if (cellView == null) { // if cellView null
                            final LeftMenuPendingInvitationCell view = new LeftMenuPendingInvitationCell(
                                    context);
                            // The listener reads the invitation and user from the cell at click
                            // time, so a recycled cell reports whatever was last bound by
                            // setInvitation.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (customListener != null) {
                                        customListener
                                                .onClickPendingInvitation(
                                                        view.getInvitation(),
                                                        view.getUser());
                                    }
                                }
                            });
                            cellView = view;
                        }

                        cellView.setInvitation(invitation, user);

                        return cellView;
                    }

                }

        );
    
    }
    
    /**
     * init left menu data
     * @param user
     * @param groups
     */
    public void setData(User user,List<Group> groups){
    	// Steps run in order: user view, guide visibility from the new groups, async pending list,
    	// then the group adapter switches to the new list and refreshes.
    	setCurrentUserView(user);// MainActivity current user
        changeLayoutByGroup(groups);// view setting

        setPendingListView();// 顯示待確認資料
    	
        // The adapter reads fGroups lazily, so the notify below is what makes the new list appear.
        fListView.setFocusable(false);

        fGroups = groups;

        fAdapter.notifyDataSetChanged();
    }
    
    /**
     * open left menu
     */
    public void open() {
        drawerLayout.openDrawer(drawerView);
    }

    /** 
     * close left menu
     */
    public void close() {
        drawerLayout.closeDrawers();
    }

    /**
     * current user setting
     * @param user
     */
    public void setCurrentUserView(User user) {
    	
        // The photo is bound with the model's current group as well as the user.
        UserRoundImageView userPhoto = (UserRoundImageView) fContainer.findViewById(R.id.leftmenu_user_photo);// MainActivity my Info photo Image
        userPhoto.setUser(user,Model.getInstance().getCurrentGroup());// current user data setting

        TextView userName = (TextView) fContainer.findViewById(R.id.leftmenu_user_name);// MainActivity my info name TextView
        userName.setText(user.getName().toString());

        user.getImageUrl();

        Location loc = user.getLocation();
        // A loading message is shown first and replaced when reverse geocoding answers; a missing
        // or invalid location goes straight to the failure text.
        fAddressView.setText(fAddressView.getResources().getString(R.string.ld_msg));
        if (loc != null && loc.isValidLocation()) {
            // Longitude is passed before latitude, matching the order reverseGeocodingTrim takes.
            Helper.reverseGeocodingTrim(loc.getLongitude(), loc.getLatitude(), new AsyncListener<String>(){
                @Override
                public void onResult(String address) {
                    // A null address counts as a failure, showing the same text as onError but
                    // without the toast.
                    if (address != null) {
                        fAddressView.setText(address);
                    } else {
                        fAddressView.setText(R.string.com_msg_locfail);
                    }
                }

                @Override
                public void onError(Exception e) {
                    fAddressView.setText(R.string.com_msg_locfail);
                    Helper.toast(Helper.BROWN.getApplication().getString(R.string.com_msg_locfail),88f);
                }
            });
        } else {
            fAddressView.setText(R.string.com_msg_locfail);
        }
    }
    /**
     * whether left menu is open
     * @return
     */
    public boolean isOpened() {
        return drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * group list cell setting
     *
     */
    public class GroupListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads fGroups each time, so it always reflects the list last set by setData.
            return fGroups.size();
        }

        @Override
        public Group getItem(int position) {
            return fGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LeftMenuMyGroupCell cellView = (LeftMenuMyGroupCell) convertView;
            Group group = getItem(position);

            // A listener is attached only when the cell is created; on reuse only the tag and data
            // change.
            if (cellView == null) { // if cellView null
                final LeftMenuMyGroupCell cv = new LeftMenuMyGroupCell(context);
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The group comes from the tag set on every bind, not from the position
                        // captured at creation, so recycled cells select the right group.
                        Group g = (Group) cv.getTag();
                        if (customListener != null) {
                            customListener.onGroupSelected(g);
                            // Invalidates the list so every visible cell is rebound and setData
                            // recomputes which row is selected.
                            notifyDataSetInvalidated();
                        }
                    }
                });
                cellView = cv;
            }
            cellView.setTag(group);
            cellView.setData(group);

            return cellView;
        }
    }
	
}
