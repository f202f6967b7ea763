/*
 * Calls the static helpers in toolbox and JsonTool directly. It covers the two database date
 * formats and their fallbacks, the time left until 08:00, rounding and percentages, the rate table
 * and cursor reads by column name, connectivity, image URL extraction, outgoing intents, and JSON
 * reads with defaults. Tests that depend on the hour borrow orologioAlle, which changes the time
 * zone for the whole process, so ripristina restores the zone after every test.
 */
package it.telvitec.prezzisottocontrollo;

import static it.telvitec.prezzisottocontrollo.ServiziInBackgroundTest.orologioAlle;
import static it.telvitec.prezzisottocontrollo.util.JsonTool.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.telvitec.prezzisottocontrollo.struttura.DBHelper;
import it.telvitec.prezzisottocontrollo.struttura.Impostazioni;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {
    Application app = RuntimeEnvironment.getApplication();
    TimeZone fuso = TimeZone.getDefault();

    @After
    public void ripristina() {
        TimeZone.setDefault(fuso);
    }

    @Test
    public void dateNelleFormeDelDatabase() {
        // The full format is day-month-year, an underscore, then hours and minutes. The short
        // format is hours and minutes alone, and both must round-trip.
        Calendar data = toolbox.stringDBToCalendar("05-03-2026_08:07");
        assertEquals(2026, data.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, data.get(Calendar.MONTH));
        assertEquals(8, data.get(Calendar.HOUR_OF_DAY));
        assertEquals("05-03-2026_08:07", toolbox.CalendarToStringForDB(data));
        assertEquals("08:07", toolbox.CalendarToStringLiteForDB(data));
        assertEquals(7, toolbox.stringLiteDBToCalendar("08:07").get(Calendar.MINUTE));
        // A string that cannot be parsed falls back to the current time, checked within 5 s, for
        // both formats.
        assertTrue(Math.abs(toolbox.stringDBToCalendar("non una data").getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) < 5000);
        assertTrue(Math.abs(toolbox.stringLiteDBToCalendar("??").getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) < 5000);
        assertEquals(new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date()), toolbox.getCurrentData());
    }

    @Test
    public void differenzaFinoAlleOtto() {
        orologioAlle(6, 0);
        long[] d = toolbox.getDifference();
        // d holds hours, minutes, seconds and milliseconds, and they are combined into a total. At
        // 06:00 it must be just under 2 hours, with 5 s allowed for elapsed time.
        long millis = ((d[0] * 60 + d[1]) * 60 + d[2]) * 1000 + d[3];
        assertTrue(millis <= 2 * 3600000L && millis > 2 * 3600000L - 5000);
    }

    @Test
    public void arrotondamentiEPercentuali() {
        // 3.14159 rounds to 3.1 and 1.237 to 1.24. 1 of 3 gives 33.3, 1 of 4 gives 25, and 2 of 3
        // rounds to 67.
        assertEquals(3.1, toolbox.formatta_double1(3.14159), 0);
        assertEquals(1.24, toolbox.formatta_double2(1.237), 0);
        assertEquals(33.3f, toolbox.getPercentualeF(1, 3), 0);
        assertEquals(25f, toolbox.getPercentuale(1, 4), 0);
        assertEquals(67, toolbox.getPercentuali(2, 0, 0, 3));
        // A zero denominator must give 0 in all three percentage helpers, not NaN or an exception.
        assertEquals(0, toolbox.getPercentualeF(1, 0), 0);
        assertEquals(0, toolbox.getPercentuale(1, 0), 0);
        assertEquals(0, toolbox.getPercentuali(1, 0, 0, 0));
        // 2 maps to false, so not every nonzero value counts as true.
        assertFalse(toolbox.intToBoolean(2));
        assertEquals(1, toolbox.booleanToInt(true));
    }

    @Test
    public void tabellaDeiTassiECursori() {
        orologioAlle(12, 0);
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        // Updating index 1 changes only the second rate, leaving the first at its seeded value. It
        // stamps the time at 12:00, and getLastUpdateCambio returns that stamp with a space
        // instead of the underscore.
        toolbox.updateTasso(db, 1, 0.9);
        assertEquals(Arrays.asList(1.10587, 0.9), toolbox.loadTassiDiCambio(db));
        assertEquals(toolbox.CalendarToStringForDB(Calendar.getInstance()).replace("_", " "), toolbox.getLastUpdateCambio(db));

        Cursor c = db.query(Impostazioni.TABELLA, Impostazioni.COLONNE, null, null, null, null, null);
        c.moveToFirst();
        assertEquals(240, toolbox.getIntForName(c, Impostazioni.INTERVALLO));
        // A column that is not in the cursor gives -1, null or false, rather than an exception.
        assertEquals(-1, toolbox.getIntForName(c, "manca"));
        assertNull(toolbox.getStringForName(c, "manca"));
        assertFalse(toolbox.getBooleanForName(c, "manca"));
        c.close();

        db.delete(toolbox.TABELLA, null, null);
        // With the rate table empty, loading gives ten rates of 1.0.
        assertEquals(Collections.nCopies(10, 1.0), toolbox.loadTassiDiCambio(db));
        db.close();
    }

    @Test
    public void reteImmaginiEIntentVersoFuori() {
        // The emulated device starts with an active network. Clearing it makes isOnline false.
        assertTrue(toolbox.isOnline(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(toolbox.isOnline(app));
        // a Wi-Fi-only tablet off its Wi-Fi: no mobile radio at all
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is disconnected and there is no mobile entry, so checkInternetConnection must
        // report no connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(new toolbox().checkInternetConnection(app));

        // data-old-hires wins over src. src is used when it is the only image attribute, even
        // after other attributes. With no image attribute the result is an empty string.
        assertEquals("http://img.example/a.jpg", toolbox.getImageUrl("<img data-old-hires=\"http://img.example/a.jpg\" src=\"x.jpg\">"));
        assertEquals("a.jpg", toolbox.getImageUrl("<img src=\"a.jpg\">"));
        assertEquals("a.jpg", toolbox.getImageUrl("<img class=\"foto\" src=\"a.jpg\">"));
        assertEquals("", toolbox.getImageUrl("<img>"));

        // An installed package is launched directly, and an unknown one opens its store details
        // URI.
        toolbox.goToApp(app.getPackageName(), app);
        assertEquals(PrezziSottoControlloActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        toolbox.goToApp("com.esempio.assente", app);
        assertEquals("market://details?id=com.esempio.assente", shadowOf(app).getNextStartedActivity().getDataString());

        // Both social helpers return web URLs here: the page URL unchanged, and a profile URL
        // built from the user name.
        assertEquals("https://www.facebook.com/pagina", toolbox.newFacebookIntent(app.getPackageManager(), "https://www.facebook.com/pagina").getDataString());
        assertEquals("https://twitter.com/#!/utente", toolbox.newTwitterIntent(app.getPackageManager(), "utente").getDataString());
        toolbox.mailTo(app, "aiuto@example.com", "Scrivi", "Oggetto", "Testo");
        // mailTo starts a chooser whose EXTRA_INTENT holds the mail intent, with the recipient as
        // a one-element array.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"aiuto@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void jsonValoriPredefiniti() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"testo\",\"n\":null,\"x\":\"non numero\",\"t\":1500,\"b\":true,\"d\":2.5,\"o\":{},\"a\":[1]}");
        assertEquals("testo", parseString(json, "s"));
        assertEquals("def", parseString(json, "manca", "def"));
        // A missing key or a JSON null falls back to the default. A non-numeric string also does
        // so for int and timestamp.
        assertEquals("def", parseString(json, "n", "def"));
        assertEquals(1500, parseInt(json, "t"));
        assertEquals(7, parseInt(json, "x", 7));
        assertTrue(parseBoolean(json, "b"));
        assertTrue(parseBoolean(json, "x", true));
        assertEquals(2.5, parseDouble(json, "d"), 0);
        assertEquals(1.5, parseDouble(json, "n", 1.5), 0);
        // parseTimestamp treats the value as seconds and returns milliseconds, so 1500 gives
        // 1500000.
        assertEquals(1500000, parseTimestamp(json, "t"));
        assertEquals(9, parseTimestamp(json, "manca", 9));
        assertEquals(9, parseTimestamp(json, "n", 9));
        assertEquals(9, parseTimestamp(json, "x", 9));
        assertEquals(0, parseJsonObject(json, "o").length());
        // A value of the wrong type gives null for both objects and arrays.
        assertNull(parseJsonObject(json, "s"));
        assertEquals(1, parseArray(json, "a").length());
        assertNull(parseArray(json, "s"));
        assertEquals("def", parseObject(json, "n", "def"));
    }
}
