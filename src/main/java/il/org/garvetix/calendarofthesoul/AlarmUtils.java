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

import java.util.Calendar;
import java.util.Locale;

final class AlarmUtils {

    static private final o3.b_2 DATE_FORMAT = o3.b_2.h("yyyy-MM-dd");

    static private final o3.b_2 TIME_FORMAT = o3.b_2.h("HH:mm");


    public static m3.f_2 fromCalendar(Calendar calendar) {
        return m3.f_2.X(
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
     * in the default time zone; seconds are zeroed so the alarm lands on the minute.
     */
    private static long computeAlarmTime(Context context, DateToVerseConverter converter) {
        m3.f_2 date = converter.getCurrentVerse();
        m3.h_2 time = SettingsActivity.getNotifyTime(context);
        Log.d("Utils", "Setting alarm to " + date.toString() + " at " + time.toString());
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based while fromCalendar adds one on the way in, so the
        // accessor passed here must already give the zero-based month.
        calendar.set(date.N(), date.L(), date.H(), time.r(), time.s(), 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Return the string array resource for the currently chosen translation, or null if there is none
     */
    public static String[] loadTranslationArray(Context context) {
        VerseLanguage.Translation translation = SettingsActivity.getTranslation(context);
        // Translation names correspond to resource names by convention
        int id = context.getResources().getIdentifier(translation.getName(), "array", context.getPackageName());
        // getIdentifier returns 0 when no array resource carries the translation's name.
        if (id != 0)
            return context.getResources().getStringArray(id);
        Log.e("Utils", "could not find translation " + translation.getName());
        return null;
    }

    public static Calendar toCalendar(m3.f_2 date) {
        Calendar calendar = Calendar.getInstance();
        // Hours, minutes and seconds keep the current time of day; only the date fields are set.
        calendar.set(date.N(), date.L(), date.H());
        return calendar;
    }

    public static String formatDate(m3.f_2 date) {
        return date.o(DATE_FORMAT);
    }

    public static String formatTime(m3.h_2 time) {
        return time.o(TIME_FORMAT);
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
        // Scheduling still goes ahead when notifications are off; the log only records which
        // caller did it.
        if (!SettingsActivity.isNotificationEnabled(context))
            Log.d("Utils", callerName(3) + " called when alarm disabled");
        // A null converter is replaced by a fresh one built from the context.
        DateToVerseConverter converter_ = converter != null ? converter : new DateToVerseConverter(context);
        PendingIntent pending = createAlarmIntent(context);
        long alarm_time = computeAlarmTime(context, converter_);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at wall-clock time; set replaces any earlier alarm with the
        // same pending intent.
        manager.set(AlarmManager.RTC_WAKEUP, alarm_time, pending);
    }

    public static m3.f_2 parseDate(String s) {
        // Stays null when the string doesn't match yyyy-MM-dd, so callers must handle null.
        m3.f_2 current = null;
        try {
            current = m3.f_2.b0(s, DATE_FORMAT);
        } catch (IllegalArgumentException e) {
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
    public static m3.h_2 parseTime(Context context, String s) {
        m3.h_2 notify;
        try {
            notify = m3.h_2.E(s);
        } catch (Exception e) {
            Log.e("Utils", getCallerMethodName() + " caught " + e.getMessage() + " parsing " + s);
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
            // If the stored value is itself unparsable, this second parse throws out of the
            // method; "08:30" is used only when no preference exists.
            String default_time_s = prefs.getString(context.getString(R.string.pref_notify_time), "08:30");
            notify = m3.h_2.E(default_time_s);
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
