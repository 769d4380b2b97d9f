package il.org.garvetix.calendarofthesoul;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {
    @Test
    public void startsOnThisWeeksVerse() {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        System.out.println("item " + pager.getCurrentItem() + " children " + pager.getChildCount());
        activity.showDate(LocalDate.of(2026, 4, 5));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("item " + pager.getCurrentItem());
    }
}
