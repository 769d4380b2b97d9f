/*
 * Robolectric tests of the settings screen and the static settings readers. They cover the six
 * preferences and their summaries, arming and cancelling the alarm, the time picker, and switching
 * language and translation. They also cover the main screen picking up changes on return, the
 * fallback for a bad stored time, per-orientation text size, and the rating prompt. The default
 * locale is restored after each test because a language change sets it.
 */
package il.org.garvetix.calendarofthesoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final Locale locale = Locale.getDefault();

    @Before
    public void freshLanguages() throws Exception {
        VerseLanguageTest.resetLanguages();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
    }

    private static SettingsActivity open(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Looks the preference up by its key in the SettingsFragment that fills the content area,
     * through the framework fragment manager. The cast to the caller's type is unchecked, so a
     * wrong type fails where the result is used.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Preference> T pref(SettingsActivity activity, int key) {
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        return (T) fragment.findPreference(activity.getString(key));
    }

    @Test
    public void opensWithItsTitleAndSixSettings() {
        // A value in the file named by old_pref_file, which opening the screen is expected to
        // empty.
        SharedPreferences old = context.getSharedPreferences(context.getString(R.string.old_pref_file), Context.MODE_PRIVATE);
        old.edit().putString("pref", "old").commit();
        SettingsActivity activity = open(null);

        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        PreferenceScreen screen = ((SettingsFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        int[] keys = {R.string.pref_locale, R.string.pref_translation, R.string.pref_en_notification,
                R.string.pref_notify_time, R.string.pref_enable_background, R.string.pref_southern_hemisphere};
        // The screen must hold exactly these six keys, in this order.
        assertEquals(keys.length, screen.getPreferenceCount());
        for (int i = 0; i < keys.length; i++)
            assertEquals(activity.getString(keys[i]), screen.getPreference(i).getKey());
        // The tests expect the translation summary to be the author followed by a fraction: 1/2
        // and 2/2 for the two English translations, 1/1 for the German one. The time summary is
        // expected as HH:mm.
        assertEquals("Literal (1/2)", pref(activity, R.string.pref_translation).getSummary());
        assertEquals("08:30", pref(activity, R.string.pref_notify_time).getSummary());
        assertTrue(old.getAll().isEmpty());
    }

    @Test
    public void notificationOffCancelsTheAlarmAndOnArmsIt() {
        SettingsActivity activity = open(null);
        CheckBoxPreference enabled = pref(activity, R.string.pref_en_notification);
        // Armed first, so that unchecking has an alarm to cancel.
        AlarmUtils.scheduleAlarm(activity, null);

        // Each change is followed by idling, so the work that arms or cancels the alarm has run
        // before the check.
        enabled.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());

        enabled.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationAlarmReceiverTest.assertNextSundayAt(8, 30, alarms.getNextScheduledAlarm());
    }

    @Test
    public void timeSetInTheTimePreferenceArmsTheAlarmAtThatTime() {
        SettingsActivity activity = open(null);
        ListView list = activity.findViewById(android.R.id.list);
        // The item position equals the preference's order here, since the six preferences fill the
        // list in screen order from position 0.
        list.performItemClick(null, pref(activity, R.string.pref_notify_time).getOrder(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The TimePicker is the first child of the dialog's custom content frame.
        TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        picker.setHour(21);
        picker.setMinute(15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LocalTime.of(21, 15), SettingsActivity.getNotifyTime(activity));
        assertEquals("21:15", pref(activity, R.string.pref_notify_time).getSummary());
        NotificationAlarmReceiverTest.assertNextSundayAt(21, 15, alarms.getNextScheduledAlarm());
    }

    @Test
    public void anotherLanguageSwitchesToItsDefaultTranslation() {
        SettingsActivity activity = open(null);
        ListPreference translation = pref(activity, R.string.pref_translation);
        translation.setValue("en_free");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Free (2/2)", translation.getSummary());

        ((ListPreference) pref(activity, R.string.pref_locale)).setValue("de");
        shadowOf(Looper.getMainLooper()).idle();
        // Changing the language sets the default locale and replaces the chosen translation with
        // the new language's default. The summary of the same translation preference follows the
        // change.
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de_original", SettingsActivity.getTranslationVersion(activity).getName());
        assertEquals("Original (1/1)", translation.getSummary());
    }

    @Test
    public void mainScreenShowsTheChangedSettingsOnReturn() throws InterruptedException {
        ActivityController<CalendarActivity> main = Robolectric.buildActivity(CalendarActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.settings);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The main screen is stopped, as when the settings screen covers it, so restarting it
        // later goes through onRestart.
        main.pause().stop();
        int week = new DateToVerseConverter(context).getVerseNumber(LocalDate.now());

        SettingsActivity activity = open(started);
        ((ListPreference) pref(activity, R.string.pref_translation)).setValue("en_free");
        ((CheckBoxPreference) pref(activity, R.string.pref_southern_hemisphere)).setChecked(true);
        ((CheckBoxPreference) pref(activity, R.string.pref_enable_background)).setChecked(false);
        // After idling, the translation, hemisphere and background changes must all show on the
        // main screen once it restarts.
        shadowOf(Looper.getMainLooper()).idle();
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The expected week is the current week shifted by hemisphereWeek and made 1-based: for
        // index 30, (30 + 26) % 52 + 1 = 5.
        int shown = (week + 26) % 52 + 1;
        assertTrue(CalendarActivityTest.title(main.get()).startsWith("Week " + shown));
        assertEquals("en_free: verse of week " + shown, CalendarActivityTest.verse(main.get()));
        ImageView background = CalendarActivityTest.loadedBackground(main.get());
        // With the background off, loadedBackground waits its full time and the view stays empty.
        assertNull(background.getDrawable());
    }

    @Test
    public void storedNotifyTimeThatIsNotFiveCharactersReadsAsHalfPastEight() {
        // "8:30" is not five characters long, so it reads as the 08:30 default, and the stored
        // value is rewritten in that form.
        prefs().edit().putString(context.getString(R.string.pref_notify_time), "8:30").commit();
        assertEquals(LocalTime.of(8, 30), SettingsActivity.getNotifyTime(context));
        assertEquals("08:30", prefs().getString(context.getString(R.string.pref_notify_time), null));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void verseTextSizeIsKeptPerOrientation() {
        SettingsActivity.initDefaults(context);
        // At xxhdpi the density is 3, so the default equals the TextView's pixel size divided by
        // 3.
        assertEquals(new TextView(context).getTextSize() / 3, SettingsActivity.getVerseTextSize(context), 0.01);
        SettingsActivity.setVerseTextSize(context, 30f);
        assertEquals(30f, SettingsActivity.getVerseTextSize(context), 0);
        // Switching to landscape reads a separately stored value, so the 30 set in portrait is not
        // returned.
        RuntimeEnvironment.setQualifiers("land");
        assertNotEquals(30f, SettingsActivity.getVerseTextSize(context), 0);
    }

    @Test
    public void aUserWhoRefusedTheRatingIsNeverAsked() {
        SettingsActivity.initDefaults(context);
        prefs().edit().putBoolean(context.getString(R.string.pref_refused_rate), true).commit();
        // Many calls in a row, and none of them may ask once the user has refused.
        for (int i = 0; i < 2000; i++)
            assertFalse(SettingsActivity.shouldAskForRating(context));
    }
}
