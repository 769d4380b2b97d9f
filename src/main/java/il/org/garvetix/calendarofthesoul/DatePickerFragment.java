package il.org.garvetix.calendarofthesoul;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import org.threeten.bp.ZoneOffset;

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
                ((CalendarActivity)getActivity()).getShownDate());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // Limit input to range of supported dates; the picker takes milliseconds
        dialog.getDatePicker().setMinDate(DateToVerseConverter.getFirstEaster().atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000);
        dialog.getDatePicker().setMaxDate(DateToVerseConverter.getLastEaster().atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000);
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Show the date chosen by the user
        Calendar cal = Calendar.getInstance();
        // Only year, month and day are set; the time of day stays at the current time.
        cal.set(year, month, day);
        ((CalendarActivity)getActivity()).showDate(
                AlarmUtils.fromCalendar(cal));
    }
}
