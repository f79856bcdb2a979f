/*
 * Builds a SESAR XML file for samples and returns its path, or null on failure. It uses the same
 * chain as the core version, with a fixed ".Samples" suffix and a GereXMLSESAR reader built from
 * the sample list alone. The transform writes UTF-8 output, and the path then goes to
 * addCommentaireXML. The temp-file reader is closed in the finally block whenever it was opened.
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

import org.talrilio.rmmobile.data.Echantillon;
import org.talrilio.rmmobile.data.shared.RootParams;
import org.talrilio.rmmobile.geredata.DataWeb2XML;
import org.xml.sax.InputSource;

/**
 * Initialise et lance la création du fichier XML SESAR Echantillon
 *
 */
public class InitXMLSESAREchantillon {
	private static final String TAG = "InitXMLSesarEchantillon";
	
	/**
	 * Lance la création du fichier XML SESAR Echantillon
	 *
	 * @return nom du fichier XML généré ou null si problème
	 */
	public static String toSESAR(List<Echantillon> lEchantillons) {
		// Kept outside the try so the finally block can release it on every exit path.
		FileReader ftemp = null;

		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();	
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");			
					
			String fout = "";
			
			// Unlike the core variant, the suffix does not depend on any data type.
			fout = RootParams.calcSESARFilename(".Samples");
			
			ftemp = new FileReader(RootParams.getTempFile());
		 	InputSource is = new InputSource(ftemp);
			DataWeb2XML saxReader = new GereXMLSESAR(lEchantillons);
			SAXSource source = new SAXSource(saxReader, is);    
			StreamResult result = new StreamResult(fout);
			
			// Reaching addCommentaireXML and the return requires the transform to finish without
			// throwing.
			transformer.transform(source, result);
			PostSyncGMailActivityGMail.addCommentaireXML(fout);
			return fout;
	    } catch (TransformerConfigurationException tce) {
	        Log.i(TAG, "\n** Transformer Factory error");
	        Log.i(TAG, "   " + tce.getMessage());
	    
	        // Prints the nested cause when present, else the exception itself.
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
		
		// Only reached after an exception was caught and logged.
		return null;
	}
}
