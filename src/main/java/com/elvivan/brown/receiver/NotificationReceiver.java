/*
 * Handles the broadcast for a dismissed notification. For the "notiActionDelete" action it records
 * an analytics delete event and clears the group's stored notification messages, and it ignores
 * every other action.
 */
package com.elvivan.brown.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

public class NotificationReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Log.d("PUSH", "deleted");
        final String action = intent.getAction();

        // When the extra is missing, -1 is used and passed on as the group id.
        final long groupId = intent.getLongExtra("groupId", -1);

        // The user dismissed the notification: clear the stored messages of the group
        if ("notiActionDelete".equals(action))
        {
            Helper.gaDelete(R.string.ga_cat_notification, 0);
            Helper.setNotiMessagesForGroup(groupId, null);
        }
    }
}
