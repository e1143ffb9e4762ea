/*
 * Shows a dimmed full-screen dialog that pages through group members, with one MemberPopupCell per
 * page and a "current/total" counter. setData picks the starting page by matching the clicked
 * user. createViewPager then swaps in the list, builds the pager and adapter on first use, and
 * refreshes the pages and the counter. While the dialog is started, a model listener rebuilds the
 * pages from the model's current group users whenever users or the friends list change. A tap on
 * empty space or on the background container dismisses the dialog. Button taps inside a cell go to
 * the FriendInfoLayerListener with that cell's user id.
 */
package com.elvivan.brown.main.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivan.brown.common.BaseDialog;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.ModelChangeListener;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.line.android.sdk.model.Users;

public class MemberPopup extends BaseDialog {

    private ViewPager fViewPager;

    /**
     * Receives the profile-setting, address and chat taps of every cell, each with the user id of
     * the cell it came from; it is set through setEventListener.
     */
    private FriendInfoLayerListener customListener;

    /**
     * Page order and page data come from this list, so any new list has to be followed by
     * notifyDataSetChanged, as createViewPager does.
     */
    private List<User> fGroupUsers;

    private GestureDetector mGesture;

    private PagerAdapter fPagerAdapter;

    private TextView fPagerCount;

    private ModelChangeListener fModelChangeListener = new ModelChangeListener() {
        @Override
        public void onModelChanged(Model model) {
            // Other kinds of model change are ignored. Passing -1 makes createViewPager skip
            // setCurrentItem, so the rebuild does not move to another page.
            if (model.hasUsersChanged() || model.hasFriendsListChanged()) {
                fGroupUsers = Model.getInstance().getCurrentGroupUsers();
                createViewPager(fGroupUsers, -1);
            }
        }
    };

    /**
     * Pages are MemberPopupCell views, each identified by its user id stored as the view tag.
     */
    private class MemberPopupAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes each notifyDataSetChanged discard and rebuild all existing
            // pages, so a changed or reordered list never leaves a cell showing an old position.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup parent, int curPos) {
            User user = fGroupUsers.get(curPos);
            // A cell still attached under the same user id tag is reused instead of inflated
            // again; only newly created cells get click handlers, so each cell is wired once.
            MemberPopupCell container = (MemberPopupCell) parent.findViewWithTag(user.getUserId());
            if (container == null) {
                container = new MemberPopupCell(getContext());
                parent.findViewWithTag(user.getUserId());
                ((ViewPager) parent).addView(container, 0);
                addCellEvent(container, user.getUserId());
            }
            container.setData(fGroupUsers.get(curPos));
            // The tag is what the lookup above matches on in later calls.
            container.setTag(user.getUserId());
            return container;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            // Once createViewPager has run, this is at least 1, because an empty list is replaced
            // with the current user.
            return fGroupUsers.size();
        }
    }

    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            // A confirmed single tap that hits no descendant of the pager, such as the padded
            // strips beside the centred card, dismisses the dialog; returning true consumes the
            // gesture.
            if (!hitTestNotEmptySpace(fViewPager, ev.getRawX(), ev.getRawY())) {
                dismiss();
            }
            return true;
        }

    };

    /**
     * Scratch rectangle reused at every step of the hit-test recursion instead of allocating one
     * per visited view.
     */
    private Rect mViewRectInWindow = new Rect();

    public MemberPopup(Context context) {
        // A translucent theme with no title lets the screen behind show through the dim that
        // onCreate sets.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public MemberPopup(Context context, String backText, View.OnClickListener leftButton) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public MemberPopup(Context context, String title, String message,
            View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // for DimAmouont
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        final int color = getContext().getResources().getColor(R.color.com_black_80);
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // The dim strength comes from the alpha of a colour resource; for example, an alpha byte
        // of 128 gives 128/255, about 0.5.
        lpWindow.dimAmount = Color.alpha(color) / 255f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.main_member_popup_dialog);

        // Each time the dialog is created, the friends list is fetched and stored in the model as
        // a set of mids hashed with User.hashMid. A null result or a null user list leaves the
        // model untouched.
        Task.updateFriendsList(new AsyncListener<Users>() {
            @Override
            public void onResult(Users result) {
                if (result != null) {
                    List<jp.line.android.sdk.model.User> users = result.userList;

                    Set<String> mids = new HashSet<String>();
                    if (users != null) {
                        for (jp.line.android.sdk.model.User user : users) {
                            mids.add(User.hashMid(user.mid));
                        }
                        Helper.MODEL.setFriendsList(mids);
                    }
                }
            }

            @Override
            public void onError(Exception exception) {
                // A failure only shows a toast; the popup keeps working with whatever friends list
                // the model already holds.
                Helper.toast(exception, 88f);
            }
        });

        fPagerCount = (TextView) findViewById(R.id.pager_count);

        // Runs last because it looks up views from the content view and uses fPagerCount.
        attachEventListener();
    }

    public void setEventListener(FriendInfoLayerListener customListener) {
        this.customListener = customListener;
    }

    /**
     * createViewPager looks views up from the content view set in onCreate, so this relies on the
     * dialog having been created. The last user equal to clickedUser wins, and the first page is
     * used when none matches; for example, for [A, B, C] with C clicked, the index is 2.
     */
    public void setData(List<User> groupUsers, User clickedUser) {
        int clickedUserIndex = 0;
        for (int i = 0; i < groupUsers.size(); i++) {
            if (groupUsers.get(i).equals(clickedUser)) {
                clickedUserIndex = i;
            }
        }
        createViewPager(groupUsers, clickedUserIndex);
    }

    /**
     * A clickedUserIndex of -1 keeps the current page; any other value selects that page.
     */
    private void createViewPager(List<User> groupUsers, int clickedUserIndex) {

        // possible if null else null point exception will be occured.
        if (groupUsers == null || groupUsers.size() == 0) {
            // A null or empty list becomes a one-item list holding the current user, so the pager
            // and the counter never deal with zero pages.
            groupUsers = new ArrayList<User>();
            groupUsers.add(Helper.MODEL.getCurrentUser());
        }

        this.fGroupUsers = groupUsers;
        // The pager and its page listener are set up once; later calls only swap the data.
        if (fViewPager == null) {
            fViewPager = (ViewPager) findViewById(R.id.memberpopup_ViewPager);
            fViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    Helper.gaSelect(R.string.ga_cat_profilePopup, R.string.ga_lbl_member);
                    updateCount();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        // The adapter, padding, page margin and tap detection are built only on the first call.
        if (fPagerAdapter == null) {
            fPagerAdapter = new MemberPopupAdapter();
            fViewPager.setAdapter(fPagerAdapter);

            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            // The side padding centres a card of c_member_popup_width. For example, a 1080 px
            // screen and an 840 px card give 120 px on each side.
            int margin = (screenWidth - Helper.getDimenValue(R.dimen.c_member_popup_width, getContext())) / 2;
            fViewPager.setPadding(margin, 0, margin, 0);
            // Without this, the neighbouring pages would be clipped at the padding instead of
            // showing beside the card.
            fViewPager.setClipToPadding(false);
            // The gap between pages is the side padding less Helper.dp(12); in the example above,
            // with dp(12) at 36 px, that gives 84 px.
            fViewPager.setPageMargin(margin - Helper.dp(12));
            mGesture = new GestureDetector(getContext(), mOnGesture);
            fViewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mGesture.onTouchEvent(event);
                    // Returning false lets the ViewPager still handle swipes; the detector only
                    // watches for single taps.
                    return false;
                }
            });
        }

        // Must run after fGroupUsers is replaced, or pages would be built from the old list, and
        // before setCurrentItem, which builds pages and rejects a changed count not yet notified.
        fPagerAdapter.notifyDataSetChanged();
        if (clickedUserIndex != -1) {
            fViewPager.setCurrentItem(clickedUserIndex);
        }
        // This is needed even for -1, because onPageSelected does not fire when the page stays the
        // same while the total may have changed.
        updateCount();
    }

    private void updateCount() {
        // Shows the 1-based page number and the total, for example "2/5" on the second of five
        // pages.
        fPagerCount.setText((fViewPager.getCurrentItem() + 1) + "/" + fGroupUsers.size());
    }

    /**
     * The user id is captured per cell, which is why instantiateItem reuses a cell only when its
     * tag matches that same id.
     */
    protected void addCellEvent(MemberPopupCell cell, final String userId) {

        // A tap on the cell outside its buttons dismisses the popup.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        cell.findViewById(R.id.profile_settting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_profilePopup, R.string.ga_lbl_myProfile);
                // customListener has to be set through setEventListener before any cell button is
                // tapped.
                customListener.onClickProfileSetting(userId);
            }
        });

        cell.findViewById(R.id.text_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_profilePopup, R.string.ga_lbl_locationInfo);
                customListener.onClickAddress(userId);
            }
        });

        cell.findViewById(R.id.chatting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_profilePopup, R.string.ga_lbl_chat);
                customListener.onClickChatting(userId);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is attached only while the dialog is started, so the pager is not rebuilt
        // by model changes after onStop.
        Model.getInstance().addListener(fModelChangeListener);
    }

    @Override
    protected void onStop() {
        Model.getInstance().removeListener(fModelChangeListener);
        super.onStop();
    }

    /**
     * Implemented by the host to handle the three cell buttons; each method gets the user id of
     * the page whose button was tapped.
     */
    public interface FriendInfoLayerListener {
        void onClickProfileSetting(String userId);

        void onClickAddress(String userId);

        void onClickChatting(String userId);
    }

    private void attachEventListener() {
        final RelativeLayout con = (RelativeLayout) findViewById(R.id.dialog_container);
        // Taps on the background container that no child consumes dismiss the popup.
        con.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Waits for the first layout so the container has a measured height, then removes itself
        // so the counter is placed only once.
        con.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                con.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // var setting
                int extendHeight = Helper.getDimenValue(R.dimen.c_member_popup_height, getContext());
                int bottomHeight = Helper.getDimenValue(R.dimen.c_member_popup_bottom_height, getContext());

                // process position
                fPagerCount.setVisibility(View.VISIBLE);
                // A spec of 0 means UNSPECIFIED, so this yields the counter's natural height.
                fPagerCount.measure(0, 0);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fPagerCount.getLayoutParams();
                // This is the gap below a vertically centred card of height extendHeight +
                // bottomHeight, less the counter height. For example, a 1800 px container, a 1200
                // px card and a 60 px counter give (1800 - 1200) / 2 - 60 = 240; the bottom margin
                // is then that value less Helper.dp(26).
                int marginToCardBottom = (con.getMeasuredHeight() - (extendHeight + bottomHeight)) / 2
                        - fPagerCount.getMeasuredHeight();
                lp.setMargins(0, 0, 0, marginToCardBottom - Helper.dp(26));
            }
        });
    }

    /**
     * Depth-first search that reports whether (x, y) falls inside any descendant of the pager,
     * stopping at the first hit. The pager's own rectangle is skipped because it spans the full
     * width, padding included, so only the cards and their children count as hits.
     */
    private boolean hitTestNotEmptySpace(View view, float x, float y) {
        if (view != fViewPager) {
            int[] locations = getLocationInWindow(view);
            mViewRectInWindow.left = locations[0];
            mViewRectInWindow.top = locations[1];
            mViewRectInWindow.right = mViewRectInWindow.left + view.getWidth();
            mViewRectInWindow.bottom = mViewRectInWindow.top + view.getHeight();
            if (mViewRectInWindow.contains((int) x, (int) y)) {
                return true;
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int size = viewGroup.getChildCount();
            for (int i = 0; i < size; ++i) {
                if (hitTestNotEmptySpace(viewGroup.getChildAt(i), x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

}
