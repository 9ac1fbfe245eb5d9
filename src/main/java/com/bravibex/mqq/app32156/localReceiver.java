/*
 * Starts localService whenever this receiver gets a broadcast, so polling resumes without opening
 * the app.
 */
package com.bravibex.mqq.app32156;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class localReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, localService.class));
    }
}
