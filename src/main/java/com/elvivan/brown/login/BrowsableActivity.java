/*
 * Logs an invitation-launch analytics event, then re-targets the incoming intent, with its data
 * and extras, to LoginActivity and starts it in a new, cleared task.
 */
package com.elvivan.brown.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

public class BrowsableActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helper.gaLaunch(R.string.ga_cat_common, R.string.ga_lbl_byInvitation);
		Intent i = getIntent();
		i.setClass(this, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
}
