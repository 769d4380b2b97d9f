/*
 * Checks the date-to-week mapping at the edges of its regions: Easter to the Sunday after St
 * John's, the interim to the Saturday after Christmas, and the weeks after Christmas to the next
 * Easter. It also checks a year change at the Christmas boundary and both ends of the supported
 * range. Indices are zero-based, so the screen shows each one plus one.
 */
package il.org.garvetix.calendarofthesoul;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class DateToVerseConverterTest {
    private final DateToVerseConverter converter = new DateToVerseConverter(RuntimeEnvironment.getApplication());

    private int week(int year, int month, int day) {
        return converter.getVerseNumber(LocalDate.of(year, month, day));
    }

    @Test
    public void easterToTheSundayAfterStJohns() {
        assertEquals(51, week(2026, 4, 4));
        // In 2026, April 5 starts index 0, while the day before is still index 51 of the previous
        // cycle.
        assertEquals(0, week(2026, 4, 5));
        assertEquals(1, week(2026, 4, 13));
        assertEquals(10, week(2026, 6, 27));
    }

    @Test
    public void interimFromTheSundayAfterStJohnsToTheSaturdayAfterChristmas() {
        assertEquals(11, week(2026, 6, 28));
        assertEquals(12, week(2026, 7, 5));
        assertEquals(36, week(2026, 12, 26));
    }

    @Test
    public void afterChristmasToTheNextEaster() {
        // December 26 gives 36 and December 27 gives 38, so index 37 is not returned for either
        // day in 2026.
        assertEquals(38, week(2026, 12, 27));
        assertEquals(39, week(2027, 1, 2));
        assertEquals(51, week(2027, 3, 27));
        assertEquals(0, week(2027, 3, 28));
    }

    @Test
    public void saturdayAfterChristmasOnDecember31StartsTheRegionOnJanuary1() {
        // Christmas 2022 was a Sunday: the Saturday after it is December 31
        assertEquals(37, week(2022, 12, 31));
        assertEquals(38, week(2023, 1, 1));
    }

    @Test
    public void datesFromTheFirstToTheLastEasterOfTheTableAreSupported() {
        assertEquals(12, week(2000, 7, 2));
        assertEquals(0, week(2102, 1, 1));
    }
}
