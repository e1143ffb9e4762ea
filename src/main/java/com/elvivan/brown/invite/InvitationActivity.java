/*
 * Shows an invitation fetched by its key and reports the user's choice back to the caller through
 * setResult. load fetches the invitation with its members. If the current user is already a
 * member, the screen closes at once; a failed fetch swaps in the error page; otherwise initView
 * builds the invitation page and loadImage fills in the host. Every exit goes through result,
 * which packs the invitation and any pending invitation with a code: 100 accept, -100 already
 * joined, -300 backed out, -400 invalid, -500 declined.
 */
package com.elvivan.brown.invite;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.RoundImageView;
import com.elvivan.brown.model.Invitation;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InvitationActivity extends BaseActivity {
  private String fInviteKey;
  private HeaderView fHeaderView;
  private View fAcceptView;
  private Invitation fInvitation;
  /**
   * Comes from the caller and is echoed back in every result intent when present.
   */
  private Invitation fPendingInvitation;
  private ArrayList<User> fMembers;
  /**
   * An optional host handed in by the caller; when it is set, loadImage shows it without a user
   * lookup.
   */
  private User fUser;

  protected static final int INVITATION_INSTRUCTION_CONFIRM = 121;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    fInviteKey = intent.getStringExtra("inviteKey");
    fUser = (User) intent.getSerializableExtra("user");
    fPendingInvitation = (Invitation) intent.getSerializableExtra("pendingInvitation");

    // Only a toast is shown; load still runs with the null key.
    if (fInviteKey == null) {
      // invite error
      Helper.toast("inviteKey error!");
    }
    load();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Helper.gaScreen(R.string.ga_scr_inv);
  }

  private void setView() {
    fAcceptView = findViewById(R.id.button_ok);
    fHeaderView = (HeaderView) findViewById(R.id.header);
  }

  public void load() {
    // The progress layer stays up until a path ends it: the already-joined and error branches
    // here, or loadImage once the host is shown.
    showProgressLayer();
    Task.getInvitationWithMembers(fInviteKey, new AsyncListener<Serializable[]>() {

      @Override
      public void onResult(final Serializable[] result) {
        fInvitation = (Invitation) result[0];
        User currentUser = Helper.MODEL.getCurrentUser();
        ArrayList<User> members = (ArrayList<User>) result[1];

        // Membership is matched by user id against the current user from the shared model.
        boolean hasJoinedAlready = false;
        for (User member : members) {
          if (member.getUserId().equals(currentUser.getUserId())) {
            hasJoinedAlready = true;
            break;
          }
        }

        if(hasJoinedAlready) {
          // Reports -100 with the fetched invitation, then closes without building any page.
          result(-100); //Accepted already
          hideProgressLayer();
          finish();
        } else {
          initView(fInvitation, members);
        }
      }

      @Override
      public void onError(final Exception exception) {
        hideProgressLayer();
        handleException(exception);
      }
    });
  }

  private void handleException(final Exception exception) {
    // Only onResult sets fInvitation, so on this path the result intent carries a null invitation.
    result(-400); //invalid

    initErrorView();
  }

  private void initErrorView() {
    setContentView(R.layout.invitation_activity);
    openInvalidationView();
    addErrorPageEvent();
    Model.getInstance().setCurrentGroupId(-1L);
  }

  private void initView(final Invitation invitation,
    final ArrayList<User> members) {
    fMembers = members;
    // The layout is set first, then setView, then addEvent, whose listeners use the fHeaderView
    // and fAcceptView that setView finds.
    setContentView(R.layout.invitation_activity);
    setView();
    addEvent();

    openInvitationView();
    loadImage(invitation.getRequestUserId());

    ((TextView) findViewById(R.id.member_count_text)).setText(
      getResources().getQuantityString(R.plurals.inv_cntmsg_plural, members.size(),
        String.valueOf(members.size())));

    LinearLayout container = (LinearLayout) findViewById(R.id.group_users_container);

    // Shows at most five avatars, plus a more icon when there are more members. With 8 members the
    // text counts 8, and the row holds 5 avatars and the icon.
    for (int i = 0; i < Math.min(5, members.size()); i++) {
      RoundImageView roundImageView =
        new RoundImageView(InvitationActivity.this);
      roundImageView.setLoadingImageResource(R.drawable.wru_map_img_noimg01);
      LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(Helper.dp(30.0F), Helper.dp(30.0F));

      layoutParams.setMargins(Helper.dp(5.5f), 0, 0, 0);
      roundImageView.setLayoutParams(layoutParams);
      roundImageView.setUrl(members.get(i).getImageUrl());
      container.addView(roundImageView);
    }

    if (members.size() > 5) {
      ImageView view = new ImageView(InvitationActivity.this);
      LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(Helper.dp(30.0F), Helper.dp(30.0F));
      layoutParams.setMargins(Helper.dp(6.5f), 0, 0, 0);
      view.setLayoutParams(layoutParams);
      view.setImageResource(R.drawable.invite_user_more_button);
      container.addView(view);
    }
  }

  private void insertHost(final User host) {
    RoundImageView inviteUserImage = (RoundImageView) findViewById(R.id.invite_user_image);

    String userName;
    if(host != null) {
      inviteUserImage.setUrl(host.getImageUrl());
      userName = host.getName().toString();
    } else {
      inviteUserImage.setUrl(null);
      userName = getString(R.string.com_unknown);
    }

    // Only the last occurrence of the name gets the highlight style. If the name is not found in
    // the message, no span is set.
    String fullString = getString(R.string.inv_msg_mlfs, userName);
    SpannableString ss = new SpannableString(fullString);
    int idx = fullString.lastIndexOf(userName);
    if(idx != -1) {
      ss.setSpan(new TextAppearanceSpan(
        Helper.BROWN.getApplication(), R.style.text_bridge_name), idx, idx + userName.length(), 0);
    }

    ((TextView) findViewById(R.id.user_name)).setText(ss);
  }

  private void loadImage(final String userId) {
    // A host passed in the intent wins over userId, which then goes unused, and no lookup is made.
    if(fUser != null) {
      RoundImageView inviteUserImage = (RoundImageView) findViewById(R.id.invite_user_image);
      inviteUserImage.setUrl(fUser.getImageUrl());
      insertHost(fUser);
      hideProgressLayer();
      return;
    }

    Task.getUsers(Collections.singletonList(userId), new AsyncListener<List<User>>() {

      @Override
      public void onResult(final List<User> result) {
        hideProgressLayer();

        // A null or empty lookup, like an error, shows the unknown-user label with a null image
        // URL.
        if (result == null || result.size() == 0) {
          insertHost(null);
          return;
        }

        User user = result.get(0);
        insertHost(user);
      }

      @Override
      public void onError(final Exception exception) {
        hideProgressLayer();
        insertHost(null);
      }
    });
  }

  private void openInvalidationView() {
    findViewById(R.id.validate_container).setVisibility(View.GONE);
    findViewById(R.id.invalidate_container).setVisibility(View.VISIBLE);
    // The error page hides the header close button; its header right button and OK button both
    // report -400.
    findViewById(R.id.header_left_close).setVisibility(View.GONE);
  }

  private void openInvitationView() {
    findViewById(R.id.validate_container).setVisibility(View.VISIBLE);
    findViewById(R.id.invalidate_container).setVisibility(View.GONE);
  }

  protected void addErrorPageEvent() {
    findViewById(R.id.errorpage_ok_button).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View view) {
        result(-400); //invalid
        finish();
      }
    });

    findViewById(R.id.header_right_button).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View view) {
        result(-400);
        finish();
      }
    });
  }

  @Override
  protected void addEvent() {
    // Routes to onBackPressed, which reports -300 because the invitation container is visible.
    fHeaderView.getRightButton().setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View view) {
        onBackPressed();
      }
    });

    fAcceptView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View view) {
        Helper.gaClick(R.string.ga_cat_invitation, R.string.ga_lbl_accept);

        result(100); //accept
        finish();
      }
    });

    findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View view) {
        Helper.gaClick(R.string.ga_cat_invitation, R.string.ga_lbl_decline);

        result(-500); // cancel
        finish();
      }
    });

    findViewById(R.id.instruction_check_container).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View view) {
        Helper.gaClick(R.string.ga_cat_invitation, R.string.ga_lbl_instruction);
        Intent intent = new Intent(InvitationActivity.this, InstructionActivity.class);
        // The instruction screen returns RESULT_FIRST_USER, and onActivityResult passes it
        // straight to the base class.
        startActivityForResult(intent, INVITATION_INSTRUCTION_CONFIRM);
      }
    });

    findViewById(R.id.group_users_container).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View view) {
        Helper.gaClick(R.string.ga_cat_invitation, R.string.ga_lbl_members);
        Intent intent = new Intent();
        // Members go to the list screen as a JSON string under the users extra.
        intent.putExtra("users", Helper.GSON.toJson(fMembers));
        intent.setClass(InvitationActivity.this, MemberListActivity.class);
        startActivity(intent);
      }
    });
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
                                  final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Each call replaces the pending result, so the caller gets the last code set before finish.
   */
  private void result(final int result) {
    Intent intent = new Intent();
    intent.putExtra("invitation", fInvitation);

    if (fPendingInvitation != null) {
      intent.putExtra("pendingInvitation", fPendingInvitation);
    }

    setResult(result, intent);
  }

  @Override
  public void onBackPressed() {
    // Only the invitation page sets -300; on the error page, the -400 set by handleException
    // stays.
    if (findViewById(R.id.validate_container).getVisibility() == View.VISIBLE) {
      result(-300); //cancel
    }
    super.onBackPressed();
  }
}
