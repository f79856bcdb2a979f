/*
 * Uploads the current mission to the server in one multipart POST. onCreate checks the active
 * network: it starts at once on Wi-Fi or any other non-mobile network, asks first on mobile data,
 * and offers the Wi-Fi settings when there is no connection. The EnvoiMultipart task exports the
 * mission to files in the background, then postMultipart streams them. onPostExecute sets
 * RESULT_OK with STATUS "OK" only when the server accepted the upload, otherwise RESULT_CANCELED,
 * and finishes in both cases. The screen orientation is locked in onCreate and restored in onStop,
 * so a rotation cannot recreate the activity while the task runs.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.MyAlertDialogFragment;

/**
 * <p>Envoi de la mission courante au serveur (même serveur que le référentiel)</p>
 *
 * <p>Export XML de la mission (GereXMLExportMission_2024_09_08) puis un seul POST multipart/form-data :
 * unite (code unité), xml (le fichier XML), puis une partie file par fichier associé.
 * Le serveur répond 200 + "OK" si accepté, sinon 4xx + "ERROR : raison".</p>
 */
public class PostSyncMultipartActivity extends Activity implements MyAlertDialogFragment.onYesNoNeutralListener {

    private static final String TAG = "PostSyncMultipart";
    /**
     * Built once, when the class loads, by replacing "ref.php" with "upload.php" in the reference
     * URL; if urlRef holds no "ref.php", the upload goes to urlRef itself.
     */
    private static final String urlUpload = PreSyncActivity.urlRef.replace("ref.php", "upload.php");
    /**
     * Multipart lines end with CR LF; its length of 2 is added to the byte total because both
     * characters are one byte each in UTF-8.
     */
    private static final String CRLF = "\r\n";
    private ProgressDialog progressDialog;
    private TextView txtRes;
    private int orientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The requested orientation is saved before locking, so that onStop can give it back.
        orientation = this.getRequestedOrientation();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_pre_synchro);
        // Positions and sizes the window in pixels so it shows as a small box near the top left.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.x = -20;  //left position of dialog
        p.height = 100;
        p.width = 550;
        p.y = -10;  //top position of dialog
        getWindow().setAttributes(p);

        txtRes = findViewById(R.id.txtPreSync);

        //Gestion du réseau : wifi, mobile, ou rien !
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no network at all, which leads to the dialog offering the Wi-Fi
        // settings.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null) { // connected to the internet
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // wifi connecté
                Log.i(TAG, "Wifi connected");
                startEnvoiMission();

            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // connecté par une mobile
                Log.i(TAG, "Mobile connected");
                // On mobile data the upload waits for the answer: "Continue" reaches onYes with
                // code 2, "Cancel" reaches onNo.
                buildAlertMessageJustMobile();
            } else {
                // autre réseau connecté (ethernet, vpn...)
                Log.i(TAG, "Other network connected");
                startEnvoiMission();
            }
        } else {
            // not connected to the internet
            Log.i(TAG, "No network connection !");
            buildAlertMessageNoNet();
        }
    }

    /**
     * Démarrage de l'envoi : export XML puis POST multipart, en arrière-plan
     */
    private void startEnvoiMission() {
        // Stays shown until onPostExecute dismisses it, on success or failure alike.
        progressDialog = new ProgressDialog(PostSyncMultipartActivity.this);
        progressDialog.setMessage("Unit " + MainActivity.unitCour.getCode() + " : upload of mission... Please wait...");
        progressDialog.show();
        Log.i(TAG, "startEnvoiMission, url = " + urlUpload);
        EnvoiMultipart task = new EnvoiMultipart(this);
        task.execute();
    }

    /**
     * Export de la mission et envoi, en arrière-plan
     */
    private class EnvoiMultipart extends AsyncTask<Void, Void, String> {
        private Context context;

        public EnvoiMultipart(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... parms) {
            Log.i(TAG, "EnvoiMultipart doInBackground");
            // Index 0 is the mission XML and the later entries are the associated files; null
            // means the export failed, and nothing is sent.
            String[] fichiers = GereXMLExportMission_2024_09_08.exportMissionXML(context);
            if (fichiers == null) {
                return "ERROR : XML export of mission failed";
            }
            return postMultipart(fichiers);
        }

        @Override
        protected void onPostExecute(String output) {
            Log.i(TAG, "EnvoiMultipart onPostExecute : " + output);
            progressDialog.dismiss();
            // postMultipart returns exactly "OK" only for an accepted upload; any other string is
            // an error message shown to the user.
            if ("OK".equals(output)) {
                txtRes.setText("upload ok");
                Intent returnIntent = new Intent();
                returnIntent.putExtra("STATUS", "OK");
                setResult(Activity.RESULT_OK, returnIntent);
            } else {
                txtRes.setText("upload failed : " + output);
                Toast.makeText(PostSyncMultipartActivity.this, "Upload failed : " + output, Toast.LENGTH_LONG).show();
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
            }
            // et basta !!!!!!!!!!
            finish();
        }
    }

    /**
     * Envoi multipart/form-data : unite, xml (fichiers[0]), puis un "file" par fichier associé
     * @param fichiers 0 = fichier xml, puis tous les fichiers associés
     * @return "OK" si accepté par le serveur, sinon le message d'erreur
     */
    private String postMultipart(String[] fichiers) {
        // The boundary separates the parts and must not appear inside any of them; the current
        // time makes it differ between uploads.
        String boundary = "----RMmobile" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            // entêtes des parties calculés d'abord, pour connaître la longueur totale
            byte[] partUnite = ("--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"unite\"" + CRLF
                    + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
                    + MainActivity.unitCour.getCode() + CRLF).getBytes("UTF-8");
            // Every part header is built before connecting, because fixed-length streaming needs
            // the exact total byte count before the first byte is written.
            byte[][] entetes = new byte[fichiers.length][];
            long longueur = partUnite.length;
            for (int i = 0; i < fichiers.length; i++) {
                File f = new File(fichiers[i]);
                entetes[i] = ("--" + boundary + CRLF
                        + "Content-Disposition: form-data; name=\"" + (i == 0 ? "xml" : "file") + "\"; filename=\"" + f.getName() + "\"" + CRLF
                        + "Content-Type: " + (i == 0 ? "text/xml; charset=UTF-8" : "application/octet-stream") + CRLF + CRLF).getBytes("UTF-8");
                // Each file adds its header, its size on disk and the closing CRLF; for example a
                // 150-byte header and a 1000-byte file add 1152 bytes.
                longueur += entetes[i].length + f.length() + CRLF.length();
            }
            byte[] fin = ("--" + boundary + "--" + CRLF).getBytes("UTF-8");
            longueur += fin.length;

            conn = (HttpURLConnection) new URL(urlUpload).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The server splits the body on this boundary, so it must be the same string used in
            // every part header and in the closing line.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // pas de mise en mémoire des vidéos : longueur fixe
            conn.setFixedLengthStreamingMode(longueur);

            // From here the bytes written must add up to exactly longueur; HttpURLConnection
            // throws an IOException when the count differs, and the catch below turns it into an
            // error string.
            OutputStream out = conn.getOutputStream();
            out.write(partUnite);
            byte[] buf = new byte[8192];
            for (int i = 0; i < fichiers.length; i++) {
                Log.i(TAG, "envoi " + fichiers[i]);
                out.write(entetes[i]);
                // Files are copied in 8 KB chunks, so a large video is never held in memory, and
                // each stream is closed in the finally block even when a write fails.
                InputStream in = new FileInputStream(fichiers[i]);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                // This CRLF ends the file content before the next boundary line and matches the
                // CRLF.length() counted for each file.
                out.write(CRLF.getBytes("UTF-8"));
            }
            // The closing boundary carries a trailing "--" to mark the end of the body.
            out.write(fin);
            out.close();

            // réponse : 200 + OK, sinon 4xx + ERROR : raison
            int code = conn.getResponseCode();
            // For a status of 400 or more the body is read from the error stream, which may be
            // null; the reply then stays empty.
            InputStream rep = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (rep != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(rep, "UTF-8"));
                String ligne;
                while ((ligne = br.readLine()) != null) {
                    sb.append(ligne).append("\n");
                }
                br.close();
            }
            // The read loop adds a newline after each line, so the reply is trimmed before it is
            // compared with "OK".
            String reponse = sb.toString().trim();
            Log.i(TAG, "réponse serveur " + code + " : " + reponse);
            // Both conditions are needed: a 200 reply whose body reads "ERROR : reason" returns
            // that message, not "OK".
            if (code == HttpURLConnection.HTTP_OK && reponse.equals("OK")) {
                return "OK";
            }
            // An empty reply is replaced by the status code; for example a 500 with no body gives
            // "ERROR : HTTP 500".
            return reponse.isEmpty() ? "ERROR : HTTP " + code : reponse;
        } catch (IOException ioex) {
            Log.i(TAG, "I/O exception upload " + urlUpload);
            ioex.printStackTrace();
            return "ERROR : " + ioex.getMessage();
        } finally {
            if (conn != null) {
                // The connection is released on every path, whether the upload succeeded, failed
                // or threw.
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onStop() {
        // Gives back the orientation saved in onCreate once the activity is no longer visible.
        this.setRequestedOrientation(orientation);
        super.onStop();
        Log.i(TAG, "onStop");
    }

    ///////////// dialog donc interaction avec l'utilisateur //////////
    private void buildAlertMessageNoNet() {

        Bundle b = new Bundle();
        b.putString("ARG_TITRE", "");
        b.putString("ARG_MSG", "Network unavailable, do you activate it ?");
        b.putString("ARG_MSG_YES", "Yes");
        b.putString("ARG_MSG_NO", "No");
        b.putString("ARG_MSG_NEUTRE", "");
        // Code 1 tells onYes that this is the no-network dialog; the YES button then opens the
        // Wi-Fi settings.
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
        // Code 2 marks the mobile-data dialog; any code other than 1 makes onYes start the upload.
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
        // Code 1 opens the Wi-Fi settings and ends this activity as cancelled, so the upload has
        // to be started again from MainActivity once the network is on.
        switch(code) {
            case 1 :
                // l'utilisateur active le réseau puis recommence l'envoi depuis MainActivity
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                break;
            default :
                // bouton continue, alors start de l'envoi
                startEnvoiMission();
                break;
        }
    }

    @Override
    public void onNo(int code) {
        // Close the dialog, mission not uploaded
        txtRes.setText("Mission not uploaded");
        // Used for NO in both dialogs: nothing is sent, and the caller gets RESULT_CANCELED with
        // no STATUS extra.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    public void onNeutral(int code) {
    // not used
    }
}
