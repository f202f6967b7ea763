/*
 * Binds a list of Applicazione items to list rows: for each position getView inflates the row
 * layout given to the constructor and fills its name, description and icon views from that item.
 * getListImp returns the list the adapter was built with.
 */
package it.telvitec.prezzisottocontrollo.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.telvitec.prezzisottocontrollo.R;
import it.telvitec.prezzisottocontrollo.struttura.Applicazione;

import java.util.List;

public class ApplicazioniListAdapter extends ArrayAdapter {

	/**
	 * These views are reassigned from the newly inflated row on every getView call, so between
	 * calls they point at the last row built.
	 */
	private TextView txt_Nome;
	private TextView txt_dettagli;
	private ImageView img_ico;
	private List<Applicazione> listob;
	private int resource;
	private LayoutInflater inflater;
	private Context ctx;
	
	public ApplicazioniListAdapter(Context context, int Resource,
			List objects) {
		super(context, Resource, objects);
		resource = Resource;
		listob = objects;
		ctx = context;
		inflater = LayoutInflater.from(context);
	}

	@SuppressLint({ "SimpleDateFormat", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout toDoView;
		toDoView = (RelativeLayout) inflater.inflate(resource, null);

		Applicazione this_applicazione = (Applicazione) getItem(position);

		txt_Nome = (TextView) toDoView.findViewById(R.id.nomeApp);
		txt_dettagli = (TextView) toDoView.findViewById(R.id.descrizioneApp);
		img_ico = (ImageView) toDoView.findViewById(R.id.imgApp);
		
		txt_Nome.setText(this_applicazione.getNome());
		txt_dettagli.setText(this_applicazione.getDettagli());
		img_ico.setImageResource(this_applicazione.getIcona());
		
		return toDoView;
	}
	
	/**
	 * Returns the same list object passed to the constructor, not a copy.
	 */
	public List<Applicazione> getListImp()
	{
		return listob;
	}
}
