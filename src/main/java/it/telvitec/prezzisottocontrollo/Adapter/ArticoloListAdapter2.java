/*
 * Row adapter for articles that shows the item's notification rule in place of the previous-price
 * line. getView inflates a row, fills the name and prices, and picks a localized text for the
 * item's notification flag. It marks the price direction with an arrow and colour and prints a
 * localized update age. Unlike ArticoloListAdapter, its labels come from string resources, and the
 * view named for the maximum shows the previous price.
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

public class ArticoloListAdapter2 extends ArrayAdapter {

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
	public ArticoloListAdapter2(Context context, int Resource, List objects) {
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
		// The previous price goes here, the same value the arrow logic below compares the latest
		// price against.
		txt_max.setText(this_articolo.getPrezzo_precedente()+"€");
		
		// Threshold mode appends the item's threshold with a euro sign; a flag matching none of
		// the three cases leaves the layout's default text in that view.
		switch(this_articolo.getFlag_notifica_quando())
		{
		case Articolo.FLAG_NOTICAMI_TUTTO: txt_precedente.setText(ctx.getString(R.string.notifica_tutto));
				break;
		case Articolo.FLAG_NOTICAMI_RIBASSI: txt_precedente.setText(ctx.getString(R.string.notifica_ribassi));
				break;
		case Articolo.FLAG_NOTICAMI_SOGLIA: txt_precedente.setText(ctx.getString(R.string.notifica_sotto)+" "+this_articolo.getSoglia()+"€");
				break;
		}
		
		// A rise gives the up arrow and one colour, and a fall gives the down arrow and another;
		// equal prices hide the arrow and keep the layout's colour.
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
		// Minutes are counted to the current minute with seconds dropped, so an update within the
		// same minute gives 0 and the pochi_secondi_fa text.
		Calendar now = Calendar.getInstance(); now.set(Calendar.SECOND, 0); now.set(Calendar.MILLISECOND, 0);
		long min = (now.getTimeInMillis() - this_articolo.getData_update().getTimeInMillis()) / (1000 * 60);
		
		if(min < 60)
		{
			if(min == 0)	txt_stato.setText(ctx.getString(R.string.pochi_secondi_fa));
			else if(min == 1)	txt_stato.setText(ctx.getString(R.string.un_minuto_fa));
			else txt_stato.setText(min +" "+ ctx.getString(R.string.x_minuti_fa));
		}else
		{
			// Only whole hours are shown: 119 minutes gives 1 and the una_ora_fa text, and 120
			// gives "2" followed by the x_ore_fa text.
			long ore = min / 60;
			if(ore == 1)	txt_stato.setText(ctx.getString(R.string.una_ora_fa));
			else txt_stato.setText(ore +" "+ ctx.getString(R.string.x_ore_fa));
		}
		return toDoView;
	}

}
