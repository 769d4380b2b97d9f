/*
 * Maps a date to a verse week between 0 and 51 by splitting each Easter-to-Easter year into three
 * regions. Ten steps run from Easter to the Sunday on or after June 24, covering weeks 0–10.
 * Seven-day weeks 11–37 run from that Sunday to the Saturday on or after Christmas. Fourteen
 * steps, weeks 38–51, run up to the next Easter. The Easter table is a static list parsed once by
 * the first constructor and shared by all instances and by the static getters, which need it
 * loaded. Each call relocates the single Region object, and getCurrentVerse also records the
 * upcoming Sunday.
 */
package il.org.garvetix.calendarofthesoul;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.Duration;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.Month;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.ChronoField;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Compute the relevant verse for each week, based on the Easter dates
 * read from the app resources.
 */
class DateToVerseConverter {
    /**
     * Upcoming Sunday, set by computeVerseNumber only when bFuture is true and the date is
     * located; it is null until such a call.
     */
    private LocalDate currentDate;
    private Context context;
    /**
     * Reused by every computation; each branch of locate overwrites all of its fields, so nothing
     * from one call carries into the next.
     */
    private Region region;

    /**
     * Year of the first table entry. Region.locate subtracts it from a date's year to index the
     * table, which relies on the table holding one Easter per consecutive year.
     */
    private static int firstYear;
    private static ArrayList<LocalDate> easterDates = new ArrayList<>();
    /**
     * Makes the one-time load run once even if two constructors run together. Being reentrant, it
     * lets loadEasterDates lock again while the constructor already holds it.
     */
    private static ReentrantLock lock = new ReentrantLock();

    DateToVerseConverter(Context context) {
        this.context = context;
        region = new Region();

        lock.lock();
        // Only the first instance loads the table. firstYear is taken from the first parsed date,
        // so at least one entry must parse.
        if (easterDates.isEmpty()) {
            loadEasterDates();
            firstYear = easterDates.get(0).getYear();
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
    private int computeVerseNumber(LocalDate dateTime, boolean bFuture) {
        final int daysInWeek = 7;

        // Dates run from the first to the last Easter in the table; any other date shows a toast
        // and returns week 0.
        if (dateTime.isBefore(getFirstEaster()) ||
                dateTime.isAfter(getLastEaster())) {
            Toast.makeText(context, dateTime.getYear() +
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
                // Integer division keeps a partial step in the earlier week. For example, with
                // weekSpan 6, a date 10 days after the region start gives 0 + 10/6 = week 1.
                weekNum = region.getStartWeek() +
                        (daysBetween(region.getRegionStart(), dateTime) /
                                region.getWeekSpan());
                // Rounding down weekSpan can push the last days past the region's end week. For
                // example, 69 days gives weekSpan 6, so day 66 gives 11, which is clamped to 10.
                weekNum = Math.min(weekNum, region.getEndWeek());
                if (bFuture) {
                    // DAY_OF_WEEK runs from Monday=1 to Sunday=7, so a Wednesday (3) is 4 days
                    // from Sunday.
                    int daysUntilSunday =
                            (daysInWeek - dateTime.getDayOfWeek()
                                    .get(ChronoField.DAY_OF_WEEK));
                    if (daysUntilSunday == 0) {
                        // Today is Sunday -- move to the next one
                        daysUntilSunday = daysInWeek;
                    }
                    currentDate = dateTime.plusDays(daysUntilSunday);
                }
            }

            return weekNum;
        }
    }

    /**
     * Midnight of December 25 in the same year as the given date.
     */
    private static LocalDateTime getChristmas(LocalDate dateTime) {
        return LocalDateTime.of(dateTime.getYear(), Month.DECEMBER,
                25, 0, 0, 0, 0);
    }

    /**
     * @return diff: end-start
     */
    private static int daysBetween(LocalDate start, LocalDate end) {
        // The difference is taken between the atStartOfDay() values of both dates and cast to int.
        Duration diff = Duration.between(start.atStartOfDay(), end.atStartOfDay());
        // Both ends are local midnights, so the difference is whole days; it is negative when end
        // is before start.
        return (int) diff.toDays();
    }

    /**
     * Only valid once a constructor has loaded the table; the same holds for getLastEaster.
     */
    static LocalDate getFirstEaster() {
        return easterDates.get(0);
    }

    static LocalDate getLastEaster() {
        return easterDates.get(easterDates.size() - 1);
    }

    /**
     * Returned as the week when no previous week is stored; computed weeks never exceed 51.
     */
    static int getMaxWeek() {
        return 52;
    }

    private void loadEasterDates() {
        // Each entry must be a day number, a full English month name and a four-digit year,
        // separated by spaces.
        String[] strings = context.getResources().getStringArray(R.array.easter_dates);
        if (strings.length == 0) {
            Log.wtf("DateToVerseNum", "Unable to read Easter dates");
        } else {
            lock.lock();

            try {
                DateTimeFormatter format = DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.ENGLISH);
                for (String s : strings) {
                    easterDates.add(LocalDate.parse(s, format));
                }
            } catch (Exception e) {
                Log.e("DateToVerseNum", "Failure parsing Easter dates. Read " +
                        easterDates.size() + " " + e.getMessage());
            }

            lock.unlock();
        }
    }

    private static LocalDateTime getJune24(LocalDate dateTime) {
        return LocalDateTime.of(dateTime.getYear(), Month.JUNE, 24,
                0, 0, 0, 0);
    }

    LocalDate getCurrentVerse() {
        // Returns the upcoming Sunday, not a verse number. If today is out of range, the
        // previously stored date is returned unchanged.
        computeVerseNumber(LocalDate.now(), true);
        return currentDate;
    }

    /**
     * Determine and return verse number
     * instead of date and region information,
     * based on this date.
     */
    int getVerseNumber(LocalDate dateTime) {
        return computeVerseNumber(dateTime, false);
    }

    enum RegionType {RGN_BEFORE_ST_JOHN, RGN_AFTER_CHRISTMAS,
        RGN_INTERIM, RGN_ILLEGAL}

    private class Region {
        private int index;
        private int startWeek, endWeek;
        private int weekSpan;
        private LocalDate regionStart;
        private RegionType type;

        Region() {
            type = RegionType.RGN_ILLEGAL;
        }

        /**
         * Despite the name, this yields days per step: the days between start and end divided by
         * spanDays, rounded down.
         */
        private int weeksBetween(LocalDate start, LocalDate end, int spanDays) {
            return daysBetween(start, end) / spanDays;
        }

        /**
         * Calculate region information for corresponding
         * dateTime.
         */
        void locate(LocalDate dateTime) {
            type = RegionType.RGN_ILLEGAL;

            // Starts from the Easter in the date's own year; a date before that Easter belongs to
            // the previous cycle, so it uses the previous year's entry.
            index = dateTime.getYear() - firstYear;
            if (dateTime.isBefore(easterDates.get(index))) {
                index--;
            }

            LocalDate easter = easterDates.get(index);
            LocalDateTime endSunday = DateToVerseConverter.getJune24(easter);
            // Step one day at a time until we reach a Sunday
            while (endSunday.getDayOfWeek() != DayOfWeek.SUNDAY) {
                endSunday = endSunday.plusDays(1);
            }
            if (dateTime.isBefore(endSunday.toLocalDate())) {
                LocalDate end = LocalDate.of(endSunday.getYear(), endSunday.getMonth(), endSunday.getDayOfMonth() - 1);
                type = RegionType.RGN_BEFORE_ST_JOHN;
                startWeek = 0;
                endWeek = 10;
                regionStart = easterDates.get(index);
                // Ten steps cover Easter through the day before endSunday; for example, 69 days
                // gives a weekSpan of 6.
                weekSpan = weeksBetween(regionStart, end, 10);
            } else {
                LocalDateTime christmas = DateToVerseConverter.getChristmas(easter);
                // Step one day at a time until we reach a Saturday
                while (christmas.getDayOfWeek() != DayOfWeek.SATURDAY) {
                    christmas = christmas.plusDays(1);
                }
                if (dateTime.isAfter(christmas.toLocalDate())) {
                    LocalDate start;
                    if (christmas.equals(LocalDateTime.of(christmas.getYear(), Month.DECEMBER, 31,
                            0, 0, 0, 0))) {
                        start = LocalDate.of(christmas.getYear() + 1, Month.JANUARY, 1);
                    } else {
                        // endSunday's year is the Easter year, so this is the day after the
                        // Saturday.
                        start = LocalDate.of(endSunday.getYear(), christmas.getMonth(), christmas.getDayOfMonth() + 1);
                    }

                    type = RegionType.RGN_AFTER_CHRISTMAS;
                    startWeek = 38;
                    endWeek = 51;
                    regionStart = start;
                    // Fourteen steps cover the span from the day after that Saturday to the next
                    // Easter, which must exist in the table.
                    weekSpan = weeksBetween(start, easterDates.get(index + 1), 14);
                } else {
                    // Interim period
                    type = RegionType.RGN_INTERIM;
                    startWeek = 11;
                    endWeek = 37;
                    // Seven-day weeks start at the Sunday after June 24: that Sunday is week 11
                    // and the day seven later is week 12.
                    regionStart = endSunday.toLocalDate();
                    weekSpan = 7;
                }
            }
        }

        int getWeekSpan() {
            return weekSpan;
        }

        LocalDate getRegionStart() {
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
