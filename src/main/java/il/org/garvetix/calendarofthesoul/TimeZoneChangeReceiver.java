package il.org.garvetix.calendarofthesoul;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeZoneChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm is armed again so that it rings at the notification time of the new zone.
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction()))
            AlarmUtils.scheduleAlarm(context, null);
    }
}
