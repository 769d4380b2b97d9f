/*
 * Static accessors read and write app settings in one private preferences file named by
 * R.string.shared_prefs. They return a default for missing keys and, for the locale, notify time
 * and previous date, write a repaired value back. initDefaults fills absent keys at startup. The
 * activity shows SettingsFragment in its content view and registers a PreferenceChangeListener
 * only between onResume and onPause. On its first run it clears the whole file and deletes an
 * older preference file.
 */
package il.org.garvetix.calendarofthesoul;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;

import java.io.File;
import java.util.Locale;

/**
 * Manage app settings via "Settings" activity.
 */
public class SettingsActivity extends AppCompatActivity {
    private SharedPreferences preferences = null;

    /**
     * Created once in onCreate; the same instance must be passed to both register and unregister.
     */
    private PreferenceChangeListener listener = null;

    /**
     * Clear and delete the preference file named by old_pref_file.
     */
    private void deleteOldPrefs() {
        String xmlName = getString(R.string.old_pref_file);
        SharedPreferences prefs = getSharedPreferences(xmlName, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes the emptied preferences synchronously before the file itself is deleted
        // below.
        editor.clear().commit();

        // The app's data directory (the parent of the files directory) plus
        // shared_prefs/<name>.xml, where Android keeps preference files.
        File sharedPrefs = new File(getFilesDir().getParent()
                + File.separator + "shared_prefs" + File.separator + xmlName + ".xml");

        sharedPrefs.delete();
    }

    /**
     * Reads the stored previous date; a missing value or one that AlarmUtils.parseDate rejects
     * becomes today (LocalDate.now()), and a rejected value is also overwritten with today so the next
     * read parses.
     */
    public static LocalDate getPrevDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_prefs),
                MODE_PRIVATE);
        String storedDate = prefs.getString(
                context.getString(R.string.pref_prev_date),
                null);

        LocalDate result;
        if (storedDate == null) {
            result = LocalDate.now();
        } else {
            result = AlarmUtils.parseDate(storedDate);
            if (result == null) {
                result = LocalDate.now();
                String text = AlarmUtils.formatDate(result);

                SharedPreferences.Editor prefEdit = prefs.edit();
                prefEdit.putString(context.getString(R.string.pref_prev_date),
                        text);
                prefEdit.apply();
            }
        }

        return result;
    }

    public static int getPrevWeek(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs),
                MODE_PRIVATE);
        // Returns getMaxWeek (52) when no week is stored.
        return prefs.getInt(context.getString(R.string.pref_prev_week),
                DateToVerseConverter.getMaxWeek());
    }

    /**
     * Retrieve the chosen verse language.
     */
    public static VerseLanguage getVerseLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_prefs),
                MODE_PRIVATE);
        String locale = prefs.getString(
                context.getString(R.string.pref_locale), null);
        VerseLanguage result = null;

        // This will happen after uninstalling the app and clearing all app data.
        // Also, the first time it runs.
        if (locale == null) {
            locale = new Locale("en").toString();
            prefs.edit().putString(
                    context.getString(R.string.pref_locale), locale).apply();
        }

        // findLanguage compares only the language part of each entry's first locale, so the
        // stored value has to be a bare language code such as "en".
        result = findLanguage(context, locale);
        if (result == null) {
            Log.w("SettingsActivity", "Corrupted preference file for pref_locale");
            locale = new Locale("en").toString();
            prefs.edit().putString(
                    context.getString(R.string.pref_locale), locale).apply();
            // If no language's first locale is "en", result stays null.
            result = findLanguage(context, locale);
        }
        return result;
    }

    /**
     * Retrieve the current translation of the chosen language.
     */
    public static VerseLanguage.Translation getTranslationVersion(Context context) {
        // getVerseLanguage may store a default locale as a side effect.
        VerseLanguage currLang = getVerseLanguage(context);
        return currLang.getDefaultTranslation();
    }

    public static boolean isBackgroundEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_prefs),
                MODE_PRIVATE);
        return prefs.getBoolean(context.getString(R.string.pref_enable_background),
                true);
    }

    public static LocalTime getNotifyTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_prefs),
                MODE_PRIVATE);
        String value = prefs.getString(
                context.getString(R.string.pref_notify_time), null);
        // Any value that is not exactly five characters is replaced: for example, "8:30" (four
        // characters) is reset to "08:30". A five-character value is passed on as stored.
        if ((value == null) || (value.length() != 5)) {
            // No previous setting or corrupted value
            value = "08:30";
            prefs.edit().putString(
                    context.getString(R.string.pref_notify_time),
                    "08:30").apply();
        }
        return AlarmUtils.parseTime(context, value);
    }

    public static boolean isSouthernHemisphere(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_prefs),
                MODE_PRIVATE);
        return prefs.getBoolean(
                context.getString(R.string.pref_southern_hemisphere),
                false);
    }

    public static long getSavedTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_prefs),
                MODE_PRIVATE);
        // A missing value reads as the current time, so it differs from call to call until one is
        // saved.
        return prefs.getLong(
                context.getString(R.string.pref_saved_time),
                System.currentTimeMillis());
    }

    private static VerseLanguage findLanguage(Context context, String desiredLang) {
        VerseLanguage[] langs = VerseLanguage.getLanguages(context);

        VerseLanguage result = null;
        for (VerseLanguage currLang : langs) {
            Locale[] locales = currLang.getLocales();
            // Only each language's first locale is compared; the first match in getLanguages order
            // wins, and the result is null when none matches.
            if (locales[0].getLanguage().equals(desiredLang)) {
                result = currLang;
                break;
            }
        }

        return result;
    }

    public static float getVerseTextSize(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        // The default is the TextView's pixel size divided by scaledDensity, giving scaled pixels;
        // for example, 42 px at 3.0 gives 14.
        float defVal = new TextView(context).getTextSize() / scale;

        // Landscape has its own size; portrait and any other orientation share the vertical key.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return context.getSharedPreferences(
                    context.getString(R.string.shared_prefs),
                    MODE_PRIVATE).getFloat(
                            context.getString(R.string.pref_horizontal_verse_size),
                            defVal);
        } else {
            return context.getSharedPreferences(
                    context.getString(R.string.shared_prefs),
                    MODE_PRIVATE).getFloat(
                            context.getString(R.string.pref_vertical_verse_size),
                            defVal);
        }
    }

    public static boolean isNotificationEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_prefs),
                MODE_PRIVATE);

        return prefs.getBoolean(
                context.getString(R.string.pref_en_notification),
                true);
    }

    public static void setVerseTextSize(Context context, float newSize) {
        int orientation = context.getResources().getConfiguration().orientation;
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.shared_prefs),
                MODE_PRIVATE).edit();
        // Uses the same key choice as getVerseTextSize, so a size saved in one orientation is read
        // back only in that orientation.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            editor.putFloat(
                    context.getString(R.string.pref_horizontal_verse_size),
                    newSize);
        } else {
            editor.putFloat(
                    context.getString(R.string.pref_vertical_verse_size),
                    newSize);
        }
        editor.apply();
    }

    /**
     * Occasionally ask the user to rate this app.
     * @return true if we need to show the explanatory dialog to the user;
     * false otherwise
     */
    public static boolean shouldAskForRating(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_prefs),
                MODE_PRIVATE);

        // Ask for rating on 3% of the cases
        boolean p = (Math.random() < 0.03);
        if (p) {
            boolean bRated = prefs.getBoolean(
                    context.getString(R.string.pref_rated_app),
                    false);
            boolean bRefused = prefs.getBoolean(
                    context.getString(R.string.pref_refused_rate),
                    false);
            // Asks only when the app is neither rated nor refused; refusal is reset on every
            // version change in initDefaults.
            p = !bRated && !bRefused;
        }
        return p;
    }

    /**
     * Most keys are written only when absent; the app version and refusal flag are overwritten on
     * a version change. Everything goes through one editor applied at the end.
     */
    public static void initDefaults(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_prefs),
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(context.getString(R.string.pref_en_notification))) {
            editor.putBoolean(context.getString(R.string.pref_en_notification),
                    true);
        }
        if (!prefs.contains(context.getString(R.string.pref_notify_time))) {
            editor.putString(context.getString(R.string.pref_notify_time),
                    "08:30");
        }

        // Check to see that default translation exists
        getTranslationVersion(context);

        if (!prefs.contains(context.getString(R.string.pref_southern_hemisphere))) {
            // Assume north of the equator
            editor.putBoolean(
                    context.getString(R.string.pref_southern_hemisphere), false);
        }
        // Like getVerseTextSize's default, this stores the size in scaled pixels.
        float textSize = new TextView(context).getTextSize() / context.getResources().getDisplayMetrics().scaledDensity;
        if (!prefs.contains(context.getString(
                R.string.pref_horizontal_verse_size))) {
            editor.putFloat(context.getString(
                    R.string.pref_horizontal_verse_size),
                    textSize);
        }
        if (!prefs.contains(context.getString(
                R.string.pref_vertical_verse_size))) {
            editor.putFloat(context.getString(
                            R.string.pref_vertical_verse_size),
                    textSize);
        }
        if (!prefs.contains(context.getString(R.string.pref_rated_app))) {
            editor.putBoolean(context.getString(R.string.pref_rated_app), false);
        }
        // The empty default makes a first run count as a version change.
        String latestVer = prefs.getString(context.getString(R.string.pref_app_version), "");
        if (!latestVer.equals("2.2.13")) {
            // Need to ask the user for rating
            editor.putString(context.getString(R.string.pref_app_version), "2.2.13");
            editor.putBoolean(context.getString(R.string.pref_refused_rate), false);
        }

        // apply writes asynchronously; getTranslationVersion above may already have stored the
        // locale through its own editor.
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences(
                getString(R.string.shared_prefs),
                MODE_PRIVATE);

        // Created here but registered only in onResume.
        listener = new PreferenceChangeListener(this);

        // The flag defaults to true, so the first run clears every stored setting and then records
        // false so this happens only once. Editor.clear takes effect before the put, so the new
        // flag survives.
        if (preferences.getBoolean(getString(R.string.pref_del_old_pref),
                true)) {
            preferences.edit().clear()
                    .putBoolean(getString(R.string.pref_del_old_pref), false)
                    .apply();
            deleteOldPrefs();
        }

        // Uses the framework fragment manager, the same one PreferenceChangeListener searches for
        // android.R.id.content.
        getFragmentManager().beginTransaction().
                replace(android.R.id.content,
                        new SettingsFragment()).commit();

        getSupportActionBar().setTitle(getString(R.string.title));
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("SettingsActivity", "called unregister");
        // Paired with onResume, so changes made while the screen is not in front do not reach the
        // listener.
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(listener);
        Log.d("SettingsActivity", "called register");
    }
}
