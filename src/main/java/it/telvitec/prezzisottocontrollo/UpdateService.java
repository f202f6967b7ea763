/*
 * Refreshes the prices of the watched articles. onStartCommand loads the articles kept by
 * getSottoControllo, the settings and the exchange rates. It starts a fetch only when online and
 * either the update interval has passed or the intent carries AGGIORNAMENTO_FORZATO. resolvingURL
 * records the update time and hands one URL per article to readArticoloFromURL, which parses each
 * page on a worker thread, stores changed prices and raises notifications. Every path ends in
 * chiudiTutto, which broadcasts UPDATED, closes the database and stops the service.
 */
package it.telvitec.prezzisottocontrollo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvitec.prezzisottocontrollo.struttura.Articolo;
import it.telvitec.prezzisottocontrollo.struttura.DBHelper;
import it.telvitec.prezzisottocontrollo.struttura.FindPrezziFromSite;
import it.telvitec.prezzisottocontrollo.struttura.Impostazioni;
import it.telvitec.prezzisottocontrollo.struttura.ListArticoli;
import it.telvitec.prezzisottocontrollo.util.JsonTool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UpdateService extends Service {
    /**
     * Key of a boolean extra; when true, the fetch runs without checking the update interval.
     */
    public static final String AGGIORNAMENTO_FORZATO = "AGGIORNAMENTO_FORZATO";
    public static final String SERVICE_UPDATED = "updated";
    public static final String SERVICE_UPDATING = "updating";
    AQuery aq;
    ListArticoli articoli;
    List<Double> cambi;
    Context ctx;
    DBHelper databaseHelper;
    SQLiteDatabase db;
    Tracker mTracker;
    readArticoloFromURL readArticoloFromURL;
    Impostazioni setup;
    double ultimo_prezzo_letto;
    /**
     * Vibration pattern: no initial delay, 200 ms on, 10 ms off, played once because creaNotifica
     * passes repeat -1.
     */
    long[] vib = {0, 200, 10};

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.ctx = this;
        this.aq = new AQuery(this);
        PrezziSottoControlloApp application = (PrezziSottoControlloApp) getApplication();
        this.mTracker = application.getDefaultTracker();
        this.databaseHelper = new DBHelper(this.ctx);
        this.db = this.databaseHelper.getWritableDatabase();
        // The shared list is reloaded from the database and only the getSottoControllo subset is
        // kept. Positions in this subset later serve as URL and notification ids.
        ListArticoli arti_temp = ListArticoli.getInstance();
        arti_temp.load(this.db);
        this.articoli = arti_temp.getSottoControllo();
        this.setup = Impostazioni.loadSetup(this.db);
        this.cambi = toolbox.loadTassiDiCambio(this.db);
        // A sticky restart after the system killed the service delivers a null intent.
        Bundle value = intent == null ? null : intent.getExtras();
        boolean forzato = false;
        if (value != null) {
            forzato = value.getBoolean(AGGIORNAMENTO_FORZATO);
        }
        System.out.println("FORZATO " + forzato);
        if (isOnline()) {
            // The interval is checked again here, so a start without the forced flag fetches only
            // after more than getIntervallo minutes since the last update.
            if (UpdateBroadcastReceiver.isTimeToUpdate(this.setup.getLast_update(), this.setup.getIntervallo()) || forzato) {
                resolvingURL();
            } else {
                chiudiTutto();
            }
        } else {
            chiudiTutto();
        }
        // Sticky: after the system kills the process, the service is restarted with a null intent,
        // which the extras check above handles.
        return START_STICKY;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public void resolvingURL() {
        // With no articles, the service closes without touching the last-update time.
        if (this.articoli.getSize() > 0) {
            // The update time is recorded before the fetch, so an interrupted or failed run still
            // counts for the next interval check.
            Impostazioni.updateLast(this.db, Calendar.getInstance());
            sendMessage(SERVICE_UPDATING);
            // url[i] belongs to the article at index i. doInBackground relies on this order to
            // pair each URL with its article through url_id.
            String[] url = new String[this.articoli.getSize()];
            for (int i = 0; i < this.articoli.getSize(); i++) {
                url[i] = this.articoli.getForIndex(i).getURL();
            }
            this.readArticoloFromURL = new readArticoloFromURL();
            this.readArticoloFromURL.execute(url);
            return;
        }
        chiudiTutto();
    }

    /**
     * Builds a decrease or increase message from the previous and latest price; sale is false only
     * for a decrease. The article's own setting then decides: TUTTO and unknown values always
     * notify, RIBASSI only on a drop, SOGLIA whenever the new price is below the threshold.
     * Example: with a threshold of 50, a move from 40 to 45 still notifies under SOGLIA, because
     * 45 is below 50 even though the price rose.
     */
    public void notificaCambiamento(Articolo art, int url_id, int tipo_di_notifica) {
        String messaggio;
        boolean vibra = false;
        boolean sale = true;
        if (art.getPrezzo_precedente() > art.getUltimo_prezzo()) {
            messaggio = "Il prezzo è diminuito da " + art.getPrezzo_precedente() + "€ a " + art.getUltimo_prezzo() + "€";
            sale = false;
        } else {
            messaggio = "Il prezzo è aumentato da " + art.getPrezzo_precedente() + "€ a " + art.getUltimo_prezzo() + "€";
        }
        // Vibration depends on the global notification setting, not on the article.
        if (tipo_di_notifica == Articolo.FLAG_NOTITYPE_NOTI_VIBRA) {
            vibra = true;
        }
        switch (art.getFlag_notifica_quando()) {
            case Articolo.FLAG_NOTICAMI_TUTTO:
                creaNotifica(url_id, art.getNome(), messaggio, vibra, sale, this.ctx, art.getId());
                return;
            case Articolo.FLAG_NOTICAMI_RIBASSI:
                if (art.getPrezzo_precedente() > art.getUltimo_prezzo()) {
                    creaNotifica(url_id, art.getNome(), messaggio, vibra, sale, this.ctx, art.getId());
                    return;
                }
                return;
            case Articolo.FLAG_NOTICAMI_SOGLIA:
                if (art.getSoglia() > art.getUltimo_prezzo()) {
                    creaNotifica(url_id, art.getNome(), messaggio, vibra, sale, this.ctx, art.getId());
                    return;
                }
                return;
            default:
                creaNotifica(url_id, art.getNome(), messaggio, vibra, sale, this.ctx, art.getId());
                return;
        }
    }

    /**
     * The TaskStackBuilder gives the opened activity its parent stack, so Back goes to the parent
     * screen. Because url_id is also the notification id, a later change for the same list
     * position replaces the earlier notification.
     */
    public void creaNotifica(int url_id, String titolo, String messaggio, boolean vibra, boolean sale, Context ctx, long id_art) {
        Intent resultIntent = new Intent(ctx, PrezziSottoControlloActivity.class);
        resultIntent.putExtra("ID_ARTICOLO", id_art);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        stackBuilder.addParentStack(PrezziSottoControlloActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // With FLAG_UPDATE_CURRENT, the request code url_id keeps one PendingIntent per
        // notification, updated with this ID_ARTICOLO extra.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(url_id, PendingIntent.FLAG_UPDATE_CURRENT);
        // The falling-price icon is the default and is swapped for the rising one when sale is
        // true. Appending "" turns a null name or message into the text "null".
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.ic_trending_down_white_48dp).setColor(ctx.getResources().getColor(R.color.color_theme)).setContentTitle(titolo + "").setContentText(messaggio + "");
        if (sale) {
            mBuilder.setSmallIcon(R.drawable.ic_trending_up_white_48dp);
        }
        // Tapping the notification opens the activity and dismisses the notification.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNManager.notify(url_id, mBuilder.build());
        if (vibra) {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(this.vib, -1);
        }
    }

    /**
     * Called on the main thread, from onStartCommand or onPostExecute, and must be the last step,
     * because db is closed here.
     */
    public void chiudiTutto() {
        sendMessage(SERVICE_UPDATED);
        this.db.close();
        stopSelf();
    }

    private class readArticoloFromURL extends AsyncTask<String, Void, String> {
        /**
         * Holds the price parsed for the current URL and is overwritten on each pass of the loop.
         */
        double prezzo_letto = 0.0d;

        @Override
        protected String doInBackground(String... urls) {
            String response = "";
            // Position of the current URL, raised at the end of every pass, including after a
            // caught exception, so it stays aligned with urls.
            int url_id = 0;
            int one_updated = 0;
            for (String url : urls) {
                Articolo art = UpdateService.this.articoli.getForIndex(url_id);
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
                    // Parses the page according to the article's site id, using the loaded
                    // exchange rates. A negative result means no price was found and leads to the
                    // analytics branch below.
                    this.prezzo_letto = FindPrezziFromSite.findPrezzo(art.getSito_id(), buffer, UpdateService.this.cambi);
                    if (this.prezzo_letto >= 0.0d) {
                        // Only articles with a site id below 5 are reported. The request goes out
                        // asynchronously through AQuery, carrying the two header values plus the
                        // article URL, the new price and the site id.
                        if (art.getSito_id() < 5) {
                            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url2, JSONObject json, AjaxStatus status) {
                                    if (status.getCode() == 200 && JsonTool.parseBoolean(json, "success")) {
                                    }
                                }
                            };
                            HashMap<String, String> h = new HashMap<>();
                            h.put("USMAIL", "user@mail.example");
                            h.put("USTOKEN", "1");
                            HashMap<String, String> p = new HashMap<>();
                            p.put("url", art.getURL());
                            p.put("newprice", this.prezzo_letto + "");
                            p.put("site_id", art.getSito_id() + "");
                            for (String k : h.keySet()) cb.header(k, h.get(k));
                            cb.params(p);
                            String endpoint = "http://www.api-host.example/api/updateItem";
                            UpdateService.this.aq.ajax(endpoint, JSONObject.class, cb);
                        }
                        boolean prezzo_cambiato = false;
                        // Doubles are compared exactly, so any difference counts as a change.
                        // Example: a stored 19.99 and a read 18.5 make 19.99 the previous price
                        // and 18.5 the latest, and the minimum drops if 18.5 is below it.
                        if (art.getUltimo_prezzo() != this.prezzo_letto) {
                            art.setPrezzo_precedente(art.getUltimo_prezzo());
                            art.setUltimo_prezzo(this.prezzo_letto);
                            if (this.prezzo_letto > art.getPrezzo_max()) {
                                art.setPrezzo_max(this.prezzo_letto);
                            }
                            if (this.prezzo_letto < art.getPrezzo_min()) {
                                art.setPrezzo_min(this.prezzo_letto);
                            }
                            prezzo_cambiato = true;
                            // The article's position in this run becomes the notification id and
                            // the PendingIntent request code.
                            UpdateService.this.notificaCambiamento(art, url_id, UpdateService.this.setup.getNotifica());
                        }
                        // The update date is stored even when the price is unchanged;
                        // Articolo.update receives whether the price changed.
                        art.setData_update(Calendar.getInstance());
                        Articolo.update(UpdateService.this.db, art, prezzo_cambiato);
                        // Becomes "ok" after the first successful article and stays so even if
                        // later ones fail.
                        response = "ok";
                        one_updated++;
                    } else if (UpdateService.this.mTracker != null) {
                        UpdateService.this.mTracker.send(new HitBuilders.EventBuilder().setCategory("ErroreLetturaURL").setAction(url).build());
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // A failed fetch skips only this article; onPostExecute closes the database
                    // once the loop is done.
                    e.printStackTrace();
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                url_id++;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread once every URL has been processed, so closing the database
            // cannot cut off the loop.
            UpdateService.this.chiudiTutto();
        }
    }

    /**
     * Uses the same action as UpdateChangeService; receivers tell the two services apart only by
     * the message value.
     */
    private void sendMessage(String msg) {
        Intent intent = new Intent("update-articoli");
        intent.putExtra("message", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
