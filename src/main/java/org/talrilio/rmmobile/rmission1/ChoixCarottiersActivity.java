/*
 * Builds a screen of coring tool configurations with one row per configuration from index 1
 * onward, each row holding a name label and three checkboxes for pilot, single and multi usage.
 * Ticking or unticking a box adds or removes that usage directly on the configuration object held
 * in MainActivity.lConfigCarottier, so changes take effect at once with no separate save step. The
 * Save button and the back key both end in retour, which finishes with RESULT_OK and a
 * HAS_CHOIX_CONFIG flag saying whether any listed configuration has at least one usage.
 */
package org.talrilio.rmmobile.rmission1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.shared.ConfigCarottierUsage;
import org.talrilio.rmmobile.rmv1.R;

/**
 * Les parametres des carottiers par missions
 */
public class ChoixCarottiersActivity extends AppCompatActivity
{
	private static final String TAG = "ChoixCarottiersActivity";


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choix_carottiers);

		Log.i(TAG, "onCreate");

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// IHM
		final ViewGroup container = findViewById(R.id.layoutChoixCarottierContainer);
		// Starts at index 1, so the first configuration in the list gets no row; retour skips it
		// the same way.
		for(int i = 1; i < MainActivity.lConfigCarottier.getConfigCarottiers().size(); i++)
		{
			// Rows alternate colors: even i gets the first color, odd i the second, and the label
			// and all three checkboxes of a row share it.
			int couleur = Color.parseColor(i % 2 == 0 ? "#99eee8aa" : "#ddb5d8f4");
			final ConfigCarottier config = MainActivity.lConfigCarottier.getConfigCarottiers().get(i);
			// creation layouts
			LinearLayout layout = newHorizontalLayout(); // horizontal layout
			// creation textview
			TextView textView = newTextView(couleur, config.getNomConfig());
			layout.addView(textView);
			// Weights 67 + 11 + 11 + 11 add up to 100, so the label takes about two thirds of the
			// row and each checkbox 11 percent.
			modViewParams(textView, 67);
			// creation checkboxes
			// check box pilote
			CheckBox cbxPilote = newCheckBox(couleur, ConfigCarottierUsage.PILOTE, config);
			layout.addView(cbxPilote);
			modViewParams(cbxPilote, 11);
			// check box single
			CheckBox cbxSingle = newCheckBox(couleur, ConfigCarottierUsage.SINGLE, config);
			layout.addView(cbxSingle);
			modViewParams(cbxSingle, 11);
			// check box multi
			CheckBox cbxMulti = newCheckBox(couleur, ConfigCarottierUsage.MULTI, config);
			layout.addView(cbxMulti);
			// Multi usage is only toggleable when both diameter and liner length are positive; a
			// usage already recorded still shows as checked.
			if(config.getDiametre() <= 0 || config.getlLiner() <= 0) // pas d'info sur long ou diam => desactive multi
			{
				cbxMulti.setEnabled(false);
			}
			modViewParams(cbxMulti, 11);
			// ajout a la vue
			container.addView(layout);
		}
		container.addView(newButton()); // save button
	}

	/**
	 * Creation d'un layout horizontal
	 * @return le layout
	 */
	private LinearLayout newHorizontalLayout()
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		return layout;
	}


	/**
	 * Creation d'un textview
 	 * @param couleur couleur
	 * @param texte texte
	 * @return le textview
	 */
	private TextView newTextView(int couleur, String texte)
	{
		TextView textView = new TextView(this);
		textView.setTextSize(24);
		textView.setPadding(3, 0, 0, 0);
		textView.setBackgroundColor(couleur);
		textView.setGravity(Gravity.LEFT);
		textView.setSingleLine();
		textView.setText(texte);
		return textView;
	}

	/**
	 * Modifie les params d'une vueview
	 * @param view view
	 * @param weight weight / 100
	 */
	private void modViewParams(View view, final float weight)
	{
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
		// Width 0 with a weight lets LinearLayout share the horizontal space by weight alone; the
		// sizes passed to the constructor are overwritten here.
		params.width = 0;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		params.weight = weight; // (100 - x) / 3
		params.setMargins(4, 4, 4, 4);
		view.setLayoutParams(params);
	}

	/**
	 * Creation d'une nouvelle check box
	 * @param couleur couleur
	 * @param usage usage
	 * @param config config
	 * @return la checkbox
	 */
	private CheckBox newCheckBox(int couleur, final ConfigCarottierUsage usage,
	                             final ConfigCarottier config)
	{
		CheckBox checkBox =
			(CheckBox) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.widget_right_checkbox, null);
		checkBox.setBackgroundColor(couleur);
		checkBox.setTextSize(24);
		// The initial state is set before the listener is attached, so showing an existing usage
		// does not call addlUsedAs again.
		checkBox.setChecked(config.getlUsedAs().contains(usage));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					config.addlUsedAs(usage);
				}
				else
				{
					config.supplUsedAs(usage);
				}
			}
		});
		return checkBox;
	}

	/**
	 * Creation du bouton
	 * @return le bouton
	 */
	private Button newButton()
	{
		Button button = new Button(this);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				retour();
			}
		});
		button.setText("Save tools");
		return button;
	}


	/** Retour arriere */
	@Override
	public void onBackPressed()
	{
		// Going through retour means the back key also returns RESULT_OK with the flag, instead of
		// the default cancelled result.
		retour();
	}

	private void retour()
	{
		boolean choisi = false;
		// Stops at the first configuration with any usage; with one configuration or none the loop
		// never runs and the flag stays false.
		for(int i = 1; i < MainActivity.lConfigCarottier.getConfigCarottiers().size(); i++)
		{
			if(MainActivity.lConfigCarottier.getConfigCarottiers().get(i).getlUsedAs().size() > 0)
			{
				choisi = true;
				break;
			}
		}
		// terminé => retour avec le resultat du choix
		Intent returnIntent = new Intent();
		returnIntent.putExtra("HAS_CHOIX_CONFIG", choisi);

		// RESULT_OK is sent even when nothing is chosen, so the caller must read HAS_CHOIX_CONFIG
		// to tell the cases apart.
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
