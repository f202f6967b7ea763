/*
 * Robolectric tests of two list adapters. ArticoloListAdapter2 is rendered for a single article to
 * check price colour and arrow, the age text and the notification rule. ImpostazioniListAdapter is
 * rendered to check that PRO rows are enabled only in the premium version. The riga helper builds
 * the article row used by the first two tests.
 */
package it.telvitec.prezzisottocontrollo;

import static it.telvitec.prezzisottocontrollo.ServiziInBackgroundTest.orologioAlle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.telvitec.prezzisottocontrollo.Adapter.ArticoloListAdapter2;
import it.telvitec.prezzisottocontrollo.Adapter.ImpostazioniListAdapter;
import it.telvitec.prezzisottocontrollo.struttura.Articolo;
import it.telvitec.prezzisottocontrollo.struttura.DBHelper;
import it.telvitec.prezzisottocontrollo.struttura.Impostazioni;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdapterTest {
    Application app = RuntimeEnvironment.getApplication();
    TimeZone fuso = TimeZone.getDefault();

    @After
    public void ripristina() {
        TimeZone.setDefault(fuso);
    }

    /**
     * Builds an article updated minutiFa minutes ago, with seconds and milliseconds zeroed so the
     * age lands exactly on whole minutes, and renders its row with no view to recycle and no
     * parent.
     */
    View riga(double prezzo, double precedente, int flag, int minutiFa) {
        Calendar aggiornato = Calendar.getInstance();
        aggiornato.set(Calendar.SECOND, 0);
        aggiornato.set(Calendar.MILLISECOND, 0);
        aggiornato.add(Calendar.MINUTE, -minutiFa);
        // Fixed values in every row: threshold 15, which the threshold rule shows as "15€", and
        // state true.
        Articolo articolo = new Articolo(1, "Libro", "u", prezzo, aggiornato, precedente, 5, 20, aggiornato, flag, 15, 0, true);
        return new ArticoloListAdapter2(app, R.layout.riga_articolo, Collections.singletonList(articolo)).getView(0, null, null);
    }

    static String testo(View riga, int id) {
        return ((TextView) riga.findViewById(id)).getText().toString();
    }

    @Test
    public void frecciaEColoreDelPrezzo() {
        // A price of 12 against a previous 10 is a rise: the price is red, the arrow points up and
        // txt_max reads "10.0€".
        View sale = riga(12, 10, 0, 0);
        assertEquals(Color.parseColor("#f44336"), ((TextView) sale.findViewById(R.id.txt_prezzo)).getCurrentTextColor());
        assertEquals(R.drawable.ic_up, shadowOf(((ImageView) sale.findViewById(R.id.imageVariazione)).getDrawable()).getCreatedFromResId());
        assertEquals("10.0€", testo(sale, R.id.txt_max));
        View scende = riga(8, 10, 0, 0);
        assertEquals(Color.parseColor("#4caf50"), ((TextView) scende.findViewById(R.id.txt_prezzo)).getCurrentTextColor());
        assertEquals(R.drawable.ic_down, shadowOf(((ImageView) scende.findViewById(R.id.imageVariazione)).getDrawable()).getCreatedFromResId());
        // Equal prices hide the arrow entirely, not just its image.
        assertEquals(View.GONE, riga(10, 10, 0, 0).findViewById(R.id.imageVariazione).getVisibility());
    }

    @Test
    public void etaERegolaDellArticolo() {
        orologioAlle(12, 0);
        // Age buckets traced: 0 minutes gives "few seconds ago", 1 gives "one minute ago", 59
        // gives "59 minutes ago", 60 gives "one hour ago", and 125 gives "2 hours ago", cut to
        // whole hours.
        assertEquals(app.getString(R.string.pochi_secondi_fa), testo(riga(1, 1, 0, 0), R.id.textStatus));
        assertEquals(app.getString(R.string.un_minuto_fa), testo(riga(1, 1, 0, 1), R.id.textStatus));
        assertEquals("59 " + app.getString(R.string.x_minuti_fa), testo(riga(1, 1, 0, 59), R.id.textStatus));
        assertEquals(app.getString(R.string.una_ora_fa), testo(riga(1, 1, 0, 60), R.id.textStatus));
        assertEquals("2 " + app.getString(R.string.x_ore_fa), testo(riga(1, 1, 0, 125), R.id.textStatus));

        assertEquals(app.getString(R.string.notifica_tutto), testo(riga(1, 1, Articolo.FLAG_NOTICAMI_TUTTO, 0), R.id.txt_prev));
        assertEquals(app.getString(R.string.notifica_ribassi), testo(riga(1, 1, Articolo.FLAG_NOTICAMI_RIBASSI, 0), R.id.txt_prev));
        assertEquals(app.getString(R.string.notifica_sotto) + " 15€", testo(riga(1, 1, Articolo.FLAG_NOTICAMI_SOGLIA, 0), R.id.txt_prev));
    }

    @Test
    public void righePROSoloPerLaVersionePremium() {
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        // Both premium states are checked on the same database, each after a fresh loadSetup.
        for (boolean premium : new boolean[]{false, true}) {
            Impostazioni.updatePremium(db, premium);
            Impostazioni setup = Impostazioni.loadSetup(db);
            ImpostazioniListAdapter adapter = new ImpostazioniListAdapter(app, R.layout.riga_impostazione,
                    setup.getImpostazioniList(app), setup, setup.isPremium(), "01-01-2026 10:00");
            // The silenzio row at position 7 is a PRO row: its checkbox is enabled and the PRO
            // label hidden only when premium is true.
            View silenzio = adapter.getView(7, null, null);
            assertEquals(premium, silenzio.findViewById(R.id.checkBox1).isEnabled());
            assertEquals(premium ? View.GONE : View.VISIBLE, silenzio.findViewById(R.id.lbl_PRO).getVisibility());
            // The row at position 1 stays enabled with no PRO label whatever the premium state.
            View avvio = adapter.getView(1, null, null);
            assertTrue(avvio.findViewById(R.id.checkBox1).isEnabled());
            assertEquals(View.GONE, avvio.findViewById(R.id.lbl_PRO).getVisibility());
            // The description of the row at position 3 reads "4 ore" in both states.
            assertEquals("4 ore", testo(adapter.getView(3, null, null), R.id.txt_descrizione));
        }
        assertFalse(db.isReadOnly());
        db.close();
    }
}
