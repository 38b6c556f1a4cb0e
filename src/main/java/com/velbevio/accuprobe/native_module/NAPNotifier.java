/*
 * Turns probe temperature readings and timer events into Android notifications and alarms.
 * showAlertIfNeeded walks the current reading of each probe and compares it with that probe's
 * stored temp targets. For each threshold crossed it calls showAlert, then writes the changed
 * alert flags back through the DAO so each crossing is announced once. showAlert reads the sound
 * and vibration settings, makes sure a matching notification channel exists, then posts the
 * notification under the caller's id. setAlert and deleteAlert schedule and cancel exact alarms
 * that send a broadcast to NAPAlarmReceiver; both build their PendingIntent the same way, so a
 * cancel matches the earlier schedule.
 */
package com.velbevio.accuprobe.native_module;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.velbevio.accuprobe.NAPAlarmReceiver;
import com.velbevio.accuprobe.R;
import com.velbevio.accuprobe.native_module.db.NAPDBManager;
import com.velbevio.accuprobe.native_module.db.models.NAPProbeWithTargets;
import com.velbevio.accuprobe.native_module.db.models.NAPTempTarget;

import java.util.ArrayList;

/**
 *
 * This class is responsible for showing alert notifications and scheduling timer alarms.
 *
 **/

public class NAPNotifier {

    /**
     * Prefix of every channel id; getNotificationChannelId appends the sound and vibration choice
     * to it.
     */
    private static final String NOTIFICATION_CHANNEL_ID_BASE = "com.accuprobe.TEMP_REACHED";

    /**
     * Builds one channel id per sound and vibration combination, because on API 26+ a channel's
     * sound and vibration are fixed once the channel is created, so a changed setting needs a
     * different channel. For example, no sound with vibration on gives
     * "com.accuprobe.TEMP_REACHEDtrue", while a resource sound URI adds its last path segment
     * before the boolean.
     */
    public static String getNotificationChannelId(Uri alarmSound, boolean vibrateEnabled) {
        return NOTIFICATION_CHANNEL_ID_BASE + (alarmSound != null ? alarmSound.getLastPathSegment() : "") + vibrateEnabled;
    }

    /**
     * Creating a channel whose id already exists leaves its sound and vibration unchanged, so this
     * can run before every notification without altering an existing channel.
     */
    public static void createNotificationChannel(Context context, Uri alarmSound, boolean vibrateEnabled) {
        
        // Channels exist only from API 26 (O); on older versions this method does nothing and
        // showAlert puts the sound on the notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    NAPNotifier.getNotificationChannelId(alarmSound, vibrateEnabled),
                    "Temperature Alert Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            // Shows the full notification content on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableLights(true);

            channel.enableVibration(vibrateEnabled);

            // Plays the channel sound as an alarm with audibility enforced, rather than as an
            // ordinary notification sound.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .build();
            // A null alarmSound leaves the channel silent.
            channel.setSound(alarmSound, audioAttributes);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     *
     * Shows an alert or timer notification using the sound and vibration settings.
     *
     * @param context        - the context of the device.
     * @param title          - the alert title.
     * @param body           - the alert body.
     * @param isAlert        - are we creating an alert or a timer notification.
     * @param notificationId - the id of the notification to create / destroy.
     */
    public static void showAlert(Context context, String title, String body, boolean isAlert, int notificationId) {


        // A result of -1 means sound is switched off in settings, and any positive value is a raw
        // resource id.
        int soundResource = NAPSettings.getSoundResource(context, isAlert);
        boolean vibrate = NAPSettings.vibrateEnabled(context);

        Uri alarmSound = null;
        if (soundResource > 0) {
            // The resource id becomes the URI's last path segment, which is what makes the channel
            // id differ for each sound.
            alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResource);
        }

        // Create the notification channel (API >= 26)
        NAPNotifier.createNotificationChannel(context, alarmSound, vibrate);

        // Uses the same id computation as the channel just created, so the notification lands on
        // the channel that has the current sound and vibration.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NAPNotifier.getNotificationChannelId(alarmSound, vibrate))
            .setContentTitle(title)
            .setContentText(body)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSmallIcon(isAlert ? R.mipmap.ic_stat_device_thermostat : R.mipmap.ic_stat_timer);

        
        // Before API 26 the sound is set on the notification instead of the channel
        if (alarmSound != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(alarmSound);
        }

        // Marks the notification as an alarm for the system's ranking and filtering.
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        
        if (vibrate) {
            long vibrateLength = 1000;
            long vibrateInterval = 1000;
            // The pattern alternates off and on durations, starting with a delay: wait 1 s,
            // vibrate 1 s, three times, for 6 s in total. On API 26+ the channel's vibration
            // setting governs instead.
            long[] pattern = { vibrateInterval, vibrateLength, vibrateInterval, vibrateLength, vibrateInterval, vibrateLength };
            builder.setVibrate(pattern);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Posting with an id that is already showing replaces that notification rather than
            // adding a second one.
            notificationManager.notify(notificationId, builder.build());
        }
    }
    
    /**
     * Shows an alert for every temp target that the current probe temperatures
     * have crossed, and saves the updated alert state of those targets.
     * @param context
     * @param probeData - the current temperature of each probe, null if unknown.
     */
    public static void showAlertIfNeeded(Context context, ArrayList<Double> probeData) {

        // probeData is indexed by probe position. That position is also the probe index used to
        // look up targets in the DB and, plus one, the probe number shown to the user.
        for (int probeIndex = 0; probeIndex < probeData.size(); probeIndex++) {

            Double temp = probeData.get(probeIndex);
            // A null reading means the probe's temperature is unknown, so none of its targets are
            // checked.
            if (temp == null) continue;
            
            // One DB read is made for each probe that has a reading; probes with no stored row are
            // skipped.
            NAPProbeWithTargets probeWithTargets = NAPDBManager.getDB().dao().getProbeWithTargets(probeIndex);
            if (probeWithTargets == null) {
                continue;
            }
            
            // process each temp target for cooking
            for (int targetIndex = 0; targetIndex < probeWithTargets.tempTargets.size(); targetIndex++) {
                
                NAPTempTarget target = probeWithTargets.tempTargets.get(targetIndex);
                boolean shouldSaveTarget = false;
                String title = null;
                
                // For a range target both thresholds are watched in both directions. Each
                // threshold uses a pair of flags as a small state machine: crossing upward alerts
                // once and arms the downward alert, and dropping back below alerts once and
                // re-arms the upward alert. Example with temp1 = 60: readings 58, 61, 59, 62 give
                // no alert, an up alert, a down alert, then an up alert.
                if (target.isRange()) {
                    
                    // Temp1: is this the first time we reached?
                    if (!target.hasAlerted1 && temp >= target.temp1) {
                        // The fallback title numbers probes from 1, so probe index 0 shows "Probe
                        // 1".
                        title = target.title1;
                        title = title != null ? title : "Probe " + (probeIndex + 1);
                        String message = target.message1;
                        String alertString = message != null ? message : context.getString(R.string.probe_exceeded, (probeIndex + 1));
                        NAPNotifier.showAlert(context, title, alertString, true, target.id);
                        target.hasAlerted1 = true;
                        // reset the other one
                        target.hasAlerted1Down = false;
                        // Marks the target for a single DB write after both thresholds have been
                        // checked.
                        shouldSaveTarget = true;
                        
                    // Temp1: is this the first time we're under 
                    } else if (target.hasAlerted1 && !target.hasAlerted1Down && temp < target.temp1) {
                        // Reachable only after an upward alert on temp1, so a probe that starts
                        // below the threshold gives no down alert.
                        title = target.title1Down;
                        title = title != null ? title : "Probe " + (probeIndex + 1);
                        String message = target.message1Down;
                        String alertString = message != null ? message : context.getString(R.string.probe_exceeded, (probeIndex + 1));
                        NAPNotifier.showAlert(context, title, alertString, true, target.id);
                        target.hasAlerted1 = false;
                        target.hasAlerted1Down = true;
                        shouldSaveTarget = true;
                    }
                    
                    // Temp2: is this the first time we reached?
                    if (!target.hasAlerted2 && temp >= target.temp2) {
                        // temp2 is checked independently of temp1. If both fire on the same
                        // reading they share target.id, so the second notification replaces the
                        // first.
                        title = target.title2;
                        title = title != null ? title : "Probe " + (probeIndex + 1);
                        String message = target.message2;
                        String alertString = message != null ? message : context.getString(R.string.probe_exceeded, (probeIndex + 1));
                        NAPNotifier.showAlert(context, title, alertString, true, target.id);
                        target.hasAlerted2 = true;
                        // reset the other one
                        target.hasAlerted2Down = false;
                        shouldSaveTarget = true;
                        
                        // Temp2: is this the first time we're under 
                    } else if (target.hasAlerted2 && !target.hasAlerted2Down && temp < target.temp2) {
                        // Mirrors the temp1 down case for temp2.
                        title = target.title2Down;
                        title = title != null ? title : "Probe " + (probeIndex + 1);
                        String message = target.message2Down;
                        String alertString = message != null ? message : context.getString(R.string.probe_exceeded, (probeIndex + 1));
                        NAPNotifier.showAlert(context, title, alertString, true, target.id);
                        target.hasAlerted2 = false;
                        target.hasAlerted2Down = true;
                        shouldSaveTarget = true;
                    }
                    
                } else {
                    // A single target alerts once when temp1 is reached and has no down alert. It
                    // alerts again only after hasAlerted1 is cleared, as updateTempTarget does
                    // when temp1 changes; a null temp1 skips the target.
                    if (target.temp1 != null && temp >= target.temp1 && !target.hasAlerted1) {
                        title = target.title1;
                        title = title != null ? title : "Probe " + (probeIndex + 1);
                        String message = target.message1;
                        String alertString = message != null ? message : context.getString(R.string.probe_ready, (probeIndex + 1));
                        NAPNotifier.showAlert(context, title, alertString, true, target.id);
                        target.hasAlerted1 = true;
                        shouldSaveTarget = true;
                    }
                }
                
                // Writes only targets whose flags changed, so steady readings cause no DB writes.
                if (shouldSaveTarget) {
                    NAPDBManager.getDB()
                        .dao()
                        .updateTempTarget(target);
                }
            }
        }
    }

    private static PendingIntent getPendingIntent(Context context, String alertId, String name) {

        // alertId must be a decimal number string; otherwise Long.valueOf throws
        // NumberFormatException, and for a larger value intValue keeps only the low 32 bits. The
        // same number is passed to the receiver as the "notificationId" extra.
        int notificationId = Long.valueOf(alertId).intValue(); // used for cancelling
        Intent intent = new Intent(context, NAPAlarmReceiver.class);
        intent.putExtra("name",name);
        intent.putExtra("notificationId", notificationId);
        // The request code and the intent's component make up the identity of the PendingIntent,
        // and extras are ignored when matching. This lets deleteAlert rebuild an equal
        // PendingIntent to cancel, and FLAG_UPDATE_CURRENT gives an existing one the new name.
        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void setAlert(Context context, String alertId, String name, Double timeFromNow) {

        // Without an alarm service nothing is scheduled and the caller gets no signal.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        PendingIntent pendingIntent = getPendingIntent(context, alertId, name);
        // timeFromNow is in milliseconds and is added to the time since boot. Its fraction is
        // dropped, so 1500.9 schedules the alarm 1500 ms ahead.
        long triggerAt = SystemClock.elapsedRealtime() + timeFromNow.longValue();
        // ELAPSED_REALTIME_WAKEUP is unaffected by wall-clock changes and wakes the device, and
        // the exact allow-while-idle variant fires even in Doze.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt , pendingIntent);
    }

    public static void deleteAlert(Context context, String alertId, String name) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // Rebuilds the PendingIntent with the same request code and receiver so it matches the
        // scheduled one; the name does not affect the match.
        PendingIntent pendingIntent = getPendingIntent(context, alertId, name);
        alarmManager.cancel(pendingIntent);
    }
}
