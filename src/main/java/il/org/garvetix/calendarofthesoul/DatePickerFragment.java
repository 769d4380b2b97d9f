package il.org.garvetix.calendarofthesoul;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import m3.r_2;

/**
 * Choose a date to show the user the relevant verse,
 * powered by DatePickerDialog.
 */
public final class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {
    /**
     * Needs the hosting activity to be a CalendarActivity.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Start the picker at the date the calendar shows
        Calendar cal = AlarmUtils.toCalendar(
                ((CalendarActivity)k()).getShownDate());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(k(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Limit input to range of supported dates
        r_2 period = r_2.A(0);
        // These limits are set on the picker only after a date has already been chosen, so they
        // don't constrain the date being handled here.
        view.setMinDate(DateToVerseConverter.getFirstEaster().z().t(period));
        view.setMaxDate(DateToVerseConverter.getLastEaster().z().t(period));

        // Show the date chosen by the user
        Calendar cal = Calendar.getInstance();
        // Only year, month and day are set; the time of day stays at the current time.
        cal.set(year, month, day);
        ((CalendarActivity)k()).showDate(
                AlarmUtils.fromCalendar(cal));
    }
}
