/*
 * Runs the account deletion screen, where a single button leads to a confirmation dialog.
 * Confirming calls Task.unregister. Only when that call returns a result are the local preferences
 * deleted, the selected group reset and the user logged out, in that order. An unregister error is
 * shown as a toast and leaves all local state untouched. The tap, the confirm and the cancel each
 * log their own analytics click.
 */
package com.elvivan.brown.setting;

import android.os.Bundle;
import android.view.View;

import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.ConfirmListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

public class DeleteAccountActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_account_activity);
		addEvent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Helper.gaScreen(R.string.ga_scr_set_deleteAccount);
	}

	@Override
	protected void addEvent() {
		super.addEvent();
		findViewById(R.id.delete_account_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_settingDeleteAccount, R.string.ga_lbl_delete);
				
				Helper.confirm(DeleteAccountActivity.this,
						DeleteAccountActivity.this.getString(R.string.msg_del_confirm),
						DeleteAccountActivity.this.getString(R.string.menu_delaccount), new ConfirmListener() {
							@Override
							public void onConfirm() {
								Helper.gaClick(R.string.ga_cat_settingDeleteAccount, R.string.ga_lbl_deleteConfirm);
								Task.unregister(new AsyncListener<Boolean>() {

									@Override
									public void onResult(Boolean result) {
										// The Boolean result is not inspected; any onResult clears
										// the local state.
										Helper.BROWN.deletePreferences();
										// -1 means no group is selected
										Model.getInstance().setCurrentGroupId(-1L);
										Helper.BROWN.logout();
									}

									@Override
									public void onError(Exception exception) {
										Helper.toast(exception);
									}
								});
							}
							
							@Override
							public void onCancel() {
								Helper.gaClick(R.string.ga_cat_settingDeleteAccount, R.string.ga_lbl_deleteCancel);
								// Calling super keeps whatever cancel behaviour the base
								// ConfirmListener provides.
								super.onCancel();
							}
						});
			}
		});
	}

}
