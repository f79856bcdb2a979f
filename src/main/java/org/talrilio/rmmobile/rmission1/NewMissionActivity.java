/*
 * Form for creating or editing a mission. In edit mode (MainActivity.missionCour set) its fields
 * are filled from the current mission, after recreation from the saved bundle, and otherwise from
 * defaults. The save button returns a new Mission to the caller in the MISSION_COUR extra with
 * RESULT_OK. People, participants and the project are picked in DataListesDialogFragment and come
 * back through onFinishRMChoixListeDialogueActivity; typed names with no match lead to
 * NewPersonnelDialogFragment or a create-project dialog. Dates, times, the tool-configuration flag
 * and the monitoring flags arrive through their own callbacks into the same fields, which
 * onSaveInstanceState and restoreInstanceState carry across recreation.
 */
package org.talrilio.rmmobile.rmission1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.talrilio.rmmobile.data.AndroidData;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.Projet;
import org.talrilio.rmmobile.data.shared.AndroidDataType;
import org.talrilio.rmmobile.geredata.GerePersonnel;
import org.talrilio.rmmobile.geredata.GereProjet;
import org.talrilio.rmmobile.rmission1.carottelongue.CarotteLongueActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;
import org.talrilio.rmmobile.utils.GetDateActivity;
import org.talrilio.rmmobile.utils.GetHeureActivity;
import org.talrilio.rmmobile.utils.MultiSpinner;
import org.talrilio.rmmobile.utils.MyAlertDialogFragment;

/**
 * Each dialog or picker opened here reports back through one of these six listener interfaces, so
 * every user choice ends up in one of this activity's fields.
 */
public class NewMissionActivity extends Activity implements
		DataListesDialogFragment.RMListActivityDialogListener,
		GetDateActivity.OnGetDateFragmentInteractionListener,
		GetHeureActivity.OnGetHeureFragmentInteractionListener,
		MultiSpinner.MultiSpinnerListener,
		NewPersonnelDialogFragment.OnFragmentNewPersonnelDialogInteractionListener,
		MyAlertDialogFragment.onYesNoNeutralListener {

	private final static String TAG = "NewMissionActivity";
	/**
	 * Intent extra key under which the built Mission is handed back to the caller.
	 */
	public final static String MISSION_COUR = "MISSION_COUR";

	/**
	 * Bundle keys used only by onSaveInstanceState and restoreInstanceState; participants are
	 * stored under extra keys K0, K1 and so on, whose names are listed under PARTICIPANT_LIST.
	 */
	private static final String PROJECT_NAME = "PROJECT_NAME";
	private static final String PI_NAME = "PI_NAME";
	private static final String CHIEF_NAME = "CHIEF_NAME";
	private static final String DATE_DEB = "DATE_DEB";
	private static final String DATE_FIN = "DATE_FIN";
	private static final String MONITORING = "MONITORING";
	private static final String COMM_MONITORING = "COMM_MONITORING";
	private static final String PARTICIPANT_LIST = "PARTICIPANT_LIST";
	private static final String CORER_NAME = "CORER_NAME";
	private static final String SEL_TOOLS = "SEL_TOOLS";
	private static final String MOD_MODIF = "MOD_MODIF";

	/**
	 * nomMission and participantsExt are written only by the text watchers and the edit-mode load;
	 * they are not put into the saved-state bundle.
	 */
	private String nomMission = null;
	/**
	 * Mission manager and PI are required by the save button; the chief corer is optional and may
	 * stay null.
	 */
	private Personnel chefMission = null;
	private Personnel chefCorer = null;
	private Personnel chefPi = null;

	private TextView txtvPi;
	private TextView txtvChefMission;

	/**
	 * The save never checks the project, so a Mission can be built with a null projet.
	 */
	public Projet projet = null;
	/**
	 * Replaced whole by the date and time picker callbacks, by the edit-mode load and by restored
	 * state; the save refuses when calFin.inferieur(calDebut) is true.
	 */
	public Calendrier calDebut = new Calendrier();
	public Calendrier calFin = new Calendrier();
	/**
	 * Null means no participant chosen. In edit mode it may be a fixed-size list from
	 * Arrays.asList; later picks and restores always replace it with a new list, never add to it.
	 */
	private List<Personnel> lParticipants = null;
	private String participantsExt = null;

	private Button btnSauv;

	/**
	 * Request code matched in onActivityResult for the tool configuration screen.
	 */
	private static final int RETURN_CODE_CHOIX_OUTILS = 1;
	/**
	 * Boolean extra read from that screen's result; when the extra is absent, selTools keeps its
	 * current value.
	 */
	public static final String HAS_CHOIX_CONFIG = "HAS_CHOIX_CONFIG";
	private Boolean selTools = false;
	/**
	 * Index order is fixed: 0 bathymetric sonar, 1 SAR sonar, 2 sediment trap, 3 logger, matching
	 * the spinner list built in onCreate and the tests in onItemsSelected.
	 */
	private boolean[] tabMonitoring = { false, false, false, false };
	/**
	 * Four comments parallel to tabMonitoring; nothing on this form edits them, they are only
	 * carried from the edited mission or saved state into the new Mission.
	 */
	private String[] commMonitoring = { "", "", "", "" };

	/**
	 * True when editing an existing mission; it sets the title and the delete button's layout
	 * weight, and is saved so it survives recreation.
	 */
	private boolean modModif = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before restoreInstanceState, because that method already looks up
		// the title view.
		setContentView(R.layout.activity_new_mission);
		Log.i(TAG, "onCreate");
		// cacher le clavier par défaut...
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// A non-null bundle means recreation: state comes only from it, MainActivity.missionCour
		// is not read here and no help screen is opened.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		} else {
			// A current mission in MainActivity means edit mode. This branch runs only on a first
			// start; after a restore, modModif comes from the saved state.
			if (MainActivity.missionCour != null) { // modif d'une mission
				modModif = true;
				((TextView) findViewById(R.id.txtNewMissionTitre))
						.setText("Modify Mission");

				nomMission = MainActivity.missionCour.getNomMission();
				chefMission = MainActivity.missionCour.getChefMission();
				chefPi = MainActivity.missionCour.getPI();
				chefCorer = MainActivity.missionCour.getChefCorer();
				projet = MainActivity.missionCour.getProjet();
				calDebut = MainActivity.missionCour.getDateDebut();
				calFin = MainActivity.missionCour.getDateFin();
				if (MainActivity.missionCour.getParticipants() != null) {
					lParticipants = Arrays.asList(MainActivity.missionCour
							.getParticipants());
				}
				participantsExt = MainActivity.missionCour
						.getParticipantsExterieurs();
				selTools = MainActivity.missionCour.getSelTools();
				// A copy, since the monitoring spinner writes into this array before any save.
				tabMonitoring = MainActivity.missionCour.getMonitoring().clone();
				commMonitoring = MainActivity.missionCour
						.getMonitoringComment();
			} else {
				// nouvelle mission : heures par défaut, puis aide
				calDebut = new Calendrier(calDebut.get(Calendar.YEAR),
						calDebut.get(Calendar.MONTH),
						calDebut.get(Calendar.DAY_OF_MONTH), 6, 0);
				calFin = new Calendrier(calFin.get(Calendar.YEAR),
						calFin.get(Calendar.MONTH),
						calFin.get(Calendar.DAY_OF_MONTH), 18, 0);

				// A new mission opens the help screen with the MISSION image on top of the form.
				Intent intent = new Intent(this, MainMenuActionAideActivity.class);
				Bundle b = new Bundle();
				b.putString(MainMenuActionAideActivity.IMAGE_AIDE, "MISSION");
				intent.putExtras(b);
				startActivity(intent);
			}
		}
		// Text colour of a plain label, copied to the two EditTexts below so typed text looks the
		// same.
		int colorTexte = ((TextView) findViewById(R.id.txtNomMission))
				.getCurrentTextColor();

		// Mandatory fields without a value get the mandatory background colour; the callbacks
		// switch it to the basic blue once a value is chosen.
		if (selTools) {
			((TextView) findViewById(R.id.txtSelectOutils))
					.setText("[Modify...]");
		} else {
			((TextView) findViewById(R.id.txtSelectOutils))
					.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
		}

		((TextView) findViewById(R.id.txtSelectOutilsTitre)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the tools title opens the help screen with the CONFIGS image.
				Intent intent = new Intent(NewMissionActivity.this, MainMenuActionAideActivity.class);
				Bundle b = new Bundle();
				b.putString(MainMenuActionAideActivity.IMAGE_AIDE, "CONFIGS");
				intent.putExtras(b);
				startActivity(intent);
			}
		});

		final EditText edtnommission = (EditText) findViewById(R.id.edtNomMission);
		edtnommission.setTextColor(colorTexte);
		// The loaded name is set before the watcher is attached, so this setText neither touches
		// nomMission nor recolours the field.
		if (nomMission != null) {
			edtnommission.setText(nomMission);
		} else {
			edtnommission.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
		}
		edtnommission.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every edit copies the whole current text into nomMission and marks the field as
				// filled.
				nomMission = s.toString();
				edtnommission.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu());
			}
		});

		if (projet != null) {
			TextView txtprojet = (TextView) findViewById(R.id.txtNomProjet);
			txtprojet.setText(projet.getNomProjet());
		}

		// Dates are shown as yyyy-MM-dd and times as HH:mm, each in its own view.
		TextView txtddeb = (TextView) findViewById(R.id.txtDateDebut);
		txtddeb.setText(calDebut.toString("yyyy-MM-dd"));
		TextView txtdfin = (TextView) findViewById(R.id.txtDateRetour);
		txtdfin.setText(calFin.toString("yyyy-MM-dd"));
		TextView txthdeb = (TextView) findViewById(R.id.txtHeureDebut);
		txthdeb.setText(calDebut.toString("HH:mm"));
		TextView txthfin = (TextView) findViewById(R.id.txtHeureRetour);
		txthfin.setText(calFin.toString("HH:mm"));

		txtvPi = (TextView) findViewById(R.id.txtNomPI);
		if (chefPi != null) {
			txtvPi.setText(chefPi.toString());
		}else {
			txtvPi.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
		}

		txtvChefMission = (TextView) findViewById(R.id.txtNomChefMission);

		if (chefMission != null) {
			txtvChefMission.setText(chefMission.toString());
		}else {
			txtvChefMission.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
		}

		if (chefCorer != null) {
			TextView tv = (TextView) findViewById(R.id.txtNomChefCorer);
			tv.setText(chefCorer.toString());
		}

		// Names are joined with ", " and the trailing separator cut off, e.g. two people A and B
		// give "A, B, " and then "A, B". An empty list would leave s empty, and the substring
		// would then get a negative end index.
		if (lParticipants != null) {
			TextView parts = (TextView) findViewById(R.id.txtParticipants);

			String s = "";
			for (int i = 0; i < lParticipants.size(); i++) {
				s = s + lParticipants.get(i).toString() + ", ";
			}
			parts.setText(s.substring(0, s.length() - 2));
		}

		final EditText edtparticipants = (EditText) findViewById(R.id.txtAutresParticipants);
		edtparticipants.setTextColor(colorTexte);
		edtparticipants.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The free text is passed unchanged into the Mission; null means the field was
				// never typed in and holds no loaded value.
				participantsExt = s.toString();
			}
		});

		// Unlike the mission name, this setText runs after the watcher is attached, so it rewrites
		// participantsExt with the same text.
		if (participantsExt != null) {
			edtparticipants.setText(participantsExt);
		}

		// spinner pour le choix multiple
		MultiSpinner mspinMonitoring = (MultiSpinner) findViewById(R.id.spinNewMissionMonitoring);
		// The position of each label must match its index in tabMonitoring.
		List<String> lMonitoring = new ArrayList<String>();
		lMonitoring.add("Bathymetric sonar");
		lMonitoring.add("SAR sonar");
		lMonitoring.add("Sediment trap");
		lMonitoring.add("Logger");
		String moninit = "";
		// Builds the initial spinner text from the flags, e.g. {true, false, false, true} gives
		// "Bathymetric sonar. Logger. ", trimmed to "Bathymetric sonar. Logger.".
		for (int i = 0; i < tabMonitoring.length; i++) {
			if (tabMonitoring[i])
				moninit = moninit + lMonitoring.get(i) + ". ";
		}
		// This activity is passed as the spinner's listener, so choices arrive in onItemsSelected.
		mspinMonitoring.setItems(lMonitoring, moninit.trim(), this);

		// Sauve valeurs...
		btnSauv = (Button) findViewById(R.id.btnSauveMission);

		btnSauv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// tpart stays null when there are no participants or the list is empty, so the
				// Mission never gets a zero-length array.
				Personnel[] tpart = null;
				if (lParticipants != null) {
					if (lParticipants.size() > 0) {
						tpart = new Personnel[lParticipants.size()];
						tpart = lParticipants.toArray(tpart);

					}
				}

				// Every check runs and its message is appended, e.g. an empty name and no tool
				// configuration give "Error : Mission name required. Tool's config required.".
				boolean erreur = false;
				String errmsg = "Error :";
				if (nomMission == null || nomMission.equalsIgnoreCase("")) {
					erreur=true;
					errmsg = errmsg+" Mission name required.";
				}
				if (chefMission == null) {
					erreur=true;
					errmsg = errmsg+" Mission manager required.";
				}
				if (chefPi == null) {
					erreur=true;
					errmsg = errmsg+" Pi required.";
				}
				if (!selTools) {
					erreur=true;
					errmsg = errmsg+" Tool's config required.";
				}
				// The same order test as in the picker callbacks, but here it blocks the save.
				if (calFin.inferieur(calDebut)) {
					erreur=true;
					errmsg = errmsg+" Return date < Departure date.";
				}
				if (erreur) {
					Toast.makeText(getBaseContext(), 
								errmsg, Toast.LENGTH_LONG).show();
				} else {
					Intent returnIntent = new Intent();
					// The mission name is upper-cased on save; projet, chefCorer and
					// participantsExt may be null.
					Mission m = new Mission(nomMission.toUpperCase(), projet,
							calDebut, calFin, chefPi, chefMission, chefCorer,
							tpart, participantsExt, tabMonitoring,
							commMonitoring);
					m.setSelTools(selTools);
					// The edited mission's database id, sync date, lAncrage and photos are not shown
					// on this form. They are copied from it so that the returned mission keeps them.
					if (MainActivity.missionCour != null) { // modif d'une mission
						m.setBddId(MainActivity.missionCour.getBddId());
						m.setDateSynchro(MainActivity.missionCour.getDateSynchro());
						m.setlAncrage(MainActivity.missionCour.getlAncrage());
						m.setPhotos(MainActivity.missionCour.getPhotos());
					}

					// The caller gets the Mission under MISSION_COUR with RESULT_OK, and the form
					// closes.
					returnIntent.putExtra(MISSION_COUR, m);
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
			}
		});


		Button btnSupp = (Button) findViewById(R.id.btnSuppMission);
		// Edit mode splits the row 0.55 for delete and 0.45 for save; a new mission gives delete
		// weight 0, so save gets all the weight the row shares out.
		if (modModif) {
			LinearLayout.LayoutParams psupp = (LinearLayout.LayoutParams)findViewById(R.id.layoutSuppMission).getLayoutParams();
			psupp.weight = (float) 0.55;
			findViewById(R.id.layoutSuppMission).setLayoutParams(psupp);
			LinearLayout.LayoutParams psauv = (LinearLayout.LayoutParams)findViewById(R.id.layoutSauveMission).getLayoutParams();
			psauv.weight = (float) 0.45;
			findViewById(R.id.layoutSauveMission).setLayoutParams(psauv);
		} else {
			LinearLayout.LayoutParams psupp = (LinearLayout.LayoutParams)findViewById(R.id.layoutSuppMission).getLayoutParams();
			psupp.weight = (float) 0.0;
			findViewById(R.id.layoutSuppMission).setLayoutParams(psupp);
			LinearLayout.LayoutParams psauv = (LinearLayout.LayoutParams)findViewById(R.id.layoutSauveMission).getLayoutParams();
			psauv.weight = (float) 1.0;
			findViewById(R.id.layoutSauveMission).setLayoutParams(psauv);
		}

		btnSupp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				suppMissionDial();
			}
		});
	}

	/**
	 * First step of deletion: builds the warning title and shows MyAlertDialogFragment, whose
	 * answer comes back to onYes, onNo or onNeutral.
	 */
	private void suppMissionDial() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String last = "";
		// The last upload date is added to the title only when the current unit reports
		// isExisteCyber; a sync date with a year of 1900 or earlier is shown as never.
		if (MainActivity.unitCour.isExisteCyber()) {
			last = "Last upload to Cyber-C : ";
			if (MainActivity.missionCour.getDateSynchro().get(Calendar.YEAR) > 1900)
				last += MainActivity.missionCour.getDateSynchro().toString(
						"yyyy/MM/dd HH:mm")
						+ ".\n";
			else
				last += "never.\n";
		}

		Bundle b = new Bundle();
		b.putString("ARG_TITRE", "WARNING : " + last);
		b.putString("ARG_MSG", "Really delete mission ?");
		b.putString("ARG_MSG_YES", "Delete mission");
		b.putString("ARG_MSG_NO", "Cancel");
		b.putString("ARG_MSG_NEUTRE", "");

		DialogFragment dialog = new MyAlertDialogFragment();
		dialog.setArguments(b);
		dialog.show(this.getFragmentManager(), TAG);

	}

	@Override
	public void onStop()
	{
		Log.i(TAG, "onStop !");
		super.onStop();
	}

	/**
	 * Asks whether to save before leaving. Yes tries the save, No leaves without saving, Cancel
	 * keeps the form.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Save mission before ?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Runs the save handler: it finishes only when validation passes;
						// otherwise the error toast shows and the form stays open.
						btnSauv.performClick();
						dialog.cancel();
					}
				})
				.setNeutralButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Default back handling closes the activity without a result set, so the
						// caller sees RESULT_CANCELED.
						NewMissionActivity.super.onBackPressed();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// //////////////////DATE ET HEURE/////////////////////////////
	public void pickDate(View v) {
		// The clicked view's id goes as txt_date_id and comes back as choixId, telling which
		// calendar to replace; both calendars are passed so the picker gets the current range.
		int viewId = v.getId();
		Log.i(TAG, "pickDate");
		DialogFragment newFragment = new GetDateActivity();
		Bundle args = new Bundle();
		args.putInt("txt_date_id", viewId);
		args.putSerializable("cal_deb", calDebut);
		args.putSerializable("cal_fin", calFin);
		newFragment.setArguments(args);
		newFragment.show(this.getFragmentManager(), "pickDate");
	}

	public void onGetDateFragmentInteraction(int choixId, Calendrier cald,
			Calendrier calf) {
		TextView txtView = (TextView) findViewById(choixId);
		// Any id other than the departure date view is treated as the return date.
		if (choixId == R.id.txtDateDebut) {
			calDebut = cald;
			txtView.setText(cald.toString("yyyy-MM-dd"));
		} else {
			calFin = calf;
			txtView.setText(calf.toString("yyyy-MM-dd"));
		}
		// test
		if (calFin.inferieur(calDebut)) {
			// The warning only informs: the new value is kept, and the save button repeats the
			// check and refuses.
			Toast.makeText(getBaseContext(),
					"Error : Return date < Departure date",
					Toast.LENGTH_LONG).show();
		}
	}

	public void pickHeure(View v) {
		int viewId = v.getId();
		DialogFragment newFragment = new GetHeureActivity();
		Bundle args = new Bundle();
		args.putInt("txt_heure_id", viewId);
		args.putSerializable("cal_deb", calDebut);
		args.putSerializable("cal_fin", calFin);
		newFragment.setArguments(args);
		newFragment.show(this.getFragmentManager(), "pickHeure");
	}

	public void onGetHeureFragmentInteraction(int choixId, Calendrier cald,
			Calendrier calf) {
		TextView txtView = (TextView) findViewById(choixId);

		// Same routing as for dates: only the departure time view updates calDebut, any other id
		// updates calFin.
		if (choixId == R.id.txtHeureDebut) {
			calDebut = cald;
			txtView.setText(cald.toString("HH:mm"));
		} else {
			calFin = calf;
			txtView.setText(calf.toString("HH:mm"));
		}
		// test
		if (calFin.inferieur(calDebut)) {
			Toast.makeText(getBaseContext(),
					"Error : Return date < Departure date",
					Toast.LENGTH_LONG).show();
		}
	}

	// //////////////////////////PERSONNEL ET PROJETS////////////////////////
	public void pickPersonnel(View v) {
		DataListesDialogFragment dialog = new DataListesDialogFragment();
		Bundle args = new Bundle();

		// The clicked view's content description picks the target field, sent as ARG_CIBLE; a
		// description other than the three cases sends no title or target.
		args.putString("ARG_NOM_PRENOM", null);

		String part = null;
		Log.i(TAG, "view = "+v.getContentDescription());
		switch (v.getContentDescription().toString()) {
		case "chefMission":
			args.putString("ARG_TITRE", "Mission Manager"); 
			args.putString("ARG_CIBLE", "chefMission");

			if (chefMission != null)
				part = chefMission.toString();

			if (part != null) {
				args.putString("ARG_NOM_PRENOM", part);
			} else {
				args.putStringArray("ARG_A_COCHER", null);
			}
			break;
		case "chefPi":
			args.putString("ARG_TITRE", "Principal investigator");
			args.putString("ARG_CIBLE", "chefPi");
			if (chefPi != null)
				part = chefPi.toString();
			if (part != null) {
				args.putString("ARG_NOM_PRENOM", part);
			} else {
				args.putStringArray("ARG_A_COCHER", null);
			}
			break;
		case "chefCorer":
			args.putString("ARG_TITRE", "Chief Corer");
			args.putString("ARG_CIBLE", "chefCorer");
			if (chefCorer != null)
				part = chefCorer.toString();
			if (part != null) {
				args.putString("ARG_NOM_PRENOM", part);
			} else {
				args.putStringArray("ARG_A_COCHER", null);
			}
			break;
		}

		// This overwrites whatever the switch put under ARG_A_COCHER, so a single-person pick
		// always sends null here.
		args.putStringArray("ARG_A_COCHER", null);
		args.putString("ARG_DATA_TYPE", AndroidDataType.PERSONNEL.name());
		args.putBoolean("ARG_CHOIX_MULTIPLE", false);
		args.putString("ARG_CALLING_ACTIVITY", "NewMissionActivity");

		dialog.setArguments(args);
		dialog.show(this.getFragmentManager(), "pickPersonnel");
	}

	public void pickParticipants(View v) {
		DataListesDialogFragment dialog = new DataListesDialogFragment();
		Bundle args = new Bundle();

		args.putString("ARG_NOM_PRENOM", null);
		args.putString("ARG_DATA_TYPE", AndroidDataType.PERSONNEL.name());
		args.putString("ARG_TITRE", "Participants Talrilio");
		// Current participants go as display strings under ARG_A_COCHER, so the multiple-choice
		// list can show them checked.
		String[] tpart = null;
		if (lParticipants != null) {
			tpart = new String[lParticipants.size()];
			int i = 0;
			for (Personnel p : lParticipants)
				tpart[i++] = p.toString();
			args.putStringArray("ARG_A_COCHER", tpart);
		} else {
			args.putStringArray("ARG_A_COCHER", null);
		}
		args.putBoolean("ARG_CHOIX_MULTIPLE", true);
		args.putString("ARG_CALLING_ACTIVITY", "NewMissionActivity");

		dialog.setArguments(args);
		dialog.show(this.getFragmentManager(), "pickParticipants");
	}

	/**
	 * Single choice over projects; when the list filter leaves no entry and a name was typed, the
	 * result callback offers creeNewProjet.
	 */
	public void pickProjet(View v) {
		DataListesDialogFragment dialog = new DataListesDialogFragment();
		Bundle args = new Bundle();
		args.putString("ARG_NOM_PRENOM", null);
		args.putString("ARG_DATA_TYPE", AndroidDataType.PROJET.name());
		args.putString("ARG_TITRE", "Liste des Projets");
		args.putStringArray("ARG_A_COCHER", null);
		args.putBoolean("ARG_CHOIX_MULTIPLE", false);
		args.putString("ARG_CALLING_ACTIVITY", "NewMissionActivity");

		dialog.setArguments(args);
		dialog.show(this.getFragmentManager(), "pickProjet");
	}

	public void pickTools(View v) {
		// The result comes back in onActivityResult under RETURN_CODE_CHOIX_OUTILS.
		Intent intent = new Intent(this, ChoixCarottiersActivity.class);
		startActivityForResult(intent, RETURN_CODE_CHOIX_OUTILS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK
				&& requestCode == RETURN_CODE_CHOIX_OUTILS) {
			// Any other request code or a non-OK result leaves selTools and the label unchanged.
			selTools = data.getBooleanExtra(HAS_CHOIX_CONFIG, selTools);
			TextView tv = (TextView) findViewById(R.id.txtSelectOutils);
			if (selTools) {
				tv.setText("[Modify...]");
				((TextView) findViewById(R.id.txtSelectOutils))
				.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu());
			} else {
				tv.setText("[Select]");
			}
		}
	}

	// idx : nombre d'éléments restant après filtrage de la liste
	public void onFinishRMChoixListeDialogueActivity(
			List<AndroidData> selection, AndroidDataType datatype,
			String saisie, String person, boolean choixMultiple, int idx, int col) {
		// Three cases: something selected fills the field; nothing selected, idx 0 and typed text
		// offers to create a new entry; nothing selected, idx 0 and no text clears the field. With
		// nothing selected and idx above 0, nothing changes.
		if (selection.size() > 0) {
			switch (datatype) {
			case PERSONNEL:
				if (choixMultiple) {
					// A multiple choice replaces the whole participant list with the selection, in
					// selection order.
					lParticipants = new ArrayList<Personnel>();
					for (AndroidData d : selection) {
						lParticipants.add((Personnel) d);
					}
					TextView part = (TextView) findViewById(R.id.txtParticipants);

					String s = "";
					for (int i = 0; i < selection.size(); i++) {
						s = s + String.valueOf(selection.get(i)) + ", ";
					}
					part.setText(s.substring(0, s.length() - 2));
				} else {
					// person carries one of the same three target names used in pickPersonnel;
					// only the first selected entry is used.
					switch (person) {
					case "chefMission":
						chefMission = (Personnel) selection.get(0);
						txtvChefMission.setText(selection.get(0).toString());
						txtvChefMission.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu());
						break;
					case "chefPi":
						chefPi = (Personnel) selection.get(0);
						txtvPi.setText(selection.get(0).toString());
						txtvPi.setBackgroundColor(CarotteLongueActivity.getChampsBasicColorBleu());
						break;
					case "chefCorer":
						chefCorer = (Personnel) selection.get(0);
						TextView tv = (TextView) findViewById(R.id.txtNomChefCorer);
						tv.setText(selection.get(0).toString());
						break;
					}
				}
				break;
			case PROJET:
				projet = (Projet) selection.get(0);
				TextView proj = (TextView) findViewById(R.id.txtNomProjet);
				proj.setText(selection.get(0).toString());
				break;
			default:
				break;
			}
		} else if (idx == 0 && !saisie.equals("")) {
			switch (datatype) {
			case PERSONNEL:
				// Typed text in the multiple-choice participant list never creates a person.
				if (!choixMultiple) {
					// creation d'un nouveau personnel
					creeNewPersonnel(saisie, person);
				}
				break;
			case PROJET:
				// creation d'un nouveau projet
				creeNewProjet(saisie);
				break;
			default:
				break;
			}
		} else if (idx == 0) {
			// choix annulé
			switch (datatype) {
			// Clearing puts a field back to its unset look; mission manager and PI also get the
			// mandatory colour back, so the save fails until they are chosen again.
			case PERSONNEL:
				if (choixMultiple) {
					lParticipants = null;
					TextView part = (TextView) findViewById(R.id.txtParticipants);
					part.setText("[select]");
				} else {
					switch (person) {
					case "chefMission":
						chefMission = null;
						txtvChefMission.setText("");
						txtvChefMission.setHint("[select]");
						txtvChefMission.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
						break;
					case "chefPi":
						chefPi = null;
						txtvPi.setText("");
						txtvPi.setHint("[select]");
						txtvPi.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
						break;
					case "chefCorer":
						chefCorer = null;
						TextView tv = (TextView) findViewById(R.id.txtNomChefCorer);
						tv.setText("");
						tv.setHint("[select]");
						break;
					}
				}
				break;
			case PROJET:
				projet = null;
				TextView proj = (TextView) findViewById(R.id.txtNomProjet);
				proj.setHint("[select]");
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemsSelected(int spinId, String items, int idx, int col) {
		// Every flag is recomputed from the full selection text, so an item no longer listed turns
		// its flag off; calls for other spinner ids are ignored.
		if (spinId == R.id.spinNewMissionMonitoring) {
			tabMonitoring[0] = items.toUpperCase().contains("BATHYMETRIC");
			tabMonitoring[1] = items.toUpperCase().contains("SAR");
			tabMonitoring[2] = items.toUpperCase().contains("SEDIMENT");
			tabMonitoring[3] = items.toUpperCase().contains("LOGGER");
		}
	}

	// crée un nouveau projet après une suggestion de l'utilisateur...
	private void creeNewProjet(final String proj) {
		// Non-cancelable yes/no dialog; Yes builds the project with the current unit's code, shows
		// it, and passes it to Projet.addTProjet and GereProjet.sauve.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Create new project " + proj + " ?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								projet = new Projet(proj,
										MainActivity.unitCour.getCode());
								TextView proj = (TextView) findViewById(R.id.txtNomProjet);
								proj.setTextColor(Color.BLACK);
								proj.setText(projet.getNomProjet());
								Projet.addTProjet(projet);
								GereProjet.sauve(projet);
								dialog.cancel();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void creeNewPersonnel(String pers, String cible) {
		String fname = "";
		String lname = "";
		try {
			// Splits on a space, comma, semicolon or dot and prefills names only for exactly two
			// pieces, e.g. "A B" gives first name A and last name B, while "A, B" gives three
			// pieces (one empty) and leaves both blank.
			String[] champs = pers.split(" |,|;|\\.");
			if (champs.length == 2) {
				fname = champs[0].trim();
				lname = champs[1].trim();
			}
		} catch (Exception e) {

		}

		// The user can still correct the names; the dialog's answer comes back in
		// onFragmentInteractionNewPersonnelDial with the same target.
		NewPersonnelDialogFragment dialog = new NewPersonnelDialogFragment();
		Bundle args = new Bundle();

		args.putString("ARG_FIRST_NAME", fname);
		args.putString("ARG_LAST_NAME", lname);
		args.putString("ARG_CIBLE", cible);
		args.putString("ARG_DATATYPE", AndroidDataType.PERSONNEL.name());

		dialog.setArguments(args);
		dialog.show(this.getFragmentManager(), "creeNewPersonnel");
	}

	@Override
	public void onFragmentInteractionNewPersonnelDial(String fname,
			String lname, String email, String cible, AndroidDataType datatype) {

		// An empty first or last name is rejected before the target is looked at, so nothing is
		// created.
		if (fname.equals("") || lname.equals("")) {
			Toast.makeText(this, "First name and/or last name invalid.",
					Toast.LENGTH_LONG).show();
		} else {
			TextView chef = null;
			switch (cible) {
			case "chefMission":
				// An email is required for the mission manager and the PI but not for the chief
				// corer.
				if (email.equals("")) {
					Toast.makeText(this,
							"Email is mandatory for PI or mission manager",
							Toast.LENGTH_LONG).show();
				} else {
					// Personnel takes the last name first, then the first name, then the email;
					// the new person is passed to addTPersonnel and GerePersonnel.sauve.
					chefMission = new Personnel(lname, fname, email);
					chef = (TextView) findViewById(R.id.txtNomChefMission);
					chef.setTextColor(Color.BLACK);
					chef.setText(chefMission.toString());
					Personnel.addTPersonnel(chefMission);
					GerePersonnel.sauve(chefMission);
				}
				break;
			case "chefPi":
				if (email.equals("")) {
					Toast.makeText(this,
							"Email is mandatory for PI or mission manager",
							Toast.LENGTH_LONG).show();
				} else {
					chefPi = new Personnel(lname, fname, email);
					chef = (TextView) findViewById(R.id.txtNomPI);
					chef.setTextColor(Color.BLACK);
					chef.setText(chefPi.toString());
					Personnel.addTPersonnel(chefPi);
					GerePersonnel.sauve(chefPi);
				}
				break;
			case "chefCorer":
				chefCorer = new Personnel(lname, fname, email);
				chef = (TextView) findViewById(R.id.txtNomChefCorer);
				chef.setTextColor(Color.BLACK);
				chef.setText(chefCorer.toString());
				Personnel.addTPersonnel(chefCorer);
				GerePersonnel.sauve(chefCorer);
				break;
			}
		}

	}

	/**
	 * Required by the listener interface; this activity reacts only to the seven-argument version
	 * above.
	 */
	@Override
	public void onFinishRMChoixListeDialogueActivity(
			List<AndroidData> selection, AndroidDataType datatype,
			boolean choixMultiple, int idx, int col) {

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState");

		// All choices made so far go into the bundle so a recreated activity can rebuild the form;
		// the mission name and external participants are not among them.
		savedInstanceState.putSerializable(PROJECT_NAME, projet);
		savedInstanceState.putSerializable(PI_NAME, chefPi);
		savedInstanceState.putSerializable(CORER_NAME, chefCorer);
		savedInstanceState.putSerializable(CHIEF_NAME, chefMission);
		savedInstanceState.putSerializable(DATE_DEB, calDebut);
		savedInstanceState.putSerializable(DATE_FIN, calFin);
		savedInstanceState.putBooleanArray(MONITORING, tabMonitoring);
		savedInstanceState.putStringArray(COMM_MONITORING, commMonitoring);
		savedInstanceState.putBoolean(SEL_TOOLS, selTools);
		savedInstanceState.putBoolean(MOD_MODIF, modModif);
		// chaque participant est stocké sous une clé "K<i>"
		String [] kpart = null;
		// A null or empty participant list both save a null key array, which restores as a null
		// list.
		if (lParticipants != null) {
			if (lParticipants.size() > 0) {
				kpart = new String[lParticipants.size()];
				for (int j = 0; j < lParticipants.size(); j++) {
					kpart[j] = "K"+j;
					savedInstanceState.putSerializable(kpart[j], lParticipants.get(j));				
				} 
			}
		}
		savedInstanceState.putStringArray(PARTICIPANT_LIST, kpart);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "restoreInstanceState");

		projet = (Projet) savedInstanceState.getSerializable(PROJECT_NAME);
		chefPi = (Personnel) savedInstanceState.getSerializable(PI_NAME);
		chefMission = (Personnel) savedInstanceState
				.getSerializable(CHIEF_NAME);
		chefCorer = (Personnel) savedInstanceState.getSerializable(CORER_NAME);
		calDebut = (Calendrier) savedInstanceState.getSerializable(DATE_DEB);
		calFin = (Calendrier) savedInstanceState.getSerializable(DATE_FIN);
		tabMonitoring = savedInstanceState.getBooleanArray(MONITORING);
		commMonitoring = savedInstanceState.getStringArray(COMM_MONITORING);
		selTools = savedInstanceState.getBoolean(SEL_TOOLS);
		modModif = savedInstanceState.getBoolean(MOD_MODIF);
		if (modModif) {
			((TextView) findViewById(R.id.txtNewMissionTitre))
					.setText("Modify Mission");
		}
		// Rebuilds the participants in their saved order by reading each listed key, e.g. K0, K1
		// and K2 for three people.
		String [] kpart = savedInstanceState.getStringArray(PARTICIPANT_LIST);
		if (kpart != null) {
			lParticipants = new ArrayList<Personnel>();
			for (int i=0;i<kpart.length;i++) {
				lParticipants.add((Personnel) savedInstanceState.getSerializable(kpart[i]));
			}
		}
	}

	@Override
	public void onYes(int i) {
		// Second, non-cancelable confirmation before the mission is really deleted.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage("Last chance : Delete mission ?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// suppMission(true) runs on MainActivity's static instance, then
								// this form closes without setting a result.
								MainActivity.instance.suppMission(true);
								dialog.cancel();
								finish();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public void onNo(int i) {

	}

	@Override
	public void onNeutral(int i) {

	}
}
