/*
 * Tests the background side of the app: the boot receiver, the polling receiver, UpdateService,
 * the exchange-rate receiver and UpdateChangeService. Pages are served through a ServerLocale
 * proxy, and the time of day is set by replacing the default time zone. apri opens the database
 * and starts the server. It also makes AsyncTasks run inline and records, in order, every
 * "message" extra broadcast locally on "update-articoli" into messaggi. chiudi closes the database
 * and the server and puts the original zone back. The helpers aggiorna, articolo, notifiche and
 * poll wrap the start-then-idle steps each test repeats.
 */
package it.telvitec.prezzisottocontrollo;

import static it.telvitec.prezzisottocontrollo.PrezziSottoControlloActivityTest.aggiungi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import it.telvitec.prezzisottocontrollo.struttura.Articolo;
import it.telvitec.prezzisottocontrollo.struttura.DBHelper;
import it.telvitec.prezzisottocontrollo.struttura.FindPrezziFromSite;
import it.telvitec.prezzisottocontrollo.struttura.Impostazioni;
import it.telvitec.prezzisottocontrollo.struttura.ListArticoli;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ServiziInBackgroundTest {
    /**
     * A minimal page holding only the price meta tag. %s takes a comma-decimal amount, so "19,90"
     * is read as 19.9.
     */
    static final String PAGINA = "<meta name=\"twitter:data1\" content=\"%s Euro\">\n";
    Application app;
    SQLiteDatabase db;
    ServerLocale server;
    /**
     * Captured when the test instance is built, before orologioAlle changes it, so chiudi can
     * restore it.
     */
    TimeZone fuso = TimeZone.getDefault();
    /**
     * Collects status messages in arrival order, so tests can assert the exact sequence a run
     * broadcasts.
     */
    List<String> messaggi = new ArrayList<String>();

    @Before
    public void apri() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = new DBHelper(app).getWritableDatabase();
        server = new ServerLocale();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messaggi.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("update-articoli"));
    }

    @After
    public void chiudi() {
        db.close();
        server.chiudi();
        TimeZone.setDefault(fuso);
    }

    /** Sets the local time to ore:minuti:00.000 now, by the default time zone. */
    static void orologioAlle(int ore, int minuti) {
        long giorno = 24 * 3600000L;
        // now % giorno is the UTC time of day in milliseconds. The offset is the target minus that
        // value, moved into the range 0 to giorno - 1, so it fits in an int. Example: at 10:30 UTC
        // with a target of 12:00, the offset is 43200000 - 37800000 = 5400000, a +1:30 zone, and
        // local time reads 12:00.
        long scarto = ((ore * 60 + minuti) * 60000L - Calendar.getInstance().getTimeInMillis() % giorno + giorno) % giorno;
        TimeZone.setDefault(new SimpleTimeZone((int) scarto, "test"));
    }

    void aggiorna(boolean forzato) {
        Intent intent = new Intent(app, UpdateService.class).putExtra(UpdateService.AGGIORNAMENTO_FORZATO, forzato);
        // startCommand delivers the intent to onStartCommand. The idle then runs anything the
        // service posted to the main thread, such as broadcasts and notifications.
        Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Articolo articolo(long id) {
        // Reloads the shared list from the database, so it reflects what the service wrote, before
        // looking the id up as an int.
        ListArticoli.getInstance().load(db);
        return ListArticoli.getInstance().getForId((int) id);
    }

    Map<String, Notification> notifiche() {
        Map<String, Notification> perTitolo = new HashMap<String, Notification>();
        // Keyed by title, so two notifications with the same title would keep only the last one.
        // Every test here uses distinct article names.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            perTitolo.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        }
        return perTitolo;
    }

    void nessunaRete() {
        // With a null active network the app sees no connection, as ToolboxTest also checks
        // through isOnline.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void avvioDelSistemaArmaIDueAllarmi() {
        // At 12:00 the daily alarm at 07:00 must be the next day's. Boot must arm a 5-minute
        // repeating poll and a once-a-day rate refresh, each with its own receiver and request
        // code.
        orologioAlle(12, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> allarmi = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, allarmi.size());
        for (ShadowAlarmManager.ScheduledAlarm allarme : allarmi) {
            String destinatario = shadowOf(allarme.operation).getSavedIntent().getComponent().getClassName();
            if (allarme.getIntervalMs() == 300000L) {
                assertEquals(UpdateBroadcastReceiver.class.getName(), destinatario);
                assertEquals(33, shadowOf(allarme.operation).getRequestCode());
            } else {
                assertEquals(86400000L, allarme.getIntervalMs());
                assertEquals(UpdateChangeBroadcastReceiver.class.getName(), destinatario);
                assertEquals(133, shadowOf(allarme.operation).getRequestCode());
                Calendar alle = Calendar.getInstance();
                alle.setTimeInMillis(allarme.getTriggerAtMs());
                assertEquals(7, alle.get(Calendar.HOUR_OF_DAY));
                assertEquals(0, alle.get(Calendar.MINUTE));
            }
        }
    }

    /**
     * Sends the explicit broadcast to the polling receiver. It returns the service that the
     * receiver started, or null if it started none.
     */
    Intent poll() {
        app.sendBroadcast(new Intent(app, UpdateBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void pollAvviaIlServizioSoloQuandoEOra() {
        orologioAlle(12, 0);
        // The default interval is 240 minutes, which ToolboxTest reads from the settings. A last
        // update stamped now starts nothing, and one 241 minutes ago does start the service.
        Impostazioni setup = Impostazioni.loadSetup(db);
        setup.setLast_update(Calendar.getInstance());
        Impostazioni.update(db, setup);
        assertNull(poll());
        Calendar prima = Calendar.getInstance();
        prima.add(Calendar.MINUTE, -241);
        setup.setLast_update(prima);
        Impostazioni.update(db, setup);
        assertEquals(UpdateService.class.getName(), poll().getComponent().getClassName());
        // At 12:00, inside an 11:00 to 13:00 quiet window, the poll must not start the service
        // even though it is due.
        setup.setSilente_mode(true);
        setup.setStart_silente(toolbox.stringLiteDBToCalendar("11:00"));
        setup.setStop_silente(toolbox.stringLiteDBToCalendar("13:00"));
        Impostazioni.update(db, setup);
        assertNull(poll());
        setup.setSilente_mode(false);
        // With quiet mode off, turning off background updates alone must also block the poll.
        setup.setAggiorna_background(false);
        Impostazioni.update(db, setup);
        assertNull(poll());
    }

    @Test
    public void finestraSilenziosaEIntervallo() {
        orologioAlle(12, 0);
        // At 12:00 the same-day window 11:00 to 13:00 is quiet and 13:00 to 14:00 is not. A false
        // first argument means never quiet.
        assertTrue(UpdateBroadcastReceiver.isInSilente(true, toolbox.stringLiteDBToCalendar("11:00"), toolbox.stringLiteDBToCalendar("13:00")));
        assertFalse(UpdateBroadcastReceiver.isInSilente(true, toolbox.stringLiteDBToCalendar("13:00"), toolbox.stringLiteDBToCalendar("14:00")));
        assertFalse(UpdateBroadcastReceiver.isInSilente(false, toolbox.stringLiteDBToCalendar("11:00"), toolbox.stringLiteDBToCalendar("13:00")));
        // across midnight: quiet after the start or before the stop
        assertTrue(UpdateBroadcastReceiver.isInSilente(true, toolbox.stringLiteDBToCalendar("22:00"), toolbox.stringLiteDBToCalendar("13:00")));
        // For a start later than the stop, the window wraps midnight. So 11:00 to 07:00 contains
        // 12:00, while 22:00 to 07:00 does not.
        assertTrue(UpdateBroadcastReceiver.isInSilente(true, toolbox.stringLiteDBToCalendar("11:00"), toolbox.stringLiteDBToCalendar("07:00")));
        assertFalse(UpdateBroadcastReceiver.isInSilente(true, toolbox.stringLiteDBToCalendar("22:00"), toolbox.stringLiteDBToCalendar("07:00")));

        Calendar ultimo = Calendar.getInstance();
        ultimo.add(Calendar.MINUTE, -31);
        // The clock reads just past 12:00:00, so zeroing seconds and milliseconds puts ultimo at
        // exactly 11:29. The asserts fix the boundary: 31 minutes elapsed is due for an interval
        // of 30 but not of 31.
        ultimo.set(Calendar.SECOND, 0);
        ultimo.set(Calendar.MILLISECOND, 0);
        assertTrue(UpdateBroadcastReceiver.isTimeToUpdate(ultimo, 30));
        assertFalse(UpdateBroadcastReceiver.isTimeToUpdate(ultimo, 31));
    }

    @Test
    public void aggiornamentoSalvaIlNuovoPrezzoENotifica() {
        long id = aggiungi(db, "Trapano", "http://www.glistockisti.it/t.html", 20, 20, Articolo.FLAG_NOTICAMI_TUTTO, 0, 10, true);
        long altro = aggiungi(db, "Martello", "http://www.glistockisti.it/m.html", 5, 5, Articolo.FLAG_NOTICAMI_TUTTO, 0, 10, true);
        // Trapano falls from 20 to 19.9 and Martello rises from 5 to 6. Both notify-on-everything
        // articles must get a notification.
        server.pagine.put("/t.html", String.format(PAGINA, "19,90"));
        server.pagine.put("/m.html", String.format(PAGINA, "6,00"));
        aggiorna(true);
        Articolo trapano = articolo(id);
        assertEquals(19.9, trapano.getUltimo_prezzo(), 0);
        // The old price moves to previous, min drops to 19.9, max stays 20, and the changed price
        // adds a second history entry.
        assertEquals(20, trapano.getPrezzo_precedente(), 0);
        assertEquals(19.9, trapano.getPrezzo_min(), 0);
        assertEquals(20, trapano.getPrezzo_max(), 0);
        assertEquals(2, trapano.getStorico().size());
        Notification notifica = notifiche().get("Trapano");
        assertEquals("Il prezzo è diminuito da 20.0€ a 19.9€", notifica.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_trending_down_white_48dp, notifica.getSmallIcon().getResId());
        Intent[] apre = shadowOf(notifica.contentIntent).getSavedIntents();
        // The last intent in the notification's back stack carries the article id, so a tap opens
        // that article. Each notification keeps its own id.
        assertEquals(id, apre[apre.length - 1].getLongExtra("ID_ARTICOLO", -1));
        apre = shadowOf(notifiche().get("Martello").contentIntent).getSavedIntents();
        assertEquals(altro, apre[apre.length - 1].getLongExtra("ID_ARTICOLO", -1));
        assertEquals(Arrays.asList(UpdateService.SERVICE_UPDATING, UpdateService.SERVICE_UPDATED), messaggi);
    }

    @Test
    public void regoleDiNotificaEVibrazione() {
        Impostazioni setup = Impostazioni.loadSetup(db);
        setup.setNotifica(Articolo.FLAG_NOTITYPE_NOTI_VIBRA);
        Impostazioni.update(db, setup);
        // All six start at 10. Page a rises to 12, b falls to 8.5 and c stays at 10. Only rises
        // under "everything", falls under "drops", and 8.5 under a threshold of 9 should notify. A
        // threshold of 8 stays silent, as do the unchanged article and the rise under "drops".
        aggiungi(db, "tutto-su", "http://www.glistockisti.it/a.html", 10, 10, Articolo.FLAG_NOTICAMI_TUTTO, 0, 10, true);
        aggiungi(db, "ribassi-su", "http://www.glistockisti.it/a.html", 10, 10, Articolo.FLAG_NOTICAMI_RIBASSI, 0, 10, true);
        aggiungi(db, "ribassi-giu", "http://www.glistockisti.it/b.html", 10, 10, Articolo.FLAG_NOTICAMI_RIBASSI, 0, 10, true);
        aggiungi(db, "soglia-sotto", "http://www.glistockisti.it/b.html", 10, 10, Articolo.FLAG_NOTICAMI_SOGLIA, 9, 10, true);
        aggiungi(db, "soglia-sopra", "http://www.glistockisti.it/b.html", 10, 10, Articolo.FLAG_NOTICAMI_SOGLIA, 8, 10, true);
        long fermo = aggiungi(db, "fermo", "http://www.glistockisti.it/c.html", 10, 10, Articolo.FLAG_NOTICAMI_TUTTO, 0, 10, true);
        server.pagine.put("/a.html", String.format(PAGINA, "12,00"));
        server.pagine.put("/b.html", String.format(PAGINA, "8,50"));
        server.pagine.put("/c.html", String.format(PAGINA, "10,00"));
        aggiorna(true);
        Map<String, Notification> notifiche = notifiche();
        assertEquals(3, notifiche.size());
        assertTrue(notifiche.keySet().containsAll(Arrays.asList("tutto-su", "ribassi-giu", "soglia-sotto")));
        assertEquals(R.drawable.ic_trending_up_white_48dp, notifiche.get("tutto-su").getSmallIcon().getResId());
        // An unchanged price must add no history entry.
        assertEquals(1, articolo(fermo).getStorico().size());
        // This vibration pattern must be played under the notify-and-vibrate setting saved above.
        assertArrayEquals(new long[]{0, 200, 10}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void paginaSenzaPrezzoVaAlTracker() {
        long id = aggiungi(db, "Sparito", "http://www.glistockisti.it/s.html", 10, 10, 0, 0, 10, true);
        server.pagine.put("/s.html", "<html>esaurito</html>\n");
        aggiorna(true);
        // A page with no price leaves the stored price as it was. It must log exactly one Tracker
        // event that names the error and the URL.
        assertEquals(10, articolo(id).getUltimo_prezzo(), 0);
        List<ShadowLog.LogItem> eventi = ShadowLog.getLogsForTag("Tracker");
        assertEquals(1, eventi.size());
        assertTrue(eventi.get(0).msg.contains("ErroreLetturaURL"));
        assertTrue(eventi.get(0).msg.contains("http://www.glistockisti.it/s.html"));
    }

    @Test
    public void unaPaginaIrraggiungibileNonFermaLeAltre() {
        // manca.html has no page, so the server answers 404 for it. The other article must still
        // be updated and the run must finish with both messages.
        aggiungi(db, "Rotto", "http://www.glistockisti.it/manca.html", 10, 10, 0, 0, 10, true);
        long id = aggiungi(db, "Buono", "http://www.glistockisti.it/b.html", 10, 10, 0, 0, 10, true);
        server.pagine.put("/b.html", String.format(PAGINA, "9,00"));
        aggiorna(true);
        assertEquals(9, articolo(id).getUltimo_prezzo(), 0);
        assertEquals(Arrays.asList(UpdateService.SERVICE_UPDATING, UpdateService.SERVICE_UPDATED), messaggi);
    }

    @Test
    public void senzaForzaturaNellIntervalloOSenzaReteNonLegge() {
        aggiungi(db, "Trapano", "http://www.glistockisti.it/t.html", 20, 20, 0, 0, 10, true);
        server.pagine.put("/t.html", String.format(PAGINA, "19,90"));
        // An unforced run inside the interval, a restart with a null intent, and a forced run with
        // no network must each only report SERVICE_UPDATED. None of them may send any request to
        // the server.
        aggiorna(false);
        // the system's restart of the sticky service brings no intent
        Robolectric.buildService(UpdateService.class).create().get().onStartCommand(null, 0, 2);
        nessunaRete();
        aggiorna(true);
        assertEquals(0, server.richieste.get());
        assertEquals(Arrays.asList(UpdateService.SERVICE_UPDATED, UpdateService.SERVICE_UPDATED, UpdateService.SERVICE_UPDATED), messaggi);
    }

    @Test
    public void tassiDiCambioLettiESalvati() throws Exception {
        // The rate page assigns two values, which the service must store in order.
        server.pagine.put("/quotazioni.php", "<script>\n\ttaxMinoriList['USD'] = 1.2;\n\ttaxMinoriList['GBP'] = 0.8;\n</script>\n");
        app.sendBroadcast(new Intent(app, UpdateChangeBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent servizio = shadowOf(app).getNextStartedService();
        assertEquals(UpdateChangeService.class.getName(), servizio.getComponent().getClassName());
        Robolectric.buildService(UpdateChangeService.class, servizio).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<Double> tassi = toolbox.loadTassiDiCambio(db);
        assertEquals(Arrays.asList(1.2, 0.8), tassi);
        // The stored rates feed price parsing. With a USD rate of 1.2, a page price of USD 24.00
        // gives 24 / 1.2 = 20.
        assertEquals(20.0, FindPrezziFromSite.findPrezzo(FindPrezziFromSite.SITO_GEARBEST_ID,
                new BufferedReader(new StringReader("<span id=\"unit_price\">USD 24.00</span>\n")), tassi), 0);
        assertEquals(Arrays.asList(UpdateChangeService.SERVICE_CHANGE_UPDATING, UpdateChangeService.SERVICE_CHANGE_UPDATED), messaggi);
    }

    @Test
    public void senzaReteRiprovaFraQuindiciMinutiPerCinqueVolte() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        nessunaRete();
        AlarmManager allarmi = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Each offline run in tentativi 1 to 4 must schedule a one-shot retry about 15 minutes
        // out, within 5 s. It must also store the attempt count in the "TENTATIVI" preferences
        // under "tenta_change".
        for (int tentativo = 1; tentativo <= 4; tentativo++) {
            long prima = Calendar.getInstance().getTimeInMillis();
            Robolectric.buildService(UpdateChangeService.class).create().startCommand(0, 1);
            // the retry sits beside the poll and the daily refresh, and replaces neither
            List<ShadowAlarmManager.ScheduledAlarm> tutti = shadowOf(allarmi).getScheduledAlarms();
            assertEquals(3, tutti.size());
            ShadowAlarmManager.ScheduledAlarm riprova = tutti.stream().filter(a -> a.getIntervalMs() == 0).findFirst().get();
            assertEquals(UpdateChangeBroadcastReceiver.class.getName(), shadowOf(riprova.operation).getSavedIntent().getComponent().getClassName());
            assertTrue(Math.abs(riprova.getTriggerAtMs() - prima - 15 * 60000L) < 5000);
            assertEquals(tentativo, app.getSharedPreferences("TENTATIVI", 0).getLong("tenta_change", -1));
            // Cancelling the retry keeps the count at 3 for the next attempt, so the assert checks
            // the new retry and not an old one.
            allarmi.cancel(riprova.operation);
        }
        // The fifth offline run must schedule no retry, leaving only the two boot alarms, and must
        // reset the stored count to 0.
        Robolectric.buildService(UpdateChangeService.class).create().startCommand(0, 1);
        assertEquals(2, shadowOf(allarmi).getScheduledAlarms().size());
        assertEquals(0, app.getSharedPreferences("TENTATIVI", 0).getLong("tenta_change", -1));
    }
}
