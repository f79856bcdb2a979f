package org.talrilio.rmmobile.rmission1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CarotteLongue;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.data.shared.GeolocModele;
import org.talrilio.rmmobile.rmission1.carottecourte.EditCarCourteOSMapActivity;
import org.talrilio.rmmobile.rmission1.carottelongue.CarotteLongueActivity;
import org.talrilio.rmmobile.rmission1.decoupecarotte.CutRunActivity;
import org.talrilio.rmmobile.rmission1.osmap.GotoOSMapActivity;
import org.talrilio.rmmobile.rmv1.R;

/**
 * Lists the mission's long cores, then its single deployments, as groups of an expandable list. A
 * child click picks the run to cut, and the header buttons edit a core or locate it on the map.
 */
public class ActionListeCarottesMissionActivity extends DrawerActivity
{
	// transmission d'arguments
	public static final String ARG_NOM_CAR = "ARG_NOM_CAR";
    public static final String ARG_TYPE = "ARG_TYPE";

	// IHM
	private ExpandableListView expandbleList;
	/** Dataset adapter */
	private ListeCarottesExpandableListAdapter expandbleListAdapter;

	// parametres decoupes
	String carCourteSel = null;
	String carLongueSel = null;
	private static final String SEL_COURTE = "SEL_COURTE";
	private static final String SEL_LONGUE = "SEL_LONGUE";

	/**
	 * Set in onCreate and cleared in onRestart. It lets onResume tell the first resume, which
	 * keeps the selection from extras or saved state, from later resumes, which read it from
	 * MainActivity.
	 */
	private boolean onCreateOK = false;

	private static final String TAG = "ActionListCarMissionAct";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_liste_carottes_mission);
        TextView titre = findViewById(R.id.txtCoreManagementTitre);
        titre.setText(MainActivity.missionCour.getNomMission() + " : " + titre.getText());
		onCreateOK = true;

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ImageView imgMenu = findViewById(R.id.imgCoreManagementDrawerIcon);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view)
            {
                pickDrawerIcon();
            }
        });

		// recup bundle
		Bundle b = getIntent().getExtras();
		// Intent extras win over saved state, so a relaunched screen honours the caller's
		// selection.
		if(b != null) // 1ere creation
		{
			Log.i(TAG, "onCreate, Bundle existe");
			String argType = b.getString(ARG_TYPE);
			if(argType != null)
			{
				// Matching is case-insensitive. Any other type leaves both selections null, so no
				// group is expanded.
				if(argType.equalsIgnoreCase("Single"))// single run
				{
					carCourteSel = b.getString(ARG_NOM_CAR);
				}
				else if(argType.equalsIgnoreCase("Multiple")) // multiple run
				{
					carLongueSel = b.getString(ARG_NOM_CAR);
				}
			}
		}
		else if(savedInstanceState != null) // recreation de l'activite
		{
			Log.i(TAG, "onCreate, savedInstanceState != null");
			carCourteSel = savedInstanceState.getString(SEL_COURTE);
			carLongueSel = savedInstanceState.getString(SEL_LONGUE);
		}
		else
		{
			Log.i(TAG, "onCreate");
		}

		expandbleList = findViewById(R.id.lviewDecoupeCoresCarListe);
	}

	/**
	 * Reinit des parametres pour update liste
	 */
    @Override
    public void onResume()
    {
		super.onResume();
		// After a restart, the selection comes from the statics that this screen's listeners set
		// before launching another activity. The group last edited or visited is therefore
		// expanded again.
		if(!onCreateOK) // pas le premier onResume
        {
            carCourteSel =
            	MainActivity.run2Cut == null ? null : MainActivity.run2Cut.getNomCarotte();
            carLongueSel =
            	MainActivity.longCar2Cut != null ? MainActivity.longCar2Cut.getCarLongueName() : null;
            Log.i(TAG, "Maj onResume : selcourte = " + carCourteSel + ", sellongue = " + carLongueSel);
        }
		else
        {
            Log.i(TAG, "No maj onResume : selcourte = " + carCourteSel + ", sellongue = " + carLongueSel);
        }
		// The list and adapter are rebuilt on every resume, so changes made in launched activities
		// show up.
		AddCarToRecoveryCoreListContainer(carCourteSel, carLongueSel);
    }

	/**
	 * Lance les appels a la creation de la liste
	 */
    private void AddCarToRecoveryCoreListContainer(final String selCourte, final String selLongue)
    {
        // find carCar in all carotts and create child
		int i, pos;

        // ----- create all parents and children of list
        List<String> listDataHeader = new ArrayList<String>(); // carottes longues puis deploiements simples
		HashMap<String, List<Carotte>> listDataChild = new HashMap<String, List<Carotte>>();

		// Action listener for buttons clic
		// parent particularity : the section to expand
		List<View.OnClickListener> listSectionListener = new ArrayList<View.OnClickListener>();
		List<View.OnClickListener> listEditListener = new ArrayList<View.OnClickListener>();
		List<View.OnClickListener> listGotoListener = new ArrayList<View.OnClickListener>();

		// -1 means no group to expand or select.
		pos = -1; // groupe a selectionner
		// ajout listes de carot longues
		for(i = 0; i < MainActivity.lLongCarottes.size(); i++)
		{
			CarotteLongue longcar = MainActivity.lLongCarottes.get(i);
			// A long core without runs gets no group, no listeners and no header, so groups are
			// numbered by listDataHeader, not by i.
			if (longcar.getlCarottes() != null && longcar.getlCarottes().size() > 0)
			{
				if(selLongue != null && longcar.getCarLongueName().equalsIgnoreCase(selLongue))
				{
					pos = listDataHeader.size();
				}
				listDataHeader.add(longcar.getCarLongueName());
				// Each long core's children are its own runs, in list order.
				listDataChild.put(longcar.getCarLongueName(), longcar.getlCarottes());
				listSectionListener.add(creeSectionListener(listDataHeader.size() - 1));
				listEditListener.add(creeEditListener(longcar));
				listGotoListener.add(creeGotoListener(longcar));
			}
		}
		// ajout single deployment
        for(int k = 0; k < MainActivity.lCarottes.size(); k++)
        {
            Carotte car = MainActivity.lCarottes.get(k);
			if(selCourte != null && car.getNomCarotte().equalsIgnoreCase(selCourte))
			{
				// Single deployments are numbered after the long cores' groups. For example, with
				// 3 long cores with runs, k = 0 gives group 3.
				pos = listDataHeader.size();
			}
            // Each single deployment is its own group with exactly one child, itself.
            listDataHeader.add(car.getNomCarotte());
            List<Carotte> lcar = new ArrayList<Carotte>();
            lcar.add(car);
            listDataChild.put(car.getNomCarotte(), lcar);
			listSectionListener.add(creeSectionListener(listDataHeader.size() - 1));
			listEditListener.add(creeEditListener(car));
			listGotoListener.add(creeGotoListener(car));
        }
		// adapter
        // Configuration dans la vue en liste
		expandbleListAdapter = new ListeCarottesExpandableListAdapter(this, listDataHeader,
						listDataChild, listSectionListener, listEditListener, listGotoListener);

		expandbleList.setAdapter(expandbleListAdapter);

		// listener listeView
		// clic sur un deploiement
		expandbleList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
										int childPosition, long id)
			{
				// maj carotte a selectionner
				Intent cutRunIntent = new Intent(ActionListeCarottesMissionActivity.this, CutRunActivity.class);
				// Stored before the checks, so the run stays selected even when cutting is
				// refused.
				MainActivity.run2Cut = (Carotte) expandbleListAdapter.getChild(groupPosition, childPosition);

				// Cutting needs a positive cap-to-cap length and a run that was not aborted.
				if(MainActivity.run2Cut.getCarLCap2Cap() > 0 && !MainActivity.run2Cut.isAborted())
				{
					// recuperation des liste de decoupe
					MainActivity.lDecoupesOfRun2Cut =
							CutRunActivity.conslDecoupesOfCar2Cut(MainActivity.run2Cut);

					// recuperation carot longue si besoin
					MainActivity.longCar2Cut = null;
					// A plain CAR has no owning long core, so longCar2Cut stays null. Other types
					// look theirs up by site code and core number.
					if(MainActivity.run2Cut.getCarType() != DataType.CAR)
					{
						MainActivity.longCar2Cut =
								CarotteLongue.getCarotteLongue(MainActivity.run2Cut.getCodeSite(),
												MainActivity.run2Cut.getNumCore());
					}
					// lance decoupe
					startActivity(cutRunIntent);
					// true marks the click as consumed.
					return true;
				}
				else if(MainActivity.run2Cut.getCarLCap2Cap() <= 0)
				{
					// pop up alertdialog
					AlertDialog.Builder builder = new AlertDialog.Builder(ActionListeCarottesMissionActivity.this);
					builder.setMessage("Cap to cap length not defined. Cannot cut !")
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
					return false;
				}
				else
				{
					Toast.makeText(ActionListeCarottesMissionActivity.this,
									"Coring failure. Nothing to cut !", Toast.LENGTH_LONG).show();
					return false;
				}
			}
		});

		// clic sur l'entete d'une carotte
		expandbleList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id)
			{
				// Child 0 always exists, because every group is built with at least one child.
				// Returning true consumes the click, so an aborted CAR group cannot be expanded.
				Carotte carotte = (Carotte) expandbleListAdapter.getChild(groupPosition, 0);
				return carotte.getCarType() == DataType.CAR && carotte.isAborted();
			}
		});

		// extend the selected group
		if(pos >= 0)
		{
			// The group is selected first so it scrolls into view, then opened.
			expandbleList.setSelectedGroup(pos);
			expandbleList.expandGroup(pos);
		}
    }

	/**
	 * Edite une carotte
	 * @param carotte carotte
	 * @return le listener du clic
	 */
	private View.OnClickListener creeEditListener(final Carotte carotte)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// lance la vue d'edition de la carotte correspondante => seulement deploiements simples
				Bundle b = new Bundle();
				// Only single deployments reach this screen. The keys must match what
				// EditCarCourteOSMapActivity reads.
				b.putString("ARG_NOM_CC", carotte.getNomCarotte()); // nom
				b.putString("ARG_NOM_SITE", carotte.getSiteGeo()); // nom site
				b.putSerializable("ARG_ENV_TYPE", carotte.getTypeEnvironnement()); // environnement
				b.putString("ARG_CODE_SITE", carotte.getCodeSite()); // code site
				b.putSerializable("ARG_MAT_CC", carotte.getCarMatiere()); // matiere
				b.putInt("ARG_NUM_CC", carotte.getCarTrou()); // num deploiement
				b.putString("ARG_MODE_ACTION", "MODIF_FROM_CUT"); // Action modif a partir d'une decoupe
				b.putString("ARG_REPOSITORY", carotte.getLieuStockage()); // localisation

				// lance carotte courte
				Intent intent = new Intent(ActionListeCarottesMissionActivity.this, EditCarCourteOSMapActivity.class);
				intent.putExtras(b);

				// Setting the selection before leaving makes the next onResume (after onRestart)
				// reopen this core's group.
				majCutParams(carotte, null);
				startActivity(intent);
			}
		};
	}

	/**
	 * Goto sur la OSMap vers une carotte
	 * @param carotte carotte
	 * @return le listener du clic
	 */
	private View.OnClickListener creeGotoListener(final Carotte carotte)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Without coordinates, only a toast is shown and the selection is left unchanged.
				if(carotte.getGeoloc() != null && carotte.getGeoloc().getContourType() != GeolocModele.UNDEF)
				{
					// param activite
					Bundle b = new Bundle();
					// "single run" here and "multi-runs" for long cores tell GotoOSMapActivity
					// what the name refers to.
					b.putString("ARG_TYPE", "single run");
					b.putString("ARG_NOM_SITE", carotte.getSiteGeo());
					b.putString("ARG_CODE_SITE", carotte.getCodeSite());
					b.putString("ARG_NOM_RC", carotte.getNomCarotte());
					b.putDouble("ARG_LAT_RC", carotte.getGeoloc().getLatitude());
					b.putDouble("ARG_LON_RC", carotte.getGeoloc().getLongitude());
					Intent intent = new Intent(ActionListeCarottesMissionActivity.this, GotoOSMapActivity.class);
					intent.putExtras(b);

					majCutParams(carotte, null);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(ActionListeCarottesMissionActivity.this,
							carotte.getNomCarotte() + " : No coordinates found",
							Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	/**
	 * Edition d'une carotte longue
	 * @param lcar carotte longue
	 * @return le listener du clic
	 */
	private View.OnClickListener creeEditListener(final CarotteLongue lcar)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// lance la vue d'edition de la carotte longue correspondante
				Intent intent = new Intent(ActionListeCarottesMissionActivity.this, CarotteLongueActivity.class);
				Bundle b = new Bundle();
				// The keys must match what CarotteLongueActivity reads. MODIF_FROM_CUT marks an
				// edit launched from this list.
				b.putString("ARG_NOM_SITE", lcar.getSiteGeo()); // nom
				b.putString("ARG_CODE_SITE", lcar.getCodeSite()); // code
				b.putSerializable("ARG_GEOLOC", lcar.getGeoloc()); // geoloc des runs ajoutes
				b.putString("ARG_REPOSITORY", lcar.getLieuStockage()); // localisation
				b.putFloat("ARG_BATHYMETRY", lcar.getCarBathy());
				b.putInt("ARG_REC_CORE", lcar.getNumCore()); // rec core
				b.putSerializable("ARG_TYPE_ENV", lcar.getTypeEnvironnement()); // environnement
				b.putSerializable("ARG_CAR_MAT", lcar.getMatType()); // matiere type
				b.putSerializable("ARG_CAR_PF", lcar.getPlateforme()); // plate forme
				b.putString("ARG_MODE_ACTION", "MODIF_FROM_CUT"); // Action modif a partir d'une decoupe
				intent.putExtras(b);

				majCutParams(null, lcar);
				startActivity(intent);
			}
		};
	}

	/**
	 * Operation de goto sur la carte OSMap sur le premier deploiement de la carotte longue
	 * @param lcar carotte longue
	 * @return le listener du clic
	 */
	private View.OnClickListener creeGotoListener(final CarotteLongue lcar)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The map centres on the first run. get(0) holds because only long cores with runs
				// get this listener.
				if(lcar.getlCarottes().get(0).getGeoloc() != null && lcar.getlCarottes().get(0).getGeoloc().getContourType() != GeolocModele.UNDEF)
				{
					// param activite
					Bundle b = new Bundle();
					b.putString("ARG_TYPE", "multi-runs");
					b.putString("ARG_NOM_SITE", lcar.getSiteGeo());
					b.putString("ARG_CODE_SITE", lcar.getCodeSite());
					b.putString("ARG_NOM_RC", lcar.getCarLongueName());
					b.putDouble("ARG_LAT_RC", lcar.getlCarottes().get(0).getGeoloc().getLatitude());
					b.putDouble("ARG_LON_RC", lcar.getlCarottes().get(0).getGeoloc().getLongitude());
					Intent intent = new Intent(ActionListeCarottesMissionActivity.this, GotoOSMapActivity.class);
					intent.putExtras(b);

					majCutParams(null, lcar);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(ActionListeCarottesMissionActivity.this,
							lcar.getCarLongueName() + " : No coordinates found",
							Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	/**
	 * Listener sur le clic du bouton de section (ouverture fermeture d'une section)
	 * @param pos position
	 * @return listener de clic
	 */
	private View.OnClickListener creeSectionListener(final int pos)
	{
		return new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The button's current label drives the action. "hide" (any case) collapses the
				// group, and any other label expands it with animation.
				String action = ((Button) view).getText().toString(); // action
				if(pos >= 0)
				{
					expandbleList.setSelectedGroup(pos); // selectionne le groupre
					// choix du fermer / ouvrir
					if(action.equalsIgnoreCase("hide"))
					{
						expandbleList.collapseGroup(pos);
					}
					else // extend otherwise
					{
						expandbleList.expandGroup(pos, true);
					}
				}
			}
		};
	}

	/**
	 * Maj des parametres de decoupe
	 * @param carotte la carotte
	 * @param lcar la carotte longue
	 */
	private void majCutParams(Carotte carotte, CarotteLongue lcar)
	{
		// Both statics are always overwritten, so passing null clears that kind of selection.
		MainActivity.run2Cut = carotte;
		MainActivity.longCar2Cut = lcar;
	}

	// les autres methodes
	@Override
	public void onStart()
	{
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		Log.i(TAG, "onRestart");
		// Forces the next onResume to take the selection from the MainActivity statics.
		onCreateOK = false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(SEL_COURTE, carCourteSel);
		outState.putString(SEL_LONGUE, carLongueSel);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.i(TAG, "onStop");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}
}
