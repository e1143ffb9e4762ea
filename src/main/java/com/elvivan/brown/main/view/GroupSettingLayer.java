/*
 * Drives a group settings drop-down panel inside an activity. The header's right button slides the
 * panel down from above while a dimming filter fades in. Taps on the panel's items close it,
 * notify a listener, open the place list or change the sharing status. The panel's translationY is
 * the open state: 0 when open and minus its height when closed. fAnimatingGroupSettingLayer blocks
 * new toggles during the 300 ms slide, and the views are looked up in the constructor, so the
 * activity's layout must already be set.
 */
package com.elvivan.brown.main.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.place.PlaceListActivity;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

public class GroupSettingLayer {
	public static final Model MODEL = Model.getInstance();

	private HeaderView fHeaderView;
	private Activity fActivity;

	private View fGroupSettingLayer;
	private View fGroupSettingLayerFilter;
	private ToggleButton fGhostToggle;
	private int fGroupSettingLayerHeight;
	private boolean fAnimatingGroupSettingLayer = false;

	private boolean fCloseCallback;

	/**
	 * Holds one listener; addEventListener replaces any earlier one, and every call site checks it
	 * for null.
	 */
	private GroupSettingLayerListener customListener;
	public interface GroupSettingLayerListener{
		public void onOpenMemberList();
		public void onClickLeave();
		public void onClosedLayer();
		public void onClickGroupSetting();
	}



	public void addEventListener(GroupSettingLayerListener e) {
		customListener = e;
	}
	public GroupSettingLayer(Activity activity) {
		this.fActivity = activity;
		this.fHeaderView = (HeaderView) activity.findViewById(R.id.header);
		this.fGroupSettingLayer = fActivity.findViewById(R.id.group_setting_layer);
		this.fGroupSettingLayerHeight = Helper.getDimenValue(R.dimen.main_group_setting_layer_height, fActivity);
		// Starts closed, shifted up by its full height (for example -200 for a height of 200), so
		// isOpened is false until the first toggle.
		this.fGroupSettingLayer.setTranslationY(-fGroupSettingLayerHeight);
		this.fGroupSettingLayerFilter = fActivity.findViewById(R.id.group_setting_layer_filter);
		this.fGhostToggle = (ToggleButton)fActivity.findViewById(R.id.group_setting_ghost_switch);

		addEvent();
	}



	private void addEvent(){
		fHeaderView.getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_main, R.string.ga_lbl_headerRightButton);
				// The toggle returns false and does nothing if the panel is still animating, so
				// rapid taps are dropped.
				toggleGroupSettingLayer();
			}
		});


		fActivity.findViewById(R.id.group_setting_members).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_mainTopMenu, R.string.ga_lbl_members);
				closeLayer();
				if(customListener!=null)customListener.onOpenMemberList();
			}
		});

		fActivity.findViewById(R.id.group_setting_place).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_mainTopMenu, R.string.ga_lbl_place);
				closeLayer();
				Intent intent = new Intent();
				intent.setClass(fActivity, PlaceListActivity.class);
				fActivity.startActivity(intent);
			}
		});


		// Unlike the other items, leaving does not close the panel.
		fActivity.findViewById(R.id.group_setting_leave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_mainTopMenu, R.string.ga_lbl_leave);
				if(customListener!=null)customListener.onClickLeave();
			}
		});

		fActivity.findViewById(R.id.group_setting_share_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeLayer();
				Helper.gaClick(R.string.ga_cat_mainTopMenu, R.string.ga_lbl_shareSetting);
				if(customListener!=null)customListener.onClickGroupSetting();
			}
		});

		// A click listener runs after the button has flipped, so isChecked already holds the state
		// the user asked for.
		fGhostToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fGhostToggle.isChecked()){
					Helper.gaClick(R.string.ga_cat_mainTopMenu, R.string.ga_lbl_shareSwitchOn);
				}else{
					Helper.gaClick(R.string.ga_cat_mainTopMenu, R.string.ga_lbl_shareSwitchOff);
				}
				updateGhostMode(fGhostToggle.isChecked());
			}
		});
	}

	/**
	 * The toggle is set to the new state when the update succeeds, and the sync runs only then. A
	 * failed update turns it back. A toast appears only when sharing is paused.
	 */
	protected void updateGhostMode(final boolean sharingOn) {
		// Applies to the current group of the shared model.
		Task.updateSharingStatus(MODEL.getCurrentGroupId(), sharingOn, new AsyncListener<Boolean>() {
			@Override
			public void onResult(Boolean t) {
				if(!sharingOn){
					Helper.toast(fActivity.getString(R.string.rm_mo_pause), 88.0f);
				}

				fGhostToggle.setChecked(sharingOn);
				Helper.BROWN.sync();
			}
			@Override
			public void onError(Exception exception) {
				// The switch flipped itself on the tap; it goes back to the state that stands.
				fGhostToggle.setChecked(!sharingOn);
				Helper.toast(exception, 88.0f);
			}
		});
	}
	public void closeLayer(){
		// Only an exact 0 counts as open, so a panel part way through a slide is left alone.
		boolean open = fGroupSettingLayer.getTranslationY() == 0;
		if(open)toggleGroupSettingLayer();
	}
	
	public boolean isAnimating(){
		return fAnimatingGroupSettingLayer;
	}
	public boolean toggleGroupSettingLayer(){
		if(!isAnimating()){
			fGroupSettingLayer.setPivotY(0);//下方向に開くようにする

			ObjectAnimator anim;
			ObjectAnimator alphaAnim;
            // Decided from the position, not a stored flag: at 0 the panel closes, and anywhere
            // else it opens.
            final boolean open = fGroupSettingLayer.getTranslationY() == 0;
            if(open){
				anim = ObjectAnimator.ofFloat(fGroupSettingLayer, "translationY", new float[] { 0, -fGroupSettingLayerHeight });
				alphaAnim = ObjectAnimator.ofFloat(fGroupSettingLayerFilter, "alpha", new float[] { 0.8f, 0 });
				fHeaderView.getRightButton().setSelected(false);
			}else{
				fHeaderView.getRightButton().setSelected(true);

				anim = ObjectAnimator.ofFloat(fGroupSettingLayer, "translationY", new float[] { -fGroupSettingLayerHeight, 0 });
				alphaAnim = ObjectAnimator.ofFloat(fGroupSettingLayerFilter, "alpha", new float[] { 0, 0.8f });
				// The filter is shown before it fades in, and it swallows every touch by returning
				// true, so the content behind cannot be touched. Lifting the finger toggles the
				// panel closed.
				fGroupSettingLayerFilter.setVisibility(View.VISIBLE);
				fGroupSettingLayerFilter.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
						case MotionEvent.ACTION_UP:
							toggleGroupSettingLayer();
							break;
						}
						return true;
					}
				});
			}

			anim.setRepeatCount(0);
			alphaAnim.setRepeatCount(0);

			 AnimatorSet set = new AnimatorSet();  
	         set.setDuration(300);
	         set.playTogether(anim, alphaAnim);
	         set.start();

			// Cleared again only in onAnimationEnd.
			fAnimatingGroupSettingLayer = true;


			set.addListener(new Animator.AnimatorListener(){

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The filter is hidden after closing finishes; after opening it stays visible
					// to catch touches.
					if(open)
						fGroupSettingLayerFilter.setVisibility(View.GONE);
					fAnimatingGroupSettingLayer = false;

					// A pending close request is served once the panel ends up open: the flag is
					// cleared first and the panel is toggled shut. So setClosedCallBack(true)
					// during an opening makes the panel close as soon as the slide ends.
					if(fCloseCallback && fGroupSettingLayer.getTranslationY() == 0){
						fCloseCallback = false;
						toggleGroupSettingLayer();
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {}
			});

			return true;
		}
		return false;
	}
	public void setClosedCallBack(boolean b){
		this.fCloseCallback = b;
	}
	public boolean isOpened() {
		return fGroupSettingLayer.getTranslationY() == 0;
	}
	public void setGhostButton(boolean switchForGroup){
		// setChecked does not fire the click listener, so this only syncs the switch and sends no
		// sharing update.
		fGhostToggle.setChecked(switchForGroup);
	}
}
