/*
 * Robolectric tests of the weekly alarm: where it is armed, what the receiver posts when it rings,
 * and how storage, settings, time-zone changes and a bad stored date affect it. Alarms are read
 * through Robolectric's AlarmManager shadow. The default time zone is restored after each test
 * because one test changes it.
 */
package il.org.garvetix.calendarofthesoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.temporal.TemporalAdjusters;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void freshLanguages() throws Exception {
        VerseLanguageTest.resetLanguages();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
    }

    /** The alarm rings on the next Sunday after today at the given time of the default zone (its milliseconds are not cleared) */
    static void assertNextSundayAt(int hour, int minute, ShadowAlarmManager.ScheduledAlarm alarm) {
        // TemporalAdjusters.next skips today even when today is a Sunday, so the expected time
        // always falls in a later week.
        long sunday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SUNDAY)).atTime(hour, minute)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The trigger time keeps its milliseconds, so they are cut off before the comparison with
        // the whole-minute expectation.
        assertEquals(sunday, alarm.getTriggerAtMs() - alarm.getTriggerAtMs() % 1000);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        // Idling delivers the broadcast to the registered receivers before the test checks the
        // alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsTheWeeksVerseAndArmsTheSundayAfter() throws Exception {
        // A null converter is accepted here, and the default time is 08:30.
        AlarmUtils.scheduleAlarm(context, null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertNextSundayAt(8, 30, alarm);
        // The alarm is cancelled before it fires, so any alarm left afterwards can only have been
        // set by the receiver.
        AlarmUtils.cancelAlarm(context);

        // Sending the stored PendingIntent delivers the same broadcast the alarm would.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The notification title is 1-based, hence the + 1.
        int week = new DateToVerseConverter(context).getVerseNumber(LocalDate.now()) + 1;
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Week " + week, posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("en_literal: verse of week " + week, posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CalendarActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNextSundayAt(8, 30, alarms.getNextScheduledAlarm());
    }

    @Test
    public void storageUnmountCancelsTheAlarmOnlyOnExternalStorage() {
        AlarmUtils.scheduleAlarm(context, null);
        broadcast(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        // The app is not on external storage yet, so the broadcast leaves the alarm in place.
        assertEquals(1, alarms.getScheduledAlarms().size());

        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        broadcast(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void notificationsOffArmNothing() {
        prefs().edit().putBoolean(context.getString(R.string.pref_en_notification), false).commit();
        AlarmUtils.scheduleAlarm(context, null);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void timeZoneChangeArmsTheAlarmAtTheTimeOfTheNewZone() {
        // Picks a zone whose raw offset differs from the current one: Tokyo when the current
        // offset is 0, otherwise UTC, so the expected trigger instant really moves.
        TimeZone.setDefault(TimeZone.getTimeZone(zone.getRawOffset() == 0 ? "Asia/Tokyo" : "UTC"));
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        assertNextSundayAt(8, 30, alarms.getNextScheduledAlarm());
    }

    @Test
    public void unparsableStoredDateReadsAsTodayAndIsRewritten() {
        // parseDate rejects this form and returns null.
        assertNull(AlarmUtils.parseDate("12/12/2026"));
        prefs().edit().putString(context.getString(R.string.pref_prev_date), "12/12/2026").commit();
        assertEquals(LocalDate.now(), SettingsActivity.getPrevDate(context));
        assertEquals(AlarmUtils.formatDate(LocalDate.now()),
                prefs().getString(context.getString(R.string.pref_prev_date), null));
    }
}
