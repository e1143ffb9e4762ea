/*
 * Builds a system chooser for sharing a plain-text message. It queries every activity that handles
 * a text ACTION_SEND, makes an explicit intent for each one, and moves LINE and BAND to fixed
 * positions before wrapping the list in a chooser. Those positions come from a shared ordering
 * singleton that keeps per-package state between calls. setOldOrder records where each known
 * package landed, and sort uses and then clears that record. So for a given list, sort must follow
 * the recording pass.
 */
package com.elvivan.brown.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class ShareHelper {
    private static final String BAND = "com.nhn.android.band";
    private static final String LINE = "jp.naver.line.android";

    public static Intent selectIntent(Context context, String message) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.setType("text/plain");

        PackageManager packageManager = context.getPackageManager();
        // PackageManager의 queryIntentActivities 함수를 호출하여 해당 인텐트의 수신자를 리스트로 반환
        final TreeMap<Integer, IntentParameter> intentParameters = new TreeMap<Integer, IntentParameter>();
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(sendIntent, 0);

        for (int i = 0; i < resInfos.size(); i++) {
            ResolveInfo resolveInfo = resInfos.get(i);
            // 패키지 명 예: jp.naver.line.android
            String packageName = resolveInfo.activityInfo.packageName;
            IntentParameter intentParameter = new IntentParameter(i, packageName, resolveInfo.activityInfo.name, message);
            intentParameters.put(i, intentParameter);
        }

        List<Intent> targetShareIntents = new ArrayList<Intent>();
        ShareIntentOrderings shareOrders = ShareIntentOrderings.getInstance();

        for (int index : intentParameters.keySet()) {
            IntentParameter param = intentParameters.get(index);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // An explicit component makes each entry open exactly that activity, not any handler
            // of the action.
            shareIntent.setComponent(new ComponentName(param.packageName, param.activityInfoName));
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, param.message);
            shareIntent.setPackage(param.packageName);

            targetShareIntents.add(shareIntent);
            // Only LINE and BAND have entries in the ordering map; setOldOrder ignores every other
            // package.
            shareOrders.setOldOrder(param.packageName, index);
        }

        // Each recorded package is swapped into its fixed slot. Example: for the list [A, LINE, B,
        // BAND], LINE is already at 1, and BAND moves from 3 to 2, giving [A, LINE, BAND, B].
        shareOrders.sort(targetShareIntents);

        // Position 0 is never a target slot, so that first intent becomes the chooser's main
        // target. The rest shift down by one, which puts the intents at slots 1 and 2 first and
        // second among the initial intents.
        Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "초대 하기");
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a Context that is not an Activity.
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));

        return chooserIntent;
    }

    /**
     * Carries one resolved share target; index repeats the map key it is stored under.
     */
    public static class IntentParameter {
        public int index;
        public String packageName;
        public String activityInfoName;
        public String message;

        public IntentParameter(int index, String packageName, String activityInfoName, String message) {
            this.index = index;
            this.packageName = packageName;
            this.activityInfoName = activityInfoName;
            this.message = message;
        }
    }

    /**
     * Target slot for one package. fOldOrder holds Integer.MIN_VALUE until setOldOrder records
     * where the package sits in the current list.
     */
    public static class ShareIntentOrdering {
        public String fPackageName;
        public int fNewOrder;
        public int fOldOrder;

        public ShareIntentOrdering(String packageName, int newOrder) {
            fPackageName = packageName;
            fNewOrder = newOrder;
            fOldOrder = Integer.MIN_VALUE;
        }

    }

    /**
     * Map from package name to its ordering, seeded with LINE at slot 1 and BAND at slot 2. One
     * instance is created on the first getInstance call and then reused.
     */
    public static class ShareIntentOrderings extends HashMap<String, ShareIntentOrdering> {

        private static final long serialVersionUID = -4675720884711542856L;
        private static ShareIntentOrderings sInstance;

        public static ShareIntentOrderings getInstance() {
            if (sInstance == null) {
                sInstance = new ShareIntentOrderings();
            }
            return sInstance;
        }

        public ShareIntentOrderings() {
            super();
            put(LINE, new ShareIntentOrdering(LINE, 1));
            put(BAND, new ShareIntentOrdering(BAND, 2));
        }

        /**
         * Unknown keys are ignored, so only seeded packages get a position recorded.
         */
        public void setOldOrder(String key, int oldOrder) {
            if (this.containsKey(key)) {
                ShareIntentOrdering shareOrder = this.get(key);
                shareOrder.fOldOrder = oldOrder;
            }
        }

        /**
         * Swaps in place and returns the same list it was given.
         */
        public List<Intent> sort(List<Intent> target) {
            for (String packageName : keySet()) {
                ShareIntentOrdering shareOrder = this.get(packageName);
                if (shareOrder.fOldOrder != Integer.MIN_VALUE) {
                    Intent top = target.get(shareOrder.fNewOrder);
                    target.set(shareOrder.fNewOrder, target.get(shareOrder.fOldOrder));
                    target.set(shareOrder.fOldOrder, top);
                    // Cleared, so the next share records its own slots in this shared instance.
                    shareOrder.fOldOrder = Integer.MIN_VALUE;
                }
            }
            return target;
        }
    }

    /**
     * Plain holder with a status part (code and text) and a data part (long URL, short URL and
     * hash).
     */
    public class ShortUrl {
        public Status status;
        public Data data;

        public class Status {
            public int code;
            public String text;
        }

        public class Data {
            public String long_url;
            public String short_url;
            public String hash;
        }
    }
}
