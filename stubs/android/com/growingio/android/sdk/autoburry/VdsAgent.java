/*
 * Stand-in for the GrowingIO analytics agent (com.growingio.android.sdk.autoburry.VdsAgent), which no
 * registry serves. It only takes the calls that the app's code makes and records nothing.
 */
package com.growingio.android.sdk.autoburry;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VdsAgent {

    public static void onServiceStart(Service service, Intent intent, int startId) {
    }

    public static void onNotify(NotificationManager manager, int id, Notification notification) {
    }

    public static void onBroadcastReceiver(BroadcastReceiver receiver, Context context, Intent intent) {
    }
}
