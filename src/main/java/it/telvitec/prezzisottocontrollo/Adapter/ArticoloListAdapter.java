/*
 * Shows tracked articles as list rows. getView inflates a row and writes the name and the latest,
 * minimum, maximum and previous prices, each with a euro sign. It marks the direction of the last
 * change with an arrow and a text colour. It then shows how long ago the article was updated,
 * comparing the item's update Calendar with the current time truncated to the minute. The age is
 * given in minutes under an hour and in whole hours beyond that.
 */
package it.telvitec.prezzisottocontrollo.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.telvitec.prezzisottocontrollo.R;
import it.telvitec.prezzisottocontrollo.struttura.Articolo;

import java.util.Calendar;
import java.util.List;

// ESTENDE ARRAY ADAPTER
public class ArticoloListAdapter extends ArrayAdapter {

	// VARIABILI
	private TextView txt_nome;
	private TextView txt_prezzo;
	private TextView txt_stato;
	private TextView txt_max;
	private TextView txt_min;
	private TextView txt_precedente;
	private ImageView imgNotifiche;
	private ImageView imgVariazione;
	private int resource;
	private LayoutInflater inflater;
	private Context ctx;

	// CONTRUTTORI
	public ArticoloListAdapter(Context context, int Resource, List objects) {
		super(context, Resource, objects);
		resource = Resource;
		ctx = context;
		inflater = LayoutInflater.from(context);
	}

	@SuppressLint({ "SimpleDateFormat", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout toDoView;
		toDoView = (RelativeLayout) inflater.inflate(resource, null);

		Articolo this_articolo = (Articolo) getItem(position);

		txt_nome = (TextView) toDoView.findViewById(R.id.txt_nome);
		txt_prezzo = (TextView) toDoView.findViewById(R.id.txt_prezzo);
		txt_stato = (TextView) toDoView.findViewById(R.id.textStatus);
		txt_max = (TextView) toDoView.findViewById(R.id.txt_max);
		txt_min = (TextView) toDoView.findViewById(R.id.txt_min);
		txt_precedente = (TextView) toDoView.findViewById(R.id.txt_prev);
		imgNotifiche = (ImageView) toDoView.findViewById(R.id.imageNotification);
		imgVariazione = (ImageView) toDoView.findViewById(R.id.imageVariazione);
	
		txt_nome.setText(this_articolo.getNome());
		txt_prezzo.setText(this_articolo.getUltimo_prezzo()+"€");
		txt_min.setText(this_articolo.getPrezzo_min()+"€");
		txt_max.setText(this_articolo.getPrezzo_max()+"€");
		txt_precedente.setText("Precedente: "+this_articolo.getPrezzo_precedente()+"€");
		// A rise over the previous price gets the up arrow and one text colour, and a fall gets
		// the down arrow and another; equal prices hide the arrow and keep the layout's price
		// colour.
		if(this_articolo.getUltimo_prezzo() > this_articolo.getPrezzo_precedente())
		{
			imgVariazione.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_up));
			txt_prezzo.setTextColor (Color.parseColor("#f44336"));
		}
		else if(this_articolo.getUltimo_prezzo() < this_articolo.getPrezzo_precedente())
		{
			imgVariazione.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_down));
			txt_prezzo.setTextColor (Color.parseColor("#4caf50"));
		}
		else{
			imgVariazione.setVisibility(View.GONE);
		}
		// Seconds and millis are zeroed so the count is whole minutes up to the current minute;
		// e.g. an update at 10:00:00 read at 10:59:40 gives 59, shown as "59 minuti fa".
		Calendar now = Calendar.getInstance(); now.set(Calendar.SECOND, 0); now.set(Calendar.MILLISECOND, 0);
		long min = (now.getTimeInMillis() - this_articolo.getData_update().getTimeInMillis()) / (1000 * 60);
		
		if(min < 60)
		{
			if(min == 1)	txt_stato.setText(min + " minuto fa");
			else txt_stato.setText(min + " minuti fa");
		}else
		{
			// Hours are truncated, so 125 minutes gives 2 and "2 ore fa"; an age of 0 minutes
			// stays in the branch above and reads "0 minuti fa".
			long ore = min / 60;
			if(ore == 1)	txt_stato.setText(ore + " ora fa");
			else txt_stato.setText(ore + " ore fa");
		}
		return toDoView;
	}

}
