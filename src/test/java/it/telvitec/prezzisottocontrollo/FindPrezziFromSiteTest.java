/*
 * Tests the per-site page parsing in FindPrezziFromSite: prices and titles read from HTML lines
 * and converted to euro, -1 for no price and -2 for several, product versus home-page detection,
 * code extraction, and URL cleaning. pagina wraps the given lines in html tags, one per line.
 * prezzo and info pass the fixed CAMBI rates.
 */
package it.telvitec.prezzisottocontrollo;

import static it.telvitec.prezzisottocontrollo.struttura.FindPrezziFromSite.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.telvitec.prezzisottocontrollo.struttura.InfoFromURL;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindPrezziFromSiteTest {
    /**
     * The expectations fit dollar prices divided by the first rate (24.00 / 1.2 = 20.0, 12.00 /
     * 1.2 = 10.0) and pound prices by the second (12.00 / 0.8 = 15.0).
     */
    static final List<Double> CAMBI = Arrays.asList(1.2, 0.8);

    static BufferedReader pagina(String... righe) {
        // Joining with newlines keeps every given string its own line for the reader, which
        // matters where the marker and the price sit on separate lines.
        return new BufferedReader(new StringReader("<html>\n" + String.join("\n", righe) + "\n</html>\n"));
    }

    static double prezzo(int sito, String... righe) {
        return findPrezzo(sito, pagina(righe), CAMBI);
    }

    @Test
    public void unPrezzoPerOgniSitoConvertitoInEuro() {
        for (int amazon : new int[]{SITO_AMAZON_ID, SITO_AMAZON_DE_ID, SITO_AMAZON_FR_ID, SITO_AMAZON_ES_ID}) {
            // All four Amazon EU ids read the Italian format "1.299,00", with a dot for thousands
            // and a comma for decimals, as 1299.
            assertEquals(1299.0, prezzo(amazon, "<span id=\"priceblock_ourprice\">EUR 1.299,00</span>"), 0);
        }
        // Here the price follows on the line after its marker span.
        assertEquals(9.99, prezzo(SITO_AMAZON_ID, "<span class=\"a-color-price\">", "EUR 9,99</span>"), 0);
        assertEquals(15.0, prezzo(SITO_AMAZON_UK_ID, "<span id=\"priceblock_saleprice\">£12.00</span>"), 0);
        assertEquals(19.9, prezzo(SITO_STOCKISTI_ID, "<meta name=\"twitter:data1\" content=\"19,90 Euro\">"), 0);
        assertEquals(24.99, prezzo(SITO_ASOS_ID, "<span class=\"product_price_details\">€ 24,99</span>"), 0);
        assertEquals(20.0, prezzo(SITO_GEARBEST_ID, "<span id=\"unit_price\">USD 24.00</span>"), 0);
        assertEquals(10.0, prezzo(SITO_ALI_ID, "<span itemprop=\"price\">US $12.00</span>"), 0);
        // Zalando gives -1 even when the page shows a price span.
        assertEquals(-1, prezzo(SITO_ZALANDO_ID, "<span class=\"price nowrap\">29,95 €</span>"), 0);
    }

    @Test
    public void nessunPrezzoOPrezziMultipli() {
        // A page with no price gives -1 for every id in ID_SITI.
        for (int sito : ID_SITI) {
            assertEquals(-1, prezzo(sito, "<p>esaurito</p>"), 0);
        }
        // A price range gives -2; on AliExpress a lowPrice marker alone also gives -2.
        assertEquals(-2, prezzo(SITO_AMAZON_ID, "<span id=\"priceblock_ourprice\">EUR 10,00 - EUR 20,00</span>"), 0);
        assertEquals(-2, prezzo(SITO_AMAZON_UK_ID, "<span id=\"priceblock_ourprice\">£10.00 - £20.00</span>"), 0);
        assertEquals(-2, prezzo(SITO_ALI_ID, "<span itemprop=\"price\">US $10.00 - 20.00</span>"), 0);
        assertEquals(-2, prezzo(SITO_ALI_ID, "<span itemprop=\"lowPrice\">10.00</span>"), 0);
    }

    static void info(int sito, String titolo, double prezzo, String... righe) {
        InfoFromURL info = findInfoFromURL(sito, pagina(righe), CAMBI);
        // The title is trimmed before comparing, as the activity also trims it before saving.
        assertEquals(titolo, info.getTitolo().trim());
        assertEquals(prezzo, info.getPrezzo(), 0);
    }

    @Test
    public void titoloEPrezzoPerOgniSito() {
        info(SITO_AMAZON_ID, "Libro", 1299.0, "<span id=\"productTitle\">Libro</span>", "<span id=\"priceblock_ourprice\">EUR 1.299,00</span>");
        // A price range still yields the title, with -2 as the price.
        info(SITO_AMAZON_ID, "Libro", -2, "<span id=\"productTitle\">Libro</span>", "<span id=\"priceblock_ourprice\">EUR 10,00 - EUR 20,00</span>");
        info(SITO_AMAZON_UK_ID, "Book", 15.0, "<span id=\"productTitle\">Book</span>", "<span id=\"priceblock_ourprice\">£12.00</span>");
        info(SITO_STOCKISTI_ID, "Trapano", 19.9, "<h1 itemprop=\"name\">Trapano</h1>", "<meta name=\"twitter:data1\" content=\"19,90 Euro\">");
        info(SITO_ASOS_ID, "Vestito", 24.99, "<title>Vestito</title>", "<span class=\"product_price_details\">€ 24,99</span>");
        // The GearBest title is kept whole, including its ".com" suffix.
        info(SITO_GEARBEST_ID, "Drone GearBest.com", 20.0, "<title>Drone GearBest.com</title>", "<span id=\"unit_price\">USD 24.00</span>");
        info(SITO_ALI_ID, "Cover", 10.0, "<h1 itemprop=\"name\">Cover</h1>", "<span itemprop=\"price\">US $12.00</span>");
        info(SITO_ALI_ID, "Cover", -2, "<h1 itemprop=\"name\">Cover</h1>", "<span itemprop=\"price\">US $10.00 - 20.00</span>");
        // For Zalando both the title (empty) and the price (-1) go unread.
        info(SITO_ZALANDO_ID, "", -1, "<title>Scarpe</title>", "<span class=\"price nowrap\">29,95 €</span>");
    }

    @Test
    public void paginaDiUnArticoloODellaHome() {
        assertFalse(iAmInHome("https://www.amazon.it/Libro/dp/B00ABCDE12", SITO_AMAZON_ID));
        assertTrue(iAmInHome("https://www.amazon.co.uk/", SITO_AMAZON_UK_ID));
        // The Zalando product page counts as home, which is why shared Zalando links are refused.
        assertTrue(iAmInHome("https://www.zalando.it/scarpe-123.html", SITO_ZALANDO_ID));
        assertFalse(iAmInHome("http://www.asos.com/it/vestito/prd/1?iid=1234567", SITO_ASOS_ID));
        assertTrue(iAmInHome("http://www.asos.com/it/donna/", SITO_ASOS_ID));
        assertFalse(iAmInHome("http://m.gearbest.com/drone/pp_123456.html", SITO_GEARBEST_ID));
        assertTrue(iAmInHome("http://m.gearbest.com/", SITO_GEARBEST_ID));
        assertFalse(iAmInHome("http://it.aliexpress.com/item/328123456.html", SITO_ALI_ID));
        assertTrue(iAmInHome("http://it.aliexpress.com/", SITO_ALI_ID));
        assertFalse(iAmInHome("http://www.glistockisti.it/trapano.html", SITO_STOCKISTI_ID));
        assertTrue(iAmInHome("http://www.glistockisti.it/", SITO_STOCKISTI_ID));
    }

    @Test
    public void codiciEIndirizziDegliArticoli() {
        assertEquals("B00ABCDE12", getAmazonASIN("https://www.amazon.it/Libro-Giallo/dp/B00ABCDE12"));
        // Extraction functions return "-" when no code is found.
        assertEquals("-", getAmazonASIN("https://www.amazon.it/"));
        assertEquals("123456", getGearBestASIN("http://m.gearbest.com/drone/pp_123456.html"));
        assertEquals("1234567", getAsosASIN("http://www.asos.com/it/prd/1?iid=1234567"));
        assertEquals("328123456", getAliASIN("http://it.aliexpress.com/item/328123456.html"));
        assertEquals("-", getAliASIN("http://it.aliexpress.com/store/328123456.html"));

        // getCleanURL gives "-" for null and blank input and cuts the Amazon path after the ASIN.
        assertEquals("-", getCleanURL(null));
        assertEquals("-", getCleanURL(" "));
        assertEquals("https://www.amazon.it/Libro/dp/B00ABCDE12", getCleanURL("https://www.amazon.it/Libro/dp/B00ABCDE12/ref=sr_1_1?ie=UTF8"));
        // Amazon links are rebuilt as https with host, /dp/ and the ASIN; the GearBest link is
        // unchanged.
        assertEquals("https://www.amazon.co.uk/dp/B00ABCDE12", getWellFormatURL("http://www.amazon.co.uk/Book/dp/B00ABCDE12", SITO_AMAZON_UK_ID));
        assertEquals("http://m.gearbest.com/drone/pp_123456.html", getWellFormatURL("http://m.gearbest.com/drone/pp_123456.html", SITO_GEARBEST_ID));

        assertEquals("https://www.amazon.de", getSitoFromID(SITO_AMAZON_DE_ID));
        assertEquals("Stockisti", getLabelSitoFromID(SITO_STOCKISTI_ID));
        // An unknown id such as 99 gives empty strings, not an exception.
        assertEquals("", getSitoFromID(99));
        assertEquals("", getLabelSitoFromID(99));
        assertTrue(isInUSD(SITO_GEARBEST_ID));
        assertFalse(isInUSD(SITO_ALI_ID));
    }
}
