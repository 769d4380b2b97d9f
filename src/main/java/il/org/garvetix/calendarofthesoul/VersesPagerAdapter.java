package il.org.garvetix.calendarofthesoul;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

class VersesPagerAdapter extends FragmentStatePagerAdapter {
    private int weekCount;
    private int initialPageCount;
    private int pendingRefreshes;

    public VersesPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // weekCount*50 positions give room to swipe forward well past the last week, e.g. 52 weeks
        // gives 2600 positions.
        return weekCount*50;               // Large count so the pager scrolls on past the last week
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if (pendingRefreshes > 0) {
            pendingRefreshes--;
            // After a notify, the first initialPageCount fragments asked are reported gone so the
            // loaded pages are rebuilt; later ones stay as they are.
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public void notifyDataSetChanged() {
        // The counter must be reset before super.notifyDataSetChanged(), which queries the positions.
        pendingRefreshes = initialPageCount;
        super.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Log.d("VersesPagerAdapter", "getItem(" + position + ")");
        return VerseFragment.newInstance(getPageIndex(position));
    }

    /**
     * Return the week index for a given pager position, wrapping around the week count.
     */

    public int getPageIndex(int i) {
        // weekCount must be set first; zero throws on the modulo.
        return i % this.weekCount;
    }


    /**
     * Store the number of distinct pages
     * @param pages the number of pages kept loaded on each side of the current one
     */
    public void setWeekCount(int week_count, int pages) {
        this.weekCount = week_count;
        // One current page plus pages on each side, e.g. pages 1 gives 3.
        initialPageCount = 1 + 2*pages;    /* Number of pages instantiated for a pager */
    }
    /**
     * Offset a position into the middle of the pager's range
     */
    public int getCenteredPosition(int position) {
        // Half the count is a multiple of weekCount only when it divides evenly, so the centred
        // position keeps the same week index; e.g. 52 weeks gives 1300, 1300 % 52 being 0.
        return position + getCount()/2;
    }

    }
