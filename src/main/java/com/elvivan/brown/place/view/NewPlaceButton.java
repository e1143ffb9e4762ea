package com.elvivan.brown.place.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivan.brown.Brown;
import com.linecorp.inhouse.linewru.R;

/**
 * NewPlaceButton 에 대한 ui 및 이벤트를 담당하는 클래스 입니다.
 *
 */
public class NewPlaceButton extends RelativeLayout {
    public final static Brown BROWN = Brown.getInstance();

    // 반경 수치값 (단위는 미터)
    private int fMeter;
    // 반경 문자열 (10km 등)
    private String fText;
    // 거리 텍스트 뷰
    private TextView fButtonText;
    // 선택 상태
    private boolean isSelected = true;
    // prev pressed state
    private boolean bIsPressed = false;
    // 클릭시 발송할 GA 로그 문자열
    private String fGALabel;
    // 눌려지지 않았을 때의 이미지 resId
    private int normalRes;
    // 눌려졌을 때의 이미지 resId
    private int pressedRes;

    /**
     * This constructor skips initView, so no label, size or background resources are set.
     */
    public NewPlaceButton(Context context) {
        super(context);
    }

    public NewPlaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public NewPlaceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    public int getMeter() {
        return fMeter;
    }

    public String getText() {
        return fText;
    }

    public static String meterToString(int meter) {
        // Kilometres are truncated by integer division: 800 gives "800m" and 1500 gives "1km".
        return meter < 1000 ? meter + "m" : meter / 1000 + "km";
    }

    private void initView(AttributeSet attrs) {
        // 초기에 입력한 attr등록
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.NewPlaceButton);
        // A missing resource gives -1.
        setResource(ta.getResourceId(R.styleable.NewPlaceButton_npb0Normal, -1), ta.getResourceId(R.styleable.NewPlaceButton_npb1Pressed, -1));

        fButtonText = new TextView(getContext());
        // The text mirrors the parent's pressed state, and it is not clickable, so touches reach
        // the layout.
        fButtonText.setDuplicateParentStateEnabled(true);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);
        fButtonText.setLayoutParams(layoutParams);
        fButtonText.setClickable(false);

        // GA 에서 사용할 레이블 값 설정
        fGALabel = ta.getString(R.styleable.NewPlaceButton_npb5GaLabel);

        fMeter = ta.getInt(R.styleable.NewPlaceButton_npb2Meter, 1);

        // Setting 의 단위 값에 따라 Text 를 다르게 표시한다.
        if (BROWN.getPreference("unit_km", true)) {
            fText = meterToString(fMeter);
        } else {
            // A feet value takes precedence. Without one, the mile value is shown as a float, for
            // example "0.5mi".
            int ft = ta.getInt(R.styleable.NewPlaceButton_npb3Feet, -1);
            if (ft == -1) {
                float mile = ta.getFloat(R.styleable.NewPlaceButton_npb4Mile, -1);
                fText = mile + "mi";
            } else {
                fText = ft + "ft";
            }
        }
        ta.recycle();
        fButtonText.setText(fText);

        addView(fButtonText);

        setClickable(true);

        selectButton(false);
    }

    /**
     * This is not called from the constructors. The owner must call it to get the press effect.
     */
    public void addEvent() {
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // not selected 인 상태에서 눌러지면 효과를 보여준다.
                if (!isSelected) {
                    // The listener runs before the view's own touch handling, so isPressed
                    // reflects the state left by the previous event; down presses, and up or
                    // cancel releases.
                    int action = event.getActionMasked();
                    boolean pressed = action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && isPressed());
                    // Button 의 눌림상태에 따라 ui 변경
                    if (bIsPressed != pressed) {
                        if (pressed) {
                            // 텍스트 스타일 변경
                            fButtonText.setTextAppearance(getContext(), R.style.text_place_dist_pressed);
                            // 배경 이미지 변경
                            setBackgroundResource(pressedRes);
                        } else {
                            // 텍스트 스타일 변경
                            fButtonText.setTextAppearance(getContext(), R.style.text_place_dist);
                            // 배경 이미지 변경
                            setBackgroundResource(normalRes);
                        }
                        bIsPressed = pressed;
                    }
                }
                // Returning false lets the default handling set the pressed state and deliver
                // clicks.
                return false;
            }
        });
    }

    /**
     * 버튼의 선택 상태를 강제로 설정한다.
     */
    public void selectButton(boolean isSelected) {
        // Setting the same state again does nothing, so styles and backgrounds are applied only on
        // a real change.
        if (this.isSelected != isSelected) {
            this.isSelected = isSelected;
            if (isSelected) {
                // 눌려진 상태
                // 배경 이미지 변경
                fButtonText.setTextAppearance(getContext(), R.style.text_place_dist_pressed);
                setBackgroundResource(pressedRes);
            } else {
                // 기본 상태
                // 배경 이미지 변경
                fButtonText.setTextAppearance(getContext(), R.style.text_place_dist);
                setBackgroundResource(normalRes);
            }
        }
    }

    public void setResource(int normalRes, int pressedRes) {
        this.normalRes = normalRes;
        this.pressedRes = pressedRes;
    }

    public String getGALabel() {
        return fGALabel;
    }
}
