package com.elvivan.brown.main.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.elvivan.brown.common.Model;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

/**
 * 지도 상에서 시분초 정보를 표시 하고,
 * 마감 시간 설정 팝업을 표시하는 버튼
 *  
 * @Class Name : TimeBombButton
 */
public class TimeBombButton {

  public static final Model MODEL = Model.getInstance();

  // members
  private Context context;
  private View fContainer;
  private TimeBombDialog fDialog;
  private TextView fTimeBombText;
  private ObjectAnimator fAlertAnim;

  private TimeBombListener customListener;

  /**
   * Each updateTime() call that still has time left posts this runnable again, so the display
   * refreshes once a second until the time runs out.
   */
  private Runnable fTimeUpdater = new Runnable() {
    public void run() {
      updateTime();
    }
  };

  public TimeBombButton(View aContainer, Context aContext) {
    this.context = aContext;
    this.fContainer = aContainer;
    setView();
    addEvent();
  }

  public void setEventListener(TimeBombListener lst) {
    this.customListener = lst;
  }

  public void close() {
    if (fDialog != null)
      fDialog.dismiss();
  }

  /**
   * 기초 UI 설정
   */
  private void setView() {
    this.fTimeBombText = (TextView) fContainer.findViewById(R.id.timebomb_text);
    this.fDialog = new TimeBombDialog(context);

    // Fades between full and 60% opacity. Duration and repeat are set only when
    // startAlertAnimation() starts it.
    fAlertAnim = ObjectAnimator.ofFloat(fContainer, "alpha", 1.0f, 0.6f);
  }

  /**
   * 이벤트 등록 처리
   */
  private void addEvent() {
    // 타이머 버튼 클릭 시
    fContainer.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Helper.gaClick(R.string.ga_cat_main, R.string.ga_lbl_timer);

        // 타이머 설정 팝업 오픈
        fDialog.show();
      }
    });

    // 타이머 설정 팝업 이벤트 등록
    fDialog.addEventListener(new TimeBombDialog.TimeBombDialogListener() {
      @Override
      public void onClickUp() {
        Helper.gaClick(R.string.ga_cat_mainTimer, R.string.ga_lbl_plus);
      }

      @Override
      public void onClickSwitch(boolean isChecked) {
        if (isChecked) {
          Helper.gaClick(R.string.ga_cat_mainTimer, R.string.ga_lbl_switchOn);
        } else {
          Helper.gaClick(R.string.ga_cat_mainTimer, R.string.ga_lbl_switchOff);
        }
      }

      @Override
      public void onClickSaveTime(long aLastExpiry, long aTime) {
        Helper.gaClick(R.string.ga_cat_mainTimer, R.string.ga_lbl_save);

        if (customListener != null) {
          // Save is passed on only when the chosen time differs from the group's current remaining
          // time. If it is unchanged, nothing is called and the dialog stays open. The listener
          // gets the dialog and decides when to dismiss it.
          if (MODEL.getCurrentGroup().getRemainTime() != aTime) {
            customListener.onSaveTime(fDialog, aLastExpiry, aTime);
          }
        } else {
          // With no listener set, saving just closes the dialog.
          fDialog.dismiss();
        }
      }

      @Override
      public void onClickDown() {
        Helper.gaClick(R.string.ga_cat_mainTimer, R.string.ga_lbl_minus);
      }

      @Override
      public void onClickCancel() {
        Helper.gaClick(R.string.ga_cat_mainTimer, R.string.ga_lbl_cancel);
      }
    });
  }
  
  /**
   * 타이머가 10분 이하로 남았을때 버튼 깜빡임 애니메이션
   */
  public void startAlertAnimation() {

    // updateBackground() calls this every second. The guard keeps a running blink from restarting.
    if (!fAlertAnim.isRunning()) {
      // 600 ms with REVERSE fades 1.0 to 0.6 and back, so one full blink takes 1.2 s and repeats
      // until stopped.
      fAlertAnim.setDuration(600);
      fAlertAnim.setRepeatCount(ObjectAnimator.INFINITE);
      fAlertAnim.setRepeatMode(ObjectAnimator.REVERSE);
      fAlertAnim.start();
    }
  }

  /**
   * 애니메이션 중단 요청 처리
   */
  public void stopAlertAnimation() {
    // Rewinds to the start value 1.0 before cancelling. setAlpha then makes sure the button is
    // fully opaque even if the animation never ran.
    fAlertAnim.setCurrentPlayTime(0);
    fAlertAnim.cancel();
    fContainer.setAlpha(1.0f);
  }

  /**
   * 버튼 상태를 모델 상태에 맞춰 최신화 시킴
   */
  public void updateTime() {
    Group group = MODEL.getCurrentGroup();
    if (group != null) {

      // The server's expired flag wins over the local clock. Zero is shown and no repost is made,
      // so the one-second loop stops here.
      if (group.isExpiredOnServer()) {
        group.setRemainTime(0);
        fTimeBombText.setText(getTimeString(0));
        fContainer.setSelected(false);
      } else if (Helper.isInfiniteTime(group)) {
        fTimeBombText.setText(context.getString(R.string.com_always));
        fContainer.setSelected(true);
      } else {
        fContainer.setSelected(false);
        // Clamped so a past expiry shows 0, not a negative time. For example, an expiry 5,000 ms
        // ahead gives remainTime 5000 and another update in 1 s.
        long remainTime = Math.max(0, group.getExpiry() - System.currentTimeMillis());
        group.setRemainTime(remainTime);
        fTimeBombText.setText(getTimeString(remainTime));

        // 제로가 아니면 1초후 재 업데이트
        if (remainTime > 0) {
          // The loop continues only while time remains. At zero it syncs once instead of
          // reposting. A call from outside the loop replaces the pending update, so one loop runs.
          Helper.HANDLER.removeCallbacks(fTimeUpdater);
          Helper.HANDLER.postDelayed(fTimeUpdater, 1000);
        } else {
          // 제로이면 동기화 후 타임 정보 요청
          Helper.BROWN.sync();
        }
      }

      // 배경 아이콘 업데이트 처리
      updateBackground(group);
    }
  }

  /**
   * 남은 시간에 따라 배경 이미지 변경해줌
   * 
   * @param aGroup
   */
  protected void updateBackground(Group aGroup) {
    // 10분 이하 깜빡임 처리 (무제한 타이머 모드 제외)
    if (!Helper.isInfiniteTime(aGroup) && aGroup.getRemainTime() <= 10 * 60 * 1000) {
      // Expiry -1 marks the unlimited timer. Otherwise the button blinks at 600,000 ms (10
      // minutes) or less, zero included.
      startAlertAnimation();
    } else {
      stopAlertAnimation();
    }

    if (Helper.isInfiniteTime(aGroup)) { // 무제한타이머
      this.fContainer.setBackgroundResource(R.drawable.wru_map_img_timebg03);
    } else if (aGroup.getRemainTime() < (30 * 60 * 1000)) { // 0 ~ 29분
      this.fContainer.setBackgroundResource(R.drawable.wru_map_img_timebg02);
    } else { // 30이상
      this.fContainer.setBackgroundResource(R.drawable.wru_map_img_timebg01);
    }
  }

  /**
   * 남은 시간 텍스트 표시
   * 
   * @param millisUntilFinished
   * @return
   */
  public String getTimeString(long millisUntilFinished) {
    return Helper.getRemainHourString(millisUntilFinished) + ":" + Helper.getRemainMinuteString(millisUntilFinished)
        + ":" + Helper.getRemainSecondString(millisUntilFinished);
  }

  /**
   * Receives the dialog so the implementer can dismiss it once the save is handled.
   */
  public interface TimeBombListener {

    public void onSaveTime(DialogInterface aDialog, long aLastExpiry, long aRemainTime);
  }

}
