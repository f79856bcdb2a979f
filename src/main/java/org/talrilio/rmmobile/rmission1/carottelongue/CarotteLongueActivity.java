/*
 * Displays and edits the runs and pilot samples of one recovery core as a grid, with one column
 * per sample and the newest sample in column 0. onCreate reads the site parameters from the intent
 * and obtains the CarotteLongue. It shares that core's sample list with
 * MainActivity.lRunsPilotesCour, derives the hole, run and pilot counters from the list, then
 * builds the grid. reInit clears the grid and the per-row cell lists and rebuilds every column.
 * Menu, drawer and dialog callbacks add, delete or abort samples, change a sample's coring
 * configuration, or store coordinates, remarks, photos and sounds, and then refresh the grid and
 * title. sauveCarottes writes the samples when one is added, when coordinates are confirmed, when
 * a new core is started and when the activity pauses.
 */
package org.talrilio.rmmobile.rmission1.carottelongue;

import android.app.AlertDialog;
import org.talrilio.rmmobile.data.shared.RootParams;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CarotteLongue;
import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.CorePiece;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.Plateforme;
import org.talrilio.rmmobile.data.TypeEnvironnement;
import org.talrilio.rmmobile.data.TypeMatiere;
import org.talrilio.rmmobile.data.shared.ConfigCarottierUsage;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.geredata.GereCarotte;
import org.talrilio.rmmobile.rmission1.DrawerActivity;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmission1.MainMenuActionAideActivity;
import org.talrilio.rmmobile.rmission1.decoupecarotte.CutRunActivity;
import org.talrilio.rmmobile.rmission1.gps.EditCoordonneesFragment;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;
import org.talrilio.rmmobile.utils.EditeurTextFragment;
import org.talrilio.rmmobile.utils.EnregSonActivity;
import org.talrilio.rmmobile.utils.MultiSpinner;

/**
 * <h1>Affiche l'objet CarotteLongue qui a été créé (ou ouvert) dans la MainActivity</h1>
 *
 * <p>Instance de {@link DrawerActivity} qui implémente {@link EditPiloteFragment.OnCarotteLongueEditPiloteFragmentInteractionListener},
 * {@link CarotteLongueActivityMenuFragment.OnCLMenuFragmentInteractionListener},
 * {@link EditeurTextFragment.OnTextEditorFragmentInteractionListener},
 * {@link EditCoordonneesFragment.OnEditCoordsFragmentInteractionListener}
 * et {@link MultiSpinner.MultiSpinnerListener}.</p>
 * <p>La grille est un {@link GridLayout} ajouté au ViewGroup layoutCLGridContainer. Les GridLayout.LayoutParams placent chaque cellule de la grille
 * (taille, alignement et position), cellule qui est un objet TextView, EditText, MultiSpinner (custom) ou CheckBox.</p>
 * <p>Seuls les objets EditText, MultiSpinner et CheckBox peuvent être modifiés par l'utilisateur. Ils répondent a des listeners qui enregistrent la modification sur l'objet.
 *
 * @see TextView
 * @see EditText
 * @see org.talrilio.rmmobile.utils.MultiSpinner
 * @see GridLayout
 */

public class CarotteLongueActivity extends DrawerActivity
        implements CarotteLongueActivityMenuFragment.OnCLMenuFragmentInteractionListener,
        EditeurTextFragment.OnTextEditorFragmentInteractionListener,
        EditPiloteFragment.OnCarotteLongueEditPiloteFragmentInteractionListener,
        EditCoordonneesFragment.OnEditCoordsFragmentInteractionListener, MultiSpinner.MultiSpinnerListener {
    private final static String TAG = "CarLongueActivity";
    /**
     * Bundle key whose value onCreate compares, ignoring case, with "MODIF_FROM_CUT" to set
     * modifFromCut; onCreate calls equalsIgnoreCase on it directly, so the launching intent has to
     * provide this extra.
     */
    public final static String ARG_MODE_ACTION = "ARG_MODE_ACTION";

    /**
     * True only when the launching intent's ARG_MODE_ACTION equals "MODIF_FROM_CUT", ignoring
     * case; it is set once in onCreate and is public.
     */
    public boolean modifFromCut = false;

    /**
     * Long core obtained from CarotteLongue.getCreeLongCarotte with the site parameters;
     * newNumCore replaces it, and lRunsPilsCour points at its sample list.
     */
    private CarotteLongue cl;

    public ImageView imgMenu;

    /**
     * Container from the activity layout that receives runGridLayout as a child in onCreate.
     */
    private ViewGroup mContainerGrid = null;
    /**
     * Grid holding every cell; addColonneGridLayout adds the cells column by column, and reInit
     * removes all of them before the columns are rebuilt.
     */
    private GridLayout runGridLayout = null;
    /**
     * ltxtNom, ltxtCoords, lspinTool and the public cell lists below each hold one view per
     * column, indexed by column number, so list.get(col) is the cell of that row in column col;
     * afficheGrille fills them in column order 0, 1, 2 and reInit empties them first.
     */
    private List<TextView> ltxtNom = null;
    private List<TextView> ltxtCoords = null;
    private List<TextView> _ltxtTool = null;
    private List<MultiSpinner> lspinTool = null;
    /**
     * These cell lists are public; the edit-text lists are also passed to each
     * MyTextChangedListener together with the column the listener belongs to.
     */
    public List<TextView> ltxtSuggestedShift = null;
    public List<EditText> leditShift = null;
    public List<EditText> leditLLostBottom = null;
    public List<EditText> leditLWater = null;
    public List<EditText> leditLSedi = null;
    public List<EditText> leditLCap2Cap = null;
    public List<TextView> ltxtZTopSedi = null;
    public List<TextView> ltxtZBottomSedi = null;
    public List<TextView> ltxtZBottomLiner = null;
    public List<TextView> ltxtZBottomRun = null;
    public List<TextView> ltxtZPiston = null;
    public List<CheckBox> lckbAcqCCSample = null;

    /**
     * Site name, site code and storage location come from the intent extras and are passed to
     * every new Carotte and CarotteLongue built in this class.
     */
    private String siteGeo = "";
    private String codeSite = "";
    /**
     * Starting position with every coordinate at -1000 and model UNDEF; onCreate overwrites it
     * with the ARG_GEOLOC extra. OnEditCoordsFragmentInteraction treats latitude and longitude at
     * or below -999 as not acquired, a test this value meets.
     */
    private GeoLoc geoloc = new GeoLoc(-1e3, -1e3, -1e3, -1e3, null, GeolocModele.UNDEF);
    private String repository = "";
    /**
     * Number of the recovery core on screen; it starts from ARG_REC_CORE and is changed by
     * newNumCore and by deleting a core.
     */
    public int numRecCore = 1;
    private float profondeur = 0;  // in m
    private TypeEnvironnement envType;
    private TypeMatiere matiereType;
    private TextView txtTitre;
    /**
     * Screen width in pixels used to turn the separator's raw touch x into a panel weight; 1280
     * holds only until onCreate reads the real display size, and the field is static so it keeps
     * the last value read.
     */
    public static int LARGEUR_ECRAN = 1280;

    /**
     * Current hole, run and pilot counters. A new run is numbered runCour + 1 in hole trouCour,
     * and a new pilot pilCour + 1. setTrouRunPilCour can only raise runCour and pilCour toward the
     * list's maxima, so the paths that reset them set them to 0 before calling it.
     */
    private int trouCour = 1;
    private int runCour = 0;
    private int pilCour = 0;
    private boolean openDialNewPil = false; // pour détecter qu'on chois "new pilote" et ouvrir la Dialog après reInit()
    /**
     * Samples of the current core in creation order, newest last. onCreate, newNumCore and core
     * deletion store the same list object in MainActivity.lRunsPilotesCour, so an add or remove
     * through either reference is seen by both.
     */
    private List<Carotte> lRunsPilsCour = null;
    private Plateforme plateforme = new Plateforme();

    /**
     * Index and name of the sample a photo or recording is for, stored before the capture activity
     * starts and read back in onActivityResult.
     */
    int idxPhotoSonCar;
    String nomPhotoSonCar;

    /**
     * Assigned in onCreate; a later-created activity replaces the value.
     */
    public static CarotteLongueActivity instance; // singleton

    public CarotteLongueActivity() {
        Log.i(TAG, "Constructeur !");
    }

    /**
     * Change l'action en fonction du type de Carotte : pickDrawerIconRun ou pickDrawerIconPil
     *
     * @param c
     */
    public void pickDrawer(Carotte c) {
        // Every sample whose type is not RUN goes to the pilot drawer.
        if (c.getCarType() == DataType.RUN) {
            pickDrawerIconRun(c);
        } else {
            pickDrawerIconPil(c);
        }
    }

    /**
     * Initialise l'activité. Récupère les paramètres du bundle de l'intent, la largeur de l'écran,
     * puis construit la grille des runs et pilotes de la CarotteLongue.
     * <p>Par défaut la largeur de l'écran est de 1280 px, elle est remplacée par la largeur réelle de l'affichage.</p>
     * <ul>
     * <li>On applique un {@link View.OnTouchListener} au séparateur vertical permettant de le déplacer vers la gauche et la droite
     * pour redimensionner les panneaux gauche et droit</li>
     * </ul>
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate !");
        setContentView(R.layout.activity_carotte_longue);

        // Assigned before the grid is built, so the static instance already refers to this
        // activity while the rest of onCreate runs.
        instance = this;

        // Setup IHM qui enclenche l'activité d'aide
        TextView txtAide = (TextView) findViewById(R.id.txtFragCLGridCap2Cap);
        // Both help labels start MainMenuActionAideActivity; they differ only in the IMAGE_AIDE
        // value put in the bundle.
        txtAide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarotteLongueActivity.this, MainMenuActionAideActivity.class);
                Bundle b = new Bundle();
                b.putString(MainMenuActionAideActivity.IMAGE_AIDE, "CAP2CAP");
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        TextView txtAide2 = (TextView) findViewById(R.id.txtFragCLGridShift);
        txtAide2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarotteLongueActivity.this, MainMenuActionAideActivity.class);
                Bundle b = new Bundle();
                b.putString(MainMenuActionAideActivity.IMAGE_AIDE, "TOP2WIRE");
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        // Récupération des paramètres passés au bundle
        Bundle b = getIntent().getExtras();
        // getIntent().getExtras() is used without a check, so the intent has to carry extras; a
        // missing core number or bathymetry reads as 0 through getInt and getFloat.
        siteGeo = b.getString("ARG_NOM_SITE");
        codeSite = b.getString("ARG_CODE_SITE");
        repository = b.getString("ARG_REPOSITORY");
        numRecCore = b.getInt("ARG_REC_CORE");
        profondeur = b.getFloat("ARG_BATHYMETRY");
        geoloc = (GeoLoc) b.getSerializable("ARG_GEOLOC");
        // modifFromCut is true only for "MODIF_FROM_CUT", ignoring case; any other mode value
        // leaves it false.
        modifFromCut = b.getString(ARG_MODE_ACTION).equalsIgnoreCase("MODIF_FROM_CUT");
        envType = (TypeEnvironnement) b.getSerializable("ARG_TYPE_ENV");
        matiereType = (TypeMatiere) b.getSerializable("ARG_CAR_MAT");
        plateforme = (Plateforme) b.getSerializable("ARG_CAR_PF");

        // The display width in pixels replaces the 1280 default before any drag on the separator
        // can read LARGEUR_ECRAN.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        LARGEUR_ECRAN = size.x;

        // Séparateur vertical : le faire glisser redimensionne les panneaux gauche et droit
        final View zone_avant_grille = findViewById(R.id.carLongVerticalSep);

        // Dragging the separator sets the LinearLayout weights of the left and right panels. The
        // separator widens while pressed and narrows on release; the panels are looked up again on
        // every event.
        zone_avant_grille.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LinearLayout pg = (LinearLayout) findViewById(R.id.viewCarLongLayoutGauche);
                LinearLayout.LayoutParams pgparams = (LinearLayout.LayoutParams) pg.getLayoutParams();

                LinearLayout pd = (LinearLayout) findViewById(R.id.viewCarLongLayoutDroite);
                LinearLayout.LayoutParams pdparams = (LinearLayout.LayoutParams) pd.getLayoutParams();

                switch (motionEvent.getAction()) {
                    // On press the separator becomes 20 dp wide, for example 40 px at density 2.0
                    // through dp2pixels.
                    case MotionEvent.ACTION_DOWN:
                        LinearLayout.LayoutParams vsepparams1 =
                                (LinearLayout.LayoutParams) zone_avant_grille.getLayoutParams();
                        vsepparams1.width = dp2pixels(20, getApplicationContext());
                        zone_avant_grille.setLayoutParams(vsepparams1);

                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The left weight is the finger's screen x divided by the screen width,
                        // clamped to 0.05..0.95. With width 1280, x = 640 gives 0.5 and x = 20
                        // gives about 0.016, which is clamped to 0.05, so neither panel can shrink
                        // to nothing.
                        pgparams.weight = Math.max(0.05f, Math.min(0.95f, motionEvent.getRawX() / LARGEUR_ECRAN));
                        pg.setLayoutParams(pgparams);
                        // The right weight is the complement, so the two always sum to 1: a left
                        // weight of 0.3 gives the right 0.7.
                        pdparams.weight = 1f - pgparams.weight;
                        pd.setLayoutParams(pdparams);

                        break;

                    case MotionEvent.ACTION_UP:
                        LinearLayout.LayoutParams vsepparams2 =
                                (LinearLayout.LayoutParams) zone_avant_grille.getLayoutParams();
                        // On release the separator returns to 15 dp, for example 30 px at density
                        // 2.0.
                        vsepparams2.width = dp2pixels(15, getApplicationContext());
                        zone_avant_grille.setLayoutParams(vsepparams2);
                        break;

                }
                // Returning true for every action consumes the touch, so the separator keeps
                // getting the MOVE and UP events of the same gesture.
                return true;
            }
        });

        txtTitre = (TextView) findViewById(R.id.txtCarLongTitre);

        // The grid is inflated without being attached, emptied of any children its layout
        // declares, then added to the container found next.
        runGridLayout = (GridLayout)
                LayoutInflater.from(this).inflate(R.layout.widget_grid_cl, mContainerGrid, false);
        runGridLayout.removeAllViews();
        mContainerGrid = (ViewGroup) findViewById(R.id.layoutCLGridContainer);
        mContainerGrid.addView(runGridLayout);  // et on ajoute le runGridLayout dans mContainerGrid

        // Listes des cellules de la grille, remplies par afficheGrille()
        ltxtNom = new ArrayList<>();
        lspinTool = new ArrayList<>();
        ltxtCoords = new ArrayList<>();
        leditShift = new ArrayList<>();
        ltxtSuggestedShift = new ArrayList<>();
        leditLSedi = new ArrayList<>();
        leditLCap2Cap = new ArrayList<>();
        ltxtZTopSedi = new ArrayList<>();
        leditLLostBottom = new ArrayList<>();
        leditLWater = new ArrayList<>();
        lckbAcqCCSample = new ArrayList<>();
        ltxtZPiston = new ArrayList<>();
        ltxtZBottomRun = new ArrayList<>();
        ltxtZBottomLiner = new ArrayList<>();
        ltxtZBottomSedi = new ArrayList<>();

        // Initialisation de l'objet Carotte longue qui contient les runs et pilotes
        cl = CarotteLongue.getCreeLongCarotte(
                siteGeo, codeSite, geoloc, numRecCore, profondeur, repository
                , envType, matiereType, plateforme);

        // Gère le "hamburger menu" en haut à gauche, et attache un Listener
        imgMenu = (ImageView) findViewById(R.id.imgCarLongDrawerIcon);
        // The click reads the field cl when it happens, not when the listener is built, so after
        // newNumCore the drawer opens for the new long core.
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pickDrawerIconCL(cl);

            }
        });

        // MAJ des runs et pilotes présents dans la CarotteLongue
        MainActivity.lRunsPilotesCour = lRunsPilsCour = cl.getlCarottes();
        // The list has to be in place before setTrouRunPilCour, setTitre and afficheGrille, which
        // all read lRunsPilsCour; MainActivity receives the same list object.
        setTrouRunPilCour();

        // The title is built after the counters are derived, because it shows trouCour.
        setTitre();


        afficheGrille();

        // SchemaCarottage.instance is called directly here, so it has to be set by the time
        // onCreate finishes building the grid.
        SchemaCarottage.instance.majViewport();
    }

    /**
     * Recalcule les compteurs trou, run et pilote courants à partir de la liste des runs et pilotes
     */
    private void setTrouRunPilCour() {
        // An empty list leaves the counters as they are, for example hole 1, run 0 and pilot 0 on
        // a freshly created activity.
        if (lRunsPilsCour.size() > 0) {

            // The current hole is the hole of the newest sample, which is the last entry of the
            // list.
            trouCour = lRunsPilsCour.get(lRunsPilsCour.size() - 1).getCarTrou();

            // pilCour ends at the highest pilot number in every hole, while runCour only looks at
            // runs of the current hole. Example, counters starting at 0: hole 1 run 1, hole 1 run
            // 2, hole 2 run 1, then a pilot 1 in hole 2 give trouCour 2, runCour 1 and pilCour 1.
            for (int i = lRunsPilsCour.size() - 1; i >= 0; i--) {
                Carotte car = lRunsPilsCour.get(i);
                switch (car.getCarType()) {
                    case PIL:
                        // Keeps the larger of the stored counter and this pilot's number, so the
                        // counter never drops here.
                        pilCour = (car.getCarPil() > pilCour) ? car.getCarPil() : pilCour;
                        break;
                    case RUN:
                        // Runs of other holes are skipped, so the next run is numbered from the
                        // current hole's highest run and not from the whole core's.
                        if (car.getCarTrou() == trouCour) {
                            runCour = (car.getCarRun() > runCour) ? car.getCarRun() : runCour;
                        }
                        break;
                    default:
                        break;
                }
            }

        }
        Log.i(TAG, "setTrouRunPilCour : trouCour = " + trouCour + " -- runCour = " + runCour + " -- pilCour = " + pilCour + " (numcore = " + numRecCore + ")");
    }


    /**
     * Columns are built from the last entry to the first: index size-1 gets column 0, so the
     * newest sample sits in column 0. Each cell list is appended in column order 0, 1, 2, which
     * matches the add(col, view) calls in addColonneGridLayout.
     */
    private void afficheGrille() {
        for (int i = lRunsPilsCour.size() - 1; i >= 0; i--) {
            // Only the newest entry is flagged as last.
            addColonneGridLayout(lRunsPilsCour.get(i), i, (i == lRunsPilsCour.size() - 1));
        }
    }

    public void reInit() {

        // Every cell is removed and every cell list emptied before rebuilding; otherwise the new
        // cells would be inserted among the stale ones and get(col) would return the wrong view.
        runGridLayout.removeAllViews();

        ltxtNom.clear();
        lspinTool.clear();
        ltxtCoords.clear();
        leditShift.clear();
        ltxtSuggestedShift.clear();
        ltxtZTopSedi.clear();
        leditLSedi.clear();
        leditLCap2Cap.clear();
        leditLLostBottom.clear();
        leditLWater.clear();
        lckbAcqCCSample.clear();
        ltxtZPiston.clear();
        ltxtZBottomRun.clear();
        ltxtZBottomLiner.clear();
        ltxtZBottomSedi.clear();
        afficheGrille();
        SchemaCarottage.instance.majViewport();   // met à jour le schéma de carottage
    }


    /**
     * <p>Les elements de la grille sont crées, typés, et listés en fonction de leur type (TextView, EditText, MultiSpinner ou CheckBox).
     * Si la carotte est invalide --> éléments inutiles en "N/A".</p>
     *
     * <p>Les données sont rentrées dans l'objet {@link Carotte} carcour correspondant</p>
     * <p>La méthode crée une colonne en fonction du paramètre Carotte carcour et du paramètre int idxcar.
     * Les éléments sont affectés dans un ordre précis :</p>
     * <ul>
     * <li>posit = 0 : Nom de la carotte</li>
     * <li>posit = 1 : Géolocalisation -- éditée par {@link EditCoordonneesFragment}</li>
     * <li>posit = 2 : spinner MultiSpinner permettant de choisir la configuration carottier</li>
     * <li>posit = 3 : Suggested Shift</li>
     * <li>posit = 4 : Shift</li>
     * <li>posit = 5 : longueur Water</li>
     * <li>posit = 6 : longueur LLostBottom</li>
     * <li>posit = 7 : longueur sediments</li>
     * <li>posit = 8 : longueur cap-to-cap</li>
     * <li>posit = 9 : Z Top Sediments</li>
     * <li>posit = 10 : Z Bottom Sediments</li>
     * <li>posit = 11 : Z Bottom Liner</li>
     * <li>posit = 12 : Z Bottom Run</li>
     * <li>posit = 13 : Z piston</li>
     * <li>posit = 14 : récupération de la CC</li>
     * </ul>
     * <p>Les éléments ont tous pour paramètres d'affichage et de style :</p>
     * <ul>
     * <li>Un {@link #getNewParam} : cellule de 95 dp de large et 24 dp de haut</li>
     * <li>Taille du texte = 18</li>
     * <li>Couleur d'arrière plan : voir {@link #getColonColor(int)}</li>
     * </ul>
     * <p>La méthode traite les carottes de type Run et valides, puis les autres carottes valides (pilotes),
     * puis les carottes non valides</p>
     *
     * We add TextView objects in the GridLayout at specific places (r, col ) setting the preferences
     *
     * @param carcour le "run" en train d'être crée (cf la boucle for de la fonction appelante)
     * @param idxcar  l'index du "run" dans la liste de runs et pilotes de la CarotteLongue()
     * @param last    vrai si c'est le prélèvement le plus récent dans la liste (dernier crée)
     */
    private void addColonneGridLayout(Carotte carcour, final int idxcar, final boolean last) {
        // col est l'inverse de l'index du run (le dernier créé a l'index 0)
        final int col = lRunsPilsCour.size() - idxcar - 1;
        // int r permet de compter l'index de la ligne
        int r = 0;

        // The hole number picks the column background through getColonColor, so holes with even
        // and odd numbers get different colors.
        int trou = carcour.getCarTrou();
        final DataType cartype = carcour.getCarType();
        // An aborted sample of any type takes the last branch below and shows N/A in all its
        // numeric rows.
        final boolean isvalide = !carcour.isAborted();

        // Nom
        TextView txtNom = new TextView(this);
        txtNom.setText(carcour.getCarCode());
        txtNom.setTextSize(18);
        txtNom.setPadding(0, 0, 5, 3);
        txtNom.setBackgroundColor(getColonColor(trou));
        txtNom.setGravity(Gravity.RIGHT);

        // Every cell is 95 dp wide and sits at row r of column col; r is incremented before each
        // following row, which keeps the row order given in the method's documentation.
        GridLayout.LayoutParams param = getNewParam(r, col, 95);
        txtNom.setLayoutParams(param);

        // List index, column and newest flag are written onto the sample on every rebuild, because
        // adding or removing a sample shifts every column.
        carcour.setIdxCar(idxcar);
        carcour.setColCar(col);
        carcour.setLast(last);

        // Tapping the name opens the run or pilot drawer for this sample; samples of other types
        // get no click action.
        if (cartype == DataType.RUN) {
            txtNom.setOnClickListener(new View.OnClickListener() { // clic sur le nom de run
                @Override
                public void onClick(View view) {
                    pickDrawerIconRun(carcour);
                }
            });
        } else if (cartype == DataType.PIL) {
            txtNom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickDrawerIconPil(carcour);
                }
            });

        }

        // col equals the current size of ltxtNom because columns are built in order 0, 1, 2, so
        // this add appends; the same holds for every other cell list.
        ltxtNom.add(col, txtNom);
        runGridLayout.addView(txtNom);
        // . . . . . Coords :

        r++;

        TextView txtCoords = new TextView(this);
        txtCoords.setTextSize(18);
        txtCoords.setPadding(0, 0, 5, 3);
        txtCoords.setBackgroundColor(getColonColor(trou));
        txtCoords.setGravity(Gravity.RIGHT);

        param = getNewParam(r, col, 95);
        txtCoords.setLayoutParams(param);

        // Listener de clique sur le bouton coordonnées
        txtCoords.setOnClickListener(new View.OnClickListener() { // clic sur les coordonnées
            // The click reads carcour when it happens, so the dialog is filled with the sample's
            // position at that moment.
            @Override
            public void onClick(View view) {
                // The dialog gets the list index and the column, so
                // OnEditCoordsFragmentInteraction can update both the sample and this cell. It
                // also gets the sample's latitude, longitude, altitude, precision and acquisition
                // date.
                Bundle b = new Bundle();
                b.putInt("ARG_IDX_CAR", idxcar);
                b.putInt("ARG_COL_CAR", col);
                b.putString("ARG_CAROTTE", carcour.getNomCarotte());
                b.putDouble("ARG_LAT", carcour.getGeoloc().getLatitude());
                b.putDouble("ARG_LON", carcour.getGeoloc().getLongitude());
                b.putDouble("ARG_ALT", carcour.getGeoloc().getAltitude());
                b.putDouble("ARG_ACC", carcour.getGeoloc().getPrecision());
                b.putSerializable("ARG_CAL", carcour.getGeoloc().getDateAcq());
                DialogFragment newFragment = new EditCoordonneesFragment();
                newFragment.setArguments(b);
                newFragment.show(getFragmentManager(), "clEditCoords");
            }
        });

        // On repasse d'éventuelles coordonnées acquises :
        switch (carcour.getGeoloc().getContourType()) {
            // The label shows how the position was obtained: "Entered manually" for POINT, the
            // acquisition time as HH:mm for POINT_GPS, and "Not acq" for UNDEF; other contour
            // types leave the cell empty.
            case POINT:
                txtCoords.setText("Entered manually");
                break;
            case POINT_GPS:
                txtCoords.setText("Acq " + carcour.getGeoloc().getDateAcq().toString("HH:mm"));
                break;
            case UNDEF:
                txtCoords.setText("Not acq");
                // A missing position is given getChampsObligatoireColor instead of the column
                // color.
                txtCoords.setBackgroundColor(getChampsObligatoireColor());
                break;
            default:
                break;
        }

        ltxtCoords.add(col, txtCoords);
        runGridLayout.addView(txtCoords);
        // . . . . . Tool :

        r++;

        // The spinner is given idxcar and col; onItemsSelected later finds the sample in
        // lRunsPilsCour by idxcar and the spinner in lspinTool by col.
        final MultiSpinner mspinTool = new MultiSpinner(this);
        mspinTool.setChoixUnique(idxcar, col);
        mspinTool.setPadding(0, 0, 5, 3);

        mspinTool.setBackgroundColor(getColonColor(trou));

        mspinTool.setGravity(Gravity.RIGHT);

        GridLayout.LayoutParams paramTool = getNewParam(r, col, 95);
        mspinTool.setLayoutParams(paramTool);

        // fait le lien entre les outils disponibles et le spinner de la liste déroulante
        String[] nomConfigCarottier = new String[]{carcour.getCarottier().getNomConfig()};

        // A configuration still named "Choose...", ignoring case, gets the red spinner background;
        // onItemsSelected applies the same rule after each selection.
        if (nomConfigCarottier[0].equalsIgnoreCase("Choose..."))
            mspinTool.setBackgroundResource(R.drawable.spinner_color_rouge);

        /*
         *  On ajoute les configCarottier aux options du spinner de la ligne "Tool"
         **/

        List<String> lconfig = new ArrayList<>();
        // on initialise la liste par la première config de la mission
        lconfig.add(MainActivity.lConfigCarottier.getConfigCarottiers().get(0).getNomConfig());

        // et remplir la liste avec les config carottier utilisables en MULTI (runs) ou en PILOTE (pilotes)
        // on commence à 1 pour ne pas rajouter une deuxième fois la première config
        for (int i = 1; i < MainActivity.lConfigCarottier.getConfigCarottiers().size(); i++) {
            // The options start with the mission's first configuration. The loop then adds every
            // later configuration usable as MULTI for a run, or as PILOTE for a pilot; it starts
            // at 1 because index 0 is already the first option.
            if (    (carcour.getCarType() == DataType.RUN
                        && MainActivity.lConfigCarottier.getConfigCarottiers().get(i).getlUsedAs().contains(ConfigCarottierUsage.MULTI))
                    ||
                    (carcour.getCarType() == DataType.PIL
                        && MainActivity.lConfigCarottier.getConfigCarottiers().get(i).getlUsedAs().contains(ConfigCarottierUsage.PILOTE))) {

                lconfig.add(MainActivity.lConfigCarottier.getConfigCarottiers().get(i).getNomConfig());
            }
        }
        // si la liste ne contient que la première config
        // alors on ajoute toutes les configCarottier de la mission
        if (lconfig.size() == 1) {
            // When no later configuration matched, every configuration is offered. Example:
            // configurations A, B and C with only B usable as MULTI give a run the options A and
            // B; a pilot, with none marked PILOTE, gets A, B and C.
            for (int i = 1; i < MainActivity.lConfigCarottier.getConfigCarottiers().size(); i++) {
                lconfig.add(MainActivity.lConfigCarottier.getConfigCarottiers().get(i).getNomConfig());
            }
        }

        // Stored at its column so that onItemsSelected can recolor it through lspinTool.get(col).
        lspinTool.add(col, mspinTool);

        // fait le lien entre la liste et le spinner
        mspinTool.setItems(lconfig, nomConfigCarottier[0], this, true);

        runGridLayout.addView(mspinTool);

        /*
         * if     RUN && VALIDE ------------------------------------------------------------------------------------------------
         */
        if (cartype == DataType.RUN && isvalide) {

            // . . . . . Suggested shift :

            r++;

            // The suggested shift is a read-only TextView and has no change listener.
            TextView txtSuggestedShift = new TextView(this);
            txtSuggestedShift.setTextSize(18);
            txtSuggestedShift.setPadding(0, 0, 5, 3);
            txtSuggestedShift.setBackgroundColor(getColonColor(trou));
            txtSuggestedShift.setGravity(Gravity.RIGHT);
            txtSuggestedShift.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramSuggestedShift = getNewParam(r, col, 95);
            txtSuggestedShift.setLayoutParams(paramSuggestedShift);

            // Shown with one decimal only when above VAL_NUL and not zero, for example 2.04 as
            // "2.0"; otherwise the cell stays blank. String.format follows the default locale, so
            // the separator may be a comma, which parseFloat also accepts.
            if (carcour.getCarSuggestedShift() > RootParams.VAL_NUL && carcour.getCarSuggestedShift() != 0) {
                txtSuggestedShift.setText(String.format("%.1f", carcour.getCarSuggestedShift()));
            }

            ltxtSuggestedShift.add(col, txtSuggestedShift);
            runGridLayout.addView(txtSuggestedShift);

            // . . . . . Shift :

            r++;

            // The editable run fields use MyEditText because each one gets a MyTextChangedListener
            // through addListener at the end of this branch.
            final MyEditText edtShift = new MyEditText(this);

            edtShift.setTextSize(18);
            edtShift.setPadding(0, 0, 5, 3);
            edtShift.setBackgroundColor(getColonColor(trou));
            edtShift.setGravity(Gravity.RIGHT);
            edtShift.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramShift = getNewParam(r, col, 95);
            edtShift.setLayoutParams(paramShift);

            // si la carotte n'a pas de carottier associé ==> disable l'edittext
            if (carcour.getCarottier() == null) {
                // Without a coring configuration the shift cell is disabled and greyed. Otherwise
                // it is enabled, shows the stored value when that is above VAL_NUL, and takes the
                // optional-field color.
                edtShift.setBackgroundColor(getChampsDisableColor());
                edtShift.setEnabled(false);
            } else {
                edtShift.setEnabled(true);
                if (carcour.getCarShift() > RootParams.VAL_NUL) {
                    edtShift.setText(String.format("%.1f", carcour.getCarShift()));
                }
                edtShift.setBackgroundColor(getChampsOptionnelColor());
            }

            leditShift.add(col, edtShift);
            runGridLayout.addView(edtShift);

            // . . . . . LWater :

            r++;
            final MyEditText edtLWater = new MyEditText(this);

            edtLWater.setTextSize(18);
            edtLWater.setPadding(0, 0, 5, 3);
            edtLWater.setBackgroundColor(getColonColor(trou));
            edtLWater.setGravity(Gravity.RIGHT);
            edtLWater.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramLWater = getNewParam(r, col, 95);
            edtLWater.setLayoutParams(paramLWater);

            // Only run 1 of a hole accepts a water length; runs numbered 2 or more show a disabled
            // "N/A" in the column color, whatever their configuration.
            if (carcour.getCarRun() > 1) {
                edtLWater.setText("N/A");
                edtLWater.setEnabled(false);
                edtLWater.setBackgroundColor(getColonColor(trou));
            } else {
                // For run 1, the configuration rule applies as for the shift: disabled and grey
                // without one, editable with the optional color otherwise.
                if (carcour.getCarottier() == null) {
                    edtLWater.setBackgroundColor(getChampsDisableColor());
                    edtLWater.setEnabled(false);
                } else {
                    edtLWater.setEnabled(true);
                    if (carcour.getCarLWater() > RootParams.VAL_NUL) {
                        edtLWater.setText(String.format("%.1f", carcour.getCarLWater()));
                    }
                    edtLWater.setBackgroundColor(getChampsOptionnelColor());
                }
            }

            leditLWater.add(col, edtLWater);
            runGridLayout.addView(edtLWater);

            // . . . . . LLostBottom : lostbottom

            r++;
            final MyEditText edtLLostBottom = new MyEditText(this);

            edtLLostBottom.setTextSize(18);
            edtLLostBottom.setPadding(0, 0, 5, 3);
            edtLLostBottom.setBackgroundColor(getColonColor(trou));
            edtLLostBottom.setGravity(Gravity.RIGHT);
            edtLLostBottom.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramLLostBottom = getNewParam(r, col, 95);
            edtLLostBottom.setLayoutParams(paramLLostBottom);

            // The lost-bottom length follows the same rule as the shift: it can be edited only
            // when the sample has a coring configuration.
            if (carcour.getCarottier() == null) {
                edtLLostBottom.setBackgroundColor(getChampsDisableColor());
                edtLLostBottom.setEnabled(false);
            } else {
                edtLLostBottom.setEnabled(true);
                if (carcour.getCarLLostBottom() > RootParams.VAL_NUL) {
                    edtLLostBottom.setText(String.format("%.1f", carcour.getCarLLostBottom()));
                }
                edtLLostBottom.setBackgroundColor(getChampsOptionnelColor());
            }

            leditLLostBottom.add(col, edtLLostBottom);
            runGridLayout.addView(edtLLostBottom);


            // . . . . . LSedi : sédiment

            r++;

            final MyEditText edtLSedi = new MyEditText(this);

            edtLSedi.setTextSize(18);
            edtLSedi.setPadding(0, 0, 5, 3);
            edtLSedi.setBackgroundColor(getColonColor(trou));
            edtLSedi.setGravity(Gravity.RIGHT);
            edtLSedi.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramLSedi = getNewParam(r, col, 95);
            edtLSedi.setLayoutParams(paramLSedi);

            // The sediment length follows the same rule: disabled without a configuration,
            // editable and filled when above VAL_NUL otherwise.
            if (carcour.getCarottier() == null) {
                edtLSedi.setBackgroundColor(getChampsDisableColor());
                edtLSedi.setEnabled(false);
            } else {
                edtLSedi.setEnabled(true);
                if (carcour.getCarLSedi() > RootParams.VAL_NUL) {
                    edtLSedi.setText(String.format("%.1f", carcour.getCarLSedi()));
                }
                edtLSedi.setBackgroundColor(getChampsOptionnelColor());
            }

            leditLSedi.add(col, edtLSedi);
            runGridLayout.addView(edtLSedi);

            // . . . . . lCap2Cap :

            r++;

            final MyEditText edtLCap2cap = new MyEditText(this);

            edtLCap2cap.setTextSize(18);
            edtLCap2cap.setPadding(0, 0, 5, 3);
            edtLCap2cap.setBackgroundColor(getColonColor(trou));
            edtLCap2cap.setGravity(Gravity.RIGHT);
            edtLCap2cap.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramLCap2Cap = getNewParam(r, col, 95);
            edtLCap2cap.setLayoutParams(paramLCap2Cap);

            // The cap-to-cap length stays editable even without a configuration; it keeps the
            // column color once it holds a value and takes the optional-field color only while
            // empty.
            if (carcour.getCarLCap2Cap() > RootParams.VAL_NUL) {
                edtLCap2cap.setText(String.format("%.1f", carcour.getCarLCap2Cap()));
            } else {
                edtLCap2cap.setBackgroundColor(getChampsOptionnelColor());
            }

            leditLCap2Cap.add(col, edtLCap2cap);
            runGridLayout.addView(edtLCap2cap);

            // . . . . . Z Top Sedi :

            r++;

            // The five Z rows are display-only TextViews showing the sample's depths with one
            // decimal, blank while at or below VAL_NUL.
            TextView txtZTopSedi = new TextView(this);
            txtZTopSedi.setTextSize(18);
            txtZTopSedi.setPadding(0, 0, 5, 3);
            txtZTopSedi.setBackgroundColor(getColonColor(trou));
            txtZTopSedi.setGravity(Gravity.RIGHT);
            txtZTopSedi.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramZTopSedi = getNewParam(r, col, 95);
            txtZTopSedi.setLayoutParams(paramZTopSedi);

            if (carcour.getCarZTopSedi() > RootParams.VAL_NUL) {
                txtZTopSedi.setText(String.format("%.1f", carcour.getCarZTopSedi()));
            }

            ltxtZTopSedi.add(col, txtZTopSedi);
            runGridLayout.addView(txtZTopSedi);

            // . . . . . ZBottom Sedi :

            r++;

            TextView txtZBottomSedi = new TextView(this);
            txtZBottomSedi.setTextSize(18);
            txtZBottomSedi.setPadding(0, 0, 5, 3);
            txtZBottomSedi.setBackgroundColor(getColonColor(trou));
            txtZBottomSedi.setGravity(Gravity.RIGHT);
            txtZBottomSedi.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramZBottomSedi = getNewParam(r, col, 95);
            txtZBottomSedi.setLayoutParams(paramZBottomSedi);

            if (carcour.getCarZBottomSedi() > RootParams.VAL_NUL) {
                txtZBottomSedi.setText(String.format("%.1f", carcour.getCarZBottomSedi()));
            }

            ltxtZBottomSedi.add(col, txtZBottomSedi);
            runGridLayout.addView(txtZBottomSedi);

            // . . . . . ZBottom Liner : bas de liner

            r++;

            TextView txtZBottomLiner = new TextView(this);
            txtZBottomLiner.setTextSize(18);
            txtZBottomLiner.setPadding(0, 0, 5, 3);
            txtZBottomLiner.setBackgroundColor(getColonColor(trou));
            txtZBottomLiner.setGravity(Gravity.RIGHT);
            txtZBottomLiner.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramZBottomLiner = getNewParam(r, col, 95);
            txtZBottomLiner.setLayoutParams(paramZBottomLiner);

            if (carcour.getCarZBottomLiner() > RootParams.VAL_NUL) {
                txtZBottomLiner.setText(String.format("%.1f", carcour.getCarZBottomLiner()));
            }

            ltxtZBottomLiner.add(col, txtZBottomLiner);
            runGridLayout.addView(txtZBottomLiner);

            // . . . . . ZBottom Run : bas du run

            r++;

            TextView txtZBottomRun = new TextView(this);
            txtZBottomRun.setTextSize(18);
            txtZBottomRun.setPadding(0, 0, 5, 3);
            txtZBottomRun.setBackgroundColor(getColonColor(trou));
            txtZBottomRun.setGravity(Gravity.RIGHT);
            txtZBottomRun.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramZBottomRun = getNewParam(r, col, 95);
            txtZBottomRun.setLayoutParams(paramZBottomRun);

            if (carcour.getCarZBottomRun() > RootParams.VAL_NUL) {
                txtZBottomRun.setText(String.format("%.1f", carcour.getCarZBottomRun()));
            }

            ltxtZBottomRun.add(col, txtZBottomRun);
            runGridLayout.addView(txtZBottomRun);

            // . . . . . ZPiston : position du piston

            r++;

            TextView txtZPiston = new TextView(this);
            txtZPiston.setTextSize(18);
            txtZPiston.setPadding(0, 0, 5, 3);
            txtZPiston.setBackgroundColor(getColonColor(trou));
            txtZPiston.setGravity(Gravity.RIGHT);
            txtZPiston.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramZPiston = getNewParam(r, col, 95);
            txtZPiston.setLayoutParams(paramZPiston);

            if (carcour.getCarZPiston() > RootParams.VAL_NUL) {
                txtZPiston.setText(String.format("%.1f", carcour.getCarZPiston()));
            }

            ltxtZPiston.add(col, txtZPiston);
            runGridLayout.addView(txtZPiston);

            // . . . . . Récuperation of CC

            r++;

            // The core-catcher checkbox is inflated from its own layout rather than built in code,
            // then styled and placed like the other cells.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CheckBox ckbGetSample = (CheckBox) inflater.inflate(R.layout.widget_right_checkbox, null);
            ckbGetSample.setPadding(0, 0, 5, 3);
            ckbGetSample.setBackgroundColor(getColonColor(trou));

            GridLayout.LayoutParams paramCkb = getNewParam(r, col, 95);
            ckbGetSample.setLayoutParams(paramCkb);

            // setChecked runs before the listener is attached just below, so restoring the saved
            // state does not build a new CorePiece.
            if (carcour.isRecupCoreCatcher()) {
                ckbGetSample.setChecked(true);
            }

            lckbAcqCCSample.add(col, ckbGetSample);
            runGridLayout.addView(ckbGetSample);

            ckbGetSample.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Checking attaches a CorePiece of provenance coreCatcher with the run's
                    // ZBottomSedi passed for both depth arguments; unchecking passes null. carcour
                    // is read at click time, so the current depth is used.
                    if (isChecked) {
                        CorePiece cc = new CorePiece("-CC", "", carcour.getPrivate(),
                                carcour.getCarZBottomSedi(), carcour.getCarZBottomSedi(), CorePiece.PROVENANCE.coreCatcher);
                        carcour.setRecupCoreCatcher(cc);
                    } else {
                        carcour.setRecupCoreCatcher(null);
                    }
                }
            });

            // . . . . . listeners de recalcul des valeurs du run

            final int color = getColonColor(trouCour);

            // Each editable run field gets a listener naming the sample property it updates. The
            // listener also receives the shared sample list, the edit list of its row, the column,
            // the list index, and a color computed from the current hole trouCour.
            edtShift.addListener(new MyTextChangedListener(lRunsPilsCour, leditShift, carcour, col, idxcar, "carShift", color));
            edtLSedi.addListener(new MyTextChangedListener(lRunsPilsCour, leditLSedi, carcour, col, idxcar, "carLSedi", color));
            edtLCap2cap.addListener(new MyTextChangedListener(lRunsPilsCour, leditLCap2Cap, carcour, col, idxcar, "carLFinal", color));
            edtLLostBottom.addListener(new MyTextChangedListener(lRunsPilsCour, leditLLostBottom, carcour, col, idxcar, "carLLostBottom", color));
            edtLWater.addListener(new MyTextChangedListener(lRunsPilsCour, leditLWater, carcour, col, idxcar, "carLWater", color));

        } else if (isvalide) { // <<  si pilote valide  >>

            // A valid pilot has no shift, water, lost-bottom or Z values, so those rows get
            // disabled "N/A" cells. The rows are still created so that every column has the same
            // rows and each cell list stays aligned by column.
            r++;

            TextView txtv1 = creeTextViewVide(r, col, trou);
            ltxtSuggestedShift.add(col, txtv1);
            runGridLayout.addView(txtv1);

            r++;

            EditText edttxt1 = creeEditTextVide(r, col, trou);
            leditShift.add(col, edttxt1);
            runGridLayout.addView(edttxt1);

            r++;
            EditText edttxt2 = creeEditTextVide(r, col, trou);
            leditLWater.add(col, edttxt2);
            runGridLayout.addView(edttxt2);

            r++;

            EditText edttxt3 = creeEditTextVide(r, col, trou);
            leditLLostBottom.add(col, edttxt3);
            runGridLayout.addView(edttxt3);

            r++;
            // A pilot's sediment length and cap-to-cap length are shown in disabled EditTexts with
            // black text; they display the stored values but cannot be changed in the grid.
            EditText txtlSedi = new EditText(this);

            txtlSedi.setEnabled(false);
            txtlSedi.setTextSize(18);
            txtlSedi.setPadding(0, 0, 5, 3);
            txtlSedi.setTextColor(Color.BLACK);
            txtlSedi.setBackgroundColor(getColonColor(trou));
            txtlSedi.setGravity(Gravity.RIGHT);
            txtlSedi.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramLSedi = getNewParam(r, col, 95);
            txtlSedi.setLayoutParams(paramLSedi);

            if (carcour.getCarLSedi() > RootParams.VAL_NUL) {
                txtlSedi.setText(String.format("%.1f", carcour.getCarLSedi()));
            }

            leditLSedi.add(col, txtlSedi);
            runGridLayout.addView(txtlSedi);

            r++;

            EditText txtlFinal = new EditText(this);

            txtlFinal.setEnabled(false);
            txtlFinal.setTextSize(18);
            txtlFinal.setPadding(0, 0, 5, 3);
            txtlFinal.setTextColor(Color.BLACK);
            txtlFinal.setBackgroundColor(getColonColor(trou));
            txtlFinal.setGravity(Gravity.RIGHT);
            txtlFinal.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            GridLayout.LayoutParams paramLFinal = getNewParam(r, col, 95);
            txtlFinal.setLayoutParams(paramLFinal);

            if (carcour.getCarLCap2Cap() > RootParams.VAL_NUL) {
                txtlFinal.setText(String.format("%.1f", carcour.getCarLCap2Cap()));
            }

            leditLCap2Cap.add(col, txtlFinal);
            runGridLayout.addView(txtlFinal);

            r++;
            TextView txtv2 = creeTextViewVide(r, col, trou);
            ltxtZTopSedi.add(col, txtv2);
            runGridLayout.addView(txtv2);

            r++;

            TextView txtv3 = creeTextViewVide(r, col, trou);
            ltxtZBottomSedi.add(col, txtv3);
            runGridLayout.addView(txtv3);

            r++;

            TextView txtv4 = creeTextViewVide(r, col, trou);
            ltxtZBottomLiner.add(col, txtv4);
            runGridLayout.addView(txtv4);

            r++;

            TextView txtv5 = creeTextViewVide(r, col, trou);
            ltxtZBottomRun.add(col, txtv5);
            runGridLayout.addView(txtv5);

            r++;

            TextView txtv6 = creeTextViewVide(r, col, trou);
            ltxtZPiston.add(col, txtv6);
            runGridLayout.addView(txtv6);

            // . . . . . Récuperation of CC

            r++;

            LayoutInflater inflaterCC = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CheckBox ckbGetSampleCC = (CheckBox) inflaterCC.inflate(R.layout.widget_right_checkbox, null);
            ckbGetSampleCC.setPadding(0, 0, 5, 3);
            ckbGetSampleCC.setBackgroundColor(getColonColor(trou));

            GridLayout.LayoutParams paramCkb = getNewParam(r, col, 95);
            ckbGetSampleCC.setLayoutParams(paramCkb);

            if (carcour.isRecupCoreCatcher()) {
                ckbGetSampleCC.setChecked(true);
            }

            lckbAcqCCSample.add(col, ckbGetSampleCC);
            runGridLayout.addView(ckbGetSampleCC);

            ckbGetSampleCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        // For a valid pilot both depth arguments of the core-catcher piece take
                        // LSedi, where a run passes ZBottomSedi.
                        CorePiece cc = new CorePiece("-CC", "", carcour.getPrivate(),
                                carcour.getCarLSedi(), carcour.getCarLSedi(), CorePiece.PROVENANCE.coreCatcher);
                        carcour.setRecupCoreCatcher(cc);
                    } else {
                        carcour.setRecupCoreCatcher(null);
                    }
                }
            });


            // The new-pilot menu action sets this flag before reInit. Columns are built newest
            // first, so the first valid pilot built is the new one when it is not aborted.
            // Clearing the flag at once means only that column opens EditPiloteFragment.
            if (openDialNewPil) {
                openDialNewPil = false;

                Bundle b = new Bundle();
                b.putInt("ARG_IDX_CAR", idxcar);
                b.putInt("ARG_COL_CAR", col);
                b.putString("ARG_NOM_PRELEV", carcour.getNomCarotte());
                b.putBoolean("ARG_CAN_DEL", true);  // peut supprimer le pilote
                // ARG_MOD_EDT is false here, whereas editPilote passes true; ARG_CAN_DEL is true,
                // so deletion is offered from this dialog.
                b.putBoolean("ARG_MOD_EDT", false);
                // isvalide is true in this branch, so ARG_IS_ABORT is always false here.
                b.putBoolean("ARG_IS_ABORT", !isvalide);
                DialogFragment newFragment = new EditPiloteFragment();
                newFragment.setArguments(b);
                newFragment.show(getFragmentManager(), "clEditPilote");
            }


        } else {   // <<  si n'est pas "isValide" >>
            // An aborted sample shows "N/A" in every numeric row, both lengths included, but keeps
            // its name, coordinates, tool spinner and core-catcher checkbox.
            r++;

            TextView txtv1 = creeTextViewVide(r, col, trou);
            ltxtSuggestedShift.add(col, txtv1);
            runGridLayout.addView(txtv1);

            r++;

            EditText edttxt1 = creeEditTextVide(r, col, trou);
            leditShift.add(col, edttxt1);
            runGridLayout.addView(edttxt1);

            r++;
            EditText edttxt2 = creeEditTextVide(r, col, trou);
            leditLWater.add(col, edttxt2);
            runGridLayout.addView(edttxt2);

            r++;

            EditText edttxt3 = creeEditTextVide(r, col, trou);
            leditLLostBottom.add(col, edttxt3);
            runGridLayout.addView(edttxt3);

            r++;
            // Both lengths are disabled N/A EditTexts here, so leditLSedi and leditLCap2Cap still
            // hold an entry for this column.
            EditText edttxt4 = creeEditTextVide(r, col, trou);
            leditLSedi.add(col, edttxt4);
            runGridLayout.addView(edttxt4);

            r++;
            EditText edttxt5 = creeEditTextVide(r, col, trou);
            leditLCap2Cap.add(col, edttxt5);
            runGridLayout.addView(edttxt5);

            r++;
            TextView txtv2 = creeTextViewVide(r, col, trou);
            ltxtZTopSedi.add(col, txtv2);
            runGridLayout.addView(txtv2);

            r++;

            TextView txtv3 = creeTextViewVide(r, col, trou);
            ltxtZBottomSedi.add(col, txtv3);
            runGridLayout.addView(txtv3);

            r++;

            TextView txtv4 = creeTextViewVide(r, col, trou);
            ltxtZBottomLiner.add(col, txtv4);
            runGridLayout.addView(txtv4);

            r++;

            TextView txtv5 = creeTextViewVide(r, col, trou);
            ltxtZBottomRun.add(col, txtv5);
            runGridLayout.addView(txtv5);

            r++;

            TextView txtv6 = creeTextViewVide(r, col, trou);
            ltxtZPiston.add(col, txtv6);
            runGridLayout.addView(txtv6);

            // . . . . . Récuperation of CC

            r++;

            LayoutInflater inflaterCC = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CheckBox ckbGetSampleCC = (CheckBox) inflaterCC.inflate(R.layout.widget_right_checkbox, null);
            ckbGetSampleCC.setPadding(0, 0, 5, 3);
            ckbGetSampleCC.setBackgroundColor(getColonColor(trou));

            GridLayout.LayoutParams paramCkb = getNewParam(r, col, 95);
            ckbGetSampleCC.setLayoutParams(paramCkb);

            if (carcour.isRecupCoreCatcher()) {
                ckbGetSampleCC.setChecked(true);
            }

            lckbAcqCCSample.add(col, ckbGetSampleCC);
            runGridLayout.addView(ckbGetSampleCC);

            ckbGetSampleCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Like a valid run, an aborted sample passes ZBottomSedi for both depth
                    // arguments of the core-catcher piece.
                    if (isChecked) {
                        CorePiece cc = new CorePiece("-CC", "", carcour.getPrivate(),
                                carcour.getCarZBottomSedi(), carcour.getCarZBottomSedi(), CorePiece.PROVENANCE.coreCatcher);
                        carcour.setRecupCoreCatcher(cc);
                    } else {
                        carcour.setRecupCoreCatcher(null);
                    }
                }
            });
        } // fin if validé

    }

    private TextView creeTextViewVide(int r, int col, int trou) {
        // Builds a disabled "N/A" TextView with the standard cell styling at row r and column col,
        // for rows that do not apply to the column's sample.
        TextView txtview = new TextView(this);
        txtview.setEnabled(false);
        txtview.setText("N/A");
        txtview.setTextSize(18);
        txtview.setPadding(0, 0, 5, 3);
        txtview.setBackgroundColor(getColonColor(trou));
        txtview.setGravity(Gravity.RIGHT);
        GridLayout.LayoutParams param = getNewParam(r, col, 95);
        txtview.setLayoutParams(param);
        return txtview;
    }

    private EditText creeEditTextVide(int r, int col, int trou) {
        // The EditText counterpart of creeTextViewVide, used so that the edit-text lists receive
        // an EditText for every column.
        EditText edttxt = new EditText(this);
        edttxt.setEnabled(false);
        edttxt.setText("N/A");
        edttxt.setTextSize(18);
        edttxt.setPadding(0, 0, 5, 3);
        edttxt.setBackgroundColor(getColonColor(trou));
        edttxt.setGravity(Gravity.RIGHT);
        GridLayout.LayoutParams param = getNewParam(r, col, 95);
        edttxt.setLayoutParams(param);
        return edttxt;
    }

    public static float parseFloat(String s) {
        // Accepts a comma or a dot as decimal separator: "2,5" gives 2.5. Text that does not
        // parse, such as "N/A", returns RootParams.VAL_NUL instead of throwing.
        try {
            return Float.parseFloat(s.toString().replace(",", "."));
        } catch (NumberFormatException e) {
            return RootParams.VAL_NUL;
        }
    }

    public static int getColonColor(int trou) {
        // Alternates by parity of the hole number: holes 1 and 3 share one color and hole 2 uses
        // the other, so neighbouring holes differ.
        if (trou % 2 == 0) {
            return Color.parseColor("#deffcd");
        } else {
            return Color.parseColor("#deffad");
        }
    }

    // rouge clair
    public static int getChampsObligatoireColor() {
        return Color.parseColor("#77ff7777");
    }

    public static int getChampsBasicColor() {
        return Color.parseColor("#ffdeffcd");
    }

    public static int getChampsBasicColorBleu() {
        return Color.parseColor("#ffb5d8f4");
    }

    public static int getChampsOptionnelColor() {
        return Color.parseColor("#33ff7777");
    }

    public static int getChampsDisableColor() {
        return Color.parseColor("#55777777");
    }

    private int dp2pixels(int dp, Context context) {
        // Converts dp to pixels, rounded to the nearest pixel: at density 2.0, 24 dp gives 24 * 2
        // + 0.5 = 48.5, truncated to 48; at density 1.5, 15 dp gives 22.5 + 0.5 = 23.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (dp * (displayMetrics.density) + 0.5);
    }

    private int pixels2dp(int px, Context context) {
        // The inverse conversion with the same rounding: 45 px at density 2.0 gives 22.5 + 0.5 =
        // 23 dp.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (px / (displayMetrics.density) + 0.5);
    }

    /**
     * <p>Crée le layout d'une cellule du grid, de type GridLayout.LayoutParams</p>
     *
     * <p>Hauteur de 24 dp, largeur de width dp, marges de 4 dp (marge droite triplée pour la colonne 0),
     * placée en ligne r et colonne c, alignée à droite.</p>
     *
     * @return un objet GridLayout.LayoutParams()
     */
    private GridLayout.LayoutParams getNewParam(int r, int c, int width) {
        GridLayout.LayoutParams param = new GridLayout.LayoutParams();
        param.height = dp2pixels(24, getApplicationContext());
        param.width = dp2pixels(width, getApplicationContext());
        int pxmarge = dp2pixels(4, getApplicationContext());
        // Column 0, the newest sample, gets a right margin three times the others, 12 dp instead
        // of 4 dp.
        param.setMargins(pxmarge, pxmarge, (c == 0) ? pxmarge * 3 : pxmarge, pxmarge);
        // Each cell spans exactly one row and one column, given by r and c.
        param.rowSpec = GridLayout.spec(r);
        param.columnSpec = GridLayout.spec(c);
        param.setGravity(Gravity.RIGHT);
        return param;
    }

    /**
     * <h1>Les actions du menu de CarotteLongueActivity</h1>
     * <p>
     * btnCLNewPilote : crée un nouveau pilote, l'ajoute à "lRunsPilsCour" et ouvre son édition après reInit()</p>
     *
     * btnCLNewRun : crée un nouveau run avec le carottier du dernier run, l'ajoute à "lRunsPilsCour"
     * et rajoute une colonne à la grille
     *
     * @param choix l'id du bouton cliqué
     */
    @Override
    public void OnCLMenuFragmentInteraction(int choix) {
        Personnel[] resp = null;

        // The mission's responsible staff are read once and handed to whichever sample is created.
        resp = MainActivity.missionCour.getResponsables();

        switch (choix) {

            case R.id.btnCLNewPilote: // Pilote
                // The pilot counter is raised before the Carotte is built, so the new pilot takes
                // the next number with the current hole and run.
                pilCour++;
                Log.i(TAG, "add PILOTE, trou=" + trouCour + " -- run=" + runCour + " -- pil=" + pilCour);

                // A new pilot gets a fresh ConfigCarottier, while a new run reuses the latest
                // run's configuration through getCarottierCour.
                Carotte newCar1 = new Carotte(siteGeo, envType, codeSite, geoloc, numRecCore, resp, MainActivity.missionCour,
                        new ConfigCarottier(), repository, profondeur, matiereType, plateforme, DataType.PIL,
                        trouCour, runCour, pilCour);
                newCar1.setDatePrelevement(new Calendrier());

                // Appending makes the pilot the newest entry, which reInit places in column 0; the
                // list is saved before the grid is rebuilt.
                lRunsPilsCour.add(newCar1);
                sauveCarottes(lRunsPilsCour);
                // The flag makes addColonneGridLayout open EditPiloteFragment for the new pilot
                // while reInit builds its column.
                openDialNewPil = true;
                reInit();
                setTitre();
                break;
            case R.id.btnCLNewRun: // Run

                // runCour is raised first, so after run 2 of hole 1 the new run becomes hole 1,
                // run 3.
                runCour++;

                Carotte newCar2 = new Carotte(siteGeo, envType, codeSite, geoloc, numRecCore, resp, MainActivity.missionCour, getCarottierCour(), repository, profondeur, matiereType, plateforme, DataType.RUN, trouCour, runCour, pilCour);
                newCar2.setDatePrelevement(new Calendrier());

                lRunsPilsCour.add(newCar2);
                sauveCarottes(lRunsPilsCour);
                // calcRunVars runs after the save, so the values it computes are written at the
                // next sauveCarottes call, for example in onPause.
                newCar2.calcRunVars(lRunsPilsCour, "newRun");
                reInit(); // new Run : MAJ de la grille
                setTitre();

                break;

            default:
                break;
        }
    }

    /*****************************************************************************/
    /**********************  ENREGISTREMENT DES DONNEES  *************************/
    /*****************************************************************************/

    private void sauveCarottes(List<Carotte> lCarottes) {

        // Every sample is written through GereCarotte.sauve, followed by each section of the
        // samples that have sections.
        for (int i = 0; i < lCarottes.size(); i++) {

            GereCarotte.sauve(lCarottes.get(i));

            if (lCarottes.get(i).hasSections()) {
                for (int k = 0; k < lCarottes.get(i).getlSections().size(); k++) {
                    GereCarotte.sauve(lCarottes.get(i).getlSections().get(k));
                }
                Log.i(TAG, "sauve sections liste carottes OK");
            }


        }
        Log.i(TAG, "sauve liste carottes OK");
    }

    private ConfigCarottier getCarottierCour() {
        // Scans from the newest entry and returns the configuration of the most recent run,
        // skipping pilots; with no run in the list a new ConfigCarottier is returned.
        for (int i = lRunsPilsCour.size() - 1; i >= 0; i--) {
            if (lRunsPilsCour.get(i).getCarType() == DataType.RUN) {
                return lRunsPilsCour.get(i).getCarottier();
            }
        }
        return new ConfigCarottier();
    }

    /**
     * Ouvre l'éditeur des remarques sur le carottage du prélèvement
     *
     * @param idxCar
     * @param carNom
     */
    public void editRemarque(int idxCar, String carNom) {
        // Opens the text editor with the sample's current remarks; OnTextEditorFragmentInteraction
        // stores the result back at the same index.
        Bundle b = new Bundle();
        b.putInt("ARG_IDX_PRELEV", idxCar);
        b.putString("ARG_NOM_PRELEV", carNom);
        // MainActivity.lRunsPilotesCour is the same list object as lRunsPilsCour, so idxCar
        // indexes the current core's samples.
        b.putString("ARG_EDIT_TEXT", MainActivity.lRunsPilotesCour.get(idxCar).getRemarquesSurCarottage());
        DialogFragment newFragment = new EditeurTextFragment();
        newFragment.setArguments(b);
        newFragment.show(getFragmentManager(), "clEditRemarques");
    }

    public void takePhoto(int idxCar, String carNom) {
        // Index and name are kept in fields because the camera result arrives later, in
        // onActivityResult.
        idxPhotoSonCar = idxCar;
        nomPhotoSonCar = carNom;

        Calendrier cal = new Calendrier();

        // Photos go in a per-day folder under MainActivity.photoDir, created if needed, and are
        // named from the sample name and the capture time using the patterns yyyyMMdd and
        // yyyyMMdd-HHmmss.
        String dir = MainActivity.photoDir + cal.toString("yyyyMMdd") + "/";
        File newdir = new File(dir);
        newdir.mkdirs();
        // The full path is kept in MainActivity.photoNameCour, so onActivityResult can check that
        // the file exists before attaching it.
        MainActivity.photoNameCour = dir + carNom + "-" + cal.toString("yyyyMMdd-HHmmss") + ".jpg";

        File newfile = new File(MainActivity.photoNameCour);
        try {
            newfile.createNewFile();
        } catch (IOException e) {
        }

        Uri outputFileUri = Uri.fromFile(newfile);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is told to write the image to this file through EXTRA_OUTPUT, and the result
        // arrives with REQUEST_TAKE_PHOTO.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(cameraIntent, MainActivity.REQUEST_TAKE_PHOTO);
    }

    public void enregSon(int idxCar, String carNom) {
        // The sample index and name are stored as for a photo; the recording activity gets only
        // the sample name.
        idxPhotoSonCar = idxCar;
        nomPhotoSonCar = carNom;

        Intent enregSon = new Intent(this, EnregSonActivity.class);

        Bundle b = new Bundle();
        b.putString(EnregSonActivity.ARG_PRELEV_NOM, carNom);

        enregSon.putExtras(b);

        startActivityForResult(enregSon, MainActivity.REQUEST_ENREG_SON);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //	reponse ok
        if (resultCode == RESULT_OK) {
            // The request codes match takePhoto and enregSon. The target entry comes from
            // idxPhotoSonCar, stored before launching, since the result carries no index.
            switch (requestCode) {

                case MainActivity.REQUEST_TAKE_PHOTO: // photo prise
                    // The photo is attached only if its file exists; clearing photoNameCour
                    // afterwards keeps a later result from attaching the same path again.
                    if (MainActivity.photoNameCour != null && new File(MainActivity.photoNameCour).exists()) {
                        DescriptionFichier df = new DescriptionFichier(MainActivity.photoNameCour, MainActivity.photoNameCour, "Photo about " + nomPhotoSonCar);
                        MainActivity.lRunsPilotesCour.get(idxPhotoSonCar).addPhoto(df);
                        MainActivity.photoNameCour = null;
                    }
                    break;

                case MainActivity.REQUEST_ENREG_SON: // sound recorded
                    // The recorded file's path is read from the "FILENAME" extra and attached as
                    // audio to the sample chosen before recording.
                    String fileCour = data.getStringExtra("FILENAME");
                    DescriptionFichier df = new DescriptionFichier(fileCour, fileCour, "Audio about " + nomPhotoSonCar);
                    MainActivity.lRunsPilotesCour.get(idxPhotoSonCar).addAudio(df);

                    break;
            }
        }
    }

    /*****************************************************************************/
    /**********************  actions sur RUN, PILOTE, TROU, CORE *****************/
    /*****************************************************************************/

    public void newOverlap() {
        // A new hole is allowed only when the current hole has at least one run; runCour is 0
        // right after a hole is created, which blocks a second empty hole.
        if (runCour > 0) {
            // Only the counters change: no sample is created, so the new hole appears in the data
            // once its first run is added; pilCour is kept.
            trouCour++;
            runCour = 0;
            setTitre();
            Toast toast = Toast.makeText(this, "Hole " + Carotte.getCarTrouAsString(trouCour) + " created. You can add runs !", Toast.LENGTH_LONG);
            // The toast's message TextView is looked up so its text can be enlarged to 23.
            TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
            tv.setTextSize(23);
            toast.show();
        } else {
            Toast toast = Toast.makeText(this, "Can't create new hole. One already exists with no run !", Toast.LENGTH_LONG);
            TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
            tv.setTextSize(23);
            toast.show();
        }
    }

    /**
     * Crée une nouvelle recovery core (numéro suivant le plus grand existant pour le site),
     * remet à zéro les compteurs trou, run et pilote
     * puis réaffiche la liste des runs et pilotes
     */
    public void newNumCore() {

        // The new core number follows the highest existing one for this site: existing cores 1 to
        // 3 give core 4.
        int numCourt = CarotteLongue.maxNumCore(codeSite) + 1;

        // The current core's runs and pilots, with the values typed in the grid, are saved
        // before its list is replaced.
        sauveCarottes(lRunsPilsCour);

        // The counters restart at hole 1 with no run and no pilot before the new core's list is
        // read.
        numRecCore = numCourt;
        trouCour = 1;
        runCour = 0;
        pilCour = 0;

        // The long core for the new number is obtained, and its sample list replaces lRunsPilsCour
        // both here and in MainActivity.
        cl = CarotteLongue.getCreeLongCarotte(siteGeo, codeSite, geoloc, numCourt, profondeur, repository, envType, matiereType, plateforme);

        MainActivity.lRunsPilotesCour = lRunsPilsCour = cl.getlCarottes();

        setTitre();
        reInit();

        // If the list obtained already holds samples, the counters are raised to match them.
        setTrouRunPilCour();

        SchemaCarottage.instance.majViewport();
    }

    public void newSiteGeo() {
        Log.i(TAG, " newSiteGeo => finish()");
        Intent returnIntent = new Intent();
        // The pressed button's id goes back to the caller in "BUTTON" with RESULT_OK before the
        // activity closes.
        returnIntent.putExtra("BUTTON", R.id.btnCLActionNewSiteGeo);
        setResult(MainActivity.RESULT_OK, returnIntent);

        finish();
    }

    /**
     * Enclenche la cutRunActivity
     *
     * @param idxCar
     */
    public void cutCore(int idxCar) {

        // Cutting needs a positive sediment length, a positive cap-to-cap length and a sample that
        // is not aborted. Otherwise a dialog is shown when cap-to-cap is zero or less, and a toast
        // in the other cases, where sediment length is not positive or the sample is aborted.
        if (MainActivity.lRunsPilotesCour.get(idxCar).getCarLSedi() > 0 && MainActivity.lRunsPilotesCour.get(idxCar).getCarLCap2Cap() > 0 && !MainActivity.lRunsPilotesCour.get(idxCar).isAborted()) {

            Intent cutRunIntent = new Intent(CarotteLongueActivity.this, CutRunActivity.class);
            // CutRunActivity receives its input through static MainActivity fields set before it
            // starts: the sample, its list of cuts, and its long core looked up by site code and
            // core number.
            MainActivity.run2Cut = MainActivity.lRunsPilotesCour.get(idxCar);
            MainActivity.lDecoupesOfRun2Cut = CutRunActivity.conslDecoupesOfCar2Cut(MainActivity.run2Cut);
            MainActivity.longCar2Cut = CarotteLongue.getCarotteLongue(MainActivity.run2Cut.getCodeSite(), MainActivity.run2Cut.getNumCore());

            startActivity(cutRunIntent);

            return;
        } else if (MainActivity.lRunsPilotesCour.get(idxCar).getCarLCap2Cap() <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Cap to cap length not defined. Cannot cut !")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(this, "Length is not defined. Cannot cut", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Supprime un run de la liste en fonction de son index, après confirmation
     */
    public void deleteRun(final int idx) {
        // The run is deleted only after "Yes": suppRunPilRecoverycore removes the stored sample
        // and rebuilds the grid, then the title is refreshed.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Delete run " + lRunsPilsCour.get(idx).getNomCarotte() + " : Are you sure ?");
        adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                suppRunPilRecoverycore(idx, "RUN");
                dialog.cancel();

                setTitre();
            }
        });

        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        adb.show();
    }


    public void abortRun(final int idx) {
        // After "Yes" the run stays in the list, flagged as aborted and renamed by
        // abortRunPilRecoverycore, and the title is refreshed.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Hole failed, abort run " + lRunsPilsCour.get(idx).getNomCarotte() + " : Are you sure ?");
        adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                abortRunPilRecoverycore(idx, "RUN");
                dialog.cancel();

                setTitre();
            }
        });

        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        adb.show();
    }

    // L'utilisateur veut éditer un pilote --> ouvre la boite de dialogue EditPiloteFragment
    public void editPilote(String nomCarotte, int idxcar, int col, boolean canDel, boolean isAbort) {

        // Opens EditPiloteFragment for an existing pilot with ARG_MOD_EDT true; canDel and isAbort
        // are passed through unchanged.
        Bundle b = new Bundle();
        b.putInt("ARG_IDX_CAR", idxcar);
        b.putInt("ARG_COL_CAR", col);
        b.putString("ARG_NOM_PRELEV", nomCarotte);
        b.putBoolean("ARG_CAN_DEL", canDel);
        b.putBoolean("ARG_MOD_EDT", true);
        b.putBoolean("ARG_IS_ABORT", isAbort);
        DialogFragment newFragment = new EditPiloteFragment();
        newFragment.setArguments(b);
        newFragment.show(getFragmentManager(), "clEditPilote");
    }

    /**
     * Supprime un pilote de la liste en fonction de son index, après confirmation
     */
    public void deletePilote(final int idx) {
        // The same confirm-then-delete flow as deleteRun, with the PILOTE type.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Delete pilot " + lRunsPilsCour.get(idx).getNomCarotte() + " : Are you sure ?");
        adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                suppRunPilRecoverycore(idx, "PILOTE");
                dialog.cancel();

                setTitre();
            }
        });

        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        adb.show();
    }


    public void abortPilote(final int idx) {
        // The same confirm-then-abort flow as abortRun, with the PILOTE type.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Hole failed, abort pilot " + lRunsPilsCour.get(idx).getNomCarotte() + " : Are you sure ?");
        adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                abortRunPilRecoverycore(idx, "PILOTE");
                dialog.cancel();

                setTitre();
            }
        });

        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        adb.show();
    }

    @Override
    public void OnCLEditPiloteFragmentInteraction(int choix, final int idx) {

        // A negative index stands for no sample, and every choice is then ignored.
        if (idx < 0) return;

        // Delete and hole failed both ask for confirmation first; cancel removes the pilot at
        // once; save only refreshes the title and the grid.
        if (choix == R.id.btnCLEditPiloteDelete)
            // Avec boite de dialogue pour confirmer la suppression --> minimiser le risque d'erreur (clic accidentel)
        {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("Delete pilot " + lRunsPilsCour.get(idx).getNomCarotte() + " : Are you sure ?");
            adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    suppRunPilRecoverycore(idx, "PILOTE");
                    dialog.cancel();

                    setTitre();
                }
            });

            adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            adb.show();
        } else if (choix == R.id.btnCLEditPiloteEchec)        // hole failed
        {
            // On "Yes" the pilot is flagged aborted and renamed in place; it is not removed from
            // the list.
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("Hole failed, abort pilot " + lRunsPilsCour.get(idx).getNomCarotte() + " : Are you sure ?");
            adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    abortRunPilRecoverycore(idx, "PILOTE");
                    dialog.cancel();}});
            adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            adb.show();
        } else if (choix == R.id.btnCLEditPiloteCancel)
        {
            if (idx >= 0) {
                // Cancel removes the pilot at idx directly, with no confirmation dialog, and
                // deletes its stored data.
                suppRunPilRecoverycore(idx, "PILOTE");
                setTitre();
            }
        } else if (choix == R.id.btnCLEditPiloteSave) {
            // Rebuilding the grid shows the values changed in the dialog in the pilot's column.
            setTitre();
            reInit();
        }
    }

    public void suppRunPilRecoverycore(int idx, String type) {

        // RUN and PILOTE remove one sample; CORE drops the last long core of
        // MainActivity.lLongCarottes; HOLE steps the current hole back. Any other type string does
        // nothing.
        if (type.equals("RUN") || type.equals("PILOTE")) {
            if (idx < 0) return;

            // The type is read before the removal, because the entry is gone afterwards.
            DataType cartype = lRunsPilsCour.get(idx).getCarType();

            // effacement de la carotte au niveau physique
            GereCarotte.suppCarotte(lRunsPilsCour.get(idx), true);
            // Removing shifts the later entries down by one; reInit then writes the new index and
            // column onto every remaining sample.
            lRunsPilsCour.remove(idx);

            // met à jour les compteurs run / pilote
            if (cartype == DataType.RUN) {
                Log.i(TAG, "delete RUN, trou = " + trouCour + " -- run = " + runCour);
                // The run counter drops by one whichever run was deleted. When it is already 0,
                // the counters are recomputed from the list instead, which can only raise them.
                if (runCour >= 1) {
                    runCour--;
                } else // sinon on recalcule les compteurs à partir de la liste
                {
                    setTrouRunPilCour();
                }
            } else {
                Log.i(TAG, "delete Pilote, trou = " + trouCour + " -- pil = " + pilCour);
                // The pilot counter drops by one whichever pilot was deleted, for example from 3
                // to 2.
                pilCour--;
            }
            reInit();

            // The schema's zoom is reset after the grid is rebuilt.
            SchemaCarottage.instance.zoomReset();
        }
        else if (type.equals("CORE")) {

            Log.i(TAG, "delete rec. core = " + Carotte.decimal2Romain(MainActivity.lLongCarottes.size()));

            // After removing the last long core, the new last entry is read, so this needs at
            // least two long cores in the list.
            MainActivity.lLongCarottes.remove(MainActivity.lLongCarottes.size() - 1);

            // met à jour les paramètres avec le dernier element restant de la liste de carottes longues
            lRunsPilsCour = MainActivity.lLongCarottes.get(MainActivity.lLongCarottes.size() - 1).getlCarottes();
            // The core number and sample list now come from the remaining last long core, and
            // MainActivity is pointed at the same list.
            numRecCore = MainActivity.lLongCarottes.get(MainActivity.lLongCarottes.size() - 1).getNumCore();

            MainActivity.lRunsPilotesCour = lRunsPilsCour;

            // The counters are reset and then recomputed from the adopted list before the title
            // and grid are rebuilt.
            trouCour = 1;
            runCour = 0;
            pilCour = 0;
            setTrouRunPilCour();
            setTitre();
            reInit();
            SchemaCarottage.instance.majViewport();
        }
        else if (type.equals("HOLE")) {
            Log.i(TAG, "delete trou = " + trouCour);

            // setTrouRunPilCour then sets trouCour to the newest sample's hole when the list is
            // not empty. Example: newest sample in hole 2 and trouCour 3 give 2, and a runCour of
            // 0 left by newOverlap rises to hole 2's highest run.
            trouCour--;
            setTrouRunPilCour();
            setTitre();
        }

    }

    public void abortRunPilRecoverycore(int idx, String type) {
        if (idx < 0) return;

        // Aborting keeps the sample in the list: it is flagged as aborted and "-NUL" is appended
        // to its name, so after reInit its column shows the N/A rows.
        lRunsPilsCour.get(idx).setAborted(true);
        lRunsPilsCour.get(idx).setNomCarotte(lRunsPilsCour.get(idx).getNomCarotte() + "-NUL");

        DataType cartype = lRunsPilsCour.get(idx).getCarType();

        // met à jour les compteurs run / pilote
        if (cartype == DataType.RUN) {
            Log.i(TAG, "abort RUN, trou = " + trouCour + " -- run = " + runCour);
            // The counters change as they do on deletion. With runCour at 3, aborting sets it to
            // 2, so the next new run is numbered 3 again.
            if (runCour >= 1) {
                runCour--;
            } else // sinon on recalcule les compteurs à partir de la liste
            {
                setTrouRunPilCour();
            }
        } else {
            Log.i(TAG, "abort Pilote, trou = " + trouCour + " -- pil = " + pilCour);
            pilCour--;
        }
        reInit();

        SchemaCarottage.instance.zoomReset();
    }

    /**
     * Change le titre (site, recovery core, trou, dernier prélèvement) affiché en haut de l'écran
     */
    private void setTitre() {
        // The title joins the site code, the core number converted by Carotte.decimal2Romain and
        // the hole converted by getCarTrouAsString, then adds the newest sample's name when the
        // list is not empty.
        String titre = codeSite + " : Recovery core " + Carotte.decimal2Romain(numRecCore) + ", Hole " + Carotte.getCarTrouAsString(trouCour);

        if (lRunsPilsCour.size() > 0) {
            titre += " (last core : " + lRunsPilsCour.get(lRunsPilsCour.size() - 1).getNomCarotte() + ")";
        }

        txtTitre.setText(titre);

    }

    /*****************************************************************************/
    /***************************  LES INTERACTIONS  ******************************/
    /*****************************************************************************/

    @Override
    public void OnEditCoordsFragmentInteraction(int choix, int idx, int col, double lat, double lon, double alt, double acc, Calendrier cal) {

        Log.i(TAG, "OnEditCoordsFragmentInteraction");
        if (idx < 0) return;

        // Only the OK button changes anything; other choices are ignored.
        if (choix == R.id.btnCLEditCoordsOK) {
            // The entered values replace the sample's GeoLoc as a POINT_GPS position.
            GeoLoc geoloc = new GeoLoc(lat, lon, alt, acc, cal, GeolocModele.POINT_GPS);

            //  on stocke la position dans le Run
            lRunsPilsCour.get(idx).setGeoloc(geoloc);

            // Latitude and longitude both at or below -999 mean not acquired: the model goes back
            // to UNDEF, the date is cleared and the cell takes the required-field color. If only
            // one of them is that low, the position counts as acquired.
            if (lat <= -999 && lon <= -999) {
                ltxtCoords.get(col).setText("Not acq");
                lRunsPilsCour.get(idx).getGeoloc().setContourType(GeolocModele.UNDEF);
                lRunsPilsCour.get(idx).getGeoloc().setDateAcq(null);
                ltxtCoords.get(col).setBackgroundColor(getChampsObligatoireColor());
            } else {
                // An acquired position shows its time as HH:mm on the color of the sample's hole;
                // this reads the acquisition date from the new GeoLoc, so cal has to be set.
                ltxtCoords.get(col).setText("Acq " + geoloc.getDateAcq().toString("HH:mm"));
                ltxtCoords.get(col).setBackgroundColor(getColonColor(lRunsPilsCour.get(idx).getCarTrou()));

            }

            // When an EditPiloteFragment instance exists and the sample is a pilot, that dialog's
            // coordinates label is updated the same way, with seconds in the time.
            if (EditPiloteFragment.instance != null && lRunsPilsCour.get(idx).getCarType() == DataType.PIL) {
                Log.i(TAG, "OnEditCoordsFragmentInteraction : fragment EditPilote");

                if (lat <= -999 && lon <= -999) {
                    EditPiloteFragment.instance.txtCoords.setText("Not acq");
                    EditPiloteFragment.instance.txtCoords.setBackgroundColor(getChampsObligatoireColor());
                } else {
                    EditPiloteFragment.instance.txtCoords.setText("Acq" + geoloc.getDateAcq().toString("HH:mm:ss"));
                    EditPiloteFragment.instance.txtCoords.setBackgroundColor(getChampsBasicColor());
                }
            }

            // All samples are saved once the position is stored.
            sauveCarottes(lRunsPilsCour);
        }
    }

    /**
     * Si l'utilisateur valide son entrée dans le champ remarque, alors on
     * sauvegarde la remarque dans le prélèvement de MainActivity.lRunsPilotesCour
     *
     * @param choix
     * @param idx
     * @param texte
     */
    @Override
    public void OnTextEditorFragmentInteraction(int choix, int idx, String texte) {
        // Only the OK button stores the text, at idx in MainActivity.lRunsPilotesCour.
        if (choix == R.id.btnCLTextEditorOK) {
            MainActivity.lRunsPilotesCour.get(idx).setRemarquesSurCarottage(texte);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause !");

        // Every sample is saved on pause, so changes made to the samples since the last save are
        // written.
        sauveCarottes(lRunsPilsCour);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop !");
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy !");
        super.onDestroy();
    }

    @Override
    public void onItemsSelected(int spinId, String items, int idxcar, int col) {
        Log.i(TAG, "choix carottier = " + items + ", col = " + col);

        // idxcar, as passed back by the spinner, selects the sample to change.
        Carotte carcour = lRunsPilsCour.get(idxcar);

        // The chosen name is turned into a configuration by ConfigCarottier.valueOf, and that
        // configuration's diameter is copied onto the sample.
        carcour.setCarottier(ConfigCarottier.valueOf(items));

        carcour.setDiametre(carcour.getCarottier().getDiametre());

        if (carcour.getCarType() == DataType.RUN) {
            // For a run, the run values are recalculated and the grid rebuilt. A negative result
            // means water, sediment and lost bottom together exceed the liner, and a red toast at
            // the top says so.
            float res = carcour.calcRunVars(lRunsPilsCour, "newCarottier");

            Log.i(TAG, "################  spinTool.setOnItemSelectedListener avant appel reInit()");
            // reInit replaces every spinner, so lspinTool.get(col) below refers to the new spinner
            // in the same column; for a pilot there is no rebuild and the existing spinner is
            // recolored.
            reInit();
            Log.i(TAG, "################  spinTool.setOnItemSelectedListener apres appel reInit()");
            if (res < 0) {
                Toast toast = Toast.makeText(this, "ERROR : Sum (water + sedi + lost bottom) greater than liner", Toast.LENGTH_LONG);
                TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
                tv.setTextColor(Color.RED);
                tv.setTextSize(18);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 50, 0);
                toast.show();
            }
        }


        // "Choose...", ignoring case, gets the red background and every other choice the green
        // one.
        if (items.equalsIgnoreCase("Choose...")) {
            lspinTool.get(col).setBackgroundResource(R.drawable.spinner_color_rouge);
        } else {
            lspinTool.get(col).setBackgroundResource(R.drawable.spinner_color_vert);
        }
    }
}
