/*
 * Fills one member's card in the popup pager with photo, name, update age, distance from the
 * current user, containing place, address and battery warning, and shows or disables the
 * profile-setting and chat buttons. setData drives this from the User and the shared Model
 * singleton and chooses one of three cases: the current user's own card, a member whose location
 * can be compared, or a member whose location cannot. The card's height and background follow that
 * choice. The address text is filled in later by an asynchronous reverse geocode. Cells are
 * reused, so setData sets visibility in each branch instead of relying on layout defaults.
 */
package com.elvivan.brown.main.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.UserRoundImageView;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.Location;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.model.Status;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

import java.util.Calendar;
import java.util.List;

public class MemberPopupCell extends LinearLayout {

    /**
     * Shared Model singleton, read for the current user, group, group id and places on every
     * setData.
     */
    public static final Model MODEL = Model.getInstance();

    private TextView fAddressView;

    /**
     * Its enabled state is set per user in setData and is also what the chat touch feedback
     * checks.
     */
    private View fChatButton;
    private TextView fUserName;

    private TextView fDistanceNumberView;

    private TextView fDistanceUnitView;

    public MemberPopupCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContentView();
    }

    public MemberPopupCell(Context context) {
        super(context);
        initContentView();
    }

    private void initContentView() {
        // Inflates into this LinearLayout, so the layout's views become children of the cell
        // itself.
        inflate(getContext(), R.layout.main_member_popup_cell, this);

        fChatButton = findViewById(R.id.chatting);
        fAddressView = (TextView) findViewById(R.id.user_address);

        fDistanceNumberView = (TextView) findViewById(R.id.text_number);
        fDistanceUnitView = (TextView) findViewById(R.id.text_unit);
        fUserName = (TextView) findViewById(R.id.user_name);

        findViewById(R.id.dotted_line).setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        addEvent();
    }

    private void addEvent() {
        final TextView profileTextView = (TextView) findViewById(R.id.profile_setting_text);
        final TextView chatTextView = (TextView) findViewById(R.id.chatting_text);

        // Dims the label to 0.2 alpha while pressed and restores it on release or cancel.
        // Returning false leaves the click itself to the listener MemberPopup attaches.
        findViewById(R.id.profile_settting).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    profileTextView.setAlpha(0.2f);
                } else if (action == MotionEvent.ACTION_UP) {
                    profileTextView.setAlpha(1.0f);
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    profileTextView.setAlpha(1.0f);
                }
                return false;
            }
        });

        findViewById(R.id.chatting).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Feedback runs only when chat is enabled, so a disabled button keeps the 0.2
                // alpha from setData instead of being brightened on release.
                if (fChatButton.isEnabled()) {
                    int action = event.getAction();

                    if (action == MotionEvent.ACTION_DOWN) {
                        chatTextView.setAlpha(0.2f);
                    } else if (action == MotionEvent.ACTION_UP) {
                        chatTextView.setAlpha(1.0f);
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        chatTextView.setAlpha(1.0f);
                    }
                }
                return false;
            }
        });
    }

    public View getChatButton() {
        return fChatButton;
    }

    /**
     * The update-age text is hidden when there is no current group, the user does not share
     * location with it, or the location is missing or invalid.
     */
    public void setPassedTime(User user) {
        final Group currentGroup = MODEL.getCurrentGroup();
        TextView passedTimeText = (TextView) findViewById(R.id.user_last_update_time);

        Location location = user.getLocation();
        if (currentGroup == null || !user.isEnabledForGroup(currentGroup.getGroupId()) || location == null
                || !location.isValidLocation()) {
            passedTimeText.setVisibility(View.GONE);
            return;
        }

        long time = location.getTime();
        // A location time in the future gives a negative value, which falls into the "now" branch.
        long passedTime = System.currentTimeMillis() - time;

        Calendar cal = Calendar.getInstance();
        Calendar currentCal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        final long ONE_SECOND = 1000;
        final long ONE_MINUTE = ONE_SECOND * 60;
        final long ONE_HOUR = ONE_MINUTE * 60;
        final long ONE_DAY = ONE_HOUR * 24;

        Context context = getContext();
        Resources res = getResources();

        String ampm = cal.get(Calendar.AM_PM) == Calendar.AM ? context.getString(R.string.tm_am) : context
                .getString(R.string.tm_pm);
        // 12-hour time from Calendar.HOUR, which runs 0 to 11, so five past noon prints as 00:05
        // with the PM string.
        String time12 = String.format("%02d:%02d", cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE));
        String updateTimeText = context.getString(R.string.tm_update, ampm, time12);

        String result;
        // Buckets by elapsed time, not calendar days. For example, 90 s gives 1 min, 90 min gives
        // 1 hour, 30 h gives "yesterday" plus the update time, and 3 days gives the day count plus
        // the update time. A week or more shows the date instead.
        if (passedTime < ONE_MINUTE) {
            result = context.getString(R.string.tm_now);
        } else if (passedTime < ONE_HOUR) {
            int n = (int) Math.floor(passedTime / ONE_MINUTE);
            result = res.getQuantityString(R.plurals.tm_min_plural, n, n);
        } else if (passedTime < ONE_DAY) {
            int n = (int) Math.floor(passedTime / ONE_HOUR);
            result = res.getQuantityString(R.plurals.tm_hour_plural, n, n);
        } else if (passedTime < 2 * ONE_DAY) {
            String yesterday = context.getString(R.string.tm_yesterday);
            result = String.format("%s %s", yesterday, updateTimeText);
        } else if (passedTime < 7 * ONE_DAY) {
            int n = (int) Math.floor(passedTime / ONE_DAY);
            String dayText = res.getQuantityString(R.plurals.tm_day_plural, n, n);
            result = String.format("%s %s", dayText, updateTimeText);
        } else if (cal.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR)) {
            // Two-digit year, then month (Calendar months start at 0, hence +1), then day; the
            // year appears only when it differs from the current one.
            result = String.format("%02d.%02d.%02d %s", cal.get(Calendar.YEAR) % 100, cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DATE), updateTimeText);
        } else {
            result = String.format("%02d.%02d %s", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), updateTimeText);
        }

        if (user.getStatus() == Status.Offline) {
            // Offline users get the offline string prefixed, for example before "5 min".
            result = context.getString(R.string.stat_offline) + " " + result;
        }

        passedTimeText.setVisibility(View.VISIBLE);
        passedTimeText.setText(result);
    }

    /**
     * Switching the whole text appearance replaces the name's style for this user, so a reused
     * cell does not keep an earlier user's style.
     */
    private void setNameEnableStatus(boolean isEnable) {
        if (isEnable) {
            fUserName.setTextAppearance(getContext(), R.style.text_popup_name);
        } else {
            fUserName.setTextAppearance(getContext(), R.style.text_popup_name_disable);
        }
    };

    /**
     * Called for every page the adapter builds, including a cell reused for the same user, so it
     * overwrites state left by an earlier call.
     */
    public void setData(User user) {
        final Group currentGroup = MODEL.getCurrentGroup();

        // user photo
        UserRoundImageView photo = (UserRoundImageView) findViewById(R.id.user_photo);
        photo.setUser(user, currentGroup);

        // user name
        fUserName.setText(user.getName().toString());

        /**
         *  Condition for user. 
         */

        View distanceView = findViewById(R.id.distance_container);
        RelativeLayout profileContainer = (RelativeLayout) findViewById(R.id.profile_container);

        Location location = user.getLocation();
        // Whether the user shares location with the current group; this decides both the distance
        // case and the address text.
        Boolean isShareLocationUser = user.isEnabledForGroup(MODEL.getCurrentGroupId());

        // set time
        setPassedTime(user);

        // The card is extendHeight tall when the distance row shows, and extendHeight +
        // bottomHeight tall when it is hidden.
        int extendHeight = Helper.getDimenValue(R.dimen.c_member_popup_height, getContext());
        int addressHeight = Helper.dp(297);
        int bottomHeight = Helper.getDimenValue(R.dimen.c_member_popup_bottom_height, getContext());

        ViewGroup.LayoutParams layoutParams = profileContainer.getLayoutParams();

        // owner or standing location users
        if (MODEL.getCurrentUser().equals(user)) {
            setNameEnableStatus(true);
            profileContainer.setBackgroundResource(R.drawable.wru_map_img_popup_bg03);
            layoutParams.height = extendHeight + bottomHeight;
            distanceView.setVisibility(View.GONE);
            findViewById(R.id.profile_settting).setVisibility(View.VISIBLE);
            fChatButton.setVisibility(View.GONE);
        } else {
            findViewById(R.id.profile_settting).setVisibility(View.GONE);
            fChatButton.setVisibility(View.VISIBLE);

            Location currentUserLocation = MODEL.getCurrentUser().getLocation();

            // Distance is shown only when sharing is on and both locations are present and valid;
            // any failed check leads to the disabled-name, taller card.
            if (!(!isShareLocationUser || currentUserLocation == null || location == null
                    || !currentUserLocation.isValidLocation() || !location.isValidLocation())) {
                setNameEnableStatus(true);
                distanceView.setVisibility(View.VISIBLE);
                profileContainer.setBackgroundResource(R.drawable.wru_map_img_popup_bg01);
                layoutParams.height = extendHeight;

                double distance = Helper.getDistance(location, currentUserLocation);
                // The formatted distance is split by lowercase letters: for example, "1.2km" gives
                // "1.2" for the number and "km" for the unit.
                fDistanceNumberView.setText(Helper.getFormattedDistance(distance).replaceAll("[a-z]", ""));
                fDistanceUnitView.setText(Helper.getFormattedDistance(distance).replaceAll("[^a-z]", ""));
                ((TextView) findViewById(R.id.distance_user_name)).setText(user.getName().toString());
            } else {
                setNameEnableStatus(false);
                distanceView.setVisibility(View.GONE);
                profileContainer.setBackgroundResource(R.drawable.wru_map_img_popup_bg03);
                layoutParams.height = extendHeight + bottomHeight;
            }
        }

        // Checked after the branches so offline status overrides any enabled name style set above.
        if (user.getStatus() == Status.Offline) {
            setNameEnableStatus(false);
        }

        // Set back on the container so the height change is applied.
        profileContainer.setLayoutParams(layoutParams);

        if (user.isLowBattery()) {
            findViewById(R.id.user_battery).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.user_battery).setVisibility(View.GONE);
        }

        TextView chatTextView = (TextView) findViewById(R.id.chatting_text);
        // When chat is unavailable, the button is disabled and its label dimmed, and the touch
        // listener leaves that alpha alone.
        if (Helper.isLineChatAvailable(MODEL.getCurrentUser(), user)) {
            chatTextView.setAlpha(1.0f);
            fChatButton.setEnabled(true);
        } else {
            chatTextView.setAlpha(0.2f);
            fChatButton.setEnabled(false);
        }

        /***********************************************************/
        View placeContainer = findViewById(R.id.place_container);
        // Hidden first, in both branches, so a reused cell does not keep an earlier user's place.
        placeContainer.setVisibility(View.GONE);
        // In an active group, a member who does not share gets the sharing-off text with no place
        // or geocode. With no current group, the code takes the else branch.
        if (currentGroup != null && !isShareLocationUser) {
            fAddressView.setText(getContext().getString(R.string.ls_off));
        } else {
            List<Place> placeList = MODEL.getCurrentPlaces();

            if (currentGroup != null && location != null && placeList != null) {

                // get point
                double distance = 0;
                double possibleDistance = 0;
                Place containingPlace = null;
                // Picks the place the user is deepest inside: distance minus radius is zero or
                // negative inside a place, and the smallest value wins. For example, 20 m from the
                // centre of a 100 m place gives -80, which beats -30. On a tie, the later place
                // wins.
                for (Place place : placeList) {
                    double placeLatitude = place.getLatitude();
                    double placeLongitude = place.getLongitude();
                    double placeRadius = place.getRadius();

                    double userLatitude = location.getLatitude();
                    double userLongitude = location.getLongitude();

                    distance = Helper.getDistance(placeLatitude, placeLongitude, userLatitude, userLongitude)
                            - placeRadius;

                    if (distance <= 0 && possibleDistance >= distance) {
                        possibleDistance = distance;
                        containingPlace = place;
                    }
                }

                // location text
                TextView locationTextView = (TextView) findViewById(R.id.location_text);

                if (containingPlace != null) {
                    placeContainer.setVisibility(View.VISIBLE);
                    locationTextView.setText(containingPlace.getName());
                }
            }

            // Placeholder shown until the reverse geocode answers.
            fAddressView.setText(fAddressView.getResources().getString(R.string.ld_msg));

            if (location != null && location.isValidLocation()) {
                Helper.reverseGeocoding(location.getLongitude(), location.getLatitude(), new AsyncListener<String>() {
                    @Override
                    public void onResult(String result) {
                        // The answer arrives after setData returns; a null address and an error
                        // both fall back to the location-failure text.
                        if (result != null) {
                            ((TextView) findViewById(R.id.user_address)).setText(result);
                        } else {
                            fAddressView.setText(R.string.com_msg_locfail);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        fAddressView.setText(R.string.com_msg_locfail);
                    }
                });
            } else {
                // With no valid location, the failure text replaces the placeholder at once.
                fAddressView.setText(R.string.com_msg_locfail);
            }
        }
    }
}
