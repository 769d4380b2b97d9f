/*
 * Holds an hour and minute for a time setting stored as an "HH:mm" string. The dialog creates a
 * TimePicker and loads the held values into it when bound. On a positive close, it formats the
 * picker's time, offers it to the change listener and persists it only if accepted. Initial values
 * come from the persisted string or the default.
 */
package il.org.garvetix.calendarofthesoul;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A preference type that allows a user to choose a time
 * @see android.preference.Preference
 */
public class TimePreference extends DialogPreference {
	private int hour = 0;
	private int minute = 0;
	/**
	 * Set in onCreateDialogView, which runs before onBindDialogView reads it.
	 */
	private TimePicker picker = null;
	
	/**
	 * @param ctxt the context
	 * @param attrs the attributes of the XML tag that is inflating the preference
	 */
	public TimePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		
		hour = parseHour("08:30");
		minute = parseMinute("08:30");
		
		setPositiveButtonText("Set");
		setNegativeButtonText("Cancel");
	}
	
	/**
	 * Splits on ':'; "08:30" gives hour 8 and minute 30.
	 */
	private static int parseHour(String time) {
		String[] pieces=time.split(":");
		return (Integer.parseInt(pieces[0]));
	}
	
	private static int parseMinute(String time) {
		String[] pieces=time.split(":");
		return (Integer.parseInt(pieces[1]));
	}
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
	}
	
	@Override
	protected View onCreateDialogView() {
		picker=new TimePicker(getContext());
		return(picker);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			hour=picker.getCurrentHour();
			minute=picker.getCurrentMinute();
					
			// Stored as "HH:mm", the five-character form read back by the settings
			String time = String.format(Locale.US, "%02d:%02d", hour, minute);
			
			if (callChangeListener(time)) {
				persistString(time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default value, read as a string.
		return(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {		
		String time = null;
		
		// When restoring, a persisted value wins; otherwise the default is used, with "08:30" if
		// none was declared.
		if (restoreValue) {
			if (defaultValue == null) {
				time = getPersistedString("08:30");	
			}
			else {
				time = getPersistedString(defaultValue.toString());
			}
		}
		else {
			time = defaultValue.toString();
		}
		
		hour = parseHour(time);
		minute = parseMinute(time);
	}
}
