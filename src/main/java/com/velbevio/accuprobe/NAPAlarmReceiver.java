/*
 * Turns a fired alarm broadcast into a user alert titled with the app name, using the intent's
 * name extra as text and its notificationId extra, which defaults to 355 when absent.
 */
package com.velbevio.accuprobe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevio.accuprobe.native_module.NAPNotifier;

public class NAPAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NAPNotifier.showAlert(
                context,
                context.getResources().getString(R.string.app_name),
                intent.getStringExtra("name"),
                false,
                intent.getIntExtra("notificationId", 355));
    }
}
