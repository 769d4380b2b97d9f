package il.org.garvetix.calendarofthesoul;

import android.content.Context;

/** Describe the season corresponding to a week */
class WeekSeason {
    enum Season {
        SPRING,
        SUMMER,
        AUTUMN,
        WINTER
    }

    /** Determine if the name of a holiday occurs in this week
     *
     * @param context a context to resolve the resource names
     * @return the name of the holiday, or null, if it does not occur in this week
     */
    String getHolidayName(Context context) {
        // Week numbers are zero-based; week 0 marks Easter and the start of spring, 26 Michaelmas
        // and autumn.
        switch (this.week) {
            case  0: return context.getString(R.string.easter) + ", " + context.getString(R.string.spring);
            case 11: return context.getString(R.string.st_john);
            case 13: return context.getString(R.string.summer);
            case 26: return context.getString(R.string.michealmas) + ", " + context.getString(R.string.autumn);
            case 35: return context.getString(R.string.winter);
            case 37: return context.getString(R.string.xmas);
            default: return null;
        }
    }

    Season getSeason() {return season;}

    boolean isInSecondHalf() {return second_half;}

    private Season season;
    private boolean second_half;

    private int week;

    WeekSeason(int week) {
        this.week = week;
        int length;
        // Season lengths 13+13+9+17 cover weeks 0-51; any other value, including negatives, counts
        // as winter.
        if (week >= 0 && week < 13) {
            season = Season.SPRING;
            length = 13;
        } else if (week >= 13 && week < 26) {
            season = Season.SUMMER;
            length = 13;
            week -= 13;
        } else if (week >= 26 && week < 35) {
            season = Season.AUTUMN;
            length = 9;
            week -= 26;
        } else {
            season = Season.WINTER;
            length = 17;
            week -= 35;
        }
        // Strictly greater than half: in a 13-week season offset 6 is still the first half and 7
        // starts the second; in 9-week autumn the second half starts at offset 5.
        second_half = 2*week > length;
    }
}
