/*
 * Starts CheckTopActivityService whenever this receiver gets a broadcast; the intent's action is
 * not checked, so any broadcast that reaches it starts the service.
 */
package com.zalrolin.zalrolin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, CheckTopActivityService.class));
    }
}
