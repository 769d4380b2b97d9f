package il.org.garvetix.calendarofthesoul;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeParseException;

import java.util.Calendar;
import java.util.Locale;

final class AlarmUtils {

    static private final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    static private final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");


    public static LocalDate fromCalendar(Calendar calendar) {
        return LocalDate.of(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    public static void cancelAlarm(Context context)
    {
        // Cancelling while notifications are on is allowed but logged with the calling frame for
        // diagnosis.
        if(SettingsActivity.isNotificationEnabled(context))
            Log.d("Utils", callerName(3) + " called when alarm enabled");
        PendingIntent pending = createAlarmIntent(context);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pending);
    }

    private static String callerFrame() {
        // Index 4 skips getStackTrace, this method and its callers inside this class, so the frame
        // named is the code that called into AlarmUtils.
        return Thread.currentThread().getStackTrace()[4].toString();
    }

    public static long getInstallTime(Context context) {
        long ts;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // lastUpdateTime changes on every update as well as on first install.
            ts = pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.w("Utils", "Unable to resolve installation time");
            // If the package can't be resolved, "now" is used, so a cache written before now
            // counts as not newer than the install.
            ts = System.currentTimeMillis();
        }
        return ts;
    }


    private static PendingIntent createAlarmIntent(Context context) {
        // The request code and target class together identify this alarm; cancelAlarm only matches
        // what scheduleAlarm set because both build the intent here.
        return PendingIntent.getBroadcast(context, 536937235, new Intent(context, NotificationAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Combines the date from the converter with the notify time preference into epoch milliseconds
     * in the default time zone; seconds are zeroed so the alarm lands on the minute. Returns 0 when
     * the converter has no current verse.
     */
    private static long computeAlarmTime(Context context, DateToVerseConverter converter) {
        LocalDate date = converter.getCurrentVerse();
        // Outside the Easter table there is no next verse; 0 tells scheduleAlarm to arm nothing.
        if (date == null) return 0;
        LocalTime time = SettingsActivity.getNotifyTime(context);
        Log.d("Utils", "Setting alarm to " + date.toString() + " at " + time.toString());
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based while fromCalendar adds one on the way in, so one is
        // taken off the month here.
        calendar.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), time.getHour(), time.getMinute(), 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Return the string array resource for the currently chosen translation, or null if there is none
     */
    public static String[] loadTranslationArray(Context context) {
        VerseLanguage.Translation translation = SettingsActivity.getTranslationVersion(context);
        // Translation names correspond to resource names by convention
        int id = context.getResources().getIdentifier(translation.getName(), "array", context.getPackageName());
        // getIdentifier returns 0 when no array resource carries the translation's name.
        if (id != 0)
            return context.getResources().getStringArray(id);
        Log.e("Utils", "could not find translation " + translation.getName());
        return null;
    }

    public static Calendar toCalendar(LocalDate date) {
        Calendar calendar = Calendar.getInstance();
        // Hours, minutes and seconds keep the current time of day; only the date fields are set.
        calendar.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        return calendar;
    }

    public static String formatDate(LocalDate date) {
        return date.format(DATE_FORMAT);
    }

    public static String formatTime(LocalTime time) {
        return time.format(TIME_FORMAT);
    }

    public static String getCurrentMethodName() {
        return getCallerMethodName();
    }

    private static String callerName(int level) {
        // Any level up to 4 gives the full frame text; higher levels give only the method name,
        // from the same fixed depth.
        if (level <= 4)
            return callerFrame();
        else
            return getCallerMethodName();
    }

    private static String getCallerMethodName() {
        // Same depth as callerFrame: index 4 is the method outside this class that triggered the
        // call.
        return Thread.currentThread().getStackTrace()[4].getMethodName();
    }

    public static void scheduleAlarm(Context context, DateToVerseConverter converter) {
        // Nothing is armed when notifications are off; the log records which caller asked.
        if (!SettingsActivity.isNotificationEnabled(context)) {
            Log.d("Utils", callerName(3) + " called when alarm disabled");
            return;
        }
        // A null converter is replaced by a fresh one built from the context.
        DateToVerseConverter converter_ = converter != null ? converter : new DateToVerseConverter(context);
        PendingIntent pending = createAlarmIntent(context);
        long alarm_time = computeAlarmTime(context, converter_);
        if (alarm_time == 0) return;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at wall-clock time; set replaces any earlier alarm with the
        // same pending intent.
        manager.set(AlarmManager.RTC_WAKEUP, alarm_time, pending);
    }

    public static LocalDate parseDate(String s) {
        // Stays null when the string doesn't match yyyy-MM-dd, so callers must handle null.
        LocalDate current = null;
        try {
            current = LocalDate.parse(s, DATE_FORMAT);
        } catch (DateTimeParseException e) {
            Log.e("Utils", getCallerMethodName() + " caught " + e.getMessage() + " parsing " + s);
        }
        return current;
    }


    /**
     * Parse a time held as a string in the shared preferences
     *
     * @param s the string in the form HH:MM
     * @return the parsed time or, on error, the stored notify time
     */
    public static LocalTime parseTime(Context context, String s) {
        LocalTime notify;
        try {
            notify = LocalTime.parse(s);
        } catch (Exception e) {
            Log.e("Utils", getCallerMethodName() + " caught " + e.getMessage() + " parsing " + s);
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
            // If the stored value is itself unparsable, this second parse throws out of the
            // method; "08:30" is used only when no preference exists.
            String default_time_s = prefs.getString(context.getString(R.string.pref_notify_time), "08:30");
            notify = LocalTime.parse(default_time_s);
        }
        return notify;
    }

    /**
     * Configure the locale based on the current language.
     * @param context to configure
     */
    public static void applyLocale(Context context) {
        VerseLanguage language = SettingsActivity.getVerseLanguage(context);
        // The first locale of the chosen verse language is taken as the primary one; an empty
        // locales array would throw here.
        Locale locale = language.getLocales()[0];
        Resources resources = context.getResources();
        // Both the JVM default and the resources configuration are updated, so formatting and
        // resource lookup agree.
        Locale.setDefault(locale);
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

}
