/*
 * On each poll alarm, loads the settings and the article list from the database while holding a
 * wake lock. It starts UpdateService only when background updating is enabled, the current time is
 * outside the quiet window, and more than the configured interval has passed since the last
 * update. isTimeToUpdate and isInSilente are static, and UpdateService reuses the interval test.
 */
package it.telvitec.prezzisottocontrollo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;

import it.telvitec.prezzisottocontrollo.struttura.DBHelper;
import it.telvitec.prezzisottocontrollo.struttura.Impostazioni;
import it.telvitec.prezzisottocontrollo.struttura.ListArticoli;

import java.util.Calendar;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
    ListArticoli articoli;
    DBHelper databaseHelper;
    SQLiteDatabase db;
    Impostazioni setup;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock covers the database reads and the startService call, and is released as
        // the last step of onReceive.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
        wl.acquire();
        this.databaseHelper = new DBHelper(context);
        this.db = this.databaseHelper.getWritableDatabase();
        this.setup = Impostazioni.loadSetup(this.db);
        this.articoli = ListArticoli.getInstance();
        this.articoli.load(this.db);
        // The database is closed before the checks, because they read only the setup object loaded
        // above.
        this.db.close();
        if (this.setup.isAggiorna_background() && !isInSilente(this.setup.isSilente_mode(), this.setup.getStart_silente(), this.setup.getStop_silente()) && isTimeToUpdate(this.setup.getLast_update(), this.setup.getIntervallo())) {
            System.out.println(">> LANCIO IL SERVIZIO");
            Intent startServiceIntent = new Intent(context, UpdateService.class);
            context.startService(startServiceIntent);
        }
        wl.release();
    }

    /**
     * Counts whole minutes since updatetime, with the current time cut to the minute, and returns
     * true only when that count is strictly greater than intervallo. Example: last update at
     * 10:00:30 and now 10:06:45 gives 10:06:00 minus 10:00:30, which is 330000 ms and floors to 5;
     * with intervallo 5 the result is false. At 10:07 the count is 6, so it returns true.
     */
    public static boolean isTimeToUpdate(Calendar updatetime, int intervallo) {
        Calendar oraAttuale = Calendar.getInstance();
        oraAttuale.set(Calendar.SECOND, 0);
        oraAttuale.set(Calendar.MILLISECOND, 0);
        long diff = oraAttuale.getTimeInMillis() - updatetime.getTimeInMillis();
        long minuti = (long) Math.floor(diff / 60000.0d);
        return minuti > intervallo;
    }

    /**
     * Only the hour and minute of start and stop are copied onto today's date. When start is after
     * stop, the window wraps past midnight: with 22:00 to 07:00, both 23:30 (after start) and
     * 06:00 (before stop) are quiet. Otherwise the current time must lie strictly between the two.
     * The result is always false when silente_mode is off.
     */
    public static boolean isInSilente(boolean silente_mode, Calendar start_x, Calendar stop_x) {
        boolean is_silente = false;
        if (silente_mode) {
            Calendar start_silente = Calendar.getInstance();
            start_silente.set(Calendar.HOUR_OF_DAY, start_x.get(Calendar.HOUR_OF_DAY));
            start_silente.set(Calendar.MINUTE, start_x.get(Calendar.MINUTE));
            Calendar stop_silente = Calendar.getInstance();
            stop_silente.set(Calendar.HOUR_OF_DAY, stop_x.get(Calendar.HOUR_OF_DAY));
            stop_silente.set(Calendar.MINUTE, stop_x.get(Calendar.MINUTE));
            if (start_silente.after(stop_silente)) {
                if (Calendar.getInstance().after(start_silente) || Calendar.getInstance().before(stop_silente)) {
                    is_silente = true;
                }
            } else if (Calendar.getInstance().after(start_silente) && Calendar.getInstance().before(stop_silente)) {
                is_silente = true;
            }
        }
        return is_silente;
    }
}
