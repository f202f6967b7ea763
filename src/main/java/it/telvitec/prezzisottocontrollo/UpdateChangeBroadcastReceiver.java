package it.telvitec.prezzisottocontrollo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by the daily exchange-rate alarm (and its offline retry): starts UpdateChangeService.
 */
public class UpdateChangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, UpdateChangeService.class));
    }
}
