package il.org.garvetix.calendarofthesoul;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Compute the relevant verse for each week, based on the Easter dates
 * read from the app resources.
 */
class DateToVerseConverter {
    private m3.f_2 currentDate;
    private Context context;
    private Region region;

    private static int firstYear;
    private static ArrayList<m3.f_2> easterDates = new ArrayList<>();
    private static ReentrantLock lock = new ReentrantLock();

    DateToVerseConverter(Context context) {
        this.context = context;
        region = new Region();

        // The Easter table is static and filled once, under the lock, by the first instance; later
        // instances reuse it.
        lock.lock();
        if (easterDates.isEmpty()) {
            loadEasterDates();
            // firstYear is the year of the first Easter in the table; if the resource array is
            // empty, get(0) throws.
            firstYear = easterDates.get(0).N();
        }
        lock.unlock();
    }

    /**
     * Determine and return verse number,
     * instead of date and region information,
     * based on this date.
     * @param bFuture true to also store the upcoming Sunday for getCurrentVerse();
     *                false does not modify getCurrentVerse().
     */
    private int computeVerseNumber(m3.f_2 dateTime, boolean bFuture) {
        final int limit = 7;

        // Year indexes run from firstYear plus one to firstYear plus the table size; any other
        // year shows a toast and returns week 0.
        if ((dateTime.N() <= firstYear) ||
                (dateTime.N() > (firstYear + easterDates.size()))) {
            Toast.makeText(context, dateTime.N() +
                    "is out of range of supported years, defaulting to week 0", Toast.LENGTH_LONG).show();
            return 0;
        } else {
            int weekNum;

            region.locate(dateTime);
            if (region.getType() == RegionType.RGN_ILLEGAL) {
                Log.e("DateToVerseNum",
                        AlarmUtils.getCurrentMethodName() +
                                "Unable to calculate verse number for " +
                                dateTime.toString());
                weekNum = 0;
            } else {
                // The week is the region's start week plus elapsed days divided by the region's
                // span, capped at the region's end week.
                weekNum = region.getStartWeek() +
                        (daysBetween(region.getRegionStart(), dateTime) /
                                region.getWeekSpan());
                weekNum = Math.min(weekNum, region.getEndWeek());
                if (bFuture) {
                    // Uses 7 minus the day-of-week number, with Monday as 1 and Sunday as 7. For
                    // example, Wednesday (3) gives 4 days; Sunday gives 0, which becomes 7.
                    int daysUntilSunday =
                            (limit - dateTime.I()
                                    .j(q3.a_2.DAY_OF_WEEK));
                    if (daysUntilSunday == 0) {
                        // Today is Sunday -- move to the next one
                        daysUntilSunday = limit;
                    }
                    currentDate = dateTime.e0(daysUntilSunday);
                }
            }

            return weekNum;
        }
    }

    private static m3.g_2 getChristmas(m3.f_2 dateTime) {
        return m3.g_2.M(dateTime.N(), m3.i_2.DECEMBER,
                25, 0, 0, 0, 0);
    }

    /**
     * @return diff: end-start
     */
    private static int daysBetween(m3.f_2 start, m3.f_2 end) {
        // The difference is taken between the z() values of both dates and cast to int.
        m3.d_2 diff = m3.d_2.b(start.z(), end.z());
        long factor = diff.j();
        return (int) factor;
    }

    static m3.f_2 getFirstEaster() {
        return easterDates.get(0);
    }

    static m3.f_2 getLastEaster() {
        return easterDates.get(easterDates.size() - 1);
    }

    static int getMaxWeek() {
        return 52;
    }

    /**
     * Entries are parsed in order as "dd MMMM yyyy" English dates. A parse failure keeps the dates
     * read so far and stops there.
     */
    private void loadEasterDates() {
        String[] strings = context.getResources().getStringArray(R.array.easter_dates);
        if (strings.length == 0) {
            Log.wtf("DateToVerseNum", "Unable to read Easter dates");
        } else {
            lock.lock();

            try {
                o3.b_2 format = o3.b_2.i("dd MMMM yyyy", Locale.ENGLISH);
                for (String s : strings) {
                    easterDates.add(m3.f_2.b0(s, format));
                }
            } catch (Exception e) {
                Log.e("DateToVerseNum", "Failure parsing Easter dates. Read " +
                        easterDates.size() + " " + e.getMessage());
            }

            lock.unlock();
        }
    }

    private static m3.g_2 getJune24(m3.f_2 dateTime) {
        return m3.g_2.M(dateTime.N(), m3.i_2.JUNE, 24,
                0, 0, 0, 0);
    }

    m3.f_2 getCurrentVerse() {
        computeVerseNumber(m3.f_2.V(), true);
        return currentDate;
    }

    /**
     * Determine and return verse number
     * instead of date and region information,
     * based on this date.
     */
    int getVerseNumber(m3.f_2 dateTime) {
        return computeVerseNumber(dateTime, false);
    }

    /**
     * The verse year is split into three parts: Easter to the Sunday after June 24 (weeks 0–10),
     * the interim (11–37), and the first Saturday after Christmas to the next Easter (38–51).
     */
    enum RegionType {RGN_BEFORE_ST_JOHN, RGN_AFTER_CHRISTMAS,
        RGN_INTERIM, RGN_ILLEGAL}

    private class Region {
        private int index;
        private int startWeek, endWeek;
        private int weekSpan;
        private m3.f_2 regionStart;
        private RegionType type;

        Region() {
            type = RegionType.RGN_ILLEGAL;
        }

        private int weeksBetween(m3.f_2 start, m3.f_2 end, int spanDays) {
            return daysBetween(start, end) / spanDays;
        }

        /**
         * Calculate region information for corresponding
         * dateTime.
         */
        void locate(m3.f_2 dateTime) {
            type = RegionType.RGN_ILLEGAL;

            // Dates before this year's Easter belong to the previous Easter's cycle, so the index
            // steps back by one.
            index = dateTime.N() - firstYear;
            if (dateTime.s(easterDates.get(index))) {
                index--;
            }

            m3.f_2 easter = easterDates.get(index);
            m3.g_2 endSunday = DateToVerseConverter.getJune24(easter);
            // Step one day at a time until we reach a Sunday
            while (endSunday.E() != m3.c_2.SUNDAY) {
                endSunday = endSunday.K(1);
            }
            if (dateTime.s(endSunday.v())) {
                // The region ends on the day before that Sunday, and its span is a tenth of the
                // days from Easter to that point.
                m3.f_2 end = m3.f_2.Y(endSunday.I(), endSunday.F(), endSunday.D() - 1);
                type = RegionType.RGN_BEFORE_ST_JOHN;
                startWeek = 0;
                endWeek = 10;
                regionStart = easterDates.get(index);
                weekSpan = weeksBetween(regionStart, end, 10);
            } else {
                m3.g_2 christmas = DateToVerseConverter.getChristmas(easter);
                // Step one day at a time until we reach a Saturday
                while (christmas.E() != m3.c_2.SATURDAY) {
                    christmas = christmas.Q(1);
                }
                if (dateTime.r(christmas.v())) {
                    m3.f_2 start;
                    if (christmas.equals(m3.g_2.M(christmas.I(), m3.i_2.DECEMBER, 31,
                            0, 0, 0, 0))) {
                        // When the Saturday falls on December 31, the region starts on January 1
                        // of the following year.
                        start = m3.f_2.Y(christmas.I() + 1, m3.i_2.JANUARY, 1);
                    } else {
                        start = m3.f_2.Y(endSunday.I(), christmas.F(), christmas.D() + 1);
                    }

                    type = RegionType.RGN_AFTER_CHRISTMAS;
                    startWeek = 38;
                    endWeek = 51;
                    regionStart = start;
                    // Each week of this region spans a fourteenth of the days until the next
                    // Easter.
                    weekSpan = weeksBetween(start, easterDates.get(index + 1), 14);
                } else {
                    // Interim period
                    type = RegionType.RGN_INTERIM;
                    startWeek = 11;
                    endWeek = 37;
                    regionStart = endSunday.v();
                    weekSpan = 7;
                }
            }
        }

        int getWeekSpan() {
            return weekSpan;
        }

        m3.f_2 getRegionStart() {
            return regionStart;
        }

        int getStartWeek() {
            return startWeek;
        }

        int getEndWeek() {
            return endWeek;
        }

        RegionType getType() {
            return type;
        }
    }
}
