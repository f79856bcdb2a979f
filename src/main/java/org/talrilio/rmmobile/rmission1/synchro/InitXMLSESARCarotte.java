/*
 * Builds a SESAR XML file for cores, runs or sections and returns its path, or null on failure.
 * The output name comes from a suffix chosen by the data type. A GereXMLSESAR reader is built from
 * both lists and the type, then wrapped in a SAXSource over the temp file. A transformer with no
 * stylesheet serializes the reader's events as UTF-8 into that file. On success the path goes to
 * PostSyncGMailActivityGMail.addCommentaireXML before it is returned.
 */
package org.talrilio.rmmobile.rmission1.synchro;

import android.util.Log;

import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.CarotteLongue;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.geredata.DataWeb2XML;
import org.xml.sax.InputSource;

/**
 * Initialise et lance la création du fichier XML SESAR Carottes/Sections
 *
 */
public class InitXMLSESARCarotte {
	private static final String TAG = "InitXMLSesarCarotte";
	
	/**
	 * Lance la création du fichier XML SESAR Carottes/Sections
	 *
	 * @return nom du fichier XML généré ou null si problème
	 */
	public static String toSESAR(List<CarotteLongue> lcarL, List<Carotte> lCarottes, DataType cartype) {
		// Declared outside the try so the finally block can close it even when the transform
		// throws.
		FileReader ftemp = null;

		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();	
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");			
					
			String fout = "", type2sav = "";
			//Calcul du type d'import pour le nom du fichier
			switch (cartype) {
			case CAR:
				type2sav = ".SingleRun";
				break;
			case RUN:
			case PIL:
				type2sav = ".MultiRuns";
				break;
			case SEC:
				if (lcarL == null)	type2sav = ".SingleRun.Sections";
				else type2sav = ".MultiRuns.Sections";
				break;

			case SAMCORE:	type2sav = ".CoreSamples";	break;
			default:	break;
			}
			fout = RootParams.calcSESARFilename(type2sav);
			
			// Opened only after the output name is computed; its content is the input the
			// SAXSource hands to the reader along with the lists.
			ftemp = new FileReader(RootParams.getTempFile());
		 	InputSource is = new InputSource(ftemp);
			DataWeb2XML saxReader = new GereXMLSESAR(lcarL, lCarottes, cartype);
			SAXSource source = new SAXSource(saxReader, is);    
			StreamResult result = new StreamResult(fout);
			
			// The transform drives the reader's parse and writes to fout; addCommentaireXML and
			// the return run only if it completes without an exception.
			transformer.transform(source, result);
			PostSyncGMailActivityGMail.addCommentaireXML(fout);
			return fout;
	    } catch (TransformerConfigurationException tce) {
	        Log.i(TAG, "\n** Transformer Factory error");
	        Log.i(TAG, "   " + tce.getMessage());
	    
	        // Prints the wrapped cause when there is one, otherwise the exception itself.
	        Throwable x = tce;
	        if (tce.getException() != null)
	                x = tce.getException();
	        x.printStackTrace();
	    } catch (TransformerException te) {
	 
	        Log.i(TAG, "\n** Transformation error");
	        Log.i(TAG, "   " + te.getMessage());
	    
	        Throwable x = te;
	        if (te.getException() != null)
	                x = te.getException();
	        x.printStackTrace();
	    }  catch (IOException ioe) {
	    	ioe.printStackTrace();
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    } finally {
	    	try {
	    		if (ftemp != null)	ftemp.close();
	    	} catch (IOException ex) {
	    		ex.printStackTrace();
	    	}
    	}
		
		// Reached only after one of the catch blocks has handled an exception, so callers must
		// check for null.
		return null;
	}
}
