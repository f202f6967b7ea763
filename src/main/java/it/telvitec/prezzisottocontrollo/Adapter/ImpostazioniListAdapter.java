/*
 * Builds each row of a fixed settings list. Every call inflates a fresh row, then chooses by
 * position whether it becomes a section header, a checkbox row bound to a getter and setter pair
 * of the shared Impostazioni object, or a text row showing the current value. The view fields are
 * overwritten on every getView call, so the helpers intestazioneMODE, checkMODE, buttonMODE and
 * funzionePRO act on whichever row getView is building and must run after its lookups. Checkbox
 * listeners write straight into setup, which getSetup returns to the caller.
 */
package it.telvitec.prezzisottocontrollo.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.telvitec.prezzisottocontrollo.R;
import it.telvitec.prezzisottocontrollo.struttura.Impostazioni;
import it.telvitec.prezzisottocontrollo.toolbox;

import java.util.List;

public class ImpostazioniListAdapter extends ArrayAdapter{
	RelativeLayout PRO;
	/**
	 * Holds the checkbox of the row built most recently, because getView reassigns it on every
	 * call.
	 */
	public CheckBox check_impostazione;
	private Context ctx;
	private int resource;
	private List<String[]> listob;
	private LayoutInflater inflater;
	private RelativeLayout layoutImpos, layoutIntest, layoutSpin;
	private ImageView icona;
	private TextView txt_tipologia,txt_parametro, txt_descrizione;
	private Spinner spinner;
	private Impostazioni setup;
	View v_separator;
	private boolean isProVersion;
	/**
	 * Text appended after the subtitle of the row at position 4.
	 */
	String updateCambio;

	public ImpostazioniListAdapter(Context ctx, int resourceId, List objects,
								   Impostazioni setup, boolean isProVersion, String updateCambio) {
		super(ctx, resourceId, objects);
		resource = resourceId;
		this.ctx = ctx;
		this.setup = setup;
		this.isProVersion = isProVersion;
		this.updateCambio = updateCambio;
		inflater = LayoutInflater.from(ctx);
	}

	@SuppressLint({ "SimpleDateFormat", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout itemView;
		// Each item is a String array: index 0 is the title and index 1 the subtitle. Header rows
		// read only index 0.
		String[] this_desc = (String[]) getItem(position);
		// A new view is inflated on every call and convertView is ignored, so no visibility change
		// or listener from a recycled row can carry over into this one.
		itemView = (RelativeLayout) inflater.inflate(resource, null);

		v_separator = itemView.findViewById(R.id.separator);
		layoutImpos = (RelativeLayout) itemView.findViewById(R.id.LayoutImpostazione);
		layoutIntest = (RelativeLayout) itemView
				.findViewById(R.id.LayoutIntestazione);
		icona = (ImageView) itemView.findViewById(R.id.imageView1);
		txt_tipologia = (TextView) itemView.findViewById(R.id.txt_tipologia);
		txt_parametro = (TextView) itemView.findViewById(R.id.txt_parametro);
		txt_descrizione = (TextView) itemView.findViewById(R.id.txt_descrizione);
		check_impostazione = (CheckBox) itemView.findViewById(R.id.checkBox1);
		PRO = (RelativeLayout) itemView.findViewById(R.id.lbl_PRO);

		// The PRO label starts hidden, and only funzionePRO shows it again.
		PRO.setVisibility(View.GONE);
		// Positions are hard-coded, so the list passed in must hold these 14 entries in this
		// order. A position above 13 matches no case and returns the inflated layout untouched.
		switch (position) {
		case 0: // aggiorna automaticamente
			intestazioneMODE(this_desc[0]);
			break;
		case 1: // aggiorna all'ingresso
			icona.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_sync_grey600_48dp));
			checkMODE(this_desc[0], this_desc[1], setup.isAggiorna_avvio(), new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean check) {
					setup.setAggiorna_avvio(check);
				}
			});
			break;
		case 2: //aggiorna periodicamente
			icona.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_sync_grey600_48dp));
			checkMODE(this_desc[0], this_desc[1], setup.isAggiorna_background(), new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean check) {
					setup.setAggiorna_background(check);
				}
			});
			break;
		case 3: //intervallo di aggiornamento
			icona.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_timer_sand_grey600_48dp));
			String inte;
			// The interval is in minutes. For example 30 gives "30 minuti", 60 gives "1 ora", 180
			// gives "3 ore", 90 gives "1 ore" through integer division, and 1440 or more gives "1
			// giorno".
			if(setup.getIntervallo() < 60)
				inte = (setup.getIntervallo())+" minuti";
			else if(setup.getIntervallo() == 60)
				inte = "1 ora";
			else if(setup.getIntervallo() < 24*60)
				inte = (setup.getIntervallo()/60)+" ore";
			else
				inte = "1 giorno";

			buttonMODE(this_desc[0], inte);
			funzionePRO();
			break;
		case 4: //aggiorna cambio valuta
			icona.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_currency_usd_grey600_48dp));
			buttonMODE(this_desc[0], this_desc[1] + " " + updateCambio);
			// The separator is hidden on the last row before the next header, here and at
			// positions 9 and 13.
			v_separator.setVisibility(View.GONE);
			break;
		case 5: //NOTIFICHE
			intestazioneMODE(this_desc[0]);
			break;
		case 6: //notifica dei cambiamenti
			String [] noti = {"Notifica", "Norifica e Vibra", "Norifica e Suona"};
			// getNotifica is used directly as an array index, so it must be 0, 1 or 2, the same
			// order as the FLAG_NOTITYPE constants in Articolo. Any other value throws
			// ArrayIndexOutOfBoundsException.
			buttonMODE(this_desc[0], noti[setup.getNotifica()]);
			break;
		case 7: //notifica non disturbare
			icona.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_weather_night_grey600_48dp));
			checkMODE(this_desc[0], this_desc[1], setup.isSilente_mode(), new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean check) {
					setup.setSilente_mode(check);
				}
			});
			funzionePRO();
			break;
		case 8: //inizio notifiche silenziose
			icona.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_clock_grey600_48dp));
			buttonMODE(this_desc[0], toolbox.CalendarToStringLiteForDB(setup
					.getStart_silente()));
			funzionePRO();
			break;
		case 9: //stop notifiche silenziose
			icona.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_timelapse_grey600_48dp));
			buttonMODE(this_desc[0], toolbox.CalendarToStringLiteForDB(setup
					.getStop_silente()));
			v_separator.setVisibility(View.GONE);
			funzionePRO();
			break;
		case 10: //BACKUP
			intestazioneMODE(this_desc[0]);
			break;
		case 11: //backup manuale
			icona.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_upload_grey600_48dp));
			buttonMODE(this_desc[0], this_desc[1]);
			break;
		case 12: //recupera backup
			icona.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_download_grey600_48dp));
			buttonMODE(this_desc[0], this_desc[1]);
			break;
		case 13: //backup automatico
			icona.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_auto_upload_grey600_48dp));
			checkMODE(this_desc[0], this_desc[1], setup.isAuto_backup(), new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean check) {
					setup.setAuto_backup(check);
				}
			});
			v_separator.setVisibility(View.GONE);
			funzionePRO();
			break;
		}

		return itemView;
	}

	public Impostazioni getSetup() {
		return setup;
	}

	/**
	 * Shows the header layout with the given text and hides the settings layout, the separator and
	 * the PRO label.
	 */
	public void intestazioneMODE(String intestazione) {
		this.layoutIntest.setVisibility(View.VISIBLE);
		this.layoutImpos.setVisibility(View.GONE);
		this.txt_tipologia.setText(intestazione);
		v_separator.setVisibility(View.GONE);
		PRO.setVisibility(View.GONE);
	}

	/**
	 * Sets the checked state before attaching the listener. On the freshly inflated checkbox this
	 * means the initial value is not echoed back into setup.
	 */
	public void checkMODE(String Titolo, String subTitolo, boolean check, OnCheckedChangeListener onCheck) {
		this.layoutIntest.setVisibility(View.GONE);
		this.layoutImpos.setVisibility(View.VISIBLE);
		this.txt_parametro.setText(Titolo);
		// An empty subtitle hides the description line. A null subtitle would throw here, so
		// callers must pass at least an empty string.
		if(subTitolo.equals("")) {
			this.txt_descrizione.setVisibility(View.GONE);
		} else {
			this.txt_descrizione.setText(subTitolo);
		}
		check_impostazione.setChecked(check);
		check_impostazione.setOnCheckedChangeListener(onCheck);
	}

	/**
	 * Lays out the row the same way as buttonMODE: title, optional description and no checkbox.
	 */
	public void selectMODE(String Titolo, String subTitolo) {
		this.layoutIntest.setVisibility(View.GONE);
		this.layoutImpos.setVisibility(View.VISIBLE);
		this.txt_parametro.setText(Titolo);
		if(subTitolo.equals("")) {
			this.txt_descrizione.setVisibility(View.GONE);
		} else {
			this.txt_descrizione.setText(subTitolo);
		}
		check_impostazione.setVisibility(View.GONE);
	}

	/**
	 * Text-only row: the checkbox is hidden and the description shows the current value of the
	 * setting.
	 */
	public void buttonMODE(String Titolo, String subTitolo) {
		this.layoutIntest.setVisibility(View.GONE);
		this.layoutImpos.setVisibility(View.VISIBLE);
		this.txt_parametro.setText(Titolo);
		if(subTitolo.equals("")) {
			this.txt_descrizione.setVisibility(View.GONE);
		} else {
			this.txt_descrizione.setText(subTitolo);
		}
		check_impostazione.setVisibility(View.GONE);
	}

	/**
	 * With the pro version this does nothing. Otherwise it disables the row container and its
	 * checkbox and shows the PRO label, so it must run after the mode helper has filled in the
	 * row.
	 */
	public void funzionePRO() {
		if (!isProVersion) {
			layoutImpos.setEnabled(false);
			check_impostazione.setEnabled(false);
			PRO.setVisibility(View.VISIBLE);
		}
	}
}
