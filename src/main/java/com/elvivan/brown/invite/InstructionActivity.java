/*
 * Shows the invitation instructions and reports the screen through Helper.gaScreen on each start.
 * When confirm is tapped, it reports the click and closes with RESULT_FIRST_USER and an empty
 * intent, for the activity that started it for a result.
 */
package com.elvivan.brown.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

public class InstructionActivity extends BaseActivity {

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.invitation_instruction_activity);
    // Wiring runs after setContentView, so confirm_button already exists.
    addEvent();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Helper.gaScreen(R.string.ga_scr_instruction);
  }

  @Override
  protected void addEvent() {
    super.addEvent();

    findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View view) {
        Helper.gaClick(R.string.ga_cat_instruction, R.string.ga_lbl_done);
        Intent intent = new Intent();
        setResult(RESULT_FIRST_USER, intent);
        finish();
      }
    });
  }
}
