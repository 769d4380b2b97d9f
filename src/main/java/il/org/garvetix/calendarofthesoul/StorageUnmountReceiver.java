/*
 * Cancels the scheduled alarm whenever this broadcast arrives, but only when the app's flags show
 * it is installed on external storage.
 */
package il.org.garvetix.calendarofthesoul;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

public class StorageUnmountReceiver extends BroadcastReceiver  {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
            AlarmUtils.cancelAlarm(context);
        }
    }
}
