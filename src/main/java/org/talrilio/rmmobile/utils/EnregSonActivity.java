/*
 * Records audio from the microphone into a timestamped file for one sample and returns that file's
 * path to the caller. A single button switches between start and stop according to its label, and
 * the first start may go through a runtime permission request whose result starts the recording.
 * Stopping by the button, onStop or onDestroy releases the recorder and finishes with RESULT_OK
 * and a "FILENAME" extra, or with RESULT_CANCELED when the stop failed. The recorder field is the
 * shared state: null means nothing is recording, so repeated stop calls do nothing.
 */
package org.talrilio.rmmobile.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;

import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmv1.R;

/**
 * Enregistrement de son via le micro du dispositif
 * et enregistrement du fichier sur le stockage du dispositif pour y accéder rapidement ...
 *
 */
public class EnregSonActivity extends Activity {

    /**
     * Intent extra key for the sample name, which becomes the file name prefix; the caller must
     * pass extras.
     */
    public static String ARG_PRELEV_NOM = "ARG_PRELEV_NOM";

    private String prelevement;

    private static final String TAG = "EnregSonAct";
    private MediaRecorder recorder = null;

    /**
     * Parallel to file_exts, both indexed by currentFormat; index 0 gives MPEG-4 with ".mp4".
     */
    private int[] output_formats = { MediaRecorder.OutputFormat.MPEG_4,
            MediaRecorder.OutputFormat.THREE_GPP };

    private String file_exts[] = {".mp4", ".3gp"};
    private int currentFormat = 0;
    private String fileCour = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enreg_son);

        Bundle b = getIntent().getExtras();
        prelevement = b.getString(ARG_PRELEV_NOM);

        final ProgressBar progbar = (ProgressBar) findViewById(R.id.progBarEnregSon);
        final Button btnRec = (Button) findViewById(R.id.btnEnregSonStart);

        btnRec.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label decides the action: a label starting with "Start" begins a recording
                // and any other label stops it, so the labels set here and in abandonRecording
                // keep this rule working.
                if (btnRec.getText().toString().startsWith("Start")) {
                    Log.i(TAG, "Start Recording");
                    btnRec.setText("Stop Recording");

                    progbar.setVisibility(View.VISIBLE);

                    // Without RECORD_AUDIO the permission is requested with code 10, and
                    // startRecording waits for onRequestPermissionsResult; the label already reads
                    // stop by then.
                    if(ActivityCompat.checkSelfPermission(EnregSonActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "CheckSelfPermission recording");
                        // récupère la liste des permissions à demander
                        String mPermissionList[] = new String[1];
                        mPermissionList[0] = Manifest.permission.RECORD_AUDIO;
                        ActivityCompat.requestPermissions(EnregSonActivity.this, mPermissionList, 10);

                    } else {
                        startRecording();
                    }
                } else {

                    Log.i(TAG, "stop Recording");
                    btnRec.setText("Start Recording Voice");

                    progbar.setVisibility(View.GONE);

                    stopRecording();
                }
            }
        });

        Button btnQuit = (Button) findViewById(R.id.btnEnregSonQuit);
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    // receives the result of permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult Recording");
        // Only request code 10 is handled; a refusal, or an empty result array as when the request
        // is interrupted, closes the activity.
        if(requestCode == 10) {
            // permission refusée (ou demande interrompue) : on quitte
            if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            } else {
                startRecording();
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String getFilename() {
        // Current time, used for both the day folder and the file time stamp.
        Calendrier cal = new Calendrier();

        String dir = MainActivity.soundDir + cal.toString("yyyyMMdd") + "/" ;
        // "mkdirs" renvoie false aussi si le repertoire existe deja,
        // donc le resultat ne garantit rien !!!
        File newdir = new File(dir);
        newdir.mkdirs();
        // Example: sample "P1" gives soundDir + yyyyMMdd + "/P1-" + yyyyMMdd-HHmmss + ".mp4",
        // returned as an absolute path.
        String file = dir + prelevement + "-" + cal.toString("yyyyMMdd-HHmmss") +
                file_exts[currentFormat];
        File newfile = new File(file);
        Log.i(TAG, "filename = " + newfile.getAbsolutePath());
        return newfile.getAbsolutePath();

    }

    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            // Errors are only logged; the recording state and the UI stay as they are.
            Log.i(TAG, "Error: " + what + ", " + extra);
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Log.i(TAG, "Warning: " + what + ", " + extra);
        }
    };

    // Start/Stop
    private void startRecording() {
        // The path is set before recording starts so that stopRecording can return it or delete
        // it.
        fileCour = getFilename();

        recorder = new MediaRecorder();
        recorder.reset();
        // MediaRecorder needs this order: source, then output format, then encoder and output
        // file, then prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(output_formats[currentFormat]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(fileCour);
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);

        // prepare can throw IOException and start can throw IllegalStateException; both paths
        // release the recorder and reset the button.
        try {
            recorder.prepare();
            recorder.start();
        } catch (RuntimeException e) {
            abandonRecording(e);
        } catch (IOException e) {
            abandonRecording(e);
        }
    }

    /**
     * Leaves recorder null, so a later stop call does nothing and sets no result.
     */
    private void abandonRecording(Exception e) {
        e.printStackTrace();
        recorder.reset();
        recorder.release();
        recorder = null;
        ((Button) findViewById(R.id.btnEnregSonStart)).setText("Start Recording Voice");
        findViewById(R.id.progBarEnregSon).setVisibility(View.GONE);
    }

    private void stopRecording() {
        // Null when nothing is recording or after a failed start; in that case the activity stays
        // open.
        if (recorder != null) {

            try {
                // stop throws a RuntimeException when no valid data was recorded, for instance
                // right after start; the partial file is then deleted and the result becomes
                // RESULT_CANCELED.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.i(TAG, "stop failed: " + e.getMessage());
                if (fileCour != null) {
                    new File(fileCour).delete();
                }
                fileCour = null;
            }
            recorder.reset();
            recorder.release();

            recorder = null;
            if (fileCour != null) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("FILENAME", fileCour);
                setResult(Activity.RESULT_OK, returnIntent);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause !");
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop !");
        // Leaving the screen ends the recording and finishes the activity with its result;
        // onDestroy calls stopRecording again, which does nothing once recorder is null.
        stopRecording();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy !");
        stopRecording();
        super.onDestroy();
    }

}
