/*
 * Extracts a product's price, and for some callers its title, from the HTML of a page on one of
 * several shop sites, and normalises product URLs for those sites. Each site has a numeric id that
 * is matched against four parallel arrays (full URL, bare host, id, display name) and selects the
 * tag lists used for scanning. findPrezzo and findInfoFromURL dispatch on the id to a per-site
 * scanner. The scanner reads the BufferedReader line by line, keeps the first line holding a price
 * or title tag, strips markup with Html.fromHtml, checks the text length and then calls a
 * getDoubleFrom… parser. Prices in pounds or dollars are divided by an entry of the cambi list; -1
 * means no usable price and -2 means several prices. The URL helpers pull product codes out of
 * URLs to tell product pages from other pages and to rebuild short Amazon links.
 */
package it.telvitec.prezzisottocontrollo.struttura;

import android.text.Html;

import it.telvitec.prezzisottocontrollo.toolbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

/**
 * Apart from the id_sito instance field, every member is static. A site added here needs an id
 * constant, an entry at the same position in each of URL_SITI, URL_SITI_LITE, ID_SITI and
 * NOMI_SITI, and a case in each dispatch switch.
 */
public class FindPrezziFromSite {

    /**
     * Site ids are not contiguous (0–4 for the Amazon stores, 10, 20–21, 30–31). They are only
     * ever compared by value against ID_SITI, never used as array indexes, so gaps are harmless;
     * each id must stay unique.
     */
    public static final int SITO_AMAZON_ID = 0;
    public static final String SITO_AMAZON_URL = "www.amazon.it";
    public static final String SITO_AMAZON_NOME = "Amazon.it";
    public static final int SITO_AMAZON_UK_ID = 1;
    public static final String SITO_AMAZON_UK_URL = "www.amazon.co.uk";
    public static final String SITO_AMAZON_UK_NOME = "Amazon.co.uk";
    public static final int SITO_AMAZON_DE_ID = 2;
    public static final String SITO_AMAZON_DE_URL = "www.amazon.de";
    public static final String SITO_AMAZON_DE_NOME = "Amazon.de";
    public static final int SITO_AMAZON_FR_ID = 3;
    public static final String SITO_AMAZON_FR_URL = "www.amazon.fr";
    public static final String SITO_AMAZON_FR_NOME = "Amazon.fr";
    public static final int SITO_AMAZON_ES_ID = 4;
    public static final String SITO_AMAZON_ES_URL = "www.amazon.es";
    public static final String SITO_AMAZON_ES_NOME = "Amazon.es";

    public static final int SITO_ZALANDO_ID = 20;
    public static final String SITO_ZALANDO_URL = "www.zalando.it";
    public static final String SITO_ZALANDO_NOME = "Zalando";
    public static final int SITO_ASOS_ID = 21;
    /**
     * Unlike the other hosts this value carries a path and query, so URL_SITI and URL_SITI_LITE
     * hold more than a bare host for this site.
     */
    public static final String SITO_ASOS_URL = "www.asos.com/it?ic=1";
    public static final String SITO_ASOS_NOME = "Asos";

    public static final int SITO_GEARBEST_ID = 30;
    public static final String SITO_GEARBEST_URL = "m.gearbest.com";
    public static final String SITO_GEARBEST_NOME = "GearBest";
    public static final int SITO_ALI_ID = 31;
    public static final String SITO_ALI_URL = "aliexpress.com/";
    public static final String SITO_ALI_NOME = "AliExpress";

    public static final int SITO_STOCKISTI_ID = 10;
    public static final String SITO_STOCKISTI_URL = "www.glistockisti.it";
    public static final String SITO_STOCKISTI_NOME = "Stockisti";

    /**
     * In URL_SITI, GearBest, AliExpress and Stockisti are prefixed with HTTP and the remaining
     * sites with HTTPS.
     */
    public static final String HTTPS = "https://";
    public static final String HTTP = "http://";


    int id_sito;

    /**
     * Within one line, tags are tried in this order and the first hit wins. The scanners test for
     * index 5 by number (t == 5) to join the following line, so inserting or reordering entries
     * here changes which tag gets that treatment.
     */
    public static String[] TAGS_PREZZO_AMAZON = new String[]{
            "id=\"priceblock_ourprice\"",
            "id=\"actualPriceValue\"",
            "id=\"priceblock_saleprice\"",
            "id=\"priceblock_dealprice\"",
            "\"priceLarge kitsunePrice\"",
            "span class=\"a-color-price\""
    };

    /**
     * Title tags are matched anywhere in a line, so "<title>" catches the page title when the
     * product-title id is missing.
     */
    public static String[] TAGS_TITOLO_AMAZON = new String[]{
            "id=\"productTitle\"",
            "<title>",
            "id=\"btAsinTitle\""
    };

    public static int CUT_PREZZO_AMAZON = 4;

    public static String[] TAGS_PREZZO_GEARBEST = new String[]{
            "id=\"unit_price\""
    };

    public static String[] TAGS_TITOLO_GEARBEST = new String[]{
            "<title>"
    };

    public static int CUT_PREZZO_GEARBEST = 3;

    public static String[] TAGS_PREZZO_ASOS = new String[]{
            "product_price_details"
    };

    public static String[] TAGS_TITOLO_ASOS = new String[]{
            "<title>"
    };

    public static int CUT_PREZZO_ASOS = 3;

    /**
     * findPrezzoByAliEUR and findInfoByAliEUR both scan with this list; the first of these also
     * watches for lowPrice/highPrice text.
     */
    public static String[] TAGS_PREZZO_ALI = new String[]{
            "itemprop=\"price\"",
            "class=\"price-span\""
    };

    public static String[] TAGS_TITOLO_ALI = new String[]{
            "itemprop=\"name\""
    };

    public static String[] TAGS_PREZZO_ZALANDO = new String[]{
            "class=\"price specialPrice nowrap\"",
            "class=\"price nowrap\"",
            "id=\"articlePrice\""
    };

    public static String[] TAGS_TITOLO_ZALANDO = new String[]{
            "<title>",
            "itemprop=\"name\""
    };

    public static int CUT_PREZZO_ZALANDO = 2;


    /**
     * This exact prefix is removed by getDoubleFromStockistiString before parsing, so the tag here
     * and that replace must change together.
     */
    public static String[] TAGS_PREZZO_STOCKISTI = new String[]{
            "<meta name=\"twitter:data1\" content=\""
    };

    /**
     * The tag and the page markup must sit on one line, because each line read is searched
     * separately.
     */
    public static String[] TAGS_TITOLO_STOCKISTI = new String[]{
            "<h1 itemprop=\"name\">"
    };

    public static String getSitoFromID(int sito_id) {
        String sito = "";
        // The loop bound comes from URL_SITI but ID_SITI is indexed, so the two arrays must have
        // the same length.
        for (int t = 0; t < URL_SITI.length; t++) {
            if (ID_SITI[t] == sito_id) {
                sito = URL_SITI[t];
                break;
            }
        }
        return sito;
    }

    /**
     * Only the GearBest id returns true here.
     */
    public static boolean isInUSD(int sito_id) {
        return sito_id == SITO_GEARBEST_ID;
    }


    /**
     * Same lookup as getSitoFromID but returns the display name. For example, id 21 gives "Asos",
     * and an unknown id gives "".
     */
    public static String getLabelSitoFromID(int sito_id) {
        String sito = "";
        for (int t = 0; t < NOMI_SITI.length; t++) {
            if (ID_SITI[t] == sito_id) {
                sito = NOMI_SITI[t];
                break;
            }
        }
        return sito;
    }

    /**
     * Entry i of this array, URL_SITI_LITE, ID_SITI and NOMI_SITI describe the same site; the
     * lookups depend on that alignment.
     */
    public static final String[] URL_SITI = new String[]{
            HTTPS + SITO_AMAZON_URL,
            HTTPS + SITO_AMAZON_UK_URL,
            HTTPS + SITO_AMAZON_DE_URL,
            HTTPS + SITO_AMAZON_FR_URL,
            HTTPS + SITO_AMAZON_ES_URL,
            HTTPS + SITO_ZALANDO_URL,
            HTTPS + SITO_ASOS_URL,
            HTTP + SITO_GEARBEST_URL,
            HTTP + SITO_ALI_URL,
            HTTP + SITO_STOCKISTI_URL};

    /**
     * Same order as URL_SITI, but without the scheme prefix.
     */
    public static final String[] URL_SITI_LITE = new String[]{
            SITO_AMAZON_URL,
            SITO_AMAZON_UK_URL,
            SITO_AMAZON_DE_URL,
            SITO_AMAZON_FR_URL,
            SITO_AMAZON_ES_URL,
            SITO_ZALANDO_URL,
            SITO_ASOS_URL,
            SITO_GEARBEST_URL,
            SITO_ALI_URL,
            SITO_STOCKISTI_URL};

    public static final int[] ID_SITI = new int[]{
            SITO_AMAZON_ID,
            SITO_AMAZON_UK_ID,
            SITO_AMAZON_DE_ID,
            SITO_AMAZON_FR_ID,
            SITO_AMAZON_ES_ID,
            SITO_ZALANDO_ID,
            SITO_ASOS_ID,
            SITO_GEARBEST_ID,
            SITO_ALI_ID,
            SITO_STOCKISTI_ID};

    public static final String[] NOMI_SITI = new String[]{
            SITO_AMAZON_NOME,
            SITO_AMAZON_UK_NOME,
            SITO_AMAZON_DE_NOME,
            SITO_AMAZON_FR_NOME,
            SITO_AMAZON_ES_NOME,
            SITO_ZALANDO_NOME,
            SITO_ASOS_NOME,
            SITO_GEARBEST_NOME,
            SITO_ALI_NOME,
            SITO_STOCKISTI_NOME};

    /**
     * Routes a page to the price scanner for its site. The four euro Amazon stores share one
     * parser and the UK store has its own pound parser. Returns -1 when nothing usable is found,
     * -2 for multiple prices, otherwise the parsed value. A NumberFormatException thrown by a
     * parser is not caught in this class and reaches the caller.
     */
    public static double findPrezzo(int sito_id, BufferedReader buffer, List<Double> cambi) {

        // Stays -1 for the Zalando id and for any id without a case below.
        double prezzo = -1;
        switch (sito_id) {
            case SITO_AMAZON_ID:
                prezzo = findPrezzoByAmazonEUR(buffer);
                break;
            case SITO_AMAZON_UK_ID:
                prezzo = findPrezzoByAmazonSTE(buffer, cambi);
                break;
            case SITO_AMAZON_DE_ID:
                prezzo = findPrezzoByAmazonEUR(buffer);
                break;
            case SITO_AMAZON_FR_ID:
                prezzo = findPrezzoByAmazonEUR(buffer);
                break;
            case SITO_AMAZON_ES_ID:
                prezzo = findPrezzoByAmazonEUR(buffer);
                break;
            case SITO_STOCKISTI_ID:
                prezzo = findPrezzoByStockistiEUR(buffer);
                break;
            case SITO_ASOS_ID:
                prezzo = findPrezzoByAsosEUR(buffer);
                break;
            case SITO_GEARBEST_ID:
                prezzo = findPrezzoByGearbest(buffer, cambi);
                break;
            case SITO_ALI_ID:
                prezzo = findPrezzoByAliEUR(buffer, cambi);
                break;
        }

        return prezzo;
    }


    /**
     * Scans until the first line containing any Amazon price tag, reduces it to visible text and
     * parses it as a euro amount. The reader is left positioned after the consumed lines, so it
     * cannot be reused to scan from the start.
     */
    public static double findPrezzoByAmazonEUR(BufferedReader buffer) {

        boolean flag_prezzo_trovato = false;
        String tempstring1 = "";
        double current_prezzo_double = -1;
        try {
            String linesite;
            // readLine runs before the flag is tested, so one further line is consumed after the
            // match before the loop stops. End of stream also ends the loop, leaving the flag
            // false.
            while (((linesite = buffer.readLine()) != null) && (!flag_prezzo_trovato)) {
                for (int t = 0; t < TAGS_PREZZO_AMAZON.length; t++) {
                    if (linesite.indexOf(TAGS_PREZZO_AMAZON[t]) >= 0) {
                        // For the a-color-price span the amount follows on the next line, so that
                        // line is joined on. If the stream has already ended, readLine returns
                        // null and string concatenation appends the text "null".
                        if (t == 5) {
                            String linesite2 = buffer.readLine();
                            linesite = linesite + linesite2;
                        }
                        tempstring1 = linesite;
                        flag_prezzo_trovato = true;
                        break;
                    }
                }
            }

            if (flag_prezzo_trovato) {
                // Html.fromHtml drops the tags and decodes entities, leaving only the displayed
                // text, such as "EUR 19,99".
                tempstring1 = Html.fromHtml(tempstring1).toString();
                // Text longer than 15 characters is taken as a price range or list, for example
                // "EUR 19,99 - EUR 29,99" (21 characters). Text of 8 to 15 characters, such as
                // "EUR 9,99" or "EUR 1.299,00", is parsed. Anything shorter keeps -1.
                if (tempstring1.length() > 15)
                    return -2; //trovati prezzi multipli
                else if (tempstring1.length() > 7) {
                    current_prezzo_double = getDoubleFromAmazonEURString(tempstring1);
                }
            }

        } catch (IOException e) {
            // On a read failure the trace is printed and the method returns whatever value it has
            // at that point, normally -1.
            e.printStackTrace();
        }

        return current_prezzo_double;
    }

    /**
     * Same scan as the Amazon version but with the Stockisti meta tag. The raw line is not passed
     * through Html.fromHtml, because getDoubleFromStockistiString strips the markup itself.
     */
    public static double findPrezzoByStockistiEUR(BufferedReader buffer) {

        boolean flag_prezzo_trovato = false;
        String tempstring1 = "";
        double current_prezzo_double = -1;
        try {
            String linesite;
            while (((linesite = buffer.readLine()) != null) && (!flag_prezzo_trovato)) {
                for (int t = 0; t < TAGS_PREZZO_STOCKISTI.length; t++) {
                    if (linesite.indexOf(TAGS_PREZZO_STOCKISTI[t]) >= 0) {
                        tempstring1 = linesite;
                        flag_prezzo_trovato = true;
                        break;
                    }
                }
            }

            if (flag_prezzo_trovato && tempstring1.length() > 4) {
                current_prezzo_double = getDoubleFromStockistiString(tempstring1);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return current_prezzo_double;
    }

    /**
     * UK variant of the Amazon scan. Pound text is shorter, so the limits are lower: more than 11
     * characters gives -2, and 5 to 11 characters, such as "£12.99", are parsed and converted
     * using cambi.
     */
    public static double findPrezzoByAmazonSTE(BufferedReader buffer, List<Double> cambi) {

        boolean flag_prezzo_trovato = false;
        String tempstring1 = "";
        double current_prezzo_double = -1;
        try {
            String linesite;
            while (((linesite = buffer.readLine()) != null) && (!flag_prezzo_trovato)) {
                for (int t = 0; t < TAGS_PREZZO_AMAZON.length; t++) {
                    if (linesite.indexOf(TAGS_PREZZO_AMAZON[t]) >= 0) {
                        if (t == 5) {
                            String linesite2 = buffer.readLine();
                            linesite = linesite + linesite2;
                        }
                        tempstring1 = linesite;
                        flag_prezzo_trovato = true;
                        break;
                    }
                }
            }
            if (flag_prezzo_trovato) {
                tempstring1 = Html.fromHtml(tempstring1).toString();
                if (tempstring1.length() > 11)
                    return -2; //trovati prezzi multipli
                else if (tempstring1.length() > 4) {
                    current_prezzo_double = getDoubleFromAmazonSTEString(tempstring1, cambi);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return current_prezzo_double;
    }

    /**
     * Scans for the GearBest unit_price element. Any text longer than 4 characters is parsed as a
     * dollar amount and divided by cambi element 0; this scanner has no multiple-price check.
     */
    public static double findPrezzoByGearbest(BufferedReader buffer, List<Double> cambi) {

        boolean flag_prezzo_trovato = false;
        String tempstring1 = "";
        double current_prezzo_double = -1;
        try {
            String linesite;
            while (((linesite = buffer.readLine()) != null) && (!flag_prezzo_trovato)) {
                for (int t = 0; t < TAGS_PREZZO_GEARBEST.length; t++) {
                    if (linesite.indexOf(TAGS_PREZZO_GEARBEST[t]) >= 0) {
                        tempstring1 = linesite;
                        flag_prezzo_trovato = true;
                        break;
                    }
                }
            }
            if (flag_prezzo_trovato) {
                tempstring1 = Html.fromHtml(tempstring1).toString();
                if (tempstring1.length() > 4) {
                    current_prezzo_double = getDoubleFromGearBestString(tempstring1, cambi);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return current_prezzo_double;
    }

    /**
     * Scans for the first line mentioning product_price_details. getDoubleFromAsosEURString then
     * cuts the amount out of the surrounding text by locating "€ " and the comma.
     */
    public static double findPrezzoByAsosEUR(BufferedReader buffer) {

        boolean flag_prezzo_trovato = false;
        String tempstring1 = "";
        double current_prezzo_double = -1;
        try {
            String linesite;
            while (((linesite = buffer.readLine()) != null) && (!flag_prezzo_trovato)) {
                for (int t = 0; t < TAGS_PREZZO_ASOS.length; t++) {
                    if (linesite.indexOf(TAGS_PREZZO_ASOS[t]) >= 0) {
                        tempstring1 = linesite;
                        flag_prezzo_trovato = true;
                        break;
                    }
                }
            }
            if (flag_prezzo_trovato) {
                tempstring1 = Html.fromHtml(tempstring1).toString();
                if (tempstring1.length() > 4) {
                    current_prezzo_double = getDoubleFromAsosEURString(tempstring1);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return current_prezzo_double;
    }

    /**
     * AliExpress scan. It records a multiple-price flag when a line mentions lowPrice or
     * highPrice, which is checked only if no price tag is ever found.
     */
    public static double findPrezzoByAliEUR(BufferedReader buffer, List<Double> cambi) {

        boolean flag_prezzo_trovato = false;
        String tempstring1 = "";
        double current_prezzo_double = -1;
        boolean flag_prezzi_multipli = false;
        try {
            String linesite;
            while (((linesite = buffer.readLine()) != null) && (!flag_prezzo_trovato)) {
                // The lowPrice/highPrice test runs for each tag that misses on a line, so it sets
                // the flag even on lines read before the price tag shows up.
                for (int t = 0; t < TAGS_PREZZO_ALI.length; t++) {
                    if (linesite.indexOf(TAGS_PREZZO_ALI[t]) >= 0) {
                        tempstring1 = linesite;
                        flag_prezzo_trovato = true;
                        break;
                    } else if ((linesite.indexOf("lowPrice") >= 0)
                            || (linesite.indexOf("highPrice") >= 0)) //prezzi multipli trovati
                        flag_prezzi_multipli = true;
                }
            }
            // A matched tag takes precedence over the flag. Text over 12 characters gives -2, 4 to
            // 12 characters are parsed, and shorter text keeps -1. Without a match, the flag alone
            // turns the result into -2.
            if (flag_prezzo_trovato) {
                tempstring1 = Html.fromHtml(tempstring1).toString();
                if (tempstring1.length() > 12) {
                    current_prezzo_double = -2; //trovati prezzi multipli
                } else if (tempstring1.length() > 3) {
                    current_prezzo_double = getDoubleFromAliEURString(tempstring1, cambi);
                }
            } else if (flag_prezzi_multipli)
                current_prezzo_double = -2;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return current_prezzo_double;
    }

    /**
     * Like findPrezzo, but also captures the product title and returns both in an InfoFromURL. The
     * Zalando id and unknown ids get the default with an empty title and price -1.
     */
    public static InfoFromURL findInfoFromURL(int sito_id, BufferedReader buffer, List<Double> cambi) {

        InfoFromURL mInfoFromURL = new InfoFromURL("", -1);
        switch (sito_id) {
            case SITO_AMAZON_ID:
                mInfoFromURL = findInfoByAmazonEUR(buffer);
                break;
            case SITO_AMAZON_UK_ID:
                mInfoFromURL = findInfoByAmazonSTE(buffer, cambi);
                break;
            case SITO_AMAZON_DE_ID:
                mInfoFromURL = findInfoByAmazonEUR(buffer);
                break;
            case SITO_AMAZON_FR_ID:
                mInfoFromURL = findInfoByAmazonEUR(buffer);
                break;
            case SITO_AMAZON_ES_ID:
                mInfoFromURL = findInfoByAmazonEUR(buffer);
                break;
            case SITO_STOCKISTI_ID:
                mInfoFromURL = findInfoByStockistiEUR(buffer, cambi);
                break;
            case SITO_ASOS_ID:
                mInfoFromURL = findInfoByAsosEUR(buffer, cambi);
                break;
            case SITO_GEARBEST_ID:
                mInfoFromURL = findInfoByGearBest(buffer, cambi);
                break;
            case SITO_ALI_ID:
                mInfoFromURL = findInfoByAliEUR(buffer, cambi);
                break;

        }

        return mInfoFromURL;
    }

    /**
     * Looks for the title and the price in one pass and stops reading only when both have been
     * seen or the stream ends. The price thresholds match findPrezzoByAmazonEUR, but -2 is stored
     * rather than returned, so the title is still delivered.
     */
    public static InfoFromURL findInfoByAmazonEUR(BufferedReader buffer) {

        String titolo_letto = "";
        boolean flag_titolo_trovato = false;
        boolean flag_prezzo_trovato = false;
        String tempstring2 = "";
        double current_prezzo_double = -1;
        try {
            String linesite;
            // Both tag loops run on every line until both flags are set. A later line matching a
            // title tag therefore replaces an earlier title, and likewise for price, until the
            // loop ends.
            while (((linesite = buffer.readLine()) != null) && ((!flag_titolo_trovato) || (!flag_prezzo_trovato))) {

                for (int t = 0; t < TAGS_TITOLO_AMAZON.length; t++) {
                    if (linesite.indexOf(TAGS_TITOLO_AMAZON[t]) >= 0) {
                        titolo_letto = linesite;
                        flag_titolo_trovato = true;
                        break;
                    }
                }

                for (int t = 0; t < TAGS_PREZZO_AMAZON.length; t++) {
                    if (linesite.indexOf(TAGS_PREZZO_AMAZON[t]) >= 0) {
                        if (t == 5) {
                            String linesite2 = buffer.readLine();
                            linesite = linesite + linesite2;
                        }
                        tempstring2 = linesite;
                        flag_prezzo_trovato = true;
                        break;
                    }
                }
            }

            // The title is the whole matched line reduced to visible text. Any other text on that
            // line stays in it, and it is "" if no tag was seen.
            if (flag_titolo_trovato) {
                titolo_letto = Html.fromHtml(titolo_letto).toString();
            }

            if (flag_prezzo_trovato) {
                tempstring2 = Html.fromHtml(tempstring2).toString();
                if (tempstring2.length() > 15)
                    current_prezzo_double = -2; //trovati prezzi multipli
                else if (tempstring2.length() > 7) {
                    current_prezzo_double = getDoubleFromAmazonEURString(tempstring2);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return new InfoFromURL(titolo_letto, current_prezzo_double);

    }

    /**
     * UK version of findInfoByAmazonEUR, using the pound thresholds (above 11 gives -2, 5 to 11 is
     * parsed) and the cambi conversion.
     */
    public static InfoFromURL findInfoByAmazonSTE(BufferedReader buffer, List<Double> cambi) {

        String titolo_letto = "";
        boolean flag_titolo_trovato = false;
        boolean flag_prezzo_trovato = false;
        String tempstring2 = "";
        double current_prezzo_double = -1;
        try {
            String linesite;
            while (((linesite = buffer.readLine()) != null) && ((!flag_titolo_trovato) || (!flag_prezzo_trovato))) {

                for (int t = 0; t < TAGS_TITOLO_AMAZON.length; t++) {
                    if (linesite.indexOf(TAGS_TITOLO_AMAZON[t]) >= 0) {
                        titolo_letto = linesite;
                        flag_titolo_trovato = true;
                        break;
                    }
                }

                for (int t = 0; t < TAGS_PREZZO_AMAZON.length; t++) {
                    if (linesite.indexOf(TAGS_PREZZO_AMAZON[t]) >= 0) {
                        if (t == 5) {
                            String linesite2 = buffer.readLine();
                            linesite = linesite + linesite2;
                        }
                        tempstring2 = linesite;
                        flag_prezzo_trovato = true;
                        break;
                    }
                }
            }

            if (flag_titolo_trovato) {
                titolo_letto = Html.fromHtml(titolo_letto).toString();
            }

            if (flag_prezzo_trovato) {
                tempstring2 = Html.fromHtml(tempstring2).toString();
                if (tempstring2.length() > 11)
                    current_prezzo_double = -2; //trovati prezzi multipli
                else if (tempstring2.length() > 4) {
                    current_prezzo_double = getDoubleFromAmazonSTEString(tempstring2, cambi);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return new InfoFromURL(titolo_letto, current_prezzo_double);

    }

    /**
     * GearBest title and price in one pass. A title line without "GearBest.com" is treated as
     * unfinished and the next line is appended to it. That appended line is never checked for a
     * price tag.
     */
    public static InfoFromURL findInfoByGearBest(BufferedReader buffer, List<Double> cambi) {

        String titolo_letto = "";
        boolean flag_titolo_trovato = false;
        boolean flag_prezzo_trovato = false;
        String tempstring2 = "";
        double current_prezzo_double = -1;
        try {
            String linesite;
            while (((linesite = buffer.readLine()) != null) && ((!flag_titolo_trovato) || (!flag_prezzo_trovato))) {

                for (int t = 0; t < TAGS_TITOLO_GEARBEST.length; t++) {
                    if (linesite.indexOf(TAGS_TITOLO_GEARBEST[t]) >= 0) {
                        titolo_letto = linesite;
                        // readLine returns null at end of stream, in which case the text "null" is
                        // appended.
                        if (linesite.indexOf("GearBest.com") < 0) {
                            titolo_letto += buffer.readLine();
                        }
                        flag_titolo_trovato = true;
                        break;
                    }
                }

                for (int t = 0; t < TAGS_PREZZO_GEARBEST.length; t++) {
                    if (linesite.indexOf(TAGS_PREZZO_GEARBEST[t]) >= 0) {
                        tempstring2 = linesite;
                        flag_prezzo_trovato = true;
                        break;
                    }
                }
            }

            if (flag_titolo_trovato) {
                titolo_letto = Html.fromHtml(titolo_letto).toString();
            }

            if (flag_prezzo_trovato) {
                tempstring2 = Html.fromHtml(tempstring2).toString();
                if (tempstring2.length() > 4) {
                    current_prezzo_double = getDoubleFromGearBestString(tempstring2, cambi);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return new InfoFromURL(titolo_letto, current_prezzo_double);

    }

    /**
     * ASOS title from the page title tag and price from product_price_details, parsed as in
     * findPrezzoByAsosEUR. The cambi argument is passed on by the dispatcher but not read here.
     */
    public static InfoFromURL findInfoByAsosEUR(BufferedReader buffer, List<Double> cambi) {

        String titolo_letto = "";
        boolean flag_titolo_trovato = false;
        boolean flag_prezzo_trovato = false;
        String tempstring2 = "";
        double current_prezzo_double = -1;
        try {
            String linesite;
            while (((linesite = buffer.readLine()) != null) && ((!flag_titolo_trovato) || (!flag_prezzo_trovato))) {

                for (int t = 0; t < TAGS_TITOLO_ASOS.length; t++) {
                    if (linesite.indexOf(TAGS_TITOLO_ASOS[t]) >= 0) {
                        titolo_letto = linesite;
                        flag_titolo_trovato = true;
                        break;
                    }
                }

                for (int t = 0; t < TAGS_PREZZO_ASOS.length; t++) {
                    if (linesite.indexOf(TAGS_PREZZO_ASOS[t]) >= 0) {
                        tempstring2 = linesite;
                        flag_prezzo_trovato = true;
                        break;
                    }
                }
            }

            if (flag_titolo_trovato) {
                titolo_letto = Html.fromHtml(titolo_letto).toString();
            }

            if (flag_prezzo_trovato) {
                tempstring2 = Html.fromHtml(tempstring2).toString();
                if (tempstring2.length() > 4) {
                    current_prezzo_double = getDoubleFromAsosEURString(tempstring2);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return new InfoFromURL(titolo_letto, current_prezzo_double);

    }

    /**
     * AliExpress title and price. Here a range is detected by a "-" in the price text rather than
     * by length as in findPrezzoByAliEUR, and the lowPrice/highPrice check is not used.
     */
    public static InfoFromURL findInfoByAliEUR(BufferedReader buffer, List<Double> cambi) {

        String titolo_letto = "";
        boolean flag_titolo_trovato = false;
        boolean flag_prezzo_trovato = false;
        String tempstring2 = "";
        double current_prezzo_double = -1;
        try {
            String linesite;
            while (((linesite = buffer.readLine()) != null) && ((!flag_titolo_trovato) || (!flag_prezzo_trovato))) {

                for (int t = 0; t < TAGS_TITOLO_ALI.length; t++) {
                    if (linesite.indexOf(TAGS_TITOLO_ALI[t]) >= 0) {
                        titolo_letto = linesite;
                        flag_titolo_trovato = true;
                        break;
                    }
                }

                for (int t = 0; t < TAGS_PREZZO_ALI.length; t++) {
                    if (linesite.indexOf(TAGS_PREZZO_ALI[t]) >= 0) {
                        tempstring2 = linesite;
                        flag_prezzo_trovato = true;
                        break;
                    }
                }
            }

            if (flag_titolo_trovato) {
                titolo_letto = Html.fromHtml(titolo_letto).toString();
            }

            if (flag_prezzo_trovato) {
                tempstring2 = Html.fromHtml(tempstring2).toString();
                // Only after this check does the length limit apply: more than 4 characters is
                // parsed, otherwise -1 is kept.
                if (tempstring2.indexOf("-") >= 0)
                    current_prezzo_double = -2;
                else if (tempstring2.length() > 4) {
                    current_prezzo_double = getDoubleFromAliEURString(tempstring2, cambi);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return new InfoFromURL(titolo_letto, current_prezzo_double);

    }


    /**
     * Stockisti title from the h1 name tag. The price line is parsed raw, without Html.fromHtml,
     * exactly as in findPrezzoByStockistiEUR.
     */
    public static InfoFromURL findInfoByStockistiEUR(BufferedReader buffer, List<Double> cambi) {

        String titolo_letto = "";
        boolean flag_titolo_trovato = false;
        boolean flag_prezzo_trovato = false;
        String tempstring2 = "";
        double current_prezzo_double = -1;
        try {
            String linesite;
            while (((linesite = buffer.readLine()) != null) && ((!flag_titolo_trovato) || (!flag_prezzo_trovato))) {

                for (int t = 0; t < TAGS_TITOLO_STOCKISTI.length; t++) {
                    if (linesite.indexOf(TAGS_TITOLO_STOCKISTI[t]) >= 0) {
                        titolo_letto = linesite;
                        flag_titolo_trovato = true;
                        break;
                    }
                }

                for (int t = 0; t < TAGS_PREZZO_STOCKISTI.length; t++) {
                    if (linesite.indexOf(TAGS_PREZZO_STOCKISTI[t]) >= 0) {
                        tempstring2 = linesite;
                        flag_prezzo_trovato = true;
                        break;
                    }
                }
            }

            if (flag_titolo_trovato) {
                titolo_letto = Html.fromHtml(titolo_letto).toString();
            }

            if (flag_prezzo_trovato && tempstring2.length() > 4) {
                current_prezzo_double = getDoubleFromStockistiString(tempstring2);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return new InfoFromURL(titolo_letto, current_prezzo_double);

    }

    /**
     * Parses euro text in the style "EUR 1.299,00". "EUR" is removed, then every "." (thousands
     * separator), then the comma becomes a decimal point, giving " 1299.00". Double.parseDouble
     * ignores the surrounding spaces and yields 1299.0, which is then passed through
     * toolbox.formatta_double2.
     */
    public static Double getDoubleFromAmazonEURString(String prezzo) {

        double prezzo_convertito;
        String tempstring1 = prezzo.replace("EUR", "");
        tempstring1 = tempstring1.replace(".", "");
        tempstring1 = tempstring1.replace(',', '.');
        prezzo_convertito = Double.parseDouble(tempstring1);

        return toolbox.formatta_double2(prezzo_convertito);
    }

    /**
     * Parses pound text such as "£12.99". The "£" is removed, 12.99 is parsed and the result is
     * divided by cambi element 1; with 0.85 there, 12.99 / 0.85 ≈ 15.28. The list must hold at
     * least two entries. A thousands comma is not removed, so "£1,299.00" fails to parse.
     */
    public static Double getDoubleFromAmazonSTEString(String prezzo, List<Double> cambi) {

        double prezzo_convertito;
        String tempstring1 = prezzo.replace("£", "");
        prezzo_convertito = Double.parseDouble(tempstring1);
        prezzo_convertito = prezzo_convertito / cambi.get(1);

        return toolbox.formatta_double2(prezzo_convertito);
    }

    /**
     * Removes "USD" and parses the remainder, so "USD 25.50" becomes 25.5, which is divided by
     * cambi element 0.
     */
    public static Double getDoubleFromGearBestString(String prezzo, List<Double> cambi) {

        double prezzo_convertito;
        String tempstring1 = prezzo.replace("USD", "");
        prezzo_convertito = Double.parseDouble(tempstring1);
        prezzo_convertito = prezzo_convertito / cambi.get(0); //sempre a zero il GEARBEST

        return toolbox.formatta_double2(prezzo_convertito);
    }

    /**
     * Simple euro parse: "€19,90" becomes "19,90" and then 19.9. No thousands separator or extra
     * text may remain.
     */
    public static Double getDoubleFromAsosEURStringEX(String prezzo) {

        double prezzo_convertito;
        String tempstring1 = prezzo.replace("€", "");
        tempstring1 = tempstring1.replace(',', '.');
        prezzo_convertito = Double.parseDouble(tempstring1);

        return toolbox.formatta_double2(prezzo_convertito);
    }

    /**
     * Cuts the amount out of longer text. a is the position of "€ " and z that of the first comma,
     * and the slice runs from a+1 to two characters past the comma. For "€ 24,99", a = 0 and z =
     * 4, so the slice (1, 7) is " 24,99"; that becomes "24,99" and then 24.99. A comma before the
     * euro sign or a single decimal digit breaks the slice.
     */
    public static Double getDoubleFromAsosEURString(String prezzo) {

        double prezzo_convertito;
        int a = prezzo.indexOf("€ ");
        int z = prezzo.indexOf(",");
        prezzo = prezzo.substring(a + 1, z + 2 + 1);
        String tempstring1 = prezzo.replace(" ", "");
        tempstring1 = tempstring1.replace(',', '.');
        prezzo_convertito = Double.parseDouble(tempstring1);

        return toolbox.formatta_double2(prezzo_convertito);
    }

    /**
     * Parses "US $12.34": "US", "$" and all spaces are removed, leaving "12.34", which is divided
     * by cambi element 0.
     */
    public static Double getDoubleFromAliEURString(String prezzo, List<Double> cambi) {

        double prezzo_convertito;
        String tempstring1 = prezzo.replace("US", "");
        tempstring1 = tempstring1.replace("$", "");
        tempstring1 = tempstring1.replace(" ", "");
        prezzo_convertito = Double.parseDouble(tempstring1);
        prezzo_convertito = prezzo_convertito / cambi.get(0); //sempre a zero - è in USD

        return toolbox.formatta_double2(prezzo_convertito);
    }


    /**
     * Works on the raw meta line. For content="12,50 Euro">, the tag prefix and the "Euro\">"
     * suffix are removed, leaving "12,50 ". The comma becomes a point and parseDouble trims the
     * spaces, giving 12.5. Indentation before the tag is also trimmed; any other text on the line
     * makes parsing fail.
     */
    public static Double getDoubleFromStockistiString(String prezzo) {

        double prezzo_convertito;
        String tempstring1 = prezzo.replace("<meta name=\"twitter:data1\" content=\"", "");

        tempstring1 = tempstring1.replace("Euro\">", "");
        tempstring1 = tempstring1.replace("EUR\">", "");

        tempstring1 = tempstring1.replace(',', '.');
        prezzo_convertito = Double.parseDouble(tempstring1);

        return toolbox.formatta_double2(prezzo_convertito);
    }

    /**
     * Removes "€" and parses the rest directly, with no comma conversion, so "12.50€" works but
     * "12,50€" throws NumberFormatException.
     */
    public static Double getDoubleFromStockistiString2(String prezzo, List<Double> cambi) {
        double prezzo_convertito;
        String tempstring1 = prezzo.replace("€", "");
        prezzo_convertito = Double.parseDouble(tempstring1);
        return toolbox.formatta_double2(prezzo_convertito);
    }

    /**
     * Returns false only when the URL looks like a product page for the given site, and true
     * otherwise. This includes every Zalando URL and any id not handled below.
     */
    public static boolean iAmInHome(String url, int sito_id) {

        boolean flag_home = true;

        switch (sito_id) {

            // An Amazon URL counts as a product page when getAmazonASIN finds a 10-character path
            // segment in it.
            case FindPrezziFromSite.SITO_AMAZON_ID:
                if (!getAmazonASIN(url).equals("-"))
                    flag_home = false;
                else
                    flag_home = true;
                break;
            case FindPrezziFromSite.SITO_AMAZON_UK_ID:
                if (!getAmazonASIN(url).equals("-"))
                    flag_home = false;
                else
                    flag_home = true;
                break;
            case FindPrezziFromSite.SITO_AMAZON_DE_ID:
                if (!getAmazonASIN(url).equals("-"))
                    flag_home = false;
                else
                    flag_home = true;
                break;
            case FindPrezziFromSite.SITO_AMAZON_FR_ID:
                if (!getAmazonASIN(url).equals("-"))
                    flag_home = false;
                else
                    flag_home = true;
                break;
            case FindPrezziFromSite.SITO_AMAZON_ES_ID:
                if (!getAmazonASIN(url).equals("-"))
                    flag_home = false;
                else
                    flag_home = true;
                break;
            case FindPrezziFromSite.SITO_ZALANDO_ID:
                break;
            case FindPrezziFromSite.SITO_ASOS_ID:
                if (!getAsosASIN(url).equals("-"))
                    flag_home = false;
                else
                    flag_home = true;
                break;
            case FindPrezziFromSite.SITO_GEARBEST_ID:
                if (!getGearBestASIN(url).equals("-"))
                    flag_home = false;
                else
                    flag_home = true;
                break;
            case FindPrezziFromSite.SITO_ALI_ID:
                // AliExpress product pages are recognised by an "/item/" path component.
                if (url.indexOf("/item/") < 0)
                    flag_home = true;
                else
                    flag_home = false;
                break;
            case FindPrezziFromSite.SITO_STOCKISTI_ID:
                // Stockisti product pages are recognised by an ".html" suffix anywhere in the URL.
                if (url.indexOf(".html") < 0)
                    flag_home = true;
                else
                    flag_home = false;
                break;
        }

        return flag_home;
    }

    public static String getAmazonASIN(String url) {

        url += "/";
        int conta_char = 0;
        boolean abilita_conta = false;
        for (int p = 0; p < url.length(); p++) {
            String c = url.substring(p, p + 1);
            if (abilita_conta)
                conta_char++;
            if (c.equals("/")) {
                abilita_conta = true;
                if (conta_char == 11) {
                    String asin = url.substring(p - 10, p);
                    return asin;
                }
                conta_char = 0;
            }
        }
        return "-";
    }

    /**
     * Takes the six characters after "pp_", so "…pp_123456.html" gives "123456". Fewer than six
     * characters after the marker makes substring throw StringIndexOutOfBoundsException.
     */
    public static String getGearBestASIN(String url) {
        int index = url.indexOf("pp_");
        if (index >= 0) {
            String asin = url.substring(index + 3, index + 9);
            return asin;
        }
        return "-";
    }


    /**
     * Takes the seven characters after "?iid=". The marker must be the start of the query, and
     * seven characters must follow or substring throws.
     */
    public static String getAsosASIN(String url) {

        int index = url.indexOf("?iid=");
        if (index >= 0) {
            String asin = url.substring(index + 5, index + 12);
            return asin;
        }
        return "-";
    }

    public static String getAliASIN(String url) {

        // Without ".html", r is -1 and only the first four characters are kept, which never
        // contain "/item/", so "-" results (a URL under four characters makes substring throw).
        int r = url.indexOf(".html");
        String s = url.substring(0, r + 5);
        if (s.indexOf("/item/") < 0) {
            return "-";
        }
        String[] ch = new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "l", "m", "n", "o",
                "p", "q", "r", "s", "t", "u", "v", "z", "w", "y", "k", "x", ".", ":"};
        for (int d = 0; d < ch.length; d++) {
            s = s.replace(ch[d], "");
        }
        s = s + "/";
        // Each "//" pair collapses to one slash; with the first-slash rule in the loop below, the
        // leftover empty segments are skipped.
        s = s.replace("//", "/");

        int conta_char = 0;
        boolean abilita_conta = false;
        for (int p = 0; p < s.length(); p++) {
            String c = s.substring(p, p + 1);
            if (abilita_conta)
                conta_char++;
            if (c.equals("/")) {
                abilita_conta = true;
                // A count of 10 at a slash means exactly 9 characters since the previous slash.
                if (conta_char == 10) {
                    String asin = s.substring(p - 9, p);
                    return asin;
                }
                conta_char = 0;
            }
        }
        return "-";
    }

    /**
     * Null, empty or single-space input becomes "-". Otherwise everything from the first "/ref="
     * is dropped, so "…/dp/B00ABCDEFG/ref=sr_1" ends at the code. A "/ref=" at position 0 is left
     * in place.
     */
    public static String getCleanURL(String url) {

        if ((url == null) || (url.equals("")) || (url.equals(" ")))
            url = "-";
        else {
            int r = url.indexOf("/ref=");
            if (r > 0)
                url = url.substring(0, r);
        }

        return url;
    }

    /**
     * Rewrites Amazon URLs to the short form for the store chosen by sito_id: scheme, that store's
     * host, "/dp/" and the 10-character code. URLs without a code, and all non-Amazon ids, are
     * returned unchanged.
     */
    public static String getWellFormatURL(String url, int sito_id) {

        String asin = "-";
        switch (sito_id) {
            case FindPrezziFromSite.SITO_AMAZON_ID:
                asin = getAmazonASIN(url);
                if (!asin.equals("-")) {
                    // The host comes from sito_id, not from the URL, so a product code taken from
                    // another store's URL is placed on this store's host.
                    url = HTTPS + SITO_AMAZON_URL + "/dp/" + asin;
                }
                break;
            case FindPrezziFromSite.SITO_AMAZON_UK_ID:
                asin = getAmazonASIN(url);
                if (!asin.equals("-")) {
                    url = HTTPS + SITO_AMAZON_UK_URL + "/dp/" + asin;
                }
                break;
            case FindPrezziFromSite.SITO_AMAZON_DE_ID:
                asin = getAmazonASIN(url);
                if (!asin.equals("-")) {
                    url = HTTPS + SITO_AMAZON_DE_URL + "/dp/" + asin;
                }
                break;
            case FindPrezziFromSite.SITO_AMAZON_FR_ID:
                asin = getAmazonASIN(url);
                if (!asin.equals("-")) {
                    url = HTTPS + SITO_AMAZON_FR_URL + "/dp/" + asin;
                }
                break;
            case FindPrezziFromSite.SITO_AMAZON_ES_ID:
                asin = getAmazonASIN(url);
                if (!asin.equals("-")) {
                    url = HTTPS + SITO_AMAZON_ES_URL + "/dp/" + asin;
                }
                break;
            case FindPrezziFromSite.SITO_ZALANDO_ID:
                break;

        }
        return url;
    }


}
