/*
 * Runs a settings screen with one toggle backed by the "autoLock" preference in the Brown
 * singleton. setView binds the toggle and loads the saved state before addEvent attaches the click
 * handler. On each tap the handler logs an on or off analytics click and writes the toggle's new
 * state back to the preference.
 */
package com.elvivan.brown.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.elvivan.brown.Brown;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

public class AutoLockActivity extends BaseActivity {
	private Brown BROWN = Brown.getInstance();
	private ToggleButton fToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prevent_auto_lock_activity);
		setView();
		addEvent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Helper.gaScreen(R.string.ga_scr_set_preventAutoLock);
	}

	private void setView() {

		fToggle = (ToggleButton) findViewById(R.id.toggle);

		// A preference that was never written reads as false, so the toggle starts unchecked.
		fToggle.setChecked(BROWN.getPreference("autoLock", false));
	}

	@Override
	protected void addEvent() {
		super.addEvent();
		
		fToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A ToggleButton flips its state before onClick runs, so isChecked already reports
				// the value the user just chose.
				if(fToggle.isChecked()) {
					Helper.gaClick(R.string.ga_cat_settingAutoLock, R.string.ga_lbl_on);
				} else {
					Helper.gaClick(R.string.ga_cat_settingAutoLock, R.string.ga_lbl_off);
				}
				BROWN.setPreference("autoLock", fToggle.isChecked());			
			}
		});
	}

}
