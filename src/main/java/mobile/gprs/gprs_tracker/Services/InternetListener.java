/*
 * Declares a broadcast receiver whose onReceive takes no action on the delivered context or
 * intent.
 */
package mobile.gprs.gprs_tracker.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InternetListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
