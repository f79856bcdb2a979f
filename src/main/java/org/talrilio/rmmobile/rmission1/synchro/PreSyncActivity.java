/*
 * Fetches the reference XML for the current unit from a server, stores it, and reports success or
 * failure to the caller through the activity result. onCreate reads the unit from the launching
 * intent and checks the active network. Wi-Fi or another non-mobile network starts the download at
 * once; mobile data first asks the user in a yes/no dialog (code 2); no network shows a dialog
 * (code 1) offering the Wi-Fi settings. The download runs on the shared Volley queue, and its
 * response is written to the unit's reference file, parsed with SAX and inserted through the
 * parser handler. The activity then finishes with RESULT_OK or RESULT_CANCELED, and the screen
 * orientation stays locked from onCreate until onStop restores it.
 */
package org.talrilio.rmmobile.rmission1.synchro;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.talrilio.rmmobile.data.Unite;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.MyAlertDialogFragment;
import org.talrilio.rmmobile.xmlparsers.XmlReferentiel2Web;

public class PreSyncActivity extends Activity implements MyAlertDialogFragment.onYesNoNeutralListener {

    /**
     * Intent extra key under which the caller must put the serializable Unite to synchronise;
     * onCreate reads it through getExtras(), so the launching intent must carry extras.
     */
    public static final String ARG_UNIT_COUR = "UNIT_COUR";
    private static final String TAG = "PreSyncActivity";
    private static final String urlRefProd = "https://corestore.example/ref.php";
    private static final String urlRefProd_ = "https://www.corestore.example/ref.php";
    private static final String urlRefRecette = "https://staging.corestore.example/ref.php";
    /**
     * Base address of the reference service, taken from the "rmmobile.ref.url" system property
     * when it is set and otherwise from the production constant; the unit code is appended as the
     * "unite" query parameter.
     */
    static final String urlRef = System.getProperty("rmmobile.ref.url", urlRefProd);
    /**
     * Set only when a download starts, from the application-wide queue singleton.
     */
    private RequestQueue vQueue;
    private Unite logUnit;
    private ProgressDialog progressDialog;
    private TextView txtRes;
    /**
     * Orientation requested before this activity locked it, put back in onStop.
     */
    private int orientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved before locking so onStop can restore it; the lock keeps a rotation from recreating
        // the activity while the request and the progress dialog are pending.
        orientation = this.getRequestedOrientation();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_pre_synchro);
        // Places and sizes the window as a small box near the top left; the values are in pixels.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.x = -20;  //left position of dialog
        p.height = 100;
        p.width = 550;
        p.y = -10;  //top position of dialog
        getWindow().setAttributes(p);

        txtRes = findViewById(R.id.txtPreSync);

        // unité courante
        logUnit = (Unite) this.getIntent().getExtras().getSerializable(ARG_UNIT_COUR);

        //Gestion du réseau : wifi, mobile, ou rien !
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no active network; the branches below choose between
        // starting at once, asking about mobile data, or offering the settings.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null) { // connected to the internet
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // wifi connecté
                Log.i(TAG, "Wifi connected");
                startGetFichierRefentiel();

            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // connecté par une mobile
                Log.i(TAG, "Mobile connected");
                // Does not start the download; the user's choice arrives in onYes or onNo with
                // code 2.
                buildAlertMessageJustMobile();
            } else {
                // autre réseau connecté (ethernet, vpn...)
                Log.i(TAG, "Other network connected");
                startGetFichierRefentiel();
            }
        } else {
            // not connected to the internet
            Log.i(TAG, "No network connection !");
            // The user's answer arrives in onYes or onNo with code 1.
            buildAlertMessageNoNet();
        }

    }

    /**
     * Démarrage de la synchronisation, c'est à dire la récupération
     * du fichier XML de référentiel voulu (en fonction de l'unité)
     * sur le serveur
     */
    private void startGetFichierRefentiel() {
        // Created here rather than in onCreate, so it exists only once a download has started;
        // both Volley listeners dismiss it.
        progressDialog = new ProgressDialog(PreSyncActivity.this);
        progressDialog.setMessage("Unit " + (logUnit == null ? "" : logUnit.getCode()) + " : synchronization of files... Please wait...");
        progressDialog.show();

        // pour la connexion au serveur
        vQueue = VolleyQsingleton.getInstance(getApplicationContext()).getRequestQueue();

        // appel direct
        Log.i(TAG, "*************************************** *** ** * startGetFichierRefentiel, url = " + urlRef + "?unite=" +  (logUnit == null ? "" : logUnit.getCode()));
        // For a unit with code "U1" the request goes to the base address followed by "?unite=U1";
        // a null unit gives an empty parameter value.
        getURL(urlRef + "?unite=" + (logUnit == null ? "" : logUnit.getCode()));
    }

    private void getURL(String url) {

        // GET request whose body is decoded as UTF-8; Volley delivers both listeners on the main
        // thread, so they can update the views directly.
        MyStringRequest sr = new MyStringRequest(Request.Method.GET,
                url ,
                "utf-8",
                // reponse listener
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Saving and parsing run synchronously here, on the main thread, before
                        // the progress dialog is dismissed.
                        boolean resparse = sauveEtParseNewRef(response);
                        progressDialog.dismiss();
                        if(resparse) {
                            Log.i(TAG, "synchronization ok");
                            txtRes.setText("synchronization ok");
                            // RESULT_OK only when the file was written and every insertion step
                            // completed; any failure gives RESULT_CANCELED.
                            Intent returnIntent = new Intent();
                            setResult(Activity.RESULT_OK, returnIntent);
                        } else {
                            Log.i(TAG, "synchronization NON ok");
                            txtRes.setText("synchronization failed");
                            Intent returnIntent = new Intent();
                            setResult(Activity.RESULT_CANCELED, returnIntent);
                        }
                        // et basta !!!!!!!!!!
                        finish();
                    } // fin onResponse
                },
                // error listener
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors, timeouts and HTTP error statuses all end here with
                        // RESULT_CANCELED, and nothing is written.
                        Log.i(TAG, "synchronization didn't work!");
                        txtRes.setText("synchronization didn't work!");
                        progressDialog.dismiss();
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_CANCELED, returnIntent);
                        finish();
                    } //fin onErrorResponse(
                });
        vQueue.add(sr);
    }

    /**
     * Writes the downloaded text to the unit's reference file, replacing any earlier copy, then
     * parses that file and stores its content through the handler; returns false on a write
     * failure or on any throwable from parsing or insertion, and true otherwise.
     */
    private boolean sauveEtParseNewRef(String refAsString) {

        Log.i(TAG, "Sauvegarde et parsing nouveau fichier referentiels : " + RootParams.getNameOfSavedUnitRefFile(logUnit.getCode()));
        // The existence check just below must come before the write, because writing creates the
        // file; a unit with no saved file yet counts as new and is passed that way to addUnite.
        File fileRef = new File(RootParams.getNameOfSavedUnitRefFile(logUnit.getCode()));

        // test si nouvelle unite
        boolean newUnit = !fileRef.isFile();
        Log.i(TAG, " nouvelle unité ? : " + newUnit);

        try {
            // Opened with the platform default charset, truncating the file; the finally block
            // closes the writer even when write fails, and a trailing newline is added to the
            // body.
            Writer bw =   new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileRef)));
            try {
                bw.write(refAsString + "\n");
            } finally {
                bw.close();
            }

            // Parsing reads the file just written rather than the response string, so the stored
            // copy and the inserted data come from the same text.
            XmlReferentiel2Web handler = new XmlReferentiel2Web();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace awareness on, the handler callbacks receive the namespace URI and
            // local name of each element.
            factory.setNamespaceAware(true);
            try {
                SAXParser saxParser = factory.newSAXParser();
                saxParser.parse(fileRef, handler);
                // Insertions start only after the whole document has been parsed into the handler,
                // and the add calls below run in this fixed order.
                handler.addUnite(newUnit);
                // si l'unité est connue(de cyberchiche), insertion des "personnels" pour les filtres de sélection
                if(MainActivity.unitCour.isExisteCyber()) {
                    // Personnel records are inserted only when MainActivity's current unit is
                    // flagged by isExisteCyber; the other add calls run in every case.
                    Log.i(TAG, "########### Unité connue " + MainActivity.unitCour.getCode() + " : enreg Personnels ########### ");
                    handler.addPersonnel();
                } else {
                    Log.i(TAG, "########### Unité inconnue " + MainActivity.unitCour.getCode() + " ###########");
                }
                handler.addTypePrelevement();
                handler.addTypeMatiere();
                // en fonction de l'unité courante, on enregistre les plateformes qui lui sont liées
                handler.addPlateforme();
                // Ajout configuration des carottiers
                handler.addConfigCarottier();
                // enregistrement des types d'environnement
                handler.addTypeEnvironnement();
                // enregistrement du schéma des carottes
                handler.addCarotte();
            } catch (Throwable t) {
                // Catching Throwable turns parser errors and any runtime failure in the add calls
                // into a false result.
                t.printStackTrace();
                Log.i(TAG, "erreur parsing " + fileRef.getAbsolutePath());
                return false;
            }
        } catch(IOException ioex) {
            // Covers failures to open, write or close the file; parsing is not attempted in that
            // case.
            Log.i(TAG, "I/O exception sur " + fileRef.getAbsolutePath());
            ioex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");

    }

    @Override
    protected void onStop() {
        // Restores the orientation saved in onCreate; this runs on every stop, including when the
        // activity finishes.
        this.setRequestedOrientation(orientation);
        super.onStop();
        Log.i(TAG, "onStop");
    }

    ///////////// dialog donc interaction avec l'utilisateur //////////
    private void buildAlertMessageNoNet() {

        // Keys read by MyAlertDialogFragment; ARG_CODE 1 tells onYes and onNo that the answer
        // comes from the no-network dialog.
        Bundle b = new Bundle();
        b.putString("ARG_TITRE", "");
        b.putString("ARG_MSG", "Network unavailable, do you activate it ?");
        b.putString("ARG_MSG_YES", "Yes");
        b.putString("ARG_MSG_NO", "No");
        b.putString("ARG_MSG_NEUTRE", "");
        b.putInt("ARG_CODE", 1);

        DialogFragment dialog = new MyAlertDialogFragment();
        dialog.setArguments(b);
        dialog.show(getFragmentManager(), TAG);
    }

    private void buildAlertMessageJustMobile() {

        Bundle b = new Bundle();
        b.putString("ARG_TITRE", "");
        b.putString("ARG_MSG", "Only Mobile Network available, continue ?");
        b.putString("ARG_MSG_YES", "Continue");
        b.putString("ARG_MSG_NO", "Cancel");
        b.putString("ARG_MSG_NEUTRE", "");
        // Code 2 marks the mobile-data dialog; onYes handles it in its default branch and starts
        // the download.
        b.putInt("ARG_CODE", 2);

        DialogFragment dialog = new MyAlertDialogFragment();
        dialog.setArguments(b);
        dialog.show(getFragmentManager(), TAG);
    }

    /**
     * Callback du click du bouton YES de la dialog de demande
     * de choix de connexion réseau (ou pas)
     * @param code
     */
    @Override
    public void onYes(int code) {
        // Code 1 (no network) opens the Wi-Fi settings and closes with RESULT_CANCELED, leaving
        // the caller to start synchronisation again; any other code starts the download.
        switch(code) {
            case 1 :
                // d'abord aller dans les paramètres puis fermer cette dialog
                // et retourner dans onResume ?
                // ne trouve pas de solution, donc je lave mes mains et retourne à MainActivity
                // pour que l'utilisateur entre dans les settings, et éventuellemet qu'il recommence
                // le cycle "synchro" si ouvertures du wifi !
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                break;
            default :
                // bouton continue, alors start de la synchro
                startGetFichierRefentiel();
                break;
        }

    }

    @Override
    public void onNo(int code) {
        // The No button of either dialog closes with RESULT_CANCELED and no download; for code 1 a
        // message is set just before finishing.
        switch(code) {
            case 1 :
                // Close the dialog and read the old parameters
                txtRes.setText("Close connection and read old parameters. Please wait a few seconds...");
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                break;
            default :
                // Close the dialog, nothing to do
                returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                break;
        }

    }
    /**
     * Both dialogs set an empty neutral label, and this callback does nothing.
     */
    @Override
    public void onNeutral(int code) {
    // not used
    }
}
