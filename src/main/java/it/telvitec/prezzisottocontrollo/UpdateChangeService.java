/*
 * Refreshes the two stored exchange rates. When a network is available, onStartCommand opens the
 * database and runs getTassiDiCambio on a background thread. That task scans the fetched page for
 * the USD and GBP rate lines, parses them and writes them through toolbox.updateTasso. Offline, it
 * counts attempts in shared preferences and schedules a one-shot retry alarm. Progress goes out as
 * local "update-articoli" broadcasts: UPDATING before the fetch, UPDATED from chiudiTutto, which
 * also closes the database and stops the service.
 */
package it.telvitec.prezzisottocontrollo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import it.telvitec.prezzisottocontrollo.struttura.DBHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

public class UpdateChangeService extends Service {
    /**
     * These go in the "message" extra, and receivers tell this service's broadcasts apart from
     * UpdateService's by these strings.
     */
    public static final String SERVICE_CHANGE_UPDATED = "updated_cambio";
    public static final String SERVICE_CHANGE_UPDATING = "updating_cambio";
    Context ctx;
    DBHelper databaseHelper;
    SQLiteDatabase db;
    getTassiDiCambio mgetTassiDiCambio;
    List<Double> tassi;
    String url = "http://finanza-mercati.ilsole24ore.com/quotazioni.php?QUOTE=!EURUS.FX&refresh_ce=1";

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.ctx = this;
        this.databaseHelper = new DBHelper(this.ctx);
        this.db = this.databaseHelper.getWritableDatabase();
        this.tassi = toolbox.loadTassiDiCambio(this.db);
        if (isOnline()) {
            // Online ends a run of offline attempts, so the next offline period gets all five.
            getSharedPreferences("TENTATIVI", MODE_PRIVATE).edit().putLong("tenta_change", 0L).commit();
            resolvingURL();
        } else {
            // Offline: retry in 15 minutes, giving up after 5 attempts
            SharedPreferences tenta_s = getSharedPreferences("TENTATIVI", MODE_PRIVATE);
            // Example: a stored count of 3 becomes 4, which is stored, and a retry alarm is set. A
            // stored count of 4 becomes 5, which resets the count to 0 and sets no alarm, so after
            // that only the daily alarm starts the service again.
            long utilizzi = tenta_s.getLong("tenta_change", 0L) + 1;
            if (utilizzi >= 5) {
                tenta_s.edit().putLong("tenta_change", 0L).commit();
            } else {
                tenta_s.edit().putLong("tenta_change", utilizzi).commit();
                // Request code 134, not the 133 of the daily alarm in AutoStartReceiver: the
                // one-shot set() then leaves that daily alarm in place.
                Intent mIntentGet = new Intent(this, UpdateChangeBroadcastReceiver.class);
                PendingIntent mAlarmIntent = PendingIntent.getBroadcast(this, 134, mIntentGet, 0);
                AlarmManager mAlarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Calendar tempo = Calendar.getInstance();
                tempo.add(Calendar.MINUTE, 15);
                mAlarms.set(AlarmManager.RTC_WAKEUP, tempo.getTimeInMillis(), mAlarmIntent);
            }
            // Offline, the service shuts down at once, whether or not a retry was scheduled.
            chiudiTutto();
        }
        // Not sticky: if the process is killed, the system does not restart the service; the retry
        // or daily alarm starts it again.
        return START_NOT_STICKY;
    }

    /**
     * A connecting network already counts as online, so the fetch can still fail; doInBackground
     * catches that failure.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * The UPDATING message goes out before the task starts. Because doInBackground catches every
     * Exception, onPostExecute always runs and sends UPDATED.
     */
    public void resolvingURL() {
        sendMessage(SERVICE_CHANGE_UPDATING);
        this.mgetTassiDiCambio = new getTassiDiCambio();
        this.mgetTassiDiCambio.execute();
    }

    /**
     * Must be the last step: after this the database is closed, and any further use of db would
     * fail.
     */
    public void chiudiTutto() {
        sendMessage(SERVICE_CHANGE_UPDATED);
        this.db.close();
        stopSelf();
    }

    /**
     * doInBackground runs on a worker thread and writes through the service's open db.
     * onPostExecute runs on the main thread, after that work is done.
     */
    private class getTassiDiCambio extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String response = "";
            String cambioUSD_temp = "";
            String cambioSTE_temp = "";
            String url = "http://finanza-mercati.ilsole24ore.com/quotazioni.php?QUOTE=!EURUS.FX&refresh_ce=1";
            String getCambioUSD = "taxMinoriList['USD']";
            String getCambioSTE = "taxMinoriList['GBP']";
            // Counts the rates still missing. Each matching line lowers it, so reading stops once
            // two matches have been seen or the stream ends. A line holding both markers lowers it
            // twice.
            int cambio_trovato = 2;
            boolean cambioUSD_trovato = false;
            boolean cambioSTE_trovato = false;
            HttpURLConnection connection = null;
            try {
                URL mUrl = new URL(url);
                connection = (HttpURLConnection) mUrl.openConnection();
                connection.setRequestProperty("User-Agent", "");
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    String line = buffer.readLine();
                    // The count is checked only after readLine, so the line read once the count
                    // reaches zero is discarded unchecked.
                    if (line == null || cambio_trovato <= 0) {
                        break;
                    }
                    if (line.indexOf(getCambioUSD) >= 0) {
                        cambioUSD_temp = line;
                        cambioUSD_trovato = true;
                        cambio_trovato--;
                    }
                    if (line.indexOf(getCambioSTE) >= 0) {
                        cambioSTE_temp = line;
                        cambioSTE_trovato = true;
                        cambio_trovato--;
                    }
                }
                if (cambioUSD_trovato) {
                    // Strips the assignment prefix, the semicolon and tabs so that only the number
                    // remains. Example: "\ttaxMinoriList['USD'] = 1.0850;" becomes " 1.0850", and
                    // parseDouble accepts it because it trims surrounding whitespace. Any other
                    // leftover text throws NumberFormatException.
                    cambioUSD_temp = cambioUSD_temp.replace("taxMinoriList['USD'] =", "");
                    cambioUSD_temp = cambioUSD_temp.replace(";", "");
                    cambioUSD_temp = cambioUSD_temp.replace("\t", "");
                    // Index 0 of the rate store holds USD and index 1 holds GBP.
                    toolbox.updateTasso(UpdateChangeService.this.db, 0, Double.parseDouble(cambioUSD_temp));
                }
                // If the USD parse above throws, control jumps to the catch, so GBP is not written
                // either.
                if (cambioSTE_trovato) {
                    cambioSTE_temp = cambioSTE_temp.replace("taxMinoriList['GBP'] =", "");
                    cambioSTE_temp = cambioSTE_temp.replace(";", "");
                    cambioUSD_temp.replace("\t", "");
                    toolbox.updateTasso(UpdateChangeService.this.db, 1, Double.parseDouble(cambioSTE_temp));
                }
                connection.disconnect();
                // "ok" marks full success, but onPostExecute does not look at the result.
                response = "ok";
            } catch (Exception e) {
                e.printStackTrace();
                // onPostExecute closes everything; here only the connection is released.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after both success and failure, so the database is closed
            // only once the background writes are done.
            UpdateChangeService.this.chiudiTutto();
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app registered for
     * "update-articoli" get it.
     */
    private void sendMessage(String msg) {
        Intent intent = new Intent("update-articoli");
        intent.putExtra("message", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
