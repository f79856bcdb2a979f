/*
 * Checks connectivity when the window opens, then fetches an md5 string through the shared Volley
 * queue. onCreate locks the orientation and chooses the path from the active network. The
 * confirmation dialogs report back to onYes and onNo with the code stored in their bundle, and
 * these either start the fetch or finish cancelled. startGetMD5 shows a progress dialog that each
 * Volley callback dismisses before finishing, and onStop puts back the orientation saved in
 * onCreate.
 */
package org.talrilio.rmmobile.rmission1.synchro;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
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

import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.MyAlertDialogFragment;

/**
 * Small window that fetches an md5 with Volley. It finishes with RESULT_OK on both success and
 * failure of the fetch, and with RESULT_CANCELED when the network dialog is declined. The outcome
 * shows only in txtRes and the log.
 */
public class GetMD5Activity extends Activity implements MyAlertDialogFragment.onYesNoNeutralListener {
    private static final String TAG = "GetMD5Activity";
    private TextView txtRes;
    private RequestQueue vQueue;
    /**
     * Orientation requested before onCreate locked it, restored in onStop.
     */
    private int orientation;
    private ProgressDialog progressDialog;
    /**
     * Address that startGetMD5 passes to the request.
     */
    private String urlmd5Talrilio = "null";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientation = getRequestedOrientation();
        // The orientation stays locked from here until onStop.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_download_md5);

        // Shrinks the window to 550 by 100 pixels and offsets it by -20 in x and -10 in y, so it
        // shows as a small box.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = -20;
        params.height = 100;
        params.width = 550;
        params.y = -10;

        this.getWindow().setAttributes(params);

        txtRes = (TextView) findViewById(R.id.txtGetMD5);

        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);


        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Wi-Fi starts the fetch at once. Mobile data asks for confirmation (code 2), and no
        // network asks to activate it (code 1). Any other network type starts the fetch too.
        if(activeNetwork != null) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                Log.i(TAG, "Wifi connected");
                // OK, on a le Wifi acces
                startGetMD5();
            }
            else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                Log.i(TAG, "Mobile connected");
                buildAlertMessageJustMobile();
            }
            else {
                Log.i(TAG, "Other network connected");
                startGetMD5();
            }
        }
        else { // Pas de réseau , on affiche confirmation d'activation
            Log.i(TAG, "No network connection !");
            buildAlertMessageNoNet();
        }



    }
    // Acces a l'URL
    private void startGetMD5() {
        // The dialog must exist before the request is queued, because both callbacks dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Getting md5... Please wait...");
        progressDialog.show();

        // On crée un RequestQueue
        vQueue = VolleyQsingleton.getInstance(this.getApplicationContext()).getRequestQueue();

        // On va recuperer le MD5 sur le Talrilio
        getURL(urlmd5Talrilio);
    }

    private void getURL(String url) {

        // Volley delivers both callbacks on the main thread, so they can touch txtRes and the
        // dialog directly. Each one then calls finish, so the text it sets is not kept on screen.
        MyStringRequest sr = new MyStringRequest(Request.Method.GET,
                url, "utf-8",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "Getting md5 ok : " + response);
                        txtRes.setText("Getting md5 : " + response);
                        progressDialog.dismiss();
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK,returnIntent);
                        finish();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(TAG, "Getting md5 failed");
                        txtRes.setText("Getting md5 failed");
                        progressDialog.dismiss();
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK,returnIntent);
                        finish();
                    }
                }
        );

        vQueue.add(sr);
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }
    @Override
    protected void onStop() {
        // Restoring the saved value before super.onStop hands the caller back its own orientation
        // setting.
        setRequestedOrientation(orientation);
        super.onStop();
        Log.i(TAG, "onStop");
    }

    private void buildAlertMessageNoNet() {

        Bundle b = new Bundle();
        b.putString("ARG_TITRE", "");
        b.putString("ARG_MSG", "Network unavailable, do you activate it ?");
        b.putString("ARG_MSG_YES", "Yes");
        b.putString("ARG_MSG_NO", "No");
        b.putString("ARG_MSG_NEUTRE", "");
        // Code 1 makes onYes open the Wi-Fi settings instead of fetching.
        b.putInt("ARG_CODE", 1);

        DialogFragment dialog = new MyAlertDialogFragment();
        dialog.setArguments(b);
        dialog.show(getFragmentManager(),TAG);
    }

    private void buildAlertMessageJustMobile() {

        Bundle b = new Bundle();
        b.putString("ARG_TITRE", "");
        b.putString("ARG_MSG", "Only Mobile Network available, continue ?");
        b.putString("ARG_MSG_YES", "Continue");
        b.putString("ARG_MSG_NO", "Cancel");
        b.putString("ARG_MSG_NEUTRE", "");
        // Code 2 makes onYes start the fetch over mobile data.
        b.putInt("ARG_CODE", 2);

        DialogFragment dialog = new MyAlertDialogFragment();
        dialog.setArguments(b);
        dialog.show(getFragmentManager(), TAG);
    }

    @Override
    public void onYes(int code) {
        // Only code 1 leads to the settings screen; every other code, including 2, starts the
        // fetch.
        if (code == 1) {
            // l'utilisateur active le réseau puis recommence depuis l'appelant
            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else {
            // bouton continue, alors start de la recuperation
            startGetMD5();
        }
    }

    @Override
    public void onNo(int code) {
        // Close the dialog, md5 not fetched
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onNeutral(int code) {
    // not used
    }
}
