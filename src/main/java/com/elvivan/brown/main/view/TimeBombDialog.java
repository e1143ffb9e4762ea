/*
 * Shows a dimmed, translucent dialog holding a TimeBomb time picker and forwards the picker's
 * button events to a single TimeBombDialogListener. onCreate styles the window, inflates the
 * layout, then builds and wires the picker; show resets the picker each time the dialog opens, and
 * dismissal destroys it. A listener must be set through addEventListener before any picker button
 * is pressed, because each relay calls it without a null check.
 */
package com.elvivan.brown.main.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvivan.brown.common.BaseDialog;
import com.elvivan.brown.common.TimeBomb;
import com.linecorp.inhouse.linewru.R;

/**
 * 타임버튼에 의해 오픈되는 타이머 설정 레이어
 *
 * @Class Name : TimeBombDialog
 */
public class TimeBombDialog extends BaseDialog {

  private TimeBomb fTimeBombView;

  private TextView fHourTextView;
  private TextView fMinuteTextView;
  private TextView fSecondTextView;

  private TimeBombDialogListener customListener;

  private long fLastRemainTime = 0;
  private long ONE_HOUR = 1 * 60 * 60 * 1000; // 1시간으로 지정

  public TimeBombDialog(Context context) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
  }

  public TimeBombDialog(Context context, String aTitle, View.OnClickListener singleClickListener) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
  }

  public TimeBombDialog(Context context, String aTitle, String aContent, View.OnClickListener leftClickListener,
      View.OnClickListener rightClickListener) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
  }

  public void addEventListener(TimeBombDialogListener lst) {
    customListener = lst;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Dim 처리
    WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
    lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    lpWindow.dimAmount = 0.8f;
    // Replaces the window attributes with fresh params that dim everything behind the dialog by
    // 0.8. This runs before the animation style is set below, so that style lands on the new
    // params.
    getWindow().setAttributes(lpWindow);

    // 다이얼로그 애니메이션 지정
    getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;

    // The layout must be in place before setView, because the picker is built from a view looked
    // up in it.
    setContentView(R.layout.main_time_bomb_layer);

    // UI 설정
    setView();

    // 이벤트 등록
    addEvent();
  }

  @Override
  public void show() {
    // super.show() runs first because the first show triggers onCreate, which is what creates
    // fTimeBombView; calling init before it would hit null.
    super.show();

    // 시간 초기화
    fTimeBombView.init();
  }

  /**
   * 기초 UI 설정
   */
  private void setView() {
    this.fTimeBombView = new TimeBomb(findViewById(R.id.timebomb_container), getContext());

  }

  /**
   * UI 이벤트 등록
   */
  private void addEvent() {

    // 시간 새로 선택 처리
    fTimeBombView.addEventListener(new TimeBomb.TimeBombControllerListener() {
      @Override
      public void onClickUp() {
        customListener.onClickUp();
      }

      @Override
      public void onChangeTime() {

      }

      @Override
      public void onSwitchClick(boolean isChecked) {
        customListener.onClickSwitch(isChecked);
      }

      @Override
      public void onClickSaveTime(long aLastExpiry, long aTime) {
        // Saving does not close the dialog here; the receiving listener decides whether and when
        // to dismiss it.
        customListener.onClickSaveTime(aLastExpiry, aTime);
      }

      @Override
      public void onClickDown() {
        customListener.onClickDown();
      }

      @Override
      public void onClickCancel() {
        customListener.onClickCancel();
        // Cancel is reported to the listener before the dialog closes itself.
        TimeBombDialog.this.dismiss();
      }
    });
  }

  @Override
  public void onDismiss() {
    super.onDismiss();

    // fTimeBombView exists only after onCreate has run, hence the check.
    if (fTimeBombView != null) {
      fTimeBombView.destroy();
    }
  }

  public interface TimeBombDialogListener {

    public void onClickUp();

    public void onClickSwitch(boolean isChecked);

    public void onClickSaveTime(long aLastExpiry, long aTime);

    public void onClickDown();

    public void onClickCancel();
  }

}
