/*
 * Reacts to edits in the app's shared preferences file while the settings screen is active.
 * Depending on the changed key, it reschedules or cancels the daily alarm, applies a new locale,
 * or refreshes the SettingsFragment shown in the activity's content view. Preference keys are
 * resolved from string resources into static fields once and compared with each changed key; any
 * other key is ignored.
 */
package il.org.garvetix.calendarofthesoul;

import android.content.Context;
import android.content.SharedPreferences;

class PreferenceChangeListener implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs = null;
    private SettingsActivity activity = null;
    /**
     * Resolved once by initKeys and shared by all instances.
     */
    private static String enableKey = null;
    private static String notifyTimeKey = null;
    private static String localeKey = null;
    private static String translationKey = null;
    private static String southernHemisphereKey = null;
    private static String prevDateKey = null;
    private static String savedTimeKey = null;

    PreferenceChangeListener(SettingsActivity container) {
        activity = container;
        prefs = activity.getSharedPreferences(
                activity.getString(R.string.shared_prefs),
                Context.MODE_PRIVATE);
        initKeys(container);
    }

    /**
     * Synchronized so two listeners created together do not both fill the keys; a null enableKey
     * marks them as unset.
     */
    private static synchronized void initKeys(Context context) {
        if (enableKey == null) {
            enableKey = context.getString(R.string.pref_en_notification);
            notifyTimeKey = context.getString(R.string.pref_notify_time);
            localeKey = context.getString(R.string.pref_locale);
            translationKey = context.getString(R.string.pref_translation);
            southernHemisphereKey = context.getString(R.string.pref_southern_hemisphere);
            prevDateKey = context.getString(R.string.pref_prev_date);
            savedTimeKey = context.getString(R.string.pref_saved_time);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // SettingsActivity puts the fragment in android.R.id.content, so this lookup finds it
        // while that activity is showing.
        SettingsFragment fragment =
                (SettingsFragment)activity.getFragmentManager().
                findFragmentById(android.R.id.content);
        if (key.equals(enableKey)) {
            if (sharedPreferences.getBoolean(enableKey, true)) {
                // Turn on
                AlarmUtils.scheduleAlarm(activity, null);
            } else {
                // Turn off
                AlarmUtils.cancelAlarm(activity);
            }
        } else if (key.equals(notifyTimeKey)) {
            // The alarm for the old time is removed before one is set for the new time.
            AlarmUtils.cancelAlarm(activity);
            AlarmUtils.scheduleAlarm(activity, null);
            fragment.updateNotifyTimeSummary();
        } else if (key.equals(localeKey)) {
            AlarmUtils.applyLocale(activity);

            // The locale is applied first, so the title, preference titles and translation list
            // below come out in the new language.
            activity.getSupportActionBar().setTitle(activity.getString(R.string.title));

            fragment.refreshTitles();
            fragment.updateTranslationPreference();

            // Trigger a switch to the default translation of the language
            prefs.edit().putString(translationKey,
                    SettingsActivity.getTranslationVersion(activity).getName()).apply();
        } else if (key.equals(translationKey)) {
            VerseLanguage currLang = SettingsActivity.getVerseLanguage(activity);
            // Falls back to the language's first translation when the key is absent.
            String translation = prefs.getString(translationKey,
                    currLang.getTranslations()[0].getName());
            VerseLanguage.chooseTranslation(activity, currLang, translation);

            fragment.updateTranslationPreference();
        }
    }
}
