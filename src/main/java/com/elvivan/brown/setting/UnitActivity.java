/*
 * Lets the user pick kilometres or miles as the distance unit, stored through Brown as the boolean
 * preference "unit_km", where true (the default) means km. Each click stores the choice at once
 * and shows the check image of the chosen row while hiding the other, so there is no separate save
 * step.
 */
package com.elvivan.brown.setting;

import android.os.Bundle;
import android.view.View;

import com.elvivan.brown.Brown;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

public class UnitActivity extends BaseActivity {

    private View fKm;
    private View fMile;
    private View fKmImage;
    private View fMileImage;
    private boolean fIsKmUnit = true;
    private Brown BROWN = Brown.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unit_activity);
        fKm = findViewById(R.id.unit_km);
        fMile = findViewById(R.id.unit_mile);
        fKmImage = findViewById(R.id.unit_km_checked);
        fMileImage = findViewById(R.id.unit_mile_checked);
        addEvent();
        // A missing preference reads as km; toggleUnitCheckedImage also writes the value back, so
        // the default becomes stored on first open.
        toggleUnitCheckedImage(BROWN.getPreference("unit_km", true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Helper.gaScreen(R.string.ga_scr_set_units);
    }

    /**
     * The preference is written before the images change. GONE on the other image ensures only one
     * check mark is ever shown.
     */
    private void toggleUnitCheckedImage(boolean isKm) {
        BROWN.setPreference("unit_km", isKm);

        if(isKm) {
            fKmImage.setVisibility(View.VISIBLE);
            fMileImage.setVisibility(View.GONE);
        } else {
            fKmImage.setVisibility(View.GONE);
            fMileImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void addEvent() {
        super.addEvent();
        fKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_settingUnits, R.string.ga_lbl_km);
                toggleUnitCheckedImage(true);
            }
        });

        fMile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_settingUnits, R.string.ga_lbl_mile);
                toggleUnitCheckedImage(false);
            }
        });
    }
}
