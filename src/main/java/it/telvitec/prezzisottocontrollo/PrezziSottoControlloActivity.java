/*
 * Shows the monitored articles in one ListView and swaps its adapter to show the settings or the
 * other-apps list, so the adapter's class is the record of which view is on screen. onCreate opens
 * one writable database that every method here, including the background read's result, uses until
 * onDestroy closes it. Articles are loaded through the ListArticoli singleton, and "updated"
 * broadcasts from UpdateService reload them. A shared URL passes through aggiungiArticolo to the
 * leggiArticolo task, whose result is saved and then reloaded. A notification's article id scrolls
 * the list to that article.
 */
package it.telvitec.prezzisottocontrollo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import it.telvitec.prezzisottocontrollo.Adapter.ApplicazioniListAdapter;
import it.telvitec.prezzisottocontrollo.Adapter.ArticoloListAdapter2;
import it.telvitec.prezzisottocontrollo.Adapter.ImpostazioniListAdapter;
import it.telvitec.prezzisottocontrollo.struttura.Applicazione;
import it.telvitec.prezzisottocontrollo.struttura.Articolo;
import it.telvitec.prezzisottocontrollo.struttura.DBHelper;
import it.telvitec.prezzisottocontrollo.struttura.FindPrezziFromSite;
import it.telvitec.prezzisottocontrollo.struttura.Impostazioni;
import it.telvitec.prezzisottocontrollo.struttura.InfoFromURL;
import it.telvitec.prezzisottocontrollo.struttura.ListArticoli;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The app's one screen: the monitored articles and, in the same list, the settings and the other
 * apps. It takes product URLs shared to the app and brings into view the article of a price
 * notification.
 */
public class PrezziSottoControlloActivity extends Activity {
    /**
     * Key of the long extra holding an article id; gestisciIntent reads it with -1 as the default
     * and narrows it to int.
     */
    public static final String ID_ARTICOLO = "ID_ARTICOLO";
    /**
     * Item ids for the menu built in onCreateOptionsMenu and matched in onOptionsItemSelected, so
     * the three values must stay distinct.
     */
    static final int MENU_AGGIORNA = 1;
    static final int MENU_IMPOSTAZIONI = 2;
    static final int MENU_ALTRE_APP = 3;
    DBHelper databaseHelper;
    /**
     * Opened in onCreate and closed in onDestroy; every load and save here goes through this
     * handle, including those from leggiArticolo.onPostExecute.
     */
    SQLiteDatabase db;
    ListView lista;
    /**
     * Monitored subset from the last caricaArticoli; gestisciIntent turns an article id into a row
     * position through it, so it is reloaded first.
     */
    ListArticoli sottoControllo;

    /**
     * Reloads the articles when UpdateService reports "updated", if they are the list shown.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter check keeps an update from pulling the user out of the settings or the
            // other-apps list, where caricaArticoli would replace the list (and, from the
            // settings, save them through mostra).
            if (UpdateService.SERVICE_UPDATED.equals(intent.getStringExtra("message")) && lista.getAdapter() instanceof ArticoloListAdapter2) {
                caricaArticoli();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.lista = (ListView) findViewById(R.id.lista);
        this.databaseHelper = new DBHelper(this);
        // The database must be open before loadSetup and caricaArticoli below, which both read it.
        this.db = this.databaseHelper.getWritableDatabase();
        Impostazioni setup = Impostazioni.loadSetup(this.db);
        caricaArticoli();
        // The filter matches only the "update-articoli" action; onReceive then checks the
        // "message" extra. The receiver is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mMessageReceiver, new IntentFilter("update-articoli"));
        // Arms the alarms as on boot.
        sendBroadcast(new Intent(this, AutoStartReceiver.class));
        // A forced update runs in UpdateService, so the list changes only when its broadcast
        // arrives.
        if (setup.isAggiorna_avvio()) {
            aggiorna();
        }
        // Runs last, so the article list is already loaded when a notification id is looked up or
        // a shared URL is added.
        gestisciIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, later getIntent calls would still return the intent that first
        // launched the activity.
        setIntent(intent);
        gestisciIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before the database closes, so a late broadcast cannot reload
        // articles through a closed handle.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mMessageReceiver);
        this.db.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_AGGIORNA, Menu.NONE, R.string.aggiorna_ora);
        menu.add(Menu.NONE, MENU_IMPOSTAZIONI, Menu.NONE, R.string.impostazioni);
        menu.add(Menu.NONE, MENU_ALTRE_APP, Menu.NONE, R.string.altre_app);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_AGGIORNA:
                aggiorna();
                return true;
            case MENU_IMPOSTAZIONI:
                mostraImpostazioni();
                return true;
            case MENU_ALTRE_APP:
                mostraAltreApp();
                return true;
        }
        // Any other item id goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * From the settings or the other apps, Back returns to the articles.
     */
    @Override
    public void onBackPressed() {
        // Only the articles list lets Back leave the activity; from the other two lists it goes to
        // the articles, and mostra saves the settings if they were shown.
        if (this.lista.getAdapter() instanceof ArticoloListAdapter2) {
            super.onBackPressed();
        } else {
            caricaArticoli();
        }
    }

    /**
     * A shared text is a product URL to add; otherwise ID_ARTICOLO, from a price notification,
     * names the article to bring into view.
     */
    void gestisciIntent(Intent intent) {
        // Only plain-text shares are taken; the shared text goes as is to aggiungiArticolo, which
        // cleans it into a URL.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            aggiungiArticolo(intent.getStringExtra(Intent.EXTRA_TEXT));
        } else if (intent.hasExtra(ID_ARTICOLO)) {
            caricaArticoli();
            // A missing extra becomes id -1; the position check below scrolls only to a position
            // of zero or more, so an unknown id leaves the list where it is.
            int posizione = this.sottoControllo.getIndexOf(this.sottoControllo.getForId((int) intent.getLongExtra(ID_ARTICOLO, -1)));
            if (posizione >= 0) {
                this.lista.setSelection(posizione);
            }
        }
    }

    /**
     * A forced update, as the "update now" entry asks.
     */
    void aggiorna() {
        Intent intent = new Intent(this, UpdateService.class);
        // The flag marks the update as asked for now, the same flag the start-up update sets.
        intent.putExtra(UpdateService.AGGIORNAMENTO_FORZATO, true);
        startService(intent);
    }

    void caricaArticoli() {
        // The singleton is refilled from the database and then narrowed to the monitored articles;
        // archived articles are not shown here.
        ListArticoli articoli = ListArticoli.getInstance();
        articoli.load(this.db);
        this.sottoControllo = articoli.getSottoControllo();
        // No item-click listener: mostra clears the one the other-apps list may have set.
        mostra(new ArticoloListAdapter2(this, R.layout.riga_articolo, this.sottoControllo.getListArticoli()), null);
    }

    void mostraImpostazioni() {
        Impostazioni setup = Impostazioni.loadSetup(this.db);
        // The adapter gets the same Impostazioni object it edits in place; mostra writes that
        // object back when the list is later replaced.
        mostra(new ImpostazioniListAdapter(this, R.layout.riga_impostazione, setup.getImpostazioniList(this), setup, setup.isPremium(), toolbox.getLastUpdateCambio(this.db)), null);
    }

    void mostraAltreApp() {
        List<Applicazione> applicazioni = new ArrayList<Applicazione>();
        // The list holds one entry, this app, built from its own name, description, icon and
        // package.
        applicazioni.add(new Applicazione(getString(R.string.app_name), getString(R.string.app_descrizione), R.drawable.ic_launcher, getPackageName()));
        // Final so the click listener can look up the tapped row's package by position.
        final ApplicazioniListAdapter adapter = new ApplicazioniListAdapter(this, R.layout.riga_applicazione, applicazioni);
        mostra(adapter, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toolbox.goToApp(adapter.getListImp().get(position).getPacchetto(), PrezziSottoControlloActivity.this);
            }
        });
    }

    /**
     * Shows a list in place of the current one. Leaving the settings stores what was toggled.
     */
    void mostra(ListAdapter adapter, AdapterView.OnItemClickListener onClick) {
        // Checks the outgoing adapter before it is replaced; this is the only place toggled
        // settings are saved, so a path that swaps the list without mostra would drop them.
        if (this.lista.getAdapter() instanceof ImpostazioniListAdapter) {
            Impostazioni.update(this.db, ((ImpostazioniListAdapter) this.lista.getAdapter()).getSetup());
        }
        this.lista.setAdapter(adapter);
        // Passing null clears the previous listener, so the article and settings rows do not keep
        // the other-apps click.
        this.lista.setOnItemClickListener(onClick);
    }

    /**
     * The site is the one whose host the URL holds. A URL of no known site, or of a page that is
     * not a product, is refused; otherwise the page is read off the main thread.
     */
    void aggiungiArticolo(String testo) {
        // getCleanURL returns "-" for a null or blank text, as the tests show.
        String url = FindPrezziFromSite.getCleanURL(testo);
        int sito_id = -1;
        // URL_SITI_LITE and ID_SITI are read in parallel by index; the first entry found anywhere
        // in the URL wins, so array order decides when several match.
        for (int t = 0; t < FindPrezziFromSite.URL_SITI_LITE.length; t++) {
            if (url.indexOf(FindPrezziFromSite.URL_SITI_LITE[t]) >= 0) {
                sito_id = FindPrezziFromSite.ID_SITI[t];
                break;
            }
        }
        // iAmInHome is true for a site's root or other non-product pages (see
        // FindPrezziFromSiteTest), which cannot be tracked.
        if (sito_id < 0 || FindPrezziFromSite.iAmInHome(url, sito_id)) {
            Toast.makeText(this, R.string.url_non_valido, Toast.LENGTH_LONG).show();
            return;
        }
        new leggiArticolo(sito_id, toolbox.loadTassiDiCambio(this.db)).execute(FindPrezziFromSite.getWellFormatURL(url, sito_id));
    }

    /**
     * Reads title and price from the product page and saves the article, monitored and notified on
     * every change. A page with no single price is refused.
     */
    private class leggiArticolo extends AsyncTask<String, Void, InfoFromURL> {
        int sito_id;
        List<Double> cambi;
        /**
         * Set in doInBackground so that onPostExecute saves the same normalised URL that was read.
         */
        String url;

        leggiArticolo(int sito_id, List<Double> cambi) {
            this.sito_id = sito_id;
            this.cambi = cambi;
        }

        @Override
        protected InfoFromURL doInBackground(String... urls) {
            this.url = urls[0];
            try {
                // Runs off the main thread.
                HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
                connection.setRequestProperty("User-Agent", "");
                BufferedReader buffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Parses the page for this site; prices in another currency are converted with
                // cambi.
                InfoFromURL info = FindPrezziFromSite.findInfoFromURL(this.sito_id, buffer, this.cambi);
                connection.disconnect();
                return info;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(InfoFromURL info) {
            // A negative price is -1 (none found) or -2 (several prices); both are refused.
            if (info == null || info.getPrezzo() < 0) {
                Toast.makeText(PrezziSottoControlloActivity.this, R.string.prezzo_non_trovato, Toast.LENGTH_LONG).show();
                return;
            }
            Calendar adesso = Calendar.getInstance();
            double prezzo = info.getPrezzo();
            // Id 0 leaves the new row's id to Articolo.add. The read price fills all four price
            // fields and the current time both dates, so the article starts with no change. The
            // final true puts it among the monitored articles.
            Articolo.add(db, new Articolo(0, info.getTitolo().trim(), this.url, prezzo, adesso, prezzo, prezzo, prezzo, adesso, Articolo.FLAG_NOTICAMI_TUTTO, 0, this.sito_id, true));
            // Reloads so the new article appears in the list.
            caricaArticoli();
        }
    }
}
