/*
 * Dialog for entering or editing one pilot core taken from the static list
 * MainActivity.lRunsPilotesCour at the index passed in the arguments. Tool choice, coordinates
 * label and the three length fields are initialised from that core. Each text watcher and the
 * spinner callback write their value into the core as soon as it changes, so values are already
 * stored before Save. Save only validates and fills default depths. Delete, failure, save and
 * cancel all end by calling the host activity's listener with the button id and idxCar, then
 * dismissing. Media results from MainActivity are attached to the same core through
 * onActivityResult.
 */
package org.talrilio.rmmobile.rmission1.carottelongue;

import android.app.Activity;
import org.talrilio.rmmobile.data.shared.RootParams;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.shared.ConfigCarottierUsage;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.MainMenuActionAideActivity;
import org.talrilio.rmmobile.rmission1.gps.EditCoordonneesFragment;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.MultiSpinner;

/**
 * Pour la saisie d'un carotte pilote
 *
 */
public class EditPiloteFragment extends DialogFragment implements MultiSpinner.MultiSpinnerListener {


    // Pour debug
    private static final String TAG = "CLEditPiloteFrag";

    /**
     * Single-choice spinner listing the tool configurations. Its selections arrive in
     * onItemsSelected because this dialog is passed as the listener.
     */
    private MultiSpinner multiSpinCarottier;
    /**
     * Read from the arguments; used in the title and in the descriptions of attached photos,
     * videos and audio.
     */
    private String carNom;

    // Position de la carotte dans la liste des carottes pilotes, et position de la colonne
    // d'appartenance
    private int idxCar=-1;
    /**
     * Column index read from the arguments and only forwarded to the coordinates dialog. idxCar
     * above starts at -1 and is reset to -1 when cancelling in edit mode, which is the value the
     * listener then receives.
     */
    private int colCar=-1;

    // Si c'est un nouveau pilote ou un pilote préexistant
    private boolean canDelete=false;
    // Si c'est un tube refusé
    private boolean isAborted=false;

    // Mode édition
    private boolean modeEdit=true;

    // instance de la carotte courante
    private Carotte carCour=null;



    // Clés pour les arguments disponibles
    public static final String ARG_IDX_CAR = "ARG_IDX_CAR";
    /**
     * ARG_IDX_CAR and ARG_COL_CAR are also reused as keys in the bundle handed to
     * EditCoordonneesFragment.
     */
    public static final String ARG_COL_CAR = "ARG_COL_CAR";
    public static final String ARG_NOM = "ARG_NOM_PRELEV";
    public static final String ARG_CAN_DEL = "ARG_CAN_DEL";
    public static final String ARG_MOD_EDT = "ARG_MOD_EDT";
    public static final String ARG_IS_ABORT = "ARG_IS_ABORT";

    // Pour reprendre les champs lorsqu'on reviendra de la saisie des coordonnées
    public TextView txtCoords;

    /**
     * The hosting activity, cast in onAttach. Every button result goes through it via
     * onButtonPressed.
     */
    private OnCarotteLongueEditPiloteFragmentInteractionListener mListener;

    /**
     * Set in onCreateView and cleared in onDestroyView when it still refers to this dialog.
     */
    public static EditPiloteFragment instance = null;


    public EditPiloteFragment() {
    }

    /**
     * Returns getUserVisibleHint() unchanged.
     */
    public boolean isUserVisible() {
        return getUserVisibleHint();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // The dialog cannot be cancelled by touching outside or by back; it closes only through
        // its own buttons. The back key is also consumed by the key listener set in onCreateView.
        setCancelable(false);	//gestion manuelle de l'annulation
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        Log.i(TAG, "onCreateView");

        // Le fragment
        View v = inflater.inflate(R.layout.fragment_edit_pilote_dialog, container, false);

        // Clavier virtuel masqué
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Pas de titre !
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Arguments reçus
        if (getArguments() != null)
        {
            // Arguments are required: without them carCour stays null and the later carCour calls
            // throw. A missing key makes getInt return 0, so the first core of the list would be
            // edited.
            idxCar = getArguments().getInt(ARG_IDX_CAR);
            colCar = getArguments().getInt(ARG_COL_CAR);
            // pour la suite
            carCour = MainActivity.lRunsPilotesCour.get(idxCar);
            // nom carotte
            carNom = getArguments().getString(ARG_NOM);
            ((TextView)v.findViewById(R.id.txtCLEditPiloteTitre)).setText("Core Pilot "+carNom);
            // mode edit ?
            canDelete = getArguments().getBoolean(ARG_CAN_DEL);
            // getBoolean returns false for a missing key, so once arguments exist, modeEdit's
            // default of true is overwritten unless ARG_MOD_EDT is passed as true.
            modeEdit = getArguments().getBoolean(ARG_MOD_EDT);
            isAborted = getArguments().getBoolean(ARG_IS_ABORT);
        }

        // Récupération instance courante
        instance = this;


        // Position sur l'écran
        Window window = this.getDialog().getWindow();
        // With TOP|LEFT gravity, wl.x and wl.y are offsets in pixels from the top-left corner of
        // the screen.
        window.setGravity(Gravity.TOP|Gravity.LEFT);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 120;
        wl.y = 70;
        window.setAttributes(wl);



        // Current tool configuration name, used as the spinner's preselection. When it equals
        // "Choose..." (case ignored), the spinner is drawn red to flag the missing choice.
        String[] temp = {carCour.getCarottier().getNomConfig()};


        // La liste déroulante du type de carottier
        multiSpinCarottier = (MultiSpinner) v.findViewById(R.id.mspinCLEditPiloteTool);
        multiSpinCarottier.setChoixUnique();
        if(temp[0].equalsIgnoreCase("Choose..."))
            multiSpinCarottier.setBackgroundResource(R.drawable.spinner_color_rouge);

        // pas de mise en forme particulière...

        List<String> lconfig=new ArrayList<>();

        // d'abord ceux qui sont d'office montrés
        lconfig.add(MainActivity.lConfigCarottier.getConfigCarottiers().get(0).getNomConfig());
        // Entry 0 is always listed first; the others are kept only when their usage includes
        // PILOTE. Example: configs [A, B (PILOTE), C (other)] give [A, B].
        for(int i=1;i<MainActivity.lConfigCarottier.getConfigCarottiers().size();i++)
        {
            if(MainActivity.lConfigCarottier.getConfigCarottiers().get(i).getlUsedAs().contains(ConfigCarottierUsage.PILOTE))
                lconfig.add(MainActivity.lConfigCarottier.getConfigCarottiers().get(i).getNomConfig());
        }

        // si aucun config spécifique, alors ajout des autres
        if(lconfig.size()==1)
        {
            // When no configuration is marked PILOTE the list still holds only entry 0, so every
            // configuration is appended. Example: [A, B, C] with no PILOTE usage gives [A, B, C].
            for(int i=1;i<MainActivity.lConfigCarottier.getConfigCarottiers().size();i++)
            {
                lconfig.add(MainActivity.lConfigCarottier.getConfigCarottiers().get(i).getNomConfig());
            }

        }


        // Passing this dialog as listener routes the user's choice to onItemsSelected, which
        // updates the core's tool and diameter.
        multiSpinCarottier.setItems(lconfig, temp[0], EditPiloteFragment.this);


        // La saisie de coordonnées
        txtCoords = (TextView) v.findViewById(R.id.txtCLEditPiloteCoords);
        // Opens the coordinates dialog preloaded with the core's name, position, precision and
        // acquisition date. carCour.getGeoloc() must be non-null here and in the label switch
        // below. txtCoords is public so the label can be refreshed once coordinates are entered.
        txtCoords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putInt(ARG_IDX_CAR, idxCar);
                b.putInt(ARG_COL_CAR, colCar);
                b.putString("ARG_CAROTTE", carCour.getNomCarotte());
                b.putDouble("ARG_LAT", carCour.getGeoloc().getLatitude());
                b.putDouble("ARG_LON", carCour.getGeoloc().getLongitude());
                b.putDouble("ARG_ALT", carCour.getGeoloc().getAltitude());
                b.putDouble("ARG_ACC", carCour.getGeoloc().getPrecision());
                b.putSerializable("ARG_CAL", carCour.getGeoloc().getDateAcq());
                DialogFragment newFragment = new EditCoordonneesFragment();
                newFragment.setArguments(b);
                newFragment.show(getFragmentManager(), "clEditPilotCoords");

            }
        });

        // Mise à jour label
        switch(carCour.getGeoloc().getContourType())
        {
            // A GPS point shows its acquisition time as HH:mm, and an undefined position gets the
            // mandatory-field colour. Other contour types keep the label text from the layout.
            case POINT:
                txtCoords.setText("Entered manually");
                break;
            case POINT_GPS:
                txtCoords.setText("Acq "+carCour.getGeoloc().getDateAcq().toString("HH:mm"));
                break;
            case UNDEF:
                txtCoords.setText("Not acq");
                txtCoords.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());
                break;
        }


        //********** Gestion du shéma cliquable ************************************************
        TextView txt = (TextView) v.findViewById(R.id.txtCLEditPiloteTop2Wire);
        // Both schema labels open MainMenuActionAideActivity with a key naming the help image to
        // display.
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MainMenuActionAideActivity.class);
                Bundle b = new Bundle();
                b.putString(MainMenuActionAideActivity.IMAGE_AIDE, "TOP2WIRE");
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        txt = (TextView) v.findViewById(R.id.txtCLEditPiloteCap2Cap);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MainMenuActionAideActivity.class);
                Bundle b = new Bundle();
                b.putString(MainMenuActionAideActivity.IMAGE_AIDE, "CAP2CAP");
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        //********** Gestion des valeurs de mesures *******************************************

        // Longueur haut-haut foreuse
        final EditText edtLTopSedi2Thread = (EditText) v.findViewById(R.id.txtCLEditPiloteLTopSedi2Thread);

        // Rapport d'état ?
        if(carCour.getCarLTopSedi2Thread()>RootParams.VAL_NUL)
            edtLTopSedi2Thread.setText(String.format("%.1f",carCour.getCarLTopSedi2Thread()));
        else
            edtLTopSedi2Thread.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());


        // The initial value is set before the watcher is added, so filling the field does not
        // write back into the core. Every later edit parses the text into the core and replaces
        // the mandatory highlight with getColonColor(1).
        edtLTopSedi2Thread.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {
            }
            @Override public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
            }
            @Override public void afterTextChanged(Editable e) {
                carCour.setCarLTopSedi2Thread(CarotteLongueActivity.parseFloat(e.toString()));
                edtLTopSedi2Thread.setBackgroundColor(CarotteLongueActivity.getColonColor(1));
            }
        });




        // Longueur du sédiment
        final EditText edtLSedi = (EditText) v.findViewById(R.id.txtCLEditPiloteLSedi);

        // Rapport d'état ?
        if(carCour.getCarLSedi()>RootParams.VAL_NUL)
            edtLSedi.setText(String.format("%.1f", carCour.getCarLSedi()));
        else
            edtLSedi.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());

        // Values at or below RootParams.VAL_NUL count as not entered. Such fields stay empty and
        // are highlighted as mandatory.
        edtLSedi.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {
            }
            @Override public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
            }
            @Override public void afterTextChanged(Editable e) {
                // The bottom depth follows the sediment length on every edit. Save therefore only
                // falls back to the liner length when the length parses to a value at or below
                // VAL_NUL.
                carCour.setCarLSedi(CarotteLongueActivity.parseFloat(e.toString()));
                carCour.setCarZBottomSedi(carCour.getCarLSedi());
                edtLSedi.setBackgroundColor(CarotteLongueActivity.getColonColor(1));
            }
        });




        // Longueur du cap à cap
        final EditText edtLFinal = (EditText) v.findViewById(R.id.txtCLEditPiloteLFinal);

        // Rapport d'état ?
        if(carCour.getCarLCap2Cap()>RootParams.VAL_NUL)
            edtLFinal.setText(String.format("%.1f",carCour.getCarLCap2Cap()));
        else
            edtLFinal.setBackgroundColor(CarotteLongueActivity.getChampsObligatoireColor());



        edtLFinal.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {
            }
            @Override public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
            }
            @Override public void afterTextChanged(Editable e) {
                // The cap-to-cap length is stored like the others but is not required by Save.
                carCour.setCarLCap2Cap(CarotteLongueActivity.parseFloat(e.toString()));
                edtLFinal.setBackgroundColor(CarotteLongueActivity.getColonColor(1));
            }
        });

        Button btn;

        // Bouton de suppression, seulement en mode edition
        btn = (Button) v.findViewById(R.id.btnCLEditPiloteDelete);
        // Delete is offered only for an existing core that is not aborted. The listener is called
        // before dismiss so the host still receives the current idxCar.
        if(canDelete && !isAborted)
        {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    onButtonPressed(R.id.btnCLEditPiloteDelete);
                    dismiss();
                }
            });
        }
        else
            btn.setVisibility(View.GONE);


        // Bouton d'échec
        View lay = v.findViewById(R.id.layoutCLEditPiloteEchec);
        // The whole failure layout is hidden, not only the button, under the same condition as
        // Delete.
        if(canDelete && !isAborted)
        {
            btn = (Button) v.findViewById(R.id.btnCLEditPiloteEchec);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    onButtonPressed(R.id.btnCLEditPiloteEchec);
                    dismiss();
                }
            });
        }
        else
            lay.setVisibility(View.GONE);



        // Le bouton de modification ou de création est le bouton de sauvegarde
        btn = (Button) v.findViewById(R.id.btnCLEditPiloteSave);
        // Checks are done in order and only the first missing value is reported; the dialog then
        // stays open. Example: top-to-wire 12.5 and sediment empty shows only the sediment toast.
        // On success the top depth is set to 0. The bottom depth, if still unset, takes the tool's
        // liner length, or 100 when there is no tool.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // controles éléments obligatoires
                if(carCour.getCarLTopSedi2Thread()<=RootParams.VAL_NUL)
                {
                    Toast.makeText(getActivity(), "Lenght of top sediment to wire must be entered", Toast.LENGTH_LONG).show();
                }
                else if(carCour.getCarLSedi()<=RootParams.VAL_NUL)
                {
                    Toast.makeText(getActivity(), "Lenght of sediment must be entered", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // valeurs mini et maxi
                    carCour.setCarZTopSedi(0.f);
                    if(carCour.getCarZBottomSedi()<=RootParams.VAL_NUL)
                    {
                        // Par défaut, la longueur du liner du carottier
                        if(carCour.getCarottier()!=null)
                            carCour.setCarZBottomSedi(carCour.getCarottier().getlLiner());
                        else
                            carCour.setCarZBottomSedi(100.f);
                    }


                    // quitter
                    onButtonPressed(R.id.btnCLEditPiloteSave);
                    dismiss();
                }

            }
        });

        // Le bouton d"annulation
        btn = (Button) v.findViewById(R.id.btnCLEditPiloteCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // In edit mode the host receives -1 instead of the index. Values already typed
                // remain written into the core, since the watchers stored them as they changed.
                if(modeEdit)
                    idxCar = -1;

                onButtonPressed(R.id.btnCLEditPiloteCancel);
                dismiss();
            }
        });


        // Le backbutton est ignoré
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        // setFocusableInTouchMode and requestFocus let the root view receive key events. Returning
        // true for KEYCODE_BACK consumes both its down and up events, while other keys return
        // false and keep their normal handling.
        v.setOnKeyListener( new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        } );

        return v;
    }


    /**
     * Events from other spinners are ignored. The selected name is looked up with
     * ConfigCarottier.valueOf, and the core's diameter is then copied from that configuration. The
     * spinner turns red again if "Choose..." is picked, otherwise green.
     */
    @Override
    public void onItemsSelected(int spinId, String items, int index, int col)
    {
        // Le spinner est concerné ?
        if(spinId==R.id.mspinCLEditPiloteTool)
        {
            // Mise à jour du champs
            Log.i(TAG, "choix carottier = "+items);

            // Réinitialisation !
            carCour.setCarottier(ConfigCarottier.valueOf(items));
            // diam associé
            carCour.setDiametre(carCour.getCarottier().getDiametre());

            // Mentionner le manque !!
            if(items.equalsIgnoreCase("Choose..."))
                multiSpinCarottier.setBackgroundResource(R.drawable.spinner_color_rouge);
            else
                multiSpinCarottier.setBackgroundResource(R.drawable.spinner_color_vert);
        }
    }

    /**
     * Request codes: REQUEST_TAKE_PHOTO, REQUEST_TAKE_VIDEO and REQUEST_ENREG_SON of MainActivity.
     * A photo or video is added only if its
     * shared path is set and the file exists, and the path is then cleared so the same file is not
     * added twice. Audio takes the file name from the result intent and does not check that the
     * file exists. All three use idxCar, so it must still be a valid index.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results other than RESULT_OK are ignored. For the audio case, data must be non-null
        // because the file name is read from its "FILENAME" extra.
        if (resultCode == Activity.RESULT_OK)
        {
            String fileCour;
            switch (requestCode) {
                case MainActivity.REQUEST_TAKE_PHOTO:
                    if(MainActivity.photoNameCour!=null && new File(MainActivity.photoNameCour).exists())
                    {
                        DescriptionFichier df = new DescriptionFichier(MainActivity.photoNameCour, MainActivity.photoNameCour, "Photo about "+carNom);
                        MainActivity.lRunsPilotesCour.get(idxCar).addPhoto(df);
                        MainActivity.photoNameCour = null;
                    }
                    break;
                case MainActivity.REQUEST_TAKE_VIDEO:
                    if(MainActivity.videoNameCour!=null && new File(MainActivity.videoNameCour).exists()) {
                        DescriptionFichier df = new DescriptionFichier(MainActivity.videoNameCour, MainActivity.videoNameCour, "Video about "+carNom);
                        MainActivity.lRunsPilotesCour.get(idxCar).addVideo(df);
                        MainActivity.videoNameCour = null;
                    }
                    break;
                case MainActivity.REQUEST_ENREG_SON:
                    // Pour le audio, on récupère le fichier
                    fileCour = data.getStringExtra("FILENAME");
                    DescriptionFichier df = new DescriptionFichier(fileCour, fileCour, "Audio about "+carNom);
                    MainActivity.lRunsPilotesCour.get(idxCar).addAudio(df);
                    break;
            }
        }
    }

    /**
     * Reports the choice together with the current idxCar. Nothing is sent when the dialog is
     * detached.
     */
    public void onButtonPressed(int choix) {
        Log.i(TAG, "onButtonPressed");

        if (mListener != null) {
            mListener.OnCLEditPiloteFragmentInteraction(choix, idxCar);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i(TAG, "onAttach, ativity = "+activity.getClass().getCanonicalName());

        // Throws when the activity does not implement the edit-pilot listener, so the dialog
        // cannot be shown from such a host.
        try {
            mListener = (OnCarotteLongueEditPiloteFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach !");
        // Cleared so that button presses after detach reach no activity.
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i(TAG, "onStop !");
    }

    @Override
    public void onDestroyView() {
        // A newer dialog may have set instance in its onCreateView before this one's view is
        // destroyed. Checking identity keeps that newer reference.
        if (instance == this)
            instance = null;
        super.onDestroyView();
    }

    /**
     * choix is the resource id of the pressed button. idx is the core index, or -1 after a cancel
     * in edit mode.
     */
    public interface OnCarotteLongueEditPiloteFragmentInteractionListener {
        void OnCLEditPiloteFragmentInteraction(int choix, int idx);
    }
}
