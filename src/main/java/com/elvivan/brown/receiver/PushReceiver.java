/*
 * Handles push broadcasts for the signed-in user and drops them when there is no current user. If
 * the model has not loaded yet, it runs a sync first and handles the push after that sync either
 * succeeds or fails. doReceive reads the event name and the optional JSON payload, then dispatches
 * on the event. Depending on the event it syncs or reports, logs out, updates a group's expiry in
 * the model, refreshes the group's places, or posts notifications gated by user preferences.
 * Whether the app is in the foreground and interactive decides between a full sync and lighter
 * actions.
 */
package com.elvivan.brown.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elvivan.brown.Brown;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.TimeBomb;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.PushEvent;
import com.elvivan.brown.model.SyncType;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.SyncResult;
import com.linecorp.inhouse.linewru.R;

import java.text.NumberFormat;
import java.util.Calendar;

public class PushReceiver extends BroadcastReceiver
{
    /**
     * Read from Helper.BROWN when the receiver is created.
     */
    private Brown BROWN = Helper.BROWN;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // With no current user, the push is dropped without any handling.
        final User user = Helper.MODEL.getCurrentUser();

        if (user != null)
        {
            if (Helper.MODEL.hasLoaded())
            {
                this.doReceive(context, intent);
            }
            else
            {
                // Load the model first; the push is handled whether the sync succeeds or not
                this.BROWN.sync(new AsyncListener<SyncResult>() {

                    @Override
                    public void onResult(final SyncResult result)
                    {
                        doReceive(context, intent);
                    }

                    @Override
                    public void onError(final Exception e)
                    {
                        doReceive(context, intent);
                    }
                });
            }
        }
    }

    public void doReceive(final Context context, final Intent intent) {
        final GoogleCloudMessaging gcm = this.BROWN.getGCM();
        // Only regular data messages are handled; other message types fall through with no action.
        final String messageType = gcm.getMessageType(intent);

        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
        {
            final String eventName = intent.getStringExtra("event");

            if (eventName != null)
            {
                // The payload is optional. Without one, every field below keeps its default: null
                // names, an expiry of 0 and a group id of -1.
                final String payload = intent.getStringExtra("payload");
                JsonObject payloadJson = null;

                String groupName = null;
                String userName = null;
                String placeName = null;
                String bannedUserName = null;
                long expiryTime = 0;
                long groupId = -1;

                if(payload != null) {
                    // The payload must be a JSON object; any other form makes getAsJsonObject
                    // throw.
                    payloadJson = new JsonParser().parse(payload).getAsJsonObject();

                    if(payloadJson.has("groupId")) {
                        groupId = payloadJson.get("groupId").getAsLong();
                    }

                    if(payloadJson.has("groupName")) {
                        groupName = payloadJson.get("groupName").getAsString();
                    }
                    if(payloadJson.has("userName")) {
                        userName = payloadJson.get("userName").getAsString();
                    }
                    if(payloadJson.has("placeName")) {
                        placeName = payloadJson.get("placeName").getAsString();
                    }
                    if(payloadJson.has("expiryTime")) {
                        expiryTime = payloadJson.get("expiryTime").getAsLong();
                    }
                    if(payloadJson.has("bannedUserName")) {
                        bannedUserName = payloadJson.get("bannedUserName").getAsString();
                    }


                }
                // valueOf throws IllegalArgumentException for a name that is not in PushEvent, so
                // an unknown event ends in an exception rather than reaching the default case.
                final PushEvent event = PushEvent.valueOf(eventName);
                switch (event)
                {
                case sync:
                    // Requires a payload that contains syncType; without a payload, payloadJson is
                    // null here.
                    final SyncType syncType = SyncType.valueOf(payloadJson.get("syncType").getAsString());

                    switch (syncType)
                    {
                    case doSync:
                        // A doSync in the background is dropped, whereas doReport falls back to
                        // report() below.
                        if (this.BROWN.isForegroundAndInteractive())
                        {
                            this.BROWN.sync();
                            Log.d("BROWN", "sync on interective mode:doSync");
                        }
                        break;
                    case doReport:
                        if (this.BROWN.isForegroundAndInteractive())
                        {
                            this.BROWN.sync();
                            Log.d("BROWN", "sync on interective mode:doReport");
                        }
                        else
                        {
                            this.BROWN.report();
                            Log.d("BROWN", "report on backgroundmode:doReport");
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case multiDeviceLogin:
                    // Another device has signed in, so this one logs out and tells the user why.
                    this.BROWN.logout();
                    Helper.toast(this.BROWN.getApplication().getString(R.string.msg_prev_device));
                    break;
                case updateTimeBomb:
                    // The model is updated before the message is built. updateTimeBomb reads
                    // groupId and expiryTime from the payload directly, so this event needs both
                    // of them.
                    updateTimeBomb(payloadJson);

                    String msg;
                    // An expiry of 0 or less, including a missing field, gives the "off" message;
                    // the -1 meaning no limit also lands here.
                    if(expiryTime > 0) {
                        final Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(expiryTime);

                        // HOUR is 12-hour, 0 to 11, and 0 is shown as 12: 14:05 gives 2 with PM,
                        // shown as 02:05, and 12:30 gives 0, shown as 12:30.
                        final int hour = cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);

                        // AM_PM is 0 for AM and 1 for PM.
                        String ampm = cal.get(Calendar.AM_PM) == 0 ? context.getString(R.string.tm_am) : context.getString(R.string.tm_pm);

                        // At least two digits, so 5 minutes shows as 05. Grouping and digit shapes
                        // follow the default locale.
                        final NumberFormat numformat = NumberFormat.getIntegerInstance();
                        numformat.setMinimumIntegerDigits(2);
                        final String formattedHour = numformat.format(hour);

                        final String formattedMinutes = numformat.format(cal.get(Calendar.MINUTE));


                        // The time text is built as AM/PM, then the hour, then ":" and the
                        // minutes, for example 02:05 with the PM string, and is then placed into
                        // the notification text.
                        msg = context.getString(R.string.rm_tcha_noti,Helper.toString(R.string.tm_to,ampm,formattedHour+":"+formattedMinutes));

                    } else {
                        msg = context.getString(R.string.tm_off_noti);
                    }


                    // The first argument is a preference read with a default of true, so the
                    // notification is on until the user turns it off.
                    Helper.noti(this.BROWN.getPreference("time_change_noti", true), groupName, msg, groupId, R.string.ga_lbl_timerEdit);


                    break;
                case timeBombExpired:
                    msg = context.getString(R.string.rm_del_noti);

                    Helper.noti(this.BROWN.getPreference("group_close_noti", true), groupName, msg, groupId, R.string.ga_lbl_timerExpire);

                    break;
                case timeBombLeft:
                    msg = context.getString(R.string.rm_tend_noti);

                    Helper.noti(this.BROWN.getPreference("grouo_close_noti_before_thirty", true), groupName, msg, groupId, R.string.ga_lbl_timerBefore30);

                    break;
                case joinGroup:
                    msg = context.getString(R.string.rm_user_in,userName);

                    Helper.noti(this.BROWN.getPreference("member_join_noti", true), groupName,msg, groupId, R.string.ga_lbl_memberJoin);

                    // The sync runs only in the foreground and interactive state; otherwise the
                    // notification is the only effect.
                    if (this.BROWN.isForegroundAndInteractive())
                    {
                        this.BROWN.sync();
                    }

                    break;
                case leavePlace:
                    msg = context.getString(R.string.pla_leave_noti,userName,placeName);

                    // Arrive and leave notifications pass true instead of a preference.
                    Helper.noti(true, groupName, msg, groupId, R.string.ga_lbl_placeLeave);
                    break;
                case enterPlace:
                    msg = context.getString(R.string.pla_arrive_noti,userName,placeName);

                    Helper.noti(true, groupName, msg, groupId, R.string.ga_lbl_placeArrive);
                    break;
                case addPlace:
                    // The group's places are refreshed only in the foreground; the notification is
                    // posted in either case.
                    if (this.BROWN.isForegroundAndInteractive())
                    {
                        this.BROWN.updateCurrentPlaces(groupId);
                    }
                    msg = context.getString(R.string.pla_add_noti,userName,placeName);

                    Helper.noti(this.BROWN.getPreference("place_add_noti", true), groupName, msg, groupId, R.string.ga_lbl_placeAdd);
                    break;
                case deletePlace:
                    if (this.BROWN.isForegroundAndInteractive())
                    {
                        this.BROWN.updateCurrentPlaces(groupId);
                    }
                    msg = context.getString(R.string.pla_del_noti,userName,placeName);

                    Helper.noti(this.BROWN.getPreference("place_edit_noti", true), groupName, msg, groupId, R.string.ga_lbl_placeDelete);
                    break;
                case updatePlace:
                    if (this.BROWN.isForegroundAndInteractive())
                    {
                        this.BROWN.updateCurrentPlaces(groupId);
                    }
                    msg = context.getString(R.string.pla_mod_noti,userName,placeName);

                    Helper.noti(this.BROWN.getPreference("place_edit_noti", true), groupName, msg, groupId, R.string.ga_lbl_placeEdit);
                    break;
                case banUser:
                    msg = context.getString(R.string.rm_memdel_noti,userName,bannedUserName);

                    // Shares the "member_join_noti" preference with joinGroup, so one setting
                    // covers both events.
                    Helper.noti(this.BROWN.getPreference("member_join_noti", true), groupName, msg, groupId, R.string.ga_lbl_banUser);

                    if (this.BROWN.isForegroundAndInteractive())
                    {
                        this.BROWN.sync();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void updateTimeBomb(JsonObject payloadJson) {

        // Both groupId and expiryTime must be in the payload, since get returns null for a missing
        // key and getAsLong then fails.
        long groupId = payloadJson.get("groupId").getAsLong();
        // For an unknown group nothing changes and no event is fired.
        final Group group = Helper.MODEL.getGroup(groupId);
        if(group != null) {
            group.setExpiry(payloadJson.get("expiryTime").getAsLong());
            // An expiry of -1 means the group has no time limit
            if (Helper.isInfiniteTime(group)) {
                group.setRemainTime(TimeBomb.INFINITE);
            } else {
                // Example: an expiry one minute ahead gives 60000 ms. An expiry in the past gives
                // a negative value.
                group.setRemainTime(group.getExpiry() - System.currentTimeMillis());
            }
            // Fired only after both the expiry and the remaining time are set, so listeners see
            // the two values agree.
            Helper.MODEL.fireEvent(Model.FLAG_GROUPS);
        }


    }
}
