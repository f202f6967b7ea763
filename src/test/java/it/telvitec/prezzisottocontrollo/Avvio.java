/*
 * Runs the app as its launcher would, using Robolectric as the host. setup() takes the activity
 * through its start-up lifecycle. Idling the main looper lets posted work finish. It then prints
 * the screen title, the number of rows, and for each row the text of its direct TextView children
 * joined with " | ". Text in nested views is not printed.
 */
package it.telvitec.prezzisottocontrollo;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric, the app's host here, starts the screen as the launcher
 * does, lets its work finish and prints what the list shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Test
    public void avvia() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), PrezziSottoControlloActivity.class);
        PrezziSottoControlloActivity activity = Robolectric.buildActivity(PrezziSottoControlloActivity.class, launcher).setup().get();
        // Without this, work posted to the main thread during start-up would not have run before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lista = (ListView) activity.findViewById(R.id.lista);
        System.out.println("== " + activity.getTitle() + ": " + lista.getAdapter().getCount() + " articoli sotto controllo");
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Each row is built fresh with the list as parent rather than read from the screen, so
            // rows off screen are printed too.
            ViewGroup riga = (ViewGroup) lista.getAdapter().getView(i, null, lista);
            StringBuilder testo = new StringBuilder();
            for (int v = 0; v < riga.getChildCount(); v++) {
                View figlio = riga.getChildAt(v);
                if (figlio instanceof TextView) {
                    testo.append(" | ").append(((TextView) figlio).getText());
                }
            }
            System.out.println(testo);
        }
    }
}
