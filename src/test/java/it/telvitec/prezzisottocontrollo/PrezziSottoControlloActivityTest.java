/*
 * Runs the main activity under Robolectric against a real writable database. Each test seeds rows
 * through the shared aggiungi helper and builds the activity, sometimes with a share or
 * notification intent. It then drains the main looper and checks the list adapter, the started
 * services or activities, the toasts or the stored settings. apri runs before every test and
 * chiudi closes the database after it. Tests that fetch pages start a ServerLocale and stop it in
 * finally, so its proxy properties are cleared before later tests run.
 */
package it.telvitec.prezzisottocontrollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import it.telvitec.prezzisottocontrollo.Adapter.ImpostazioniListAdapter;
import it.telvitec.prezzisottocontrollo.struttura.Articolo;
import it.telvitec.prezzisottocontrollo.struttura.DBHelper;
import it.telvitec.prezzisottocontrollo.struttura.Impostazioni;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrezziSottoControlloActivityTest {
    /**
     * Both are reset by apri for each test. The tests depend on rows written through db being the
     * ones the activity loads through its own DBHelper.
     */
    Application app;
    SQLiteDatabase db;

    @Before
    public void apri() {
        app = RuntimeEnvironment.getApplication();
        db = new DBHelper(app).getWritableDatabase();
        // Runs every paused-mode AsyncTask body directly on the thread that submits it. Background
        // work started by the activity is therefore done when the submitting call returns, and
        // only main-looper posts are left to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void chiudi() {
        db.close();
    }

    /**
     * Inserts an article whose two timestamps are both now, and whose min and max come from the
     * current and previous prices. For example, prezzo 19.9 with precedente 20 stores min 19.9 and
     * max 20. The returned value is used by callers as the row id. A stato of false gives a row
     * that the list tests expect to be left out.
     */
    static long aggiungi(SQLiteDatabase db, String nome, String url, double prezzo, double precedente, int flag, int soglia, int sito, boolean stato) {
        Calendar ora = Calendar.getInstance();
        return Articolo.add(db, new Articolo(0, nome, url, prezzo, ora, precedente, Math.min(prezzo, precedente), Math.max(prezzo, precedente), ora, flag, soglia, sito, stato));
    }

    /**
     * This one ListView shows articles, settings or other apps, depending on the menu choice made
     * before it is read.
     */
    static ListView lista(PrezziSottoControlloActivity activity) {
        return (ListView) activity.findViewById(R.id.lista);
    }

    @Test
    public void primoAvvioCreaIlDatabaseConImpostazioniETassi() {
        // setup() runs create, start and resume. After the first launch there is exactly one
        // settings row and there are two exchange-rate rows.
        Robolectric.buildActivity(PrezziSottoControlloActivity.class).setup();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, Impostazioni.TABELLA));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, toolbox.TABELLA));
    }

    @Test
    public void avvioMostraSoloGliArticoliSottoControllo() {
        // Only the row with stato true should appear. Its third label shows the text for its
        // notify mode, not a previous price.
        aggiungi(db, "Trapano", "http://www.glistockisti.it/t.html", 19.9, 19.9, Articolo.FLAG_NOTICAMI_RIBASSI, 0, 10, true);
        aggiungi(db, "Archiviato", "http://www.glistockisti.it/a.html", 5, 5, 0, 0, 10, false);
        PrezziSottoControlloActivity activity = Robolectric.buildActivity(PrezziSottoControlloActivity.class).setup().get();
        ListView lista = lista(activity);
        // populateItems lays out the rows, so getChildAt returns real item views instead of null.
        shadowOf(lista).populateItems();
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("Trapano", ((TextView) lista.getChildAt(0).findViewById(R.id.txt_nome)).getText().toString());
        assertEquals("19.9€", ((TextView) lista.getChildAt(0).findViewById(R.id.txt_prezzo)).getText().toString());
        assertEquals(app.getString(R.string.notifica_ribassi), ((TextView) lista.getChildAt(0).findViewById(R.id.txt_prev)).getText().toString());
    }

    @Test
    public void avvioConAggiornaAllIngressoAvviaUnAggiornamentoForzato() {
        Impostazioni setup = Impostazioni.loadSetup(db);
        // With aggiorna_avvio saved as true before launch, startup must start UpdateService with
        // the forced flag set.
        setup.setAggiorna_avvio(true);
        Impostazioni.update(db, setup);
        PrezziSottoControlloActivity activity = Robolectric.buildActivity(PrezziSottoControlloActivity.class).setup().get();
        Intent servizio = shadowOf(activity).getNextStartedService();
        assertEquals(UpdateService.class.getName(), servizio.getComponent().getClassName());
        assertTrue(servizio.getBooleanExtra(UpdateService.AGGIORNAMENTO_FORZATO, false));
    }

    static Intent condividi(String testo) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, testo);
    }

    @Test
    public void urlCondivisoAggiungeLArticolo() throws Exception {
        ServerLocale server = new ServerLocale();
        try {
            server.pagine.put("/trapano-123.html", "<html>\n<h1 itemprop=\"name\">Trapano avvitatore</h1>\n"
                    + "<meta name=\"twitter:data1\" content=\"19,90 Euro\">\n</html>\n");
            // The shared text has a trailing ref segment, and the stored URL is expected to end at
            // .html. The fetch goes through ServerLocale, so the page above is the one read. Its
            // price "19,90 Euro", with a comma decimal, becomes 19.9. The new article starts with
            // one history entry.
            PrezziSottoControlloActivity activity = Robolectric.buildActivity(PrezziSottoControlloActivity.class, condividi("http://www.glistockisti.it/trapano-123.html/ref=sr_1")).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Articolo articolo = (Articolo) lista(activity).getAdapter().getItem(0);
            assertEquals("Trapano avvitatore", articolo.getNome());
            assertEquals(19.9, articolo.getUltimo_prezzo(), 0);
            assertEquals(19.9, articolo.getPrezzo_min(), 0);
            assertEquals("http://www.glistockisti.it/trapano-123.html", articolo.getURL());
            assertEquals(1, articolo.getStorico().size());
        } finally {
            server.chiudi();
        }
    }

    @Test
    public void urlNonDiUnArticoloERifiutato() throws Exception {
        ServerLocale server = new ServerLocale();
        try {
            server.pagine.put("/senza-prezzo.html", "<html><h1 itemprop=\"name\">Niente</h1></html>\n");
            // A bare host URL is refused with a toast before any fetch. newIntent then gives the
            // running activity a second share whose page has a name but no price meta tag. Neither
            // share may leave a row behind.
            ActivityController<PrezziSottoControlloActivity> controller = Robolectric.buildActivity(PrezziSottoControlloActivity.class, condividi("http://www.glistockisti.it/")).setup();
            assertEquals(app.getString(R.string.url_non_valido), ShadowToast.getTextOfLatestToast());
            controller.newIntent(condividi("http://www.glistockisti.it/senza-prezzo.html"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.prezzo_non_trovato), ShadowToast.getTextOfLatestToast());
            assertEquals(0, DatabaseUtils.queryNumEntries(db, Articolo.TABELLA));
        } finally {
            server.chiudi();
        }
    }

    @Test
    public void notificaPortaAllArticolo() {
        aggiungi(db, "Archiviato", "http://www.glistockisti.it/x.html", 1, 1, 0, 0, 10, false);
        long id = 0;
        // The archived row takes id 1, and A0 to A29 take ids 2 to 31. So id - 5 = 26 is A24, at
        // list position 24, and the asserts check that the list scrolled far enough to show it.
        for (int i = 0; i < 30; i++) {
            id = aggiungi(db, "A" + i, "http://www.glistockisti.it/a.html", 1, 1, 0, 0, 10, true);
        }
        Intent intent = new Intent(app, PrezziSottoControlloActivity.class).putExtra("ID_ARTICOLO", id - 5);
        PrezziSottoControlloActivity activity = Robolectric.buildActivity(PrezziSottoControlloActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView lista = lista(activity);
        assertTrue(lista.getFirstVisiblePosition() > 0);
        assertTrue(lista.getFirstVisiblePosition() <= 24 && lista.getLastVisiblePosition() >= 24);
    }

    @Test
    public void aggiornaOraAvviaIlServizioERicaricaLaLista() {
        PrezziSottoControlloActivity activity = Robolectric.buildActivity(PrezziSottoControlloActivity.class).setup().get();
        // The update menu item must start a forced UpdateService run.
        shadowOf(activity).clickMenuItem(PrezziSottoControlloActivity.MENU_AGGIORNA);
        Intent servizio = shadowOf(activity).getNextStartedService();
        assertEquals(UpdateService.class.getName(), servizio.getComponent().getClassName());
        assertTrue(servizio.getBooleanExtra(UpdateService.AGGIORNAMENTO_FORZATO, false));

        aggiungi(db, "Nuovo", "http://www.glistockisti.it/n.html", 1, 1, 0, 0, 10, true);
        // Stands in for the service's completion broadcast. On SERVICE_UPDATED the activity must
        // reload from the database and pick up the row added after launch.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("update-articoli").putExtra("message", UpdateService.SERVICE_UPDATED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lista(activity).getAdapter().getCount());
    }

    @Test
    public void impostazioneCambiataVieneSalvata() {
        PrezziSottoControlloActivity activity = Robolectric.buildActivity(PrezziSottoControlloActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(PrezziSottoControlloActivity.MENU_IMPOSTAZIONI);
        ListView lista = lista(activity);
        // Opening settings swaps in a 14-row settings adapter. Clicking the checkbox on row 1
        // toggles aggiorna_avvio.
        assertEquals(14, lista.getAdapter().getCount());
        assertTrue(lista.getAdapter() instanceof ImpostazioniListAdapter);
        shadowOf(lista).populateItems();
        ((CheckBox) lista.getChildAt(1).findViewById(R.id.checkBox1)).performClick();
        // The back press must both restore the article adapter and save the toggled setting.
        activity.onBackPressed();
        assertFalse(lista.getAdapter() instanceof ImpostazioniListAdapter);
        assertTrue(Impostazioni.loadSetup(db).isAggiorna_avvio());
    }

    @Test
    public void tapSuUnAppLaApre() {
        PrezziSottoControlloActivity activity = Robolectric.buildActivity(PrezziSottoControlloActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(PrezziSottoControlloActivity.MENU_ALTRE_APP);
        // The first entry of the other-apps list launches this same activity.
        shadowOf(lista(activity)).performItemClick(0);
        Intent avviata = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrezziSottoControlloActivity.class.getName(), avviata.getComponent().getClassName());
    }
}
