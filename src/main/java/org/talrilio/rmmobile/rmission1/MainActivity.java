/*
 * Main screen of the mission-logging app. On a first start it runs the login screen, then reads
 * the personnel, project, mission and corer reference lists into shared static fields. It lets the
 * user open, create, modify, close or delete a mission, and loads that mission's cores and samples
 * into static lists that the other screens work on. The action buttons stay disabled until a
 * mission is open. onResume calls loadUI, which sets the toolbar and buttons from firstLoad,
 * missionCour and returnFromSynchro; onActivityResult sets those flags first, since Android
 * delivers results before onResume. The GPS listener, the notification and the toasts in static
 * helpers all use the static instance, so onCreate must have run before any of them is called.
 */
package org.talrilio.rmmobile.rmission1;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.talrilio.rmmobile.data.AndroidData;
import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CarotteLongue;
import org.talrilio.rmmobile.data.ConfigCarottier;
import org.talrilio.rmmobile.data.ConfigCarottierListe;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.PlateformeListe;
import org.talrilio.rmmobile.data.TypeEnvironnementListe;
import org.talrilio.rmmobile.data.TypeMatiereListe;
import org.talrilio.rmmobile.data.TypePrelevementListe;
import org.talrilio.rmmobile.data.Unite;
import org.talrilio.rmmobile.data.shared.AndroidDataType;
import org.talrilio.rmmobile.data.shared.CarSection;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.data.shared.DescriptionFichier;
import org.talrilio.rmmobile.data.shared.GeoLoc;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.data.shared.SimpleCleValeur;
import org.talrilio.rmmobile.geredata.GereCarotte;
import org.talrilio.rmmobile.geredata.GereEchantillon;
import org.talrilio.rmmobile.geredata.GereMission;
import org.talrilio.rmmobile.geredata.GerePersonnel;
import org.talrilio.rmmobile.geredata.GereProjet;
import org.talrilio.rmmobile.rmission1.carottecourte.ActionCarotteCourteActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.ActionCarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.echantillon.ActionEchantillonActivity;
import org.talrilio.rmmobile.rmission1.gps.MyLocationListener;
import org.talrilio.rmmobile.rmission1.synchro.PostSyncGMailActivityGMail;
import org.talrilio.rmmobile.rmission1.synchro.PostSyncMultipartActivity;
import org.talrilio.rmmobile.rmission1.synchro.PreSyncActivity;
import org.talrilio.rmmobile.rmv1.R;
import org.talrilio.rmmobile.utils.Calendrier;

/**
 * Hub activity whose static fields act as the shared state of the app. Other screens read and
 * change the open unit, the open mission, the core and sample lists and the reference lists
 * through this class, and onDestroy resets most of the lists.
 */
public class MainActivity extends DrawerActivity implements
		 DataListesDialogFragment.RMListActivityDialogListener {

	private static final String TAG = "MainActivity";
	public static final String URL_DERNIER_APK="https://apk-server.example:8443/corebook";
	public static final boolean V_PROD=true;
	public static final boolean TALRILIO_UPLOAD=false;
	
	
	/**
	 * Request code for a mission photo. Of the media codes, only this one has a case in
	 * onActivityResult; the video, sound and location codes fall through to the default log line.
	 */
	public static final int REQUEST_TAKE_PHOTO = 2;
	public static final int REQUEST_TAKE_VIDEO = 3;
	public static final int REQUEST_ENREG_SON = 4;
	public static final int REQUEST_NEW_LOCATION = 5;
	public static final int MAX_SITES_MULTIRUN = 30;
	/**
	 * Login request code. A result other than RESULT_OK with this code closes the activity through
	 * callfinish.
	 */
	private static final int RETURN_CODE_LOGIN=10;
	public static final int RETURN_CODE_NEW_MISSION=11;
	public static final int RETURN_CODE_MODIF_MISSION=12;
	public static final int RETURN_CODE_PRE_SYNCHRO=14;
	public static final int RETURN_CODE_POST_SYNCHRO=15;
	public static final String SEPCAR=".";
	public static final String VERSION="3.7";
	/**
	 * Version labels are built by concatenation from VERSION; for example, CODE_VERSION_LIGHT
	 * evaluates to "Z3.7".
	 */
	public static final String CODE_VERSION_RECETTE= "ZEBRA-"+VERSION+"-R (2024/09/12)";
	public static final String CODE_VERSION= "ZEBRA-"+VERSION+" (2024/09/17)";
	public static final String CODE_VERSION_LIGHT = "Z"+VERSION;
	public static final String XML_VERSION="v3";
	// parametres venant des parametre d'activite
	public static final String ARG_REPOSITORY="ARG_REPOSITORY";
	public static final String ARG_SITE_GEO="ARG_NOM_SITE";
	public static final String ARG_CODE_SITE= "ARG_CODE_SITE";
	public static final String ARG_TYPE_ENV="ARG_TYPE_ENV";
	public static final String ARG_DO_SAR="ARG_DO_SAR" ;
	public static final String ARG_DO_LOGG="ARG_DO_LOGG";
	public static final String ARG_DO_TRAPPE="ARG_DO_TRAPPE";
	public static final String ARG_DO_BATHY="ARG_DO_BATHY";
	public static final String ARG_REC_CORE="ARG_REC_CORE";
	public static final String ARG_BATHYMETRY="ARG_BATHYMETRY";
	public static final String ARG_CAR_MAT="ARG_CAR_MAT";
	public static final String ARG_CAR_PF="ARG_CAR_PF";
	public static final String ARG_MODE_MODIF="ARG_MODE_MODIF";
	public static final String ARG_GEOLOC="ARG_GEOLOC";
	/**
	 * The photo, sound and film directories are filled outside this class; this class itself reads
	 * only photoNameCour.
	 */
	public static String photoDir;
	public static String videoNameCour=null;
	/**
	 * Path of the photo being taken. onActivityResult attaches it to the mission only if the file
	 * exists, then sets it back to null so the next photo cannot reuse it.
	 */
	public static String photoNameCour=null;
	public static  String soundDir;
	public static  String filmDir;
	// nouvelles coordonnées choisies
	public static SimpleCleValeur newSampleLocation=null;
	public static SimpleCleValeur newSingleLocation=null;
	public static SimpleCleValeur newMultiLocation=null;
	// liste des objets disponibles
	public static AndroidData[][] tData=new AndroidData[4][];
	// autres données retenues
	
	public static TypeMatiereListe lTypeMatiere;
	/**
	 * Reference lists shared with the other screens. Within this class only lConfigCarottier is
	 * written, by lireParams when the unit has no server connection.
	 */
	public static TypeEnvironnementListe[] tlTypeEnvironnement;
	/**
	 * When built locally, its first entry is the "Choose..." placeholder, followed by the 21
	 * built-in corers from addCarrotiers.
	 */
	public static ConfigCarottierListe lConfigCarottier;
	public static PlateformeListe lPlateforme;
	public static TypePrelevementListe lTypePrelevement;
	// carottes longues en cours
	public static List<CarotteLongue> lLongCarottes=new ArrayList<CarotteLongue>();
	// runs pilotes affichés dans Gere Carotte
	public static List<Carotte> lRunsPilotesCour=new ArrayList<Carotte>();
	
	/**
	 * Run and long core selected for cutting, together with the sections of that run; onDestroy
	 * resets all three.
	 */
	public static Carotte run2Cut=null;
	public static CarotteLongue longCar2Cut=null;
	public static List<CarSection> lDecoupesOfRun2Cut=new ArrayList<CarSection>();
	// Carottes courtes et echantillons en cours
	public static List<Carotte> lCarottes=new ArrayList<Carotte>();
	/**
	 * Core and sample lists of the open mission. loadPrelevements appends to them, and the close,
	 * delete and destroy paths replace them with new empty lists.
	 */
	public static List<Carotte> lOldCarottes=new ArrayList<Carotte>();
	public static List<Echantillon> lEchantillons=new ArrayList<Echantillon>();
	
	
	// unitecour,et elements selectionnés
	public static Unite unitCour=null;
	/**
	 * A null value means no mission is open. loadUI, the post-synchro button and the photo and
	 * post-synchro results all read it.
	 */
	public static Mission missionCour=null;
	
    
	private Button btnPostSynchro;
	private Button btnSampling;
	private Button btnSingleRun;
	private Button btnMultipleRun;
	private Button btnGestionCore;
	private TextView txtvToolBarTitre;
	/**
	 * firstLoad is true only when onCreate had no saved state, and a successful login clears it.
	 * returnFromSynchro makes the next loadUI leave the screen as it is, exactly once.
	 */
	private boolean firstLoad,returnFromSynchro=false;

    private static final String MISSION_COUR = "MISSION_COUR";
    private static final String UNIT_COUR = "UNIT_COUR";
	/**
	 * Set in onCreate. The static GPS, notification and toast helpers use it as their Context.
	 */
	public static MainActivity instance;
	// service gestion location
	private static LocationManager locationManager=null;
	/**
	 * Stays null when GPS was off at startup; getGeolocGPS then creates and registers it once GPS
	 * is on.
	 */
	private static MyLocationListener locationListener=null;
	/**
	 * One fixed notification id, so each showNotification replaces the previous notification and a
	 * single cancel removes it.
	 */
	private static int NOTIFICATION = 1;
	private static NotificationManager notificationManager=null;
	// liste ayant deja recu les carottiers integres
	private static ConfigCarottierListe lConfigCarottierComplete=null;
	// permissions
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Request code passed with the storage permission prompt.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;


	public MainActivity() {
		super();
		Log.i(TAG, "Constructeur MainActivity()");
	}
	/**
	 * récupération de la position gps
	 * @return la position courante, ou null si le GPS est eteint
	 */
	 public static GeoLoc getGeolocGPS(){
	    	
	    	// Reads the latest fix held by the GPS listener. If GPS is on but no listener exists
	    	// yet, it registers a new one and returns whatever that listener holds at that moment.
	    	// If GPS is off it returns null.
	    	Log.i(TAG,"getGeolocGPS -> locationManager = "+((locationManager==null)?"null":"OK"));
	    	Log.i(TAG,"getGeolocGPS -> locationListener = "+((locationListener==null)?"null":"OK"));
	    	try{
		    	if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&(locationListener!=null)){
		    		Log.i(TAG,"getGeolocGPS -> return OK");
		    		return locationListener.getGeoloc(); 
		    	}else if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&(locationListener==null)){
		    		Log.i(TAG,"getGeolocGPS -> relance  locationListener et essai de recuperer un geoloc...");
					// Same registration as startMyLocationListener: updates at most every 1000 ms
					// and every 1 m of movement.
					locationListener = new MyLocationListener();
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
	    			return locationListener.getGeoloc(); 

		    	}else if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
		    		Log.i(TAG,"getGeolocGPS -> locationManager not Enabled (GPS eteint)");
		    		return null;
		    	}else{
		    		Log.i(TAG,"getGeolocGPS -> return null");
		    		return null ;
		    	}
	    	}catch(SecurityException e){
        		// requestLocationUpdates and isProviderEnabled can throw SecurityException when
        		// location permission is missing; the user then sees a toast and gets null.
        		Toast.makeText(instance, "GPS not enabled for application", Toast.LENGTH_LONG).show();
        		return null;
	    	}
		    
	    	
	 }
	 /**
	  * Gets the LocationManager from instance and registers the GPS listener when the provider is
	  * on. In both cases it posts a notification telling the user whether GPS is active. Called at
	  * the end of onCreate, after instance has been set.
	  */
	 private static void startMyLocationListener(){
	    	try{
		    	 
		    	locationManager = (LocationManager)instance.getSystemService(Context.LOCATION_SERVICE);
		    	if( locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
					locationListener = new MyLocationListener();
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
			        showNotification("CoreBook","GPS is on");
		    	}else{
			        showNotification("CoreBook","GPS not connected");	
		    	}
	    	}catch(SecurityException e){
	    		Toast.makeText(instance, "GPS not enabled for application", Toast.LENGTH_LONG).show();
	    	}
	    }
	    /**
	     * notificationManager is assigned only by showNotification, so that method must have run
	     * before this one is called.
	     */
	    public static void stopNotification(){
	    	notificationManager.cancel(NOTIFICATION);

	    }
	    /**
	     * Builds the notification with the app icon and posts it under the shared NOTIFICATION id,
	     * replacing any earlier one.
	     */
	    public static void showNotification(String msg,String text) {
	    	
	    	Notification notification = new Notification.Builder(instance)
	    			  .setSmallIcon(R.drawable.c2fn72x72)
	    			  .setTicker(text)
	    			  .setWhen(System.currentTimeMillis()) 
	    			  .setContentTitle(msg)
	    	  		  .setContentText(text)
	    	  		  .build();
	    	 notificationManager = (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);
	    	 notificationManager.notify(NOTIFICATION, notification);
	    }

	

	/**
	 * Returns the free space of external storage in thousandths of a GiB, computed as available
	 * blocks times block size divided by 1024^3. For example, 655360 free blocks of 4096 bytes
	 * give 2684354560 bytes, which is 2.5 GiB, returned as 2500. It also logs the data and root
	 * directories and the entries of the data directory.
	 */
	private int testSDCard() {
		 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	     double sdAvailSize = (double)stat.getAvailableBlocks()
	                         * (double)stat.getBlockSize();
	     // 1 GByte = 1024 Mbytes = 1024x1024x1024 bytes
	     double GByteAvail=sdAvailSize/(1024*1024*1024);
	     Log.i(TAG,"================ ============ datadir = "+Environment.getDataDirectory().getAbsolutePath());
	     Log.i(TAG,"================ ============ rootdir = "+Environment.getRootDirectory().getAbsolutePath());
	     // File.listFiles returns null when the directory cannot be listed; that case is logged
	     // instead of iterated.
	     File[] tdata=Environment.getDataDirectory().listFiles(); 
           if (tdata!=null)
           {
                   for (File f:tdata){
        	     Log.i(TAG,"================ ============ data sous dir = "+f.getAbsolutePath());
                   }
            }else
            {
        	    Log.i(TAG,"================ ============ data sous dir est vide ");   
            }
     
	     // The int cast truncates, so anything under a millionth of a GiB counts as 0.
	     return (int) (1000*GByteAvail);
	}
	/**
	 * Checks if the app has permission to write to device storage
	 *
	 * If the app does not has permission then the user will be prompted to grant permissions
	 */
	public void verifyStoragePermissions() {
	    // Check if we have write permission
	    int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	
	    // The permission prompt is asynchronous, so onCreate carries on before the user answers
	    // it.
	    if (permission != PackageManager.PERMISSION_GRANTED) {
	        // We don't have permission so prompt the user
	        ActivityCompat.requestPermissions(
	                this,
	                PERMISSIONS_STORAGE,
	                REQUEST_EXTERNAL_STORAGE
	        );
	    }
	}
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Must be assigned before startMyLocationListener runs at the end of onCreate, because
		// that method and showNotification call instance.getSystemService.
		instance=this;
		
		verifyStoragePermissions();
		// permet de charger des medias
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		// A builder with no options produces a VM policy with no checks, and it replaces whatever
		// VM policy was active before.
		StrictMode.setVmPolicy(builder.build());
		
		// bouton menu
		ImageView imgMenu=(ImageView)findViewById(R.id.imgMainDrawerIcon);
		imgMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickDrawerIcon();

			}
		});
		//
		// ImageButtons fonctionnels
		btnPostSynchro=(Button)findViewById(R.id.btnMainPostSynchro);

		// Each action button starts disabled with grey text; enableButtons(true) turns them on
		// once a mission is open.
		btnPostSynchro.setEnabled(false);
		btnPostSynchro.setTextColor(Color.parseColor("#99BBBBBB"));
		btnPostSynchro.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// pour chaque carotte s'assurer qu'il y au moins une longueur, sinon pas de posysynchro
				boolean allLgOk=true;
				// A core length below zero means the length was never entered. Aborted cores are
				// exempt. For example, one non-aborted run with length -1 in any long core sets
				// allLgOk to false. Long cores with a null or empty run list are skipped.
				for (CarotteLongue carL:lLongCarottes){
					if (carL.getlCarottes()!=null && carL.getlCarottes().size()>0){
						for (Carotte carotte:carL.getlCarottes()){
							if (!carotte.isAborted()){
								if (carotte.getCarLSedi()<0){
									allLgOk=false;
								}
							}
						}
					}
				}
				
				// The short cores of the mission are checked by the same rule.
				for (Carotte carotte:lCarottes){
					if (!carotte.isAborted()){
						if (carotte.getCarLSedi()<0){
							allLgOk=false;
						}	
					}
				}
				// With a missing length the dialog opens in both branches. With all lengths set,
				// a unit with a server connection is asked to upload, otherwise the mission is
				// sent by mail.
				if (!allLgOk){
					if (unitCour.isExisteCyber()){
						// pas de possibilite d'upload
						postSynchroDial(allLgOk);
					}else{
						postSynchroDial(allLgOk);
					}
				}else if (unitCour.isExisteCyber()){
					// cas normal on ouvre choix
					postSynchroDial(allLgOk);
				}else{
					// envoi de la mission par mail
					startActivityForResult(new Intent(MainActivity.this,PostSyncGMailActivityGMail.class), RETURN_CODE_POST_SYNCHRO);
				}
			}
		});
		//
		btnSampling=(Button)findViewById(R.id.btnMainSampling);
		btnSampling.setEnabled(false);
		btnSampling.setTextColor(Color.parseColor("#99BBBBBB"));
		btnSampling.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sampling, single-run, multiple-run and management screens are started
				// without extras; they work on the static lists of this class.
				Intent intent = new Intent(MainActivity.this, ActionEchantillonActivity.class);
		    	startActivity(intent);
			}
		});
		//
		btnSingleRun=(Button)findViewById(R.id.btnMainSingleRun);  
		btnSingleRun.setEnabled(false);
		btnSingleRun.setTextColor(Color.parseColor("#99BBBBBB"));
		btnSingleRun.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, ActionCarotteCourteActivity.class);
				startActivity(intent);
			}
		});
		btnMultipleRun=(Button)findViewById(R.id.btnMainMultipleRun);  
		btnMultipleRun.setEnabled(false);
		btnMultipleRun.setTextColor(Color.parseColor("#99BBBBBB"));
		btnMultipleRun.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, ActionCarotteLongueActivity.class);
				startActivity(intent);
			}
		});
		btnGestionCore=(Button)findViewById(R.id.btnMainGestionCore);  
		btnGestionCore.setEnabled(false);
		btnGestionCore.setTextColor(Color.parseColor("#99BBBBBB"));
		// This label is set in code, so it takes precedence over any text in the layout.
		btnGestionCore.setText("Sample Management");
		btnGestionCore.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, ActionListeCarottesMissionActivity.class);
				startActivity(intent);
			}
		});
		//
		// ouverture page aide affichage missions en cours
		txtvToolBarTitre=(TextView) findViewById(R.id.txtToolBarTitre);
		// Tapping the toolbar title opens the help screen with the "MISSION" image key; the
		// floating help button further down passes "PRINCIPALE".
		txtvToolBarTitre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(MainActivity.this,MainMenuActionAideActivity.class);
				Bundle b=new Bundle();
				b.putString(MainMenuActionAideActivity.IMAGE_AIDE,"MISSION");
				intent.putExtras(b);
				MainActivity.this.startActivity(intent);

			}
		});
		//============= BARRE INFERIEURE ===================
		FloatingActionButton fabHelp= (FloatingActionButton) findViewById(R.id.fabMainHelp);
		fabHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(MainActivity.this,MainMenuActionAideActivity.class);
				Bundle b=new Bundle();
				b.putString(MainMenuActionAideActivity.IMAGE_AIDE,"PRINCIPALE");
				intent.putExtras(b);
				MainActivity.this.startActivity(intent);

			}
		});
		//==========================================================
		// first load = entree application ou return
		//==========================================================
		firstLoad=recupBundle(savedInstanceState);

		// lancement du service de localisation initiale
		startMyLocationListener();
	}
	
	
	@Override
	public void onStart(){
		super.onStart();
		Log.i(TAG,"onStart");
	}

	@Override
	public void onResume() {
		// Runs on every return to this screen, including after the child activities, so loadUI
		// sees the flags that onActivityResult has just set.
		super.onResume();
		Log.i(TAG,"onResume");
		loadUI();

	}

	/**
	 * Mise a jour de l'interface en fonction des cas
	 */
	private void loadUI() {
		setTitle("CoreBook");
		// While firstLoad is true, every resume launches the login again. It is cleared only by an
		// OK login result; a refused login finishes the activity.
		if (firstLoad){
			Log.i(TAG,"loadUI -- first load");
			// connexion obligatoire
			Intent login= new Intent(MainActivity.this,LoginActivity.class);
			startActivityForResult(login, RETURN_CODE_LOGIN);
		}else{
			if (missionCour==null){
				Log.i(TAG,"loadUI -- reLoad -- missionCour == null");
				// unitCour is dereferenced here without a check, so it must already be set, by the
				// login flow or restored from the bundle, before any non-first-load pass.
				txtvToolBarTitre.setText(unitCour.getCode()+" : No open mission");
				enableButtons(false);
				// texte du bouton de postsynchro selon la connexion au serveur
				if (!unitCour.isExisteCyber()){
					btnPostSynchro.setText("Email current mission to PI");
					btnPostSynchro.setCompoundDrawablesWithIntrinsicBounds(R.drawable.postsynchromail_72x72,0,0,0);
				}else{
					btnPostSynchro.setText("Upload current mission to server");
					btnPostSynchro.setCompoundDrawablesWithIntrinsicBounds(R.drawable.postsynchro72x72,0,0,0);
				}

			}else if (returnFromSynchro){
				// ne recharge pas l'interface si cas retour synchro
				Log.i(TAG,"loadUI -- reLoad -- return from synchro");
				// Cleared right away, so only the single resume after a synchro keeps the existing
				// title and buttons.
				returnFromSynchro=false;
			}else{
				Log.i(TAG,"loadUI -- reLoad -- cas 3");
				// l'activite se reconfigure en fonction des donnees :
				txtvToolBarTitre.setText(unitCour.getCode()+" : Mission "+" "+missionCour.getNomMission());
				enableButtons(true);
				if (!unitCour.isExisteCyber()){
					btnPostSynchro.setText("Email current mission to PI");
					btnPostSynchro.setCompoundDrawablesWithIntrinsicBounds(R.drawable.postsynchromail_72x72,0,0,0);
				}else{
					btnPostSynchro.setText("Upload current mission to server");
					btnPostSynchro.setCompoundDrawablesWithIntrinsicBounds(R.drawable.postsynchro72x72,0,0,0);
				}

			}
		}
		
	}
	@Override    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_TAKE_PHOTO : // photo mission
				Log.i(TAG,"retour photo mission... code OK");
				// The file must exist on disk before it is attached, so an OK result with no photo
				// written adds nothing to the mission.
				if (photoNameCour!=null){
					File fPhoto=new File(photoNameCour);
					if (fPhoto.exists()){
						DescriptionFichier df =new DescriptionFichier(photoNameCour, photoNameCour,"Mission photo");
						//information image a ajouter vers mission
						missionCour.addPhoto(df);
						photoNameCour=null; // reset nom photo pour le prochain fichier
						// The mission is saved immediately, so the photo reference survives even
						// if the app is closed before the next save.
						GereMission.sauve(missionCour);
					}
					
				}
				break;
				/////////////////////////////////////////////////////////////////////////
				// RETOUR DE FERMETURE FENETRE DE CONNEXION 
				/////////////////////////////////////////////////////////////////////////
			case RETURN_CODE_LOGIN :
				// Cleared before lireParams, so the onResume that follows shows the mission state
				// instead of starting the login again.
				firstLoad=false;
				Log.i(TAG,"onActivityResult (login)");
				//initialisation des parametres
				lireParams();
				break;
				/////////////////////////////////////////////////////////////////////////
				// RETOUR NEW MISSION ou MODIF MISSION
				/////////////////////////////////////////////////////////////////////////
			case RETURN_CODE_NEW_MISSION :
			// The new and modify screens both return the mission as a serializable extra under
			// MISSION_COUR, which replaces missionCour.
			case RETURN_CODE_MODIF_MISSION:
				missionCour=(Mission)data.getSerializableExtra(MISSION_COUR);
				// An empty return leaves missionCour null, so the next loadUI shows "No open
				// mission".
				if (missionCour==null){
					Toast.makeText(this,"Mission : Selection is empty",Toast.LENGTH_SHORT).show();
    	  		}else{
    	  			//creation du dossier appareil
    	  			File f=new File(RootParams.getUNITROOTPrelevement(missionCour.getBddId()));
    	 			 // File.mkdir creates only the last path element, so the unit root folder must
    	 			 // already exist.
    	 			 if (!f.isDirectory()){
    	 				 f.mkdir();
    	 			 }
    	  			GereMission.sauve(missionCour);
    	        	Log.i(TAG,"onActivityResult (new/mod mission), missionCour = "+missionCour.getNomMission());
    	  		}
				break;
				/////////////////////////////////////////////////////////////////////////
				// RETOUR PRESYNCHRO
				/////////////////////////////////////////////////////////////////////////
			
			case RETURN_CODE_PRE_SYNCHRO:
				// refresh des parametre
				lireParams();
				Log.i(TAG,"onActivityResult pre synchro");
				// The parameters have just been refreshed; the flag keeps the next loadUI from
				// changing the screen.
				returnFromSynchro=true;
				//
				break;
			case RETURN_CODE_POST_SYNCHRO:
				Log.i(TAG,"onActivityResult post synchro + MAJ date synchro");
				// The synchro date is set on the in-memory mission only. This case does not call
				// GereMission.sauve; the date is written by the next save, such as callfinish or
				// closing the mission.
				missionCour.setDateSynchro(new Calendrier());
				returnFromSynchro=true;
				break;
			default:
				Log.i(TAG,"onActivityResult, requestCode = "+requestCode);
				break;
			}
		} else{
			Log.i(TAG,"onActivityResult, resultCode non ok = "+resultCode+", requestCode = "+requestCode);
			// A login that was refused or cancelled ends the app, and any open mission is saved
			// first.
			if (requestCode==RETURN_CODE_LOGIN) {
				// connexion refusee : fermeture de l'application
				callfinish();

			}else if(requestCode==RETURN_CODE_PRE_SYNCHRO||requestCode==RETURN_CODE_POST_SYNCHRO){
				Log.i(TAG,"onActivityResult pre/post synchro");
				// A failed or cancelled synchro also leaves the screen unchanged on the next
				// resume.
				returnFromSynchro=true;
			}
			
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////
	/////////////   retour selection objet RM pour la selection de la mission //////////////
	///////////////////////////////////////////////////////////////////////////////////////
	/**
	 * les éléments de selection de la liste RM
	 * @param selection
	 * @param datatype
	 */
	@Override
	public void onFinishRMChoixListeDialogueActivity(List<AndroidData> selection,AndroidDataType datatype,boolean _choixmultiple,int _idx,int _col){
		Log.i(TAG,"onFinishRMChoixListeDialogueActivity : open mission");
		// An empty selection shows a toast and leaves the current state as it is.
		if (selection.size()==0){
			Toast.makeText(this, "No mission selected !", Toast.LENGTH_LONG).show();
			return;
		}
		switch (datatype) {
		// MISSION 
		case MISSIONSEDIMENTO:
			// The dialog is opened in single-choice mode, so only the first selected element is
			// used.
			missionCour=(Mission)selection.get(0);
			// Listing the missions read every file, and each read sets the tools of the configs.
			// Reading this one again gives them its own tools.
			GereMission.getOne(missionCour.getBddId());
			enableButtons(true);
			// creation du rep
  			File f=new File(RootParams.getUNITROOTPrelevement(missionCour.getBddId()));
			 if (!f.isDirectory()){
				 f.mkdir();
			 }
			 // chargement des données de la mission
			 loadPrelevements();
			 // mise a jour de l'interface du MainActivity
			 loadUI();
			break;
		default:
			break;
		}
	}
	/**
	 * Enabled buttons get opaque white text; disabled ones get the translucent grey "#99BBBBBB",
	 * which matches the initial state set in onCreate.
	 */
	private void enableButtons(boolean b){
		btnGestionCore.setEnabled(b);
		btnMultipleRun.setEnabled(b);
		btnSingleRun.setEnabled(b);
		btnSampling.setEnabled(b);
		btnPostSynchro.setEnabled(b);
		if (b){
			int c=Color.parseColor("#FFFFFFFF");
			btnGestionCore.setTextColor(c);
			btnMultipleRun.setTextColor(c);
			btnSingleRun.setTextColor(c);
			btnSampling.setTextColor(c);
			btnPostSynchro.setTextColor(c);
		}else{
			int c=Color.parseColor("#99BBBBBB");
			btnGestionCore.setTextColor(c);
			btnMultipleRun.setTextColor(c);
			btnSingleRun.setTextColor(c);
			btnSampling.setTextColor(c);
			btnPostSynchro.setTextColor(c);
		}
	
	}

	/**
	 * Charge la liste des prelevements de la mission en cours à partir de la table de carottes
	 */
	private void loadPrelevements() {
		// Sorts the stored cores by type. RUN and PIL rows are grouped into long cores through
		// CarotteLongue.insere, and CAR rows go to lCarottes. A SEC row is offered to
		// Carotte.insereSection first, then to CarotteLongue.insereSection; a section that both
		// reject is logged and left out.
		Carotte[]tabC=GereCarotte.getAll(missionCour);
		if (tabC!=null){
			Log.i(TAG,"Chargement des carottes de la mission");
			for (int i=0;i<tabC.length;i++){
				// test du type de carotte
				if (tabC[i].getCarType()==DataType.RUN||
						tabC[i].getCarType()==DataType.PIL){
					CarotteLongue.insere(tabC[i]);
				}else if (tabC[i].getCarType()==DataType.CAR){
					lCarottes.add(tabC[i]);
				}else if (tabC[i].getCarType()==DataType.SEC){
					if (!Carotte.insereSection(tabC[i])){
						if (!CarotteLongue.insereSection(tabC[i])){
							Log.i(TAG,"add section PB insertion "+tabC[i].getNomCarotte());
						}
					}
				}
			}
		}
		// extraction des echantillons
		Log.i(TAG,"Chargement des echantillons de la mission");
		// Every stored sample of the mission is appended to lEchantillons; a null array adds
		// nothing.
		Echantillon[]tabE=GereEchantillon.getAll(missionCour);
		if (tabE!=null){
			for (int i=0;i<tabE.length;i++){
				lEchantillons.add(tabE[i]);
			}
		}
		
	}
	
	/**
	 * dialogue de confirmation de synchro  
	 */
	private void postSynchroDial(boolean allLongOk){
		// Chooses one of three dialogs. With all lengths set and a server connection, it asks for
		// confirmation and starts the multipart upload. With a server connection but missing
		// lengths, it only informs the user. Without a server connection, it offers to email the
		// mission anyway.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// si allLongOK et existcyber
		if (allLongOk&&unitCour.isExisteCyber()){
			String last="Last succesfull upload : ";
			// A synchro date whose year is 1900 or earlier counts as never synchronised; for
			// example, a year of 1900 prints "never.".
			if (missionCour.getDateSynchro().get(Calendar.YEAR)>1900){
				last+=missionCour.getDateSynchro().toString("yyyy/MM/dd HH:mm")+".\n";
			}else{
				last+="never.\n";
			}
			builder.setMessage(last+"Upload mission to server ?").setCancelable(false)
					// si all long ok et existe cyber  -> syncho action
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
		    				// syncho
		    				Intent intent=new Intent(MainActivity.this,PostSyncMultipartActivity.class);
		    				// Started for a result, so its return sets returnFromSynchro through
		    				// onActivityResult.
		    				startActivityForResult(intent, RETURN_CODE_POST_SYNCHRO);
		    				dialog.cancel();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		}else if (unitCour.isExisteCyber()){
			// With a server connection and a missing length, the upload is blocked; the dialog has
			// only an OK button.
			builder.setMessage("Some cores have no length. You cannot upload the mission yet").setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
    				
    				dialog.cancel();
				}
			});
		}else{
			builder.setMessage("Some cores have no length. continue ?").setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
    				// envoi de la mission par mail
    				Intent intent=new Intent(MainActivity.this,PostSyncGMailActivityGMail.class);
    				startActivityForResult(intent, RETURN_CODE_POST_SYNCHRO);
    				dialog.cancel();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		}
		AlertDialog alert = builder.create();
	    	alert.show();	
		
		
		
	}
	

	/**
	 * ouverture dialogue choix mission
	 */
	public void openMissionDial(){
		
		// The fresh mission list is stored in the MISSIONSEDIMENTO slot of tData before the dialog
		// opens. A null result aborts with a toast.
		Mission[] tMission=GereMission.getAll();
		tData[AndroidDataType.MISSIONSEDIMENTO.ordinal()]=tMission;
		if (tData[AndroidDataType.MISSIONSEDIMENTO.ordinal()]==null){
			Toast.makeText(this,"Open mission : No existing mission !",Toast.LENGTH_LONG).show();
			return;
		}
		Log.i(TAG,"openMissionDial");
		DataListesDialogFragment dialog = new DataListesDialogFragment();
		Bundle args=new Bundle();
		// The dialog gets only the type name, the title and the flags, and is set to single
		// choice. Its selection returns through onFinishRMChoixListeDialogueActivity with this
		// same data type.
		args.putString("ARG_DATA_TYPE", AndroidDataType.MISSIONSEDIMENTO.name());
		args.putString("ARG_TITRE","Open a mission");
		args.putStringArray("ARG_A_COCHER", null);
		args.putBoolean("ARG_CHOIX_MULTIPLE", false);
		args.putString("ARG_CALLING_ACTIVITY","MainActivity");
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "pickOpenMission");
	}

	/**
	 * ferme la mission courante pour en ouvrir une nouvelle
	 */
	public void closeMissionOpenNewDial(){
		
		// On Yes, the open mission is saved, the mission and its lists are dropped, the screen is
		// greyed out and the mission picker opens. Cancel leaves everything unchanged.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Quit current mission ?").setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// sauvegarde mission
						if (missionCour!=null){
							GereMission.sauve(missionCour);
						}
						missionCour=null;
						// suppression des listes
						lLongCarottes=new ArrayList<CarotteLongue>();
						// The lists are replaced, not cleared, so the loadPrelevements of the next
						// mission starts from empty lists.
						lCarottes=new ArrayList<Carotte>();
						lEchantillons=new ArrayList<Echantillon>();
						txtvToolBarTitre.setText(unitCour.getCode()+" : No open mission");
						enableButtons(false);
						dialog.cancel();
						openMissionDial();
				
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// ne recommence pas une nouvelle mission
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
		    	alert.show();		
		
		
	}


	/**
	 * supprime la mission de la base de donnees
	 * @param archiver
	 */
	public void suppMission(boolean archiver){
		// Deletes through GereMission.supp, passing the archiver flag unchanged, then resets the
		// screen like a close but without saving.
		if (missionCour!=null){
			GereMission.supp(missionCour,archiver);
		}
		missionCour=null;
		// suppression des listes
		lLongCarottes=new ArrayList<CarotteLongue>();
		lCarottes=new ArrayList<Carotte>();
		lEchantillons=new ArrayList<Echantillon>();
		txtvToolBarTitre.setText(unitCour.getCode()+" : No open mission");
		enableButtons(false);
		
	}

	/**
	 * ferme la mission courante pour en creer une nouvelle
	 */
	public void closeMissionCreateNewDial(){
		
		// Same reset as closeMissionOpenNewDial, but on Yes it starts NewMissionActivity for a
		// result instead of the picker.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Quit current mission ?").setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// sauvegarde mission
						if (missionCour!=null){
							GereMission.sauve(missionCour);
						}
						missionCour=null;
						// suppression des listes
						lLongCarottes=new ArrayList<CarotteLongue>();
						lCarottes=new ArrayList<Carotte>();
						lEchantillons=new ArrayList<Echantillon>();
						txtvToolBarTitre.setText(unitCour.getCode()+" : No open mission");
						enableButtons(false);
						dialog.cancel();
						Intent intent = new Intent(MainActivity.this, NewMissionActivity.class);
					    startActivityForResult(intent, RETURN_CODE_NEW_MISSION);
				
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// ne recommence pas une nouvelle mission
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
		    	alert.show();
		
		
	}
	/**
	 * Creation ou modification d'une mission
	 */
	public void creeMission(boolean modif) {
		// Modifying requires an open mission; otherwise a toast is shown. Creating with a mission
		// open first asks through closeMissionCreateNewDial; with none open, the creation screen
		// starts at once.
		if (modif) {
			if (missionCour!=null){
				Intent intent = new Intent(MainActivity.this, NewMissionActivity.class);
				startActivityForResult(intent, RETURN_CODE_MODIF_MISSION);
		} else {
			Toast.makeText(this, "No open mission", Toast.LENGTH_LONG).show();
		}
	}else{
		if (missionCour!=null){
			closeMissionCreateNewDial();
		}else{
			Intent intent = new Intent(MainActivity.this, NewMissionActivity.class);
			startActivityForResult(intent, RETURN_CODE_NEW_MISSION);
		}
	}
}

	/**
	 * lancement d'une synchro montante du referenciel
	 */
	public void preSyncRef() {
		// The unit goes to the pre-synchro screen under the UNIT_COUR key. Any result then sets
		// returnFromSynchro, and an OK result re-reads the parameters.
		Bundle b =new Bundle();
		b.putSerializable(UNIT_COUR,unitCour);
		Intent intent=new Intent(MainActivity.this,PreSyncActivity.class);
		intent.putExtras(b);
		startActivityForResult(intent, RETURN_CODE_PRE_SYNCHRO);
		
		
	}
	/* Sauve la mission courante si elle existe, puis termine l'activite
	 */
	public void callfinish(){
		// Saves any open mission and clears the static unit and mission before finishing, so the
		// next start is treated as a new session.
		if (missionCour!=null){
			GereMission.sauve(missionCour);
		}
		unitCour=null;
		missionCour=null;
		finish();
	}
	/**
	 * Re-reads the personnel, project and mission lists into tData. Without a server connection it
	 * builds or extends the local corer list. It then re-reads the open mission.
	 */
	private void lireParams(){
		Log.i(TAG,"lireParams");
		// The personnel, project and mission slots of tData are read again after each pre-synchro.
		tData[AndroidDataType.PERSONNEL.ordinal()]=GerePersonnel.getAll();
		tData[AndroidDataType.PROJET.ordinal()]=GereProjet.getAll();
		tData[AndroidDataType.MISSIONSEDIMENTO.ordinal()]=GereMission.getAll();
		// Without a server connection the built-in corer list is used. Entries are appended once to
		// any existing list, never replacing it.
		if (!unitCour.isExisteCyber()){
			// utilisation des données locales presente dans le APK
			// liste des carottiers
			ConfigCarottier[]carottiers=MainActivity.this.addCarrotiers();
			// A new list starts with the "Choose..." entry that the corer screens skip, as a downloaded one does.
			if (lConfigCarottier==null){
				lConfigCarottier=new ConfigCarottierListe();
				lConfigCarottier.add(new ConfigCarottier("Choose...", 0.0f, 0.0f));
			}
			// The comparison is by reference, so the built-in corers are appended once per list
			// object. For example, a new list holds 1 entry, becomes 22 after the first call and
			// is left alone on later calls; a list object that replaced it would get the 21 corers
			// appended once.
			if (lConfigCarottierComplete!=lConfigCarottier){
				for (ConfigCarottier conf: carottiers){
					lConfigCarottier.add(conf);	
				}
				lConfigCarottierComplete=lConfigCarottier;
			}
			Log.i(TAG,"MainActivity.lConfigCarottier.Data.size = "+lConfigCarottier.getConfigCarottiers().size());
		}
		// Reading every mission above set the tools of the configs; the open mission gets its own back.
		if (missionCour!=null) GereMission.getOne(missionCour.getBddId());
	}

	/**
	 * Builds a new array of 21 built-in corer configurations on each call. They use negative ids
	 * from -1000 to -1020, presumably kept apart from the positive ids made by newBddId.
	 */
	private ConfigCarottier[] addCarrotiers(){
			final ConfigCarottier[]carottiers={
				new ConfigCarottier(-1000, "S", "Gravity System", "UWITEC PILOTE 90","UW PILOT90", "Uw90", 90, 0, 0, 0, 0, 0,0,""),
				new ConfigCarottier(-1001,"S","Gravity System", "UWITEC PILOTE 90 Boule","UW PILOT90 BOWL ", "Uw90 bo",90, 0, 0, 0, 0, 0,0,""),
		 		new ConfigCarottier(-1002, "S", "Gravity System", "UWITEC PILOTE 63","UW PILOT63", "Uw63", 63, 0, 0, 0, 0, 0,0,""),
				new ConfigCarottier(-1003, "S", "Gravity System","UWITEC PILOTE 63 Boule", "UW PILOT63 BOWL", "Uw63 bo",63, 0, 0, 0, 0, 0,0,""),
				new ConfigCarottier(-1004,"X", "Gravity System","UWITEC Xwing x4 63", "UWx4 63", "Uwx4 63",63, 0, 0, 0, 0, 0,0,""),
				new ConfigCarottier(-1005, "X", "Gravity System","UWITEC Xwing x4 90", "UWx4 90", "Uwx4 90",90, 0, 0, 0, 0, 0,0,""),
				new ConfigCarottier(-1006,"P", "Piston System", "UWITEC CORE-CATCHER-63-SAMPLE", "UW-NIED63CC", "NIED63-CC", 63, 0, 0, 0, 0, 0,0,""),
				new ConfigCarottier(-1007,"P", "Piston System","UWITEC CORE-CATCHER-90-SAMPLE", "UW-NIED90CC", "NIED90-CC",90, 0, 0, 0, 0, 0,0,""),
				new ConfigCarottier(-1008,"P", "Piston System", "UWITEC USINGER 90 PLASTIQUE 2m", "UW-USI 90", "USIN90", 90, 210f, 226f, 16f, 0, 0,0,""),
				new ConfigCarottier(-1009,"P", "Piston System", "UWITEC USINGER 90 PLASTIQUE 2m PO", "UW-USI 90-OP", "USIN90-O", 90, 210f, 226f, 16f, 0, 0,0,"ORANGE-P"),
				new ConfigCarottier(-1010,"P", "Piston System", "UWITEC NIEDERREITER 63-3m TC","UW-NIED63-3m", "NIED63-3m", 63, 300f, 24f, 12f, 5f, 4f,0,""),
				new ConfigCarottier(-1011,"P", "Piston System", "UWITEC NIEDERREITER 63-3m PO-TC", "UW-NIED63-3m-OP", "NIED63-3mO", 63, 300f, 24f, 12f, 7f, 5f,4,"63-ORANGE-P"),
				new ConfigCarottier(-1012,"P", "Piston System", "UWITEC NIEDERREITER 63-3m Sphincter-TC", "UW-NIED63-3m-SPH", "NIED63-3mS", 63, 300f, 24f, 12f, 7f, 5f,4f,"63-SPHINCTER"), 
				new ConfigCarottier(-1013,"P", "Piston System", "UWITEC NIEDERREITER 63-2m TC", "UW-NIED63-2m", "NIED63-2m", 63, 200f, 24f, 12f, 5f, 4f,0,"63-SPHINCTER"), 
				new ConfigCarottier(-1014,"P", "Piston System", "UWITEC NIEDERREITER 90-2m PO", "UW-NIED90-2m-OP", "NIED90-2mOP", 90f, 200f, 32f, 15f, 10f, 6f,6f,"90-ORANGE-P"), 
				new ConfigCarottier(-1015,"P", "Piston System", "UWITEC NIEDERREITER 90-2m Sphincter", "UW-NIED90-2m-SPH", "NIED90-2mS", 90f, 200f, 32f, 15f, 10f, 6f,6f,"90-SPHINCTER"), 
                new ConfigCarottier(-1016,"H", "Percussion corer", "Eijkelkamp TT COBRA", "EIJK COBRA", "", 60f, 100f, 0f, 3.5f, 3.5f, 0f,0f,"90-SPHINCTER"),
                new ConfigCarottier(-1017,"R", "Russian", "RUSSIAN CORER 50 - 50cm", "RUSS50-50cm", "RUS50-50cm", 46f, 50f, 0f, 0f, 0f, 0f,0f,""),
                new ConfigCarottier(-1018,"R", "Russian", "RUSSIAN CORER 50 - 1m", "RUSS50-1m", "RUS50-1m", 46f, 100f, 0f, 0f, 0f, 0f,0f,""),
                new ConfigCarottier(-1019,"R", "Russian", "RUSSIAN CORER 90 - 50cm", "C2FN RUSS90-50cm", "RUS90-50cm", 90f, 50f, 0f, 0f, 0f, 0f,0f,""),
                new ConfigCarottier(-1020,"R", "Russian", "RUSSIAN CORER 140 50 cm", "C2FN RUSS140-50cm", "RUS140-50cm", 140f, 50f, 0f, 0f, 0f, 0f,0f,""),
			};
			return carottiers;
	}

	/**
	 * The method is static and synchronized, and it sleeps 1 ms before reading the clock. Two
	 * calls in this process therefore return different millisecond timestamps, provided the clock
	 * does not go back. An interrupt during the sleep returns -1.
	 */
	public static synchronized long newBddId(){
		try {
			// attente d'1 ms pour garantir un identifiant unique
			Thread.sleep(1);
			Calendrier c=new Calendrier();
			return c.getTimeInMillisSinceTheEpoch();
		} catch (InterruptedException e) {
			return -1;
		}
	}
	@Override
	protected void onPause(){
		super.onPause();
		Log.i(TAG,"onPause !");

	}
	@Override
	public void onStop() {
		Log.i(TAG,"onStop !");
		super.onStop();
	}
	@Override
	public void onDestroy(){
		Log.i(TAG,"onDestroy !");
		// destruction location manager
		 try{
		    	// Each step is null-checked because GPS may never have started, and
		    	// notificationManager exists only after a notification was shown.
		    	if (notificationManager!=null) notificationManager.cancel(NOTIFICATION);
		      	if (locationManager!=null&&locationListener!=null){
		      		locationManager.removeUpdates(locationListener);
		        	locationListener=null;

		      	}
				locationManager=null;
		 }catch(SecurityException e){
		        
		 }
		 // passage des parametre courants comme remis a zero
		 lLongCarottes=new ArrayList<CarotteLongue>();
		 lRunsPilotesCour=new ArrayList<Carotte>();
		 lCarottes=new ArrayList<Carotte>();
		 lEchantillons=new ArrayList<Echantillon>();
		 run2Cut=null;
		 longCar2Cut=null;
		 lDecoupesOfRun2Cut=new ArrayList<CarSection>();
		 super.onDestroy();
	}
	//  sauvegarde et restauration de bundle
	//================================
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Sauver l'unite et la mission courantes
		Log.i(TAG,"onSaveInstanceState");
        // Only the unit and the mission are saved; recupBundle rebuilds the core and sample lists
        // from storage.
        savedInstanceState.putSerializable(UNIT_COUR, unitCour);
        savedInstanceState.putSerializable(MISSION_COUR, missionCour);
 
        // Toujours appeler la methode parente
        super.onSaveInstanceState(savedInstanceState);
    }
	/**
	 * restaure l'unite et la mission courantes
	 * @return vrai si 1er chargement
	 */
    private boolean recupBundle(Bundle savedInstanceState) {
        // Vérifier si l'Activité redémarre. 
        if (savedInstanceState == null){
            // A null bundle means a fresh start, so loadUI will launch the login.
            Log.i(TAG,"onCreate, savedInstanceState null => 1er chargement");
            return true;
        }
        
    	unitCour=(Unite)savedInstanceState.getSerializable(UNIT_COUR); 
           
        missionCour=(Mission)savedInstanceState.getSerializable(MISSION_COUR); 
        // The lists are reloaded from storage only when a mission was open.
        if (missionCour!=null)loadPrelevements();
	    Log.i(TAG,"recupBundle, unit = "+((unitCour==null)?"null":unitCour.getCode()));
	    Log.i(TAG,"recupBundle, mission = "+((missionCour==null)?"null":missionCour.getNomMission()));
		return false;
		
    }
	/**
	 * Rend un edittext non editable
	 * @param editText
	 */
	public static void disableEditText(EditText editText) {
        // Both disabled and non-focusable, so the field accepts no input and cannot take focus;
        // the text turns grey.
        editText.setEnabled(false);
        editText.setFocusable(false);
        editText.setTextColor(Color.parseColor("#FF999999"));
    }
	/**
	 * Transforme un editexte en enabled
	 * @param editText
	 */
	public static void enableEditText(EditText editText,int colorTexte) {
        // colorTexte is an ARGB color int. Focus in touch mode is turned back on, undoing
        // disableEditText.
        editText.setEnabled(true);
        editText.setFocusableInTouchMode(true);
        editText.setTextColor(colorTexte);
    }
	//================================
}
