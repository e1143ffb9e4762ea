/*
 * Drives a countdown panel inside a container view: it reads the current group's expiry and
 * remaining time from the shared model, shows hours, minutes and seconds, and lets the user switch
 * a limit on or off and move it by one hour within 24 hours of now. When the group's stored expiry
 * is INFINITE the panel edits a duration in fRemainTime and derives fExpiryTime from it; otherwise
 * it edits the absolute fExpiryTime. Each change goes through setTimeText, which redraws, calls
 * updateView and notifies the listener, while a CountDownTimer re-renders every second until
 * destroy.
 */
package com.elvivan.brown.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

import java.text.NumberFormat;
import java.util.Calendar;

/**
 * 타이머와 관련된 뷰
 * 시간을 읽어와서 렌더링해주고, up / down 버튼을 통해 타이머 시간을 조절하는 뷰
 * 타이머 시간에 따라 up / down 버튼이 enable / disable 되기도 한다.
 *
 */
public class TimeBomb {

    /**
     * Values for fType; updateView uses them to choose between managing the save button and
     * showing or hiding the main contents.
     */
    public static final int MAIN_TIMEBOMB = 10001;
    public static final int SHARE_SETTING_TIMEBOMB = 10002;

    /**
     * INFINITE marks "no expiry" both for expiry timestamps and for remaining time.
     */
    public static final long INFINITE = -1;
    /**
     * One hour in milliseconds (3,600,000), the step applied by each up or down click.
     */
    public static final long ONE_HOUR = 1000L * 60L * 60L;
    public static final Model MODEL = Model.getInstance();
    /**
     * Selects which branch of updateView runs; the main panel is the default.
     */
    public int fType = MAIN_TIMEBOMB;

    private Context fContext;
    private View fContainer;

    // to count down the time.
    private CountDownTimer fCountDownTimer;

    // 유저가 설정한 expiry 시간. (millisecond 시간)
    private long fCurrentGroupExpiryTime;
    // 유저가 만들었거나 변경한 expiry 시간
    // -1 이면 무한대 시간을 의미
    private long fExpiryTime = 0;

    /**
     * Duration in milliseconds edited by the buttons only when the group's stored expiry is
     * INFINITE; in the other mode it is loaded but the buttons leave it alone.
     */
    private long fRemainTime;

    /**
     * Resource ids are read from this array by index, with -1 returned for a missing entry; it is
     * null until setStyle runs, which is why the constructor calls it.
     */
    private TypedArray fStyles;

    private TextView fHourTextView;
    private TextView fMinuteTextView;
    private TextView fSecondTextView;
    private ToggleButton fSwitch;

    private TextView fModifier;
    private TextView fExpiry;

    private ImageView fUpButton;
    private ImageView fDownButton;

    /**
     * A single listener; addEventListener replaces any earlier one.
     */
    private TimeBombControllerListener customListener;

    /**
     * 타이머를 생성
     *
     * @param container 타이머 위치시킬 view
     */
    public TimeBomb(View container, Context context) {
        fContext = context;
        fContainer = container;
        // Views must be found before addEvent attaches handlers to them, and styles must be loaded
        // before any render reads fStyles.
        setView();
        addEvent();
        setStyle(R.array.timebombStyle);
    }

    public void setType(int type) {
        fType = type;
    }

    public void addEventListener(TimeBombControllerListener e) {
        customListener = e;
    }

    /**
     * Call before init to change styles; later renders read from the new array.
     */
    public void setStyle(int timebombstyle) {
        Resources res = fContext.getResources();
        fStyles = res.obtainTypedArray(timebombstyle);
    }

    /**
     * 모델에서 현재 그룹의 타이머 시간을 읽어 와서 뷰를 렌더링
     */
    public void init() {
        // The stored expiry is kept apart from the edited fExpiryTime so the click handlers can
        // tell which mode they are in.
        fCurrentGroupExpiryTime = MODEL.getCurrentGroup().getExpiry();
        fExpiryTime = fCurrentGroupExpiryTime;
        fRemainTime = MODEL.getCurrentGroup().getRemainTime();
        // setChecked does not run the switch's click listener, so no default two-hour limit is
        // applied here.
        if (fExpiryTime == INFINITE) {
            toggleSwitch(false);
        } else {
            toggleSwitch(true);
        }

        // Renders the text first, then starts or stops the per-second timer according to the
        // switch.
        setTimeText();
        updateTime();
        setModifier();
        updateUpDownButton();
        if (customListener != null) {
            customListener.onChangeTime();
        }
    }

    /**
     * Every id here must exist in the container layout, since later code uses these fields without
     * null checks.
     */
    private void setView() {
        fHourTextView = (TextView) fContainer.findViewById(R.id.timebomb_hour_value);
        fMinuteTextView = (TextView) fContainer.findViewById(R.id.timebomb_minute_value);
        fSecondTextView = (TextView) fContainer.findViewById(R.id.timebomb_second_value);
        fSwitch = (ToggleButton) fContainer.findViewById(R.id.timebomb_forever_switch);
        fModifier = (TextView) fContainer.findViewById(R.id.timebomb_modifier);
        fExpiry = (TextView) fContainer.findViewById(R.id.timebomb_expiry);

        fUpButton = (ImageView) fContainer.findViewById(R.id.timebomb_up_button);
        fDownButton = (ImageView) fContainer.findViewById(R.id.timebomb_down_button);
    }

    private void addEvent() {
        // A ToggleButton flips its state before its click listener runs, so isChecked here is
        // already the new state.
        fSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (customListener != null) {
                    customListener.onSwitchClick(fSwitch.isChecked());
                }
                if (fSwitch.isChecked()) {
                    // set 을 눌렀을 때, expiry 가 무한대 expiry 인 경우 최소 expiry 시간을 2시간으로 설정
                    if (fCurrentGroupExpiryTime == INFINITE && fRemainTime == INFINITE) {
                        // Example: switching on with no stored expiry and no chosen duration gives
                        // fRemainTime 7,200,000 ms and fExpiryTime now plus that; in every other
                        // case the earlier values are kept, so turning the switch back on restores
                        // them.
                        fExpiryTime = System.currentTimeMillis() + 7200000L;
                        fRemainTime = 7200000L;
                    }
                }
                updateTime();
                setTimeText();
            }
        });

        // up / down 버튼 event 를 설정해준다.
        fUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With the switch off the time is untouched, but the text is still redrawn and the
                // listener still notified.
                if (!isInfiniteTime()) {
                    if (fCurrentGroupExpiryTime == TimeBomb.INFINITE) {
                        // Duration mode: adds an hour and clamps to 24 hours, e.g. 23.5 h becomes
                        // 24 h; updateExpiryTime then sets fExpiryTime to now plus the duration.
                        fRemainTime += TimeBomb.ONE_HOUR;
                        // 최대 24시간
                        if (fRemainTime > 86400000L) {
                            fRemainTime = 86400000L;
                        }
                        updateExpiryTime();
                    } else {
                        // Absolute mode: moves the end one hour later but never past now plus 24
                        // hours, e.g. with 23 h 30 min left the end lands exactly 24 hours from
                        // now.
                        long newExpiry = (fExpiryTime + TimeBomb.ONE_HOUR);
                        // 현재 시간으로부터 max expiry 를 벗어나는 경우 이를 제한한다.
                        if (newExpiry - System.currentTimeMillis() > 86400000L) {
                            newExpiry = (System.currentTimeMillis() + 86400000L);
                        }
                        fExpiryTime = newExpiry;
                    }
                    updateTime();
                }
                setTimeText();
                if (customListener != null) {
                    customListener.onClickUp();
                }
            }
        });

        fDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInfiniteTime()) {
                    if (fCurrentGroupExpiryTime == TimeBomb.INFINITE) {
                        // Only a duration above one hour is reduced, e.g. 3 h becomes 2 h, while
                        // exactly 1 h stays.
                        if (fRemainTime > TimeBomb.ONE_HOUR) {
                            fRemainTime -= TimeBomb.ONE_HOUR;
                        }
                        updateExpiryTime();
                    } else {
                        // Absolute mode accepts the earlier end only if it is still in the future;
                        // otherwise the click leaves fExpiryTime unchanged.
                        long newExpiry = (fExpiryTime - TimeBomb.ONE_HOUR);
                        if (newExpiry - System.currentTimeMillis() > 0) {
                            fExpiryTime = newExpiry;
                        }
                    }
                    updateTime();
                }
                setTimeText();
                if (customListener != null) {
                    customListener.onClickDown();
                }
            }

        });
        // Cancel and save buttons are optional here; without them no handler is attached.
        Button cancelButton = (Button) fContainer.findViewById(R.id.timebomb_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (customListener != null) {
                        customListener.onClickCancel();
                    }
                }
            });
        }
        Button saveButton = (Button) fContainer.findViewById(R.id.timebomb_save);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (customListener != null) {
                        // The first argument is always INFINITE; the duration comes from
                        // getRemainTimeForSave.
                        customListener.onClickSaveTime(INFINITE, getRemainTimeForSave());
                    }
                }
            });
        }
    }

    /**
     * In duration mode this keeps fExpiryTime at now plus fRemainTime, so the shown end time
     * follows the clock while the duration stays fixed; it does nothing in absolute mode or while
     * fExpiryTime is INFINITE.
     */
    public void updateExpiryTime() {
        if (fCurrentGroupExpiryTime == TimeBomb.INFINITE && fExpiryTime != TimeBomb.INFINITE) {
            fExpiryTime = System.currentTimeMillis() + fRemainTime;
        }
    }

    public long getRemainTimeForSave() {
        // With the switch off or no expiry, INFINITE is saved. Otherwise it is the chosen duration,
        // or the time left until fExpiryTime.
        if (fExpiryTime == TimeBomb.INFINITE || !fSwitch.isChecked()) {
            return TimeBomb.INFINITE;
        } else {
            if (fCurrentGroupExpiryTime == TimeBomb.INFINITE) {
                return fRemainTime;
            } else {
                // Computed at call time, so the later save is pressed, the smaller the result.
                return fExpiryTime - System.currentTimeMillis();
            }
        }
    }

    /**
     * switch 를 on / off 한다.
     *
     * @param on true 를 보내면 switch 가 on
     */
    private void toggleSwitch(boolean on) {
        // 현재 상태와 toggle 할 상태가 다른 경우에만, toggle 을 on / off 한다.
        if (fSwitch.isChecked() != on) {
            fSwitch.setChecked(on);
        }
    }

    /**
     * 1초에 한번씩 타이머 시간을 업데이트 한다.
     */
    public void updateTime() {
        // Only one timer runs at a time: a repeat call while on keeps the running one, and turning
        // off cancels and drops it so the next call starts a fresh one.
        if (fSwitch.isChecked()) {
            // 아직 타이머가 시작되지 않았다면
            if (fCountDownTimer == null) {
                // Long.MAX_VALUE means it practically never finishes. Each tick only redraws the
                // text, until the switch turns off or destroy runs.
                fCountDownTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {	// 1초에 한번씩 카운트다운을 1회씩 수행.

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Each tick runs setTimeText, so every second also reruns updateView, the
                        // arrow updates and the listener's onChangeTime.
                        setTimeText();
                    }

                    @Override
                    public void onFinish() {
                        // 우리의 카운트다운 끝을 보지 않는다.
                    }

                }.start();
            }
        } else {
            // 타이머가 시작되어있다면
            if (fCountDownTimer != null) {
                // 타이머 중지
                fCountDownTimer.cancel();
                fCountDownTimer = null;
            }
        }
    }

    /**
     * 시간 남은 범위에 따라 up / down 버튼을 enable / disable 시킨다.
     */
    private void updateUpDownButton() {
        // Only the arrow images change; the click handlers still run while an arrow looks disabled
        // and apply their own limits.
        if (isInfiniteTime()) {
            enableUpButton(false);
            enableDownButton(false);
        } else {
            if (fCurrentGroupExpiryTime == TimeBomb.INFINITE) {
                // Duration mode: down is disabled at or below one hour, matching the handler that
                // only subtracts from more than an hour, and up is enabled below 24 hours.
                if (fRemainTime <= TimeBomb.ONE_HOUR) {
                    enableDownButton(false);
                } else {
                    enableDownButton(true);
                }

                if (fRemainTime < 86400000L) {
                    enableUpButton(true);
                } else {
                    enableUpButton(false);
                }
            } else {
                // The 100 ms slack means an end set to now plus 24 hours still counts as at the
                // cap when checked up to 100 ms later, so up shows disabled right after a clamped
                // click.
                if ((fExpiryTime + 100) - System.currentTimeMillis() >= 86400000L) {
                    enableUpButton(false);
                } else {
                    enableUpButton(true);
                }
                // Down is enabled only while the end is more than an hour away, the same test the
                // down handler applies.
                if (fExpiryTime - TimeBomb.ONE_HOUR - System.currentTimeMillis() > 0) {
                    enableDownButton(true);
                } else {
                    enableDownButton(false);
                }
            }
        }
    }

    /**
     * Enabled uses style index 6 and disabled index 5; enableDownButton uses 8 and 7 the same way.
     */
    private void enableUpButton(boolean enable) {
        if (enable) {
            fUpButton.setImageResource(fStyles.getResourceId(6, -1));
        } else {
            fUpButton.setImageResource(fStyles.getResourceId(5, -1));
        }
    }

    private void enableDownButton(boolean enable) {
        if (enable) {
            fDownButton.setImageResource(fStyles.getResourceId(8, -1));
        } else {
            fDownButton.setImageResource(fStyles.getResourceId(7, -1));
        }
    }

    /**
     * Main mode: save is enabled when the switch is on and the group has no stored expiry, when
     * the switch is off and it has one, or when the switch is on and fExpiryTime differs from the
     * stored expiry; e.g. stored expiry set, switch on and unchanged leaves it disabled.
     */
    private void updateView() {
        long rawExpiry = MODEL.getCurrentGroup().getExpiry();
        if (fType == MAIN_TIMEBOMB) {
            Button save = (Button) fContainer.findViewById(R.id.timebomb_save);
            boolean isSavable;
            if (rawExpiry == INFINITE) { // 처음부터 아직 Expiry가 설정되지 않은 경우
                if (fSwitch.isChecked()) {
                    isSavable = true;
                } else {
                    isSavable = false;
                }
            } else {
                if (fSwitch.isChecked()) {
                    isSavable = false;
                } else {
                    isSavable = true;
                }
            }
            if (isSavable) {
                save.setEnabled(true);
                save.setTextAppearance(fContext, fStyles.getResourceId(0, -1));
            } else {
                if (!fSwitch.isChecked() && rawExpiry == INFINITE) {
                    save.setEnabled(false);
                    save.setTextAppearance(fContext, fStyles.getResourceId(1, -1));
                } else if (fSwitch.isChecked() && rawExpiry != fExpiryTime) {
                    save.setEnabled(true);
                    save.setTextAppearance(fContext, fStyles.getResourceId(0, -1));
                } else {
                    save.setEnabled(false);
                    save.setTextAppearance(fContext, fStyles.getResourceId(1, -1));
                }
            }
        } // end of if(fType == MAIN_TIMEBOMB)
        else if (fType == SHARE_SETTING_TIMEBOMB) {
            // Share mode hides the main contents while the switch is off and swaps the explanatory
            // text.
            View v = fContainer.findViewById(R.id.timebome_main_contents);
            TextView bottomExplainText = (TextView) fContainer.findViewById(R.id.bottom_explain_text);
            if (!fSwitch.isChecked()) {
                v.setVisibility(View.GONE);
                bottomExplainText.setText(fContext.getString(R.string.sh_set_tm));
            } else {
                v.setVisibility(View.VISIBLE);
                bottomExplainText.setText(fContext.getString(R.string.tb_end_msg));
            }
        }
        // Runs in both modes, so every render also refreshes the arrows.
        updateUpDownButton();
    }

    /**
     * 시간을 표현하는 텍스트를 보여준다.
     */
    private void setTimeText() {
        String hour = "00";
        String minute = "00";
        String second = "00";
        long remainTimeMilliseconds;

        // Absolute mode counts down to fExpiryTime; duration mode replaces it with the fixed
        // fRemainTime, so those digits do not tick and only the end time shown below moves.
        remainTimeMilliseconds = fExpiryTime - System.currentTimeMillis();
        if (fCurrentGroupExpiryTime == TimeBomb.INFINITE) {
            remainTimeMilliseconds = fRemainTime;
            updateExpiryTime();
        }
        // A past or INFINITE expiry shows 00:00:00.
        if (fExpiryTime != TimeBomb.INFINITE && remainTimeMilliseconds > 0) {
            hour = Helper.getRemainHourString(remainTimeMilliseconds);
            minute = Helper.getRemainMinuteString(remainTimeMilliseconds);
            second = Helper.getRemainSecondString(remainTimeMilliseconds);
        }

        // 무한대 시간인 경우와 그렇지 않은 경우에 시간 텍스트의 스타일을 다르게 표현한다.
        if (!isInfiniteTime()) {
            fHourTextView.setTextAppearance(fContext, fStyles.getResourceId(2, -1));
        } else {
            fHourTextView.setTextAppearance(fContext, fStyles.getResourceId(9, -1));
        }

        fHourTextView.setText(hour);
        fMinuteTextView.setText(minute);
        fSecondTextView.setText(second);
        // API level 16 and older get the light sans-serif typeface on the three number fields;
        // newer versions keep the layout's.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            fHourTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            fSecondTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            fMinuteTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }

        // application context 를 얻어온다.
        Context applicationContext = Helper.BROWN.getApplication();
        // 실제 타임밤이 적용되어 있는 상황에서
        if (fExpiryTime == TimeBomb.INFINITE || !fSwitch.isChecked()) {
            // 설정되지 않은 상황
            fExpiry.setTextAppearance(applicationContext, fStyles.getResourceId(3, -1));
            fExpiry.setText("");
        } else {
            // 설정된 상황
            fExpiry.setTextAppearance(applicationContext, fStyles.getResourceId(4, -1));
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(fExpiryTime);
            // Calendar.HOUR runs 0 to 11, so an end at 14:05 renders with the PM string and 02:05,
            // and noon shows as 00.
            int hour12 = c.get(Calendar.HOUR);
            String amPm = "";
            if (c.get(Calendar.AM_PM) == Calendar.AM) {
                amPm = applicationContext.getString(R.string.tm_am);
            } else {
                amPm = applicationContext.getString(R.string.tm_pm);
            }
            // Pads to at least two digits, e.g. 7 becomes 07, using the default locale's digits.
            NumberFormat numFormat = NumberFormat.getIntegerInstance();
            numFormat.setMinimumIntegerDigits(2);
            String strHour = numFormat.format(hour12);
            String strMinute = numFormat.format(c.get(Calendar.MINUTE));
            fExpiry.setText(Helper.toString(R.string.tm_to, amPm, strHour + ":" + strMinute));
        }
        // updateView and the listener run on every render, including each timer tick.
        updateView();
        if (customListener != null) {
            customListener.onChangeTime();
        }
    }

    /**
     * 무한대 expiry 인지 체크한다.
     *
     * @return true 를 반환하면, 무한대 expiry 이다.
     */
    public boolean isInfiniteTime() {
        // Depends only on the switch, not on fExpiryTime; an on switch with an INFINITE
        // fExpiryTime still counts as finite here.
        return !fSwitch.isChecked();
    }

    /**
     * toggle 이 켜져 있는지 확인한다.
     *
     * @return true 를 반환하면, toggle 이 켜져 있는 경우이다
     */
    public boolean isChecked() {
        return fSwitch.isChecked();
    }

    /**
     * timebomb의 하단에 마지막으로 변경한 유저의 이름을 표시
     */
    public void setModifier() {
        Context applicationContext = Helper.BROWN.getApplication();
        Group g = MODEL.getCurrentGroup();
        User lastModifiedUser = MODEL.getUser(g.getLastModifiedUserId());
        // Falls back to the unknown label when the last modifier is not found or is no longer a
        // member of the group.
        if (lastModifiedUser != null && lastModifiedUser.isMemberOfGroup(g.getGroupId())) {
            String modifier = lastModifiedUser.getName().toString();
            fModifier.setText(applicationContext.getString(R.string.tb_last_mod, modifier));
        } else {
            fModifier.setText(applicationContext.getString(R.string.tb_last_mod, applicationContext.getString(R.string.com_unknown)));
        }
    }

    /**
     * In duration mode this value follows the clock, since each render resets it to now plus the
     * duration.
     */
    public long getExpiry() {
        return fExpiryTime;
    }

    /**
     * countdown timer 를 해제한다.
     */
    public void destroy() {
        // Call when the panel is discarded, because the per-second timer does not end by itself.
        if (fCountDownTimer != null) {
            fCountDownTimer.cancel();
            fCountDownTimer = null;
        }
    }

    /**
     * onChangeTime fires on every render, including each timer tick, so its handler should stay
     * light.
     */
    public interface TimeBombControllerListener {
        public void onChangeTime();

        public void onClickCancel();

        public void onClickUp();

        public void onClickDown();

        /**
         * newRemainTime is INFINITE for no limit, or otherwise a duration in milliseconds.
         */
        public void onClickSaveTime(long expiry, long newRemainTime);

        /**
         * Called before the default two hours are applied and before the re-render, with the
         * already flipped state.
         */
        public void onSwitchClick(boolean isChecked);
    }
}
