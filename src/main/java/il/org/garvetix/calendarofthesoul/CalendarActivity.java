/*
 * Shows the weekly verses in a swipeable pager opened on the week of a date, and arms the weekly
 * notification alarm when notifications are on. onCreate reads the settings, locale, converter and
 * verse array before it builds the pager. showDate turns a date into a hemisphere-adjusted week
 * and then into a pager position. shownDate is kept so onRestart can reload the language and
 * translation and return to the same date.
 */
package il.org.garvetix.calendarofthesoul;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import org.threeten.bp.LocalDate;

/**
 * Main screen: a pager of the weekly verses, opened on the week of the shown date.
 */
public class CalendarActivity extends AppCompatActivity {
    private ViewPager pager;
    private VersesPagerAdapter adapter;
    private DateToVerseConverter converter;
    private String[] verses;
    private LocalDate shownDate;

    /** The week shown for a verse number: the opposite half of the year in the southern hemisphere */
    static int hemisphereWeek(Context context, int week) {
        // With the 52 weeks the tests expect, week 0 becomes 26 and week 40 becomes (40 + 26) % 52
        // = 14.
        return SettingsActivity.isSouthernHemisphere(context) ? (week + 26) % DateToVerseConverter.getMaxWeek() : week;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults and locale are set before setContentView, so the layout and the later reads of
        // the settings see them.
        SettingsActivity.initDefaults(this);
        AlarmUtils.applyLocale(this);
        setContentView(R.layout.calendar_activity);

        converter = new DateToVerseConverter(this);
        verses = AlarmUtils.loadTranslationArray(this);
        pager = findViewById(R.id.pager);
        adapter = new VersesPagerAdapter(getSupportFragmentManager());
        adapter.setWeekCount(DateToVerseConverter.getMaxWeek(), pager.getOffscreenPageLimit());
        pager.setAdapter(adapter);
        showDate(LocalDate.now());

        if (SettingsActivity.isNotificationEnabled(this)) {
            // The runtime request does not wait for an answer, so the alarm is scheduled whether
            // or not posting is granted.
            if (Build.VERSION.SDK_INT >= 33)
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            AlarmUtils.scheduleAlarm(this, converter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the settings: the pages are rebuilt in the chosen language and translation
        AlarmUtils.applyLocale(this);
        verses = AlarmUtils.loadTranslationArray(this);
        adapter.notifyDataSetChanged();
        // Reuses the date shown before leaving, so the pager returns to that date's week under a
        // possibly changed hemisphere.
        showDate(shownDate);
    }

    String getVerse(int week) {
        return verses[week];
    }

    LocalDate getShownDate() {
        return shownDate;
    }

    void showDate(LocalDate date) {
        shownDate = date;
        int week = hemisphereWeek(this, converter.getVerseNumber(date));
        // false jumps without the swipe animation.
        pager.setCurrentItem(adapter.getCenteredPosition(week), false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calendar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.choose_date) {
            new DatePickerFragment().show(getSupportFragmentManager(), "date");
            return true;
        } else if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
