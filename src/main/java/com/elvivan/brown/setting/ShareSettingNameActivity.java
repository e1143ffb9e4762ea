/*
 * Lets the user rename the current group. The text field starts with the group's stored name, or
 * with a name joined from the group and its users when none is stored, and that joined name is
 * also the hint. Each edit re-runs updateViews and updateTextLength, which toggle the save and
 * clear buttons and show a count capped at MAX_LENGTH. Saving copies the current group from the
 * shared Model and sends it through Task.updateGroup, then closes the screen without waiting; the
 * Model is updated only when the result arrives. A blank name is saved as null.
 */
package com.elvivan.brown.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

public class ShareSettingNameActivity extends BaseActivity {
    /**
     * Shared singleton. The current group and its users are read from it, and the updated group is
     * written back to it.
     */
    public static final Model MODEL = Model.getInstance();
    private HeaderView fHeaderView;
    private EditText fEditName;
    private View fDeleteTextButton;
    private TextView fTextLength;
    /**
     * fOldName is the name present when the screen opened and is the baseline for isNameChanged;
     * fDefaultName is the joined fallback shown as the hint.
     */
    private String fDefaultName, fOldName;
    /**
     * Only caps the number shown by updateTextLength; for example, 25 typed characters display as
     * 20/20.
     */
    public final int MAX_LENGTH = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_share_name_activity);
        // setView must run first because addEvent and updateViews read the fields it assigns.
        setView();
        addEvent();
        // Sets the initial button state, since setTextEdit called setText before the text watcher
        // was attached.
        updateViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Helper.gaScreen(R.string.ga_scr_shset_name);
    }

    private void setView() {
        fHeaderView = (HeaderView) this.findViewById(R.id.header);
        fEditName = (EditText) this.findViewById(R.id.edittext_name);
        fDeleteTextButton = this.findViewById(R.id.delete_text);
        fTextLength = (TextView) this.findViewById(R.id.edittext_length);
        setTextEdit();
    }

    /**
     * When no name is stored, fOldName falls back to the joined name, so isNameChanged compares
     * against the text the user actually sees.
     */
    private void setTextEdit() {
        fDefaultName = Helper.joinGroupName(MODEL.getCurrentGroup(), MODEL.getCurrentGroupUsers());
        fOldName = MODEL.getCurrentGroup().getName();
        if(fOldName == null) {
            fOldName = fDefaultName;
        }
        fEditName.setHint(fDefaultName);
        fEditName.setText(fOldName);
        fDeleteTextButton.setEnabled(true);
        updateTextLength();
    }

    /**
     * Edits a copy of the current group, so the Model changes only when onResult receives the
     * server's group; on failure a toast is shown and the Model is left as it was.
     */
    private void saveData(String name) {
        Group group = new Group(MODEL.getCurrentGroup());
        group.setName(name);
        Task.updateGroup(group, new AsyncListener<Group>() {

            @Override
            public void onResult(Group result) {
                MODEL.updateGroup(result);
            }

            @Override
            public void onError(Exception e) {
                Helper.toast(e);
            }
        });
    }

    private void updateTextLength() {
        // For example, 7 characters give "7/20".
        fTextLength.setText(Math.min(MAX_LENGTH, fEditName.getText().toString().length()) + "/" + MAX_LENGTH);
    }

    @Override
    protected void addEvent() {
        super.addEvent();
        final View saveButton = fHeaderView.getRightButton();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while updateViews has left the button enabled.
                if (saveButton.isEnabled()) {
                    Helper.gaClick(R.string.ga_cat_shareSettingName, R.string.ga_lbl_save);
                    String name = fEditName.getText().toString();
                    // A blank or whitespace-only entry is sent as null, so the next setTextEdit
                    // shows the joined default again.
                    if (isEmptyName(name)) {
                        name = null;
                    }
                    saveData(name);
                    // Finishes at once; the update continues in the background and its result
                    // reaches only the Model.
                    ShareSettingNameActivity.this.finish();
                }
            }
        });

        fDeleteTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_shareSettingName, R.string.ga_lbl_clear);
                // Clearing fires afterTextChanged, which enables save and disables this button.
                fEditName.setText("");
            }
        });

        fEditName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        fEditName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both run after every change, including programmatic ones such as the clear
                // button's setText.
                updateViews();
                updateTextLength();
            }
        });

    }

    /**
     * Empty text always allows saving, since it resets the name to the default. Otherwise save is
     * enabled and fully opaque only when the text differs from fOldName, and is dimmed to 0.2
     * alpha when it does not. The clear button is enabled only for non-empty text.
     */
    private void updateViews() {
        final View saveButton = fHeaderView.getRightButton();
        if (isEmptyName(fEditName.getText().toString())) {
            saveButton.setEnabled(true);
            saveButton.setAlpha(1.0F);
            fDeleteTextButton.setEnabled(false);
        } else {
            fDeleteTextButton.setEnabled(true);
            saveButton.setEnabled(isNameChanged());
            saveButton.setAlpha(isNameChanged() ? 1.0F : 0.2F);
        }
    }

    protected boolean isNameChanged() {
        // Exact comparison, so added spaces count as a change, e.g. "Team" versus "Team ".
        return !fOldName.equals(fEditName.getText().toString());
    }

    protected boolean isEmptyName(String name) {
        // Whitespace-only text counts as empty, e.g. "   " trims to length 0.
        return name == null || name.trim().length() == 0;
    }

}
