package il.org.garvetix.calendarofthesoul;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeZoneChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is read but nothing is done with it.
        intent.getAction();
    }
}
