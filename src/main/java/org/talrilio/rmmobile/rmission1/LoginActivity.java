/*
 * Login screen that takes a unit code, gets storage permissions, builds the unit's folder tree on
 * external storage and runs the pre-synchronisation screen before handing control back to its
 * caller. The click handler creates the Unite, demandeDroits asks for any missing permissions or
 * goes straight on, and suiteOK builds the folders and starts PreSyncActivity for a result.
 * onActivityResult then either returns RESULT_OK, falls back to a saved reference file, or, for a
 * unit marked new, shows a three-choice dialog whose answers come back through onYes, onNo and
 * onNeutral. Most results are kept in static fields of MainActivity and RootParams.
 */
package org.talrilio.rmmobile.rmission1;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.talrilio.rmmobile.data.Plateforme;
import org.talrilio.rmmobile.data.PlateformeListe;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeEnvironnementListe;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.TypeMatiereListe;
import org.talrilio.rmmobile.data.TypePrelevementListe;
import org.talrilio.rmmobile.data.Unite;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.rmission1.synchro.PreSyncActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.MyAlertDialogFragment;
import org.talrilio.rmmobile.xmlparsers.XmlReferentiel2Web;

public class LoginActivity extends Activity implements MyAlertDialogFragment.onYesNoNeutralListener {

	private static final String TAG = "LoginActivity";

	private Unite unit = null;
	private boolean synchroOK = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Log.i(TAG, "onCreate");
		// Keeps the soft keyboard closed when the screen opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		String version = "Z3.7";
		TextView txtTitre = (TextView) this.findViewById(R.id.txtLoginTitre);

		txtTitre.setText("Welcome to CoreBook " + version);

		String html = "Ensure that you have downloaded and installed the " +
				"<a href=\"https://corebook.example:8443/corebook\">latest version</a>";
		Spanned result;
		// The two-argument fromHtml exists only from API level 24 (N), so older devices use the
		// single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			result = Html.fromHtml(html);
		}
		TextView txtLienVersion = (TextView) this.findViewById(R.id.txtLoginTitreLien);
		txtLienVersion.setText(result);
		// Without LinkMovementMethod the anchor is drawn as a link but does not respond to taps.
		txtLienVersion.setMovementMethod(LinkMovementMethod.getInstance());


		html = "Visit the <a href=\"https://www.cybercarotheque.fr\">french virtual core repository</a>";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			result = Html.fromHtml(html);
		}
		TextView txtLienCyber = (TextView) this.findViewById(R.id.txtLoginLienCyber);
		txtLienCyber.setText(result);
		txtLienCyber.setMovementMethod(LinkMovementMethod.getInstance());

		Button addOK = (Button) this.findViewById(R.id.btnLoginOK);

		addOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText txtNomUnit = (EditText) findViewById(R.id.txtLoginUnit);
				String txtin = txtNomUnit.getText().toString();
				// An empty field stops here with a toast. The code is upper-cased, so "abc" and
				// "ABC" refer to the same unit.
				if (txtin.equalsIgnoreCase("")) {
					Toast.makeText(LoginActivity.this, "Please enter a unit code !", Toast.LENGTH_LONG).show();
					return;
				}
				unit = new Unite(txtin.toUpperCase(), false);
				Log.i(TAG, "unité : " + unit.getCode());
				demandeDroits();
			}
		});
	}

	/**
	 * Picks request code 100, 99 or 98 depending on which storage permissions are missing. The
	 * location permissions are added to any request but are not checked when both storage
	 * permissions are already granted, in which case it continues directly.
	 */
	private void demandeDroits() {
		Log.i(TAG,"demande des droits (READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)");
		boolean demandeRead = true, demandeWrite = true;
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			demandeRead = false;
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			demandeWrite = false;
		if (demandeRead && demandeWrite)
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION},
					100);
		else if (demandeRead)
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION},
					99);
		else if (demandeWrite)
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION},
					98);
		else
			suiteOK();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int i = 0; i < permissions.length; i++)
			Log.i(TAG,"**************************** onRequestPermissionsResult : perm = " + permissions[i]);
		Log.i(TAG,"**************************** onRequestPermissionsResult : req code = " + requestCode);
		if (permissions.length < 1)
			return;
		// Only grantResults[0] is read, and that is the first permission in the array: read for
		// codes 100 and 99, write for code 98. A refusal ends the app through MainActivity.
		if (requestCode >= 98 && requestCode <= 100) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				suiteOK();
			else
				MainActivity.instance.callfinish();
		}
	}

	/**
	 * Must run after unit is set by the click handler. Both initRepertoires and the extra under
	 * "UNIT_COUR" read it.
	 */
	private void suiteOK() {
		Log.i(TAG, "initRepertoires()...");
		initRepertoires(unit);

		Bundle b = new Bundle();
		b.putSerializable("UNIT_COUR", unit);
		Intent intent = new Intent(this, PreSyncActivity.class);
		intent.putExtras(b);

		Log.i(TAG, "retour de Login activity avec RETURN_CODE_PRE_SYNCHRO (int 14)...");
		startActivityForResult(intent, MainActivity.RETURN_CODE_PRE_SYNCHRO);
	}

	/**
	 * Builds the tree under external storage and sets the RootParams roots; unit "abc" gives a
	 * unit root of ".../RMDATA/U-ABC/". mkdir creates only one level, so the order matters for any
	 * path nested in an earlier one. It returns true in every case, whether or not a folder could
	 * be created.
	 */
	public static boolean initRepertoires(Unite unit) {
		Log.i(TAG, "####################### initRepertoires, unit = " + unit.getCode().toUpperCase());

		File f = new File(Environment.getExternalStorageDirectory() + "/RMDATA");
		if (!f.isDirectory()) {
			f.mkdir();
		}
		// The app root must be set first, because every later path, including the unit root, is
		// built from it.
		RootParams.setAPPROOT(f.getAbsolutePath() + "/");

		RootParams.setUNITROOT(RootParams.getAPPROOT() + "U-" + unit.getCode().toUpperCase() + "/");

		// créer le répertoire de sauvegarde des fichiers ref recues
		f = new File(RootParams.getAPPROOT() + "BACKUP-REF");
		if (!f.isDirectory())
			f.mkdir();

		// répertoire de l'unité
		f = new File(RootParams.getUNITROOT());
		if (!f.isDirectory())
			f.mkdir();

		// répertoire du personnel
		f = new File(RootParams.getUNITROOTPersonnel());
		if (!f.isDirectory())
			f.mkdir();

		// répertoire des projets
		f = new File(RootParams.getUNITROOTProjet());
		if (!f.isDirectory())
			f.mkdir();

		// répertoire des missions
		f = new File(RootParams.getUNITROOTMission());
		if (!f.isDirectory())
			f.mkdir();

		// répertoire des carottiers
		f = new File(RootParams.getUNITROOTCarottier());
		if (!f.isDirectory())
			f.mkdir();

		f = new File(RootParams.getUNITROOTPrelevement(-1));
		if (!f.isDirectory())
			f.mkdir();

		// TEMP
		f = new File(RootParams.getUNITROOTTEMP());
		if (!f.isDirectory())
			f.mkdir();
		else {
			// Clears leftovers from the temporary folder on each login, but keeps any entry whose
			// name contains "MISSION".
			File[] lftemp = f.listFiles();
			for (File ftmp : lftemp) {
				if (!ftmp.getName().contains("MISSION"))
					ftmp.delete();
			}
		}

		// These media paths are nested two levels below the unit root, so mkdirs is used to create
		// the missing FICHIERSBRUTS parent as well.
		MainActivity.photoDir = RootParams.getUNITROOT() + "FICHIERSBRUTS/PHOTOS/";
		f = new File(MainActivity.photoDir);
		if (!f.isDirectory())
			f.mkdirs();
		MainActivity.soundDir = RootParams.getUNITROOT() + "FICHIERSBRUTS/SONS/";
		f = new File(MainActivity.soundDir);
		if (!f.isDirectory())
			f.mkdirs();
		MainActivity.filmDir = RootParams.getUNITROOT() + "FICHIERSBRUTS/FILMS/";
		f = new File(MainActivity.filmDir);
		if (!f.isDirectory())
			f.mkdirs();

		return true;
	}

	private boolean isValidEmail(CharSequence target) {
		return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a successful sync, the code falls back to a reference file saved for this unit.
		// With no such file, the typed unit becomes the current unit and is flagged as new.
		if (resultCode == Activity.RESULT_OK && requestCode == MainActivity.RETURN_CODE_PRE_SYNCHRO) {
			synchroOK = true;
			Log.i(TAG, "onActivityResult pre synchro OK");
		} else if (requestCode == MainActivity.RETURN_CODE_PRE_SYNCHRO) {
			synchroOK = false;
			Log.i(TAG, "onActivityResult, resultCode non ok = " + resultCode + ", unit = " + unit.getCode());
			File ref = new File(RootParams.getNameOfSavedUnitRefFile(unit.getCode()));
			if (ref.isFile()) {
				parseSavedRef(ref);
				Log.i(TAG, "onActivityResult, resultCode non ok, parse ancien ref file : " + ref.getAbsolutePath());
			} else {
				Log.i(TAG, "onActivityResult, resultCode non ok, pas de ref file");
				MainActivity.unitCour = unit;
				MainActivity.unitCour.setNewUnit(true);
			}
		}
		// This step needs MainActivity.unitCour to be set. On the success path it is expected to
		// come from the pre-sync screen, and otherwise from the branch above or from parsing. An
		// unknown unit gets the dialog, and every other case returns RESULT_OK.
		if (synchroOK && MainActivity.unitCour.isExisteCyber()) {
			// retour à main activité
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		} else if (MainActivity.unitCour.isNewUnit()) {
			alertUnitInconnue();
		} else { // unité connue mais pas de synchro
			// retour à main activité
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}
	}

	/**
	 * The ARG_* keys set the title, the message and the three button labels shown by
	 * MyAlertDialogFragment. The answers reach this activity through the onYesNoNeutralListener
	 * methods.
	 */
	private void alertUnitInconnue() {
		Bundle b = new Bundle();
		b.putString("ARG_TITRE", "WARNING : " + MainActivity.unitCour.getCode());
		b.putString("ARG_MSG", "Unit " + MainActivity.unitCour.getCode() + " unkwown ! Continue ?");
		b.putString("ARG_MSG_YES", "Yes, create a new unit");
		b.putString("ARG_MSG_NO", "No, correct my unit code");
		b.putString("ARG_MSG_NEUTRE", "Quit application");
		DialogFragment dialog = new MyAlertDialogFragment();
		dialog.setArguments(b);
		dialog.show(getFragmentManager(), "LoginActivity");
	}

	private void parseSavedRef(File ref) {

		Log.i(TAG, "Parsing sauvegarde ref file : " + ref.getAbsolutePath());
		XmlReferentiel2Web handler = new XmlReferentiel2Web();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handler only collects data while parsing; the add* calls afterwards apply it in this
		// order, and personnel is added only for a unit that exists in the shared repository.
		factory.setNamespaceAware(true);
		try {
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(ref, handler);
			handler.addUnite(false);
			if (MainActivity.unitCour.isExisteCyber())
				handler.addPersonnel();
			handler.addTypePrelevement();
			handler.addTypeMatiere();
			handler.addPlateforme();
			handler.addConfigCarottier();
			handler.addTypeEnvironnement();
			handler.addCarotte();
		} catch (Throwable t) {
			t.printStackTrace();
			Log.i(TAG, "erreur parsing " + ref.getAbsolutePath());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop !");
	}

	@Override
	public void onYes(int dialogId) { // >> Yes, create a new unit
		// Without a sync, the reference lists are replaced by minimal defaults: no sample types,
		// three material types and a platform list with a placeholder first, and environment types
		// built from a fresh TypeEnvironnement.
		if (!synchroOK) {
			MainActivity.lTypePrelevement =  new TypePrelevementListe();
			MainActivity.lTypeMatiere = new TypeMatiereListe();
			MainActivity.lTypeMatiere.add(new TypeMatiere("Choose...", "Choisir..."));
			MainActivity.lTypeMatiere.add(new TypeMatiere("Rock", "Roche"));
			MainActivity.lTypeMatiere.add(new TypeMatiere("Sediment", "Sédiment"));
			MainActivity.lPlateforme = new PlateformeListe();
			MainActivity.lPlateforme.add(new Plateforme(-1L, "Choose...", "Choisir..."));
			TypeEnvironnement te = new TypeEnvironnement();
			List<TypeEnvironnementListe> llenvtype = new ArrayList<TypeEnvironnementListe>();
			TypeEnvironnementListe.cons(llenvtype, te);
			MainActivity.tlTypeEnvironnement = new TypeEnvironnementListe[llenvtype.size()];
			MainActivity.tlTypeEnvironnement = llenvtype.toArray(MainActivity.tlTypeEnvironnement);

			Toast.makeText(this, "Incomplete data due to network unreachable.\n" +
					"You will have to download referentials when network is available !", Toast.LENGTH_LONG).show();
		}
		// The caller receives RESULT_OK whether or not defaults were filled in.
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public void onNo(int dialogId) {// >> No, correct my unit code
		// The dialog closes and the user stays on this screen to type another code. The unit's
		// folders are set aside only after a successful sync.
		if (synchroOK)
			suppRepertoires(MainActivity.unitCour.getCode());
	}

	@Override
	public void onNeutral(int dialogId) { // >> Exit
		// Sets the unit's data aside, then sends the user to the home screen without finishing
		// this activity.
		suppRepertoires(MainActivity.unitCour.getCode());
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Renames rather than deletes: both the saved reference file and the current unit folder get a
	 * ".<milliseconds>" suffix. The folder name also gets an "ERR-SAISIE-U-" prefix, so a new
	 * login for the same code starts empty. If the reference file is missing, its renameTo returns
	 * false and the folder is still renamed.
	 */
	public static void suppRepertoires(String unitCode) {
		try {
			// nettoyage des anciens fichiers et répertoires de l'unité
			String ts = "."+(new Date()).getTime();
			File fRef = new File(RootParams.getNameOfSavedUnitRefFile(unitCode));
			File fnew1 = new File(RootParams.getNameOfSavedUnitRefFile(unitCode)+ts);
			fRef.renameTo(fnew1);
			File forg = new File(RootParams.getUNITROOT());
			File fnew2 =  new File(RootParams.getAPPROOT() + "ERR-SAISIE-U-" + unitCode.toUpperCase() + ts);
			Log.i(TAG,"suppRepertoires : renomme "+forg.getAbsolutePath() + " en "+fnew2.getAbsolutePath());
			forg.renameTo(fnew2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
