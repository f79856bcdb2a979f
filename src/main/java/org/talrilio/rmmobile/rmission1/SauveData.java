/*
 * Saves data in the background: each constructor stores one object or list and a case number, and
 * run() passes it to the matching Gere* sauve method. All instances share one static lock, so
 * saves started on several threads run one after another. start() must be called for the work to
 * leave the caller's thread; calling run() directly saves on the current thread.
 */
package org.talrilio.rmmobile.rmission1;

import android.util.Log;

import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CarotteLongue;
import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.Mission;
import org.talrilio.rmmobile.data.Personnel;
import org.talrilio.rmmobile.data.Projet;
import org.talrilio.rmmobile.geredata.GereCarotte;
import org.talrilio.rmmobile.geredata.GereEchantillon;
import org.talrilio.rmmobile.geredata.GereMission;
import org.talrilio.rmmobile.geredata.GerePersonnel;
import org.talrilio.rmmobile.geredata.GereProjet;

public class SauveData extends Thread {
	
	private static final String TAG = "SauveData";
	private static final Object lock = new Object();
	
	private Mission savMission;
	private Carotte savCore;
	private Echantillon savSample;
	private List<CarotteLongue> lLongCarottes;
	private List<Carotte> lCarottes;
	private Carotte suppCore;
	private Echantillon suppSample;
	private Personnel savPersonne;
	private Projet savProjet;
	/**
	 * Selects the branch in run(): 1 mission, 2 core, 3 sample, 4 core list, 5 person, 6 project.
	 * The no-argument constructor leaves it at 0, which matches no case, so run() saves nothing.
	 */
	private int cas;
	private boolean sauveSections;
	
	public SauveData() {
	}
	
	public SauveData(Mission mission) {
		this.savMission = mission;
		this.cas = 1;
	}
	
	/**
	 * sauveSections decides in run() whether the core's sections are saved after the core.
	 */
	public SauveData(Carotte carotte, boolean sauveSections) {
		this.savCore = carotte;
		this.sauveSections = sauveSections;
		this.cas = 2;
	}
	
	public SauveData(Echantillon echantillon) {
		this.savSample = echantillon;
		this.cas = 3;
	}
	
	public SauveData(List<Carotte> carottes) {
		this.lCarottes = carottes;
		this.cas = 4;
	}
	
	public SauveData(Personnel personne) {
		this.savPersonne = personne;
		this.cas = 5;
	}
	
	public SauveData(Projet projet) {
		this.savProjet = projet;
		this.cas = 6;
	}
	
	@Override
	public void run() {
		synchronized (lock){
			
			switch (cas) {
			case 1: //sauve mission
				GereMission.sauve(savMission);
				Log.i(TAG, "sauve mission : OK");
				break;
	
			case 2: //sauve carotte
				
				GereCarotte.sauve(savCore);
				// The core itself is always saved first; its sections follow only when it has some
				// and the constructor flag was true.
				if(savCore.hasSections() && sauveSections){
					// sauve aussi les sections de carottes
					for (int i = 0; i < savCore.getlSections().size(); i++) {
						GereCarotte.sauve(savCore.getlSections().get(i));
					}
					Log.i(TAG, "sauve carotte et sauve sections carotte OK");
				}else{
					Log.i(TAG, "sauve carotte sans sections OK");
				}
				break;
				
			case 3: //sauve echantillon
				GereEchantillon.sauve(savSample);
				Log.i(TAG, "sauve sample OK");
				break;
				
			case 4: //sauve liste de carottes
				// Unlike case 2 there is no flag here: each core in the list is saved, then all of
				// its sections if it has any.
				for (int i = 0; i < lCarottes.size(); i++) {
						GereCarotte.sauve(lCarottes.get(i));
						
						// liste de section
						if (lCarottes.get(i).hasSections()) {
							for (int k = 0; k < lCarottes.get(i).getlSections().size(); k++) {
								GereCarotte
								.sauve(lCarottes.get(i).getlSections()
										.get(k));
							}
							Log.i(TAG,"sauve sections liste carottes OK");
						}
				}
				Log.i(TAG,"sauve liste carottes OK");
				break;
			
			case 5: // sauve personnel
				GerePersonnel.sauve(savPersonne);
				Log.i(TAG ,"sauve Personnel :  OK");
				break;
				
			case 6: //sauve projet
				GereProjet.sauve(savProjet);
				Log.i(TAG, "sauve Projet : OK");
				break;
			}
			
		}

	}

}
