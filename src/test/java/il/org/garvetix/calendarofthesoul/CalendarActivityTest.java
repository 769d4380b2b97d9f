/*
 * Robolectric tests of the main screen: launching it, reading the title, verse and background of
 * the visible page, swiping across the end of the year, picking a date, and showing a date outside
 * the table. The helpers are static so that SettingsActivityTest can reuse them. Each test starts
 * with the verse-language lists reset, as on a fresh app start.
 */
package il.org.garvetix.calendarofthesoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneOffset;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {
    @Before
    public void freshLanguages() throws Exception {
        VerseLanguageTest.resetLanguages();
    }

    static CalendarActivity launch() {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // Runs the work the activity posted to the main looper, so the first page is built before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A view of the page that the pager shows */
    static <T extends View> T shown(CalendarActivity activity, int id) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // For the current position, instantiateItem hands back the page the pager already shows;
        // requireView throws if that page has no view yet.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.requireView().findViewById(id);
    }

    static String title(CalendarActivity activity) {
        return ((TextView) shown(activity, R.id.verse_title)).getText().toString();
    }

    static String verse(CalendarActivity activity) {
        return ((TextView) shown(activity, R.id.verse_text)).getText().toString();
    }

    /** Waits for Glide, which loads on its own threads, to put the picture in the view */
    static ImageView loadedBackground(CalendarActivity activity) throws InterruptedException {
        ImageView background = shown(activity, R.id.background);
        // Polls up to 500 times at 10 ms, about five seconds in all. It returns the view even if
        // it is still empty, which lets a test assert that no background was loaded.
        for (int i = 0; i < 500 && background.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return background;
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void startsOnThisWeeksVerse() throws InterruptedException {
        CalendarActivity activity = launch();
        int week = new DateToVerseConverter(activity).getVerseNumber(LocalDate.now());

        assertEquals(LocalDate.now(), activity.getShownDate());
        // Uses startsWith because some weeks carry a festival line after the number, as in "Week
        // 1\n(Easter, Spring)".
        assertTrue(title(activity).startsWith("Week " + (week + 1)));
        assertEquals("en_literal: verse of week " + (week + 1), verse(activity));
        // At xxhdpi the verse starts at the default TextView size.
        assertEquals(new TextView(activity).getTextSize(), ((TextView) shown(activity, R.id.verse_text)).getTextSize(), 0.01);
        assertNotNull(loadedBackground(activity).getDrawable());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Notifications are on by default, so launching arms exactly one alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void swipesOnPastTheLastWeekToTheFirst() {
        CalendarActivity activity = launch();
        // The converter maps this date to index 51, the last week, titled "Week 52".
        activity.showDate(LocalDate.of(2027, 3, 27));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Week 52", title(activity));

        ViewPager pager = activity.findViewById(R.id.pager);
        // One step forward from the last week wraps to the first, and two steps back from there
        // land on week 51, so the pager runs around the year in both directions.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Week 1\n(Easter, Spring)", title(activity));
        assertEquals("en_literal: verse of week 1", verse(activity));

        pager.setCurrentItem(pager.getCurrentItem() - 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Week 51", title(activity));
    }

    @Test
    public void showsTheDatePickedInTheDatePicker() {
        CalendarActivity activity = launch();
        activity.showDate(LocalDate.of(2026, 12, 27));
        shadowOf(activity).clickMenuItem(R.id.choose_date);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("date")).requireDialog();
        DatePicker picker = dialog.getDatePicker();

        assertEquals(2026, picker.getYear());
        // DatePicker months are zero-based, so 11 is December.
        assertEquals(11, picker.getMonth());
        assertEquals(27, picker.getDayOfMonth());
        // The picker's bounds are the starts of these days in UTC, given in milliseconds.
        assertEquals(LocalDate.of(2000, 4, 23).atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000, picker.getMinDate());
        assertEquals(LocalDate.of(2101, 4, 17).atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000, picker.getMaxDate());

        // Month 5 is June, so the picked date is June 28, 2026, which the converter maps to index
        // 11.
        picker.updateDate(2026, 5, 28);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocalDate.of(2026, 6, 28), activity.getShownDate());
        assertEquals("Week 12\n(St John's)", title(activity));
    }

    @Test
    public void aYearOutsideTheTableShowsTheToastAndWeekOne() {
        CalendarActivity activity = launch();
        // 1999 lies before the first supported date; both the picker minimum and the converter
        // tests start in 2000.
        activity.showDate(LocalDate.of(1999, 8, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("out of range"));
        assertEquals("Week 1\n(Easter, Spring)", title(activity));
    }
}
