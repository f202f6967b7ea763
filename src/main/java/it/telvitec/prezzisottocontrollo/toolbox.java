/*
 * Static helpers used across the app. They convert between Calendar and the text forms stored in
 * the database, and handle rounding and percentages, network checks, intents that open other apps,
 * mail or social pages, and the exchange-rate table. CalendarToStringForDB and stringDBToCalendar
 * share the dd-MM-yyyy_HH:mm pattern; updateTasso stamps rows in that form, and
 * getLastUpdateCambio reads it back. Only checkInternetConnection needs an instance, which is
 * reached through the lazily created getInstance.
 */
package it.telvitec.prezzisottocontrollo;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class toolbox {
	private static toolbox instance;

	public static final int ID_NOTIFICA_SEARCHING = 333;
	public static final String TABELLA = "tassi_di_cambio";
	public static final String[] COLONNE = {"id_cambio", "valuta", "tasso", "data_update"};
	public static final String ID = "id_cambio";
	public static final String VALUTA = "valuta";
	public static final String TASSO = "tasso";
	public static final String DATA_UPDATE = "data_update";
	public static SimpleDateFormat format_it = new SimpleDateFormat("dd MMM yyyy");
	public static SimpleDateFormat format_it_short = new SimpleDateFormat("dd MMM");
	public static SimpleDateFormat format_it_short_long = new SimpleDateFormat("dd MMMM");
	public static SimpleDateFormat format_en = new SimpleDateFormat("MMM dd yyyy");
	public static SimpleDateFormat format_en_short = new SimpleDateFormat("MMM dd");
	public static SimpleDateFormat format_sv = new SimpleDateFormat("yyyy MMM dd");
	
	public static toolbox getInstance() {
        if (instance == null) {
            instance = new toolbox();
        }
        return instance;
    }
	
	/**
	 * Parses the pattern written by CalendarToStringForDB; text that fails to parse prints the
	 * trace and yields the current time instead.
	 */
	public static Calendar stringDBToCalendar(String data_ora)
	{
		SimpleDateFormat format_it_DB = new SimpleDateFormat("dd-MM-yyyy_HH:mm");
		Calendar date = Calendar.getInstance();
		try {
			date.setTime(format_it_DB.parse(data_ora));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date; 
		
	}

        /**
         * Only hour and minute are parsed, so the Calendar holds that time on the parser's default
         * epoch day; text that fails to parse yields the current time.
         */
        public static Calendar stringLiteDBToCalendar(String ora)
        {
                SimpleDateFormat format_it_DB = new SimpleDateFormat("HH:mm");
                Calendar date = Calendar.getInstance();
                try {
                        date.setTime(format_it_DB.parse(ora));
                } catch (ParseException e) {
                        e.printStackTrace();
                }
                return date;
        }
	
	/**
	 * Only 1 maps to true; 0, 2 or -1 all give false.
	 */
	public static boolean intToBoolean(int n)
	{
		if(n == 1) return true;
		else return false;
	}
	
	public static int booleanToInt(boolean b)
	{
		if(b) return 1;
		else return 0;
	}


		/**
		 * Gives the day and abbreviated month name in the default locale, with no year or time.
		 */
		public static String CalendarToStringForView(Calendar data) {
			SimpleDateFormat format_it = new SimpleDateFormat("dd MMM");
			String string_data = format_it.format(data.getTime());
			return string_data;
		}

		public static String CalendarToStringForDB(Calendar data) {

			SimpleDateFormat format_it_DB = new SimpleDateFormat("dd-MM-yyyy_HH:mm");
			String string_data = format_it_DB.format(data.getTime());
			return string_data;
		}

	public static String CalendarToStringLiteForDB(Calendar data) {

		SimpleDateFormat format_it_DB = new SimpleDateFormat("HH:mm");
		String string_data = format_it_DB.format(data.getTime());
		return string_data;
	}
	
	public static String getCurrentData(){
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		// Calendar.MONTH counts from 0, so one is added to get the calendar month number.
		month = month + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		 SimpleDateFormat fmtDate= new SimpleDateFormat("dd-MM-yyyy");

		Date date = null;
		try {
			// Parsing the unpadded numbers and formatting them again zero-pads them: day 5 of
			// month 3 becomes 05-03 followed by the year.
			date = fmtDate.parse(day+"-"+month+"-"+year);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String dateString = fmtDate.format(date);
		return dateString;
	}
	
	public static String getCurrentHour(){
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		 SimpleDateFormat fmtHour= new SimpleDateFormat("HH:mm");


		Date dateHour = null;
		try {
			// The same round trip for time turns hour 9 and minute 5 into 09:05.
			dateHour = fmtHour.parse(hour+":"+minute);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String hourString = fmtHour.format(dateHour);
		return hourString;
	}
	
	/**
	 * Splits the span from now to 08:00 today into hours, minutes, seconds and leftover millis.
	 */
	public static long[] getDifference(){
		long[] time_dif = new long[4];
		Calendar now = Calendar.getInstance();
		Calendar trigger = Calendar.getInstance();
		trigger.set(Calendar.HOUR_OF_DAY, 8);
		trigger.set(Calendar.MINUTE, 0);
		trigger.set(Calendar.SECOND, 0);
		trigger.set(Calendar.MILLISECOND, 0);
		
		// After 08:00 the difference is negative, and because long division truncates toward zero
		// every part comes out negative or zero; e.g. 06:30:15.250 gives 1, 29, 44, 750, while
		// 09:00 gives -1, 0, 0, 0.
		long difference = trigger.getTimeInMillis() - now.getTimeInMillis();
		long ore = difference / (1000 * 60 * 60);
		long resto_min = difference - ore*(1000 * 60 * 60);
		long min = resto_min / (1000 * 60);
		long resto_sec = resto_min - min*(1000 * 60);
		long sec = resto_sec / 1000;
		long resto = resto_sec - sec*1000;
		time_dif[0] = ore;
		time_dif[1] = min;
		time_dif[2] = sec;
		time_dif[3] = resto;
		
		return time_dif;
	}

	public static SimpleDateFormat getStringForState() {
		SimpleDateFormat date = null;
		int stato = 0;
		switch(stato)
	            {
	                case 0:  date = format_it;
	                    break;
	                case 1:  date = format_en;
	                    break;
	                case 2:  date = format_sv;
	                    break;
	                default: date = format_it;
	            }
		return date;
	}

	public static void savePosition(ListView mList, int index, int top) {
		index = mList.getFirstVisiblePosition();
		View v = mList.getChildAt(0);
		top = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();
	}
	/**
	 * Rounds to one decimal through an int: 12.345 becomes round(123.45) = 123, then 12.3.
	 */
	public static double formatta_double1(double x)
	{
		double value = (int) Math.round(x * 10);
		return value / 10;
	}
	
	/**
	 * Rounds to two decimals the same way: 1.239 becomes 124, then 1.24.
	 */
	public static double formatta_double2(double x)
	{
		double value = (int) Math.round(x * 100);
		return value / 100;
	}
	/**
	 * Gives x as a percentage of riferimento, rounded to one decimal, or 0 when the reference is
	 * 0: 1 of 3 gives 33.3.
	 */
	public static float getPercentualeF(long x, long riferimento)
	{
		double d = 0;
		if(riferimento == 0)
		{
			return 0;
		}else
		{
			d = formatta_double1(x * (100 /(double) riferimento ));
			return (float) d;
		}
	}
	public static float getPercentuale(long x, long riferimento)
	{
		double d = 0;
		if(riferimento == 0)
		{
			return 0;
		}else
		{
			d = x * (100 /(double) riferimento );
			return (float) d;
		}
	}
	
	/**
	 * Gives x as a whole percentage of riferimento, rounded to nearest: 1 of 3 gives 33 and 2 of 3
	 * gives 67; a zero reference gives 0.
	 */
	public static int getPercentuali(long x, long y, long z, long riferimento)
	{
		int i;
		if(riferimento == 0)
		{
			i = 0;
		}else
		{
			i = Math.round(100 * x /(float) riferimento );
		}
		return i;
	}

	/**
	 * Treats the device as online when either Wi-Fi or mobile reports isAvailable, which does not
	 * require an established connection; isOnline checks the active network instead.
	 */
	public boolean checkInternetConnection(Context context) {
		// get Connectivity Manager object to check connection
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Check for network connections
		// getNetworkInfo gives null for a type the device lacks, such as mobile on a Wi-Fi-only tablet.
		if ((wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable())) {
			return true;

		} else {
			return false;
		}
	}


   /**
    * Returns true when the active network is connected or still connecting, and false when there
    * is no active network.
    */
   public static  boolean isOnline(Context ctx ) {
	   ConnectivityManager cm =
			   (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	   NetworkInfo netInfo = cm.getActiveNetworkInfo();
	   return netInfo != null && netInfo.isConnectedOrConnecting();
   }
	
	/**
	 * Pulls an image address out of an HTML fragment. It takes the text after data-old-hires="
	 * (skipping 16 characters), or failing that after src=" (skipping 5), up to the next double
	 * quote. An empty data-old-hires value also falls through to src, and with neither marker the
	 * result is empty.
	 */
	public static String getImageUrl(String url) {

		String url_final = "";
		int p = url.indexOf("data-old-hires");
		// Without the marker nothing is copied here and the src fallback below runs.
		String suburl = p < 0 ? "" : url.substring(p+16);
		// Scans one character at a time for the closing quote; without one, url_final stays empty.
		for(p=0; p < suburl.length(); p++)
		{
			String stringa = suburl.substring(p, p+1);
			if(stringa.equals("\""))
			{
				url_final = suburl.substring(0, p);
				break;
			}
			
		}
		if(url_final.equals(""))
		{
			suburl = url.indexOf("src") < 0 ? "" : url.substring(url.indexOf("src")+5);
			for(p=0; p < suburl.length(); p++)
			{
				String stringa = suburl.substring(p, p+1);
				if(stringa.equals("\""))
				{
					url_final = suburl.substring(0, p);
					break;
				}
				
			}
		}
		
		return url_final;
	}

	
	/**
	 * Launches the package if it is installed; otherwise it opens the package's store page through
	 * the market scheme, and if no app handles that scheme, through the store's web page.
	 */
	public static void goToApp(String pack, Context ctx)
	{
		Uri uriFC = Uri.parse("market://details?id=" + pack);
		Intent goToMarketFC = new Intent(Intent.ACTION_VIEW, uriFC);
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pack);
		if (intent == null) {
			try {
				ctx.startActivity(goToMarketFC);
			} catch (ActivityNotFoundException e) {
				ctx.startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + pack)));
			}

		} else {
			ctx.startActivity(intent);
		}
		
	}

	/**
	 * Addresses the single given recipient and shows a chooser titled with title, so the user
	 * picks the mail app.
	 */
	public static void mailTo(Context ctx, String SUPPORT_MAIL, String title, String SUBJECT, String TEXT) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { SUPPORT_MAIL });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, SUBJECT);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, TEXT);
		ctx.startActivity(Intent.createChooser(emailIntent, title));
	}

	/**
	 * When the Facebook app is installed, the url is wrapped in its facewebmodal scheme so the
	 * page opens inside the app; otherwise the plain url is viewed.
	 */
	public static Intent newFacebookIntent(PackageManager pm, String url) {
		Uri uri;
		try {
			pm.getPackageInfo("com.facebook.katana", 0);
			uri = Uri.parse("fb://facewebmodal/f?href=" + url);
		} catch (PackageManager.NameNotFoundException e) {
			uri = Uri.parse(url);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	public static Intent newTwitterIntent(PackageManager pm, String username) {
		Uri uri;
		try {
			pm.getPackageInfo("com.twitter.android", 0);
			uri = Uri.parse("twitter://user?screen_name=" + username);
		} catch (PackageManager.NameNotFoundException e) {
			uri = Uri.parse("https://twitter.com/#!/" + username);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	/**
	 * Returns the tasso column of each row in query order; an empty table gives ten entries of 1.0
	 * instead. Each row is also printed to standard output.
	 */
	public static List<Double> loadTassiDiCambio(SQLiteDatabase db)
	{
		Cursor result = db.query(TABELLA, COLONNE, null, null, null, null, null);
		List<Double> tassi = new ArrayList<Double>();
		System.out.println("TASSI FROM DB");
		if(result.getCount() == 0)
		{
			for(int d=0; d<10; d++) tassi.add(1.0);
		}
		while(result.moveToNext())
		{
			System.out.println("> "+"ID "+result.getInt(0)+" VALUTA: "+result.getString(1)+" TASSO: "+result.getDouble(2)+" UPDATE: "+result.getString(3));
			tassi.add(result.getDouble(2));
		}
		if(result != null) result.close();
		return tassi;
	}
	
	/**
	 * Reads data_update from the first row and turns the underscore into a space, giving
	 * dd-MM-yyyy HH:mm; the table must hold at least one row for the read to succeed.
	 */
	public static String getLastUpdateCambio(SQLiteDatabase db)
	{
		
		Cursor result = db.query(TABELLA, COLONNE, null, null, null, null, null);
		
		result.moveToFirst();
		
		String update = result.getString(3).replace("_", " ");
		if(result != null) result.close();
		
		return update;
	}
	
	/**
	 * Sets one row's rate and stamps its data_update with the current time in the database
	 * pattern.
	 */
	public static void updateTasso(SQLiteDatabase db, int id, double tasso)
	{
		ContentValues v = new ContentValues();
		v.put(TASSO, tasso);
		v.put(DATA_UPDATE, CalendarToStringForDB(Calendar.getInstance()));
		db.update(TABELLA, v, ID+" = "+id, null);
	}
	
	/**
	 * Looks the column up by name; a name absent from the cursor gives null here, -1 from
	 * getIntForName and false from getBooleanForName.
	 */
	public static String getStringForName(Cursor c, String name)
	{
		int n = c.getColumnIndex(name);
		if(n >= 0) return c.getString(n);
		return null;
	}
	
	public static int getIntForName(Cursor c, String name)
	{
		int n = c.getColumnIndex(name);
		if(n >= 0) return c.getInt(n);
		return -1;
	}
	
	public static boolean getBooleanForName(Cursor c, String name)
	{
		int n = c.getColumnIndex(name);
		if(n >= 0) return intToBoolean(c.getInt(n));
		return false;
	}
}
