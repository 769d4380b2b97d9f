/*
 * Runs when the weekly alarm fires. It works out this week's verse for the chosen hemisphere and
 * translation and posts it as a notification that opens the calendar. It then schedules the next
 * alarm, so each firing arms the one after it.
 */
package il.org.garvetix.calendarofthesoul;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.threeten.bp.LocalDate;

/**
 * Posts the verse of the current week when the weekly alarm rings, then arms the alarm for the
 * Sunday after.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "weekly_verse";

    @Override
    public void onReceive(Context context, Intent intent) {
        DateToVerseConverter converter = new DateToVerseConverter(context);
        int week = CalendarActivity.hemisphereWeek(context, converter.getVerseNumber(LocalDate.now()));
        String verse = AlarmUtils.loadTranslationArray(context)[week];

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating a channel that already exists
        // leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        // Pending intents must declare their mutability on API 31 and later.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, CalendarActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 1 makes each week's notification replace the previous one. The title shows
        // the week 1-based, so index 0 reads "Week 1".
        manager.notify(1, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.week) + " " + (week + 1))
                .setContentText(verse)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(verse))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());

        AlarmUtils.scheduleAlarm(context, converter);
    }
}
