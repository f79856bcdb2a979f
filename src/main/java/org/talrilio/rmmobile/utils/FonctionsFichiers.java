package org.talrilio.rmmobile.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

	public class FonctionsFichiers {


		private static final String TAG = "FonctionsFichiers";

		/**
		 * Returns false only when the archive cannot be opened. Once it is open, a failure on one
		 * entry is printed and skipped, and the method still returns true.
		 */
		public static boolean unzip(String zipfilename, String dirname) {

				ZipFile zipFile;
				try {
					zipFile = new ZipFile(zipfilename);
					Enumeration<?> enu = zipFile.entries();
					File fRepertoire=new File(dirname);
					if (!fRepertoire.exists()) {
						new File(dirname).mkdir(); // Création du repertoire principal
						Log.i(":FonctionsFichier", "Unzip : Création répertoire : "+dirname);
					}
					// Entry names are appended straight to dirname in fichierEntree, so it needs a
					// trailing slash: "out" + "a.txt" would otherwise give "outa.txt".
					if (!dirname.endsWith("/"))dirname+="/"; // Ajout d'un "/" si besoin
					// Entries are handled in archive order. A file entry whose parent folder has
					// no directory entry of its own gets its parent created before writing.
					while (enu.hasMoreElements())
						try {
						ZipEntry zipEntry = (ZipEntry) enu.nextElement();
						if (zipEntry.isDirectory()) {
							// S'il s'agit d'un répertoire
							fRepertoire = fichierEntree(dirname, zipEntry.getName());
							if (! fRepertoire.isDirectory())
								fRepertoire.mkdirs();
						} else {
							// s'il s'agit d'un fichier, on « écrit »
							File fDest = fichierEntree(dirname, zipEntry.getName());
							File fParent = fDest.getParentFile();
							if (fParent != null && !fParent.isDirectory())
								fParent.mkdirs();
							writeZip(zipFile.getInputStream(zipEntry), fDest.getPath());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					zipFile.close();
					return true;
				} catch (ZipException ze) {
					Log.i(":FonctionsFichier", "ZIP Exception dans FonctionsFichiers");
					ze.printStackTrace();
					return false;
				} catch (IOException ioe) {
					Log.i(":FonctionsFichier", "IO ZIP Exception dans FonctionsFichiers");
					ioe.printStackTrace();
					return false;
				}
		}

		/*---------------------------------------------------------------*/
		private static File fichierEntree(String dirname, String nomEntree) throws IOException {
			// Both paths are made canonical so that "..", "." and symbolic links are resolved
			// before the prefix test.
			File base = new File(dirname).getCanonicalFile();
			File dest = new File(dirname + nomEntree).getCanonicalFile();
			String prefixe = base.getPath();
			// The trailing separator stops a sibling folder from passing. With base "/data/out", a
			// destination "/data/out2/x" does not start with "/data/out/".
			if (!prefixe.endsWith(File.separator)) prefixe += File.separator;
			// An entry such as "../x" resolves outside base and is refused with an IOException.
			// The caller catches it per entry, and the archive goes on.
			if (!dest.equals(base) && !dest.getPath().startsWith(prefixe)) {
				throw new IOException("Entrée hors du répertoire de destination : " + nomEntree);
			}
			return dest;
		}

		/*---------------------------------------------------------------*/
		private static final void writeZip(InputStream in, String destFile) throws IOException {
			BufferedInputStream is = new BufferedInputStream(in);
			int currentByte;
	        // buffer pour l'écriture du fichier
			byte data[] = new byte[2048];

			FileOutputStream fos = new FileOutputStream(destFile);
			BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
			try {
		        // lecture de l'archive en écriture
				while ((currentByte = is.read(data, 0, 2048)) != -1) {
					dest.write(data, 0, currentByte);
				} 
				dest.flush();
			} finally {
				try {
					dest.close();
				} finally {
					is.close();
				}
			}

		}
		/**
		 * Déplace un fichier d'une source vers une destination.
		 * 
		 * @param source le chemin du fichier source à déplacer
		 * @param destination le chemin de la fiche destination
		 * @param force force l'écrasement si vrai
		 * @return vrai si le déplacement a été effectué avec succès
		 */
		public static boolean deplacer(String source, String destination, boolean force) {
			// new File(null) throws NullPointerException, so a null path gives false instead of an
			// exception.
			try {
				File sourceFile = new File(source);
				File destFile = new File(destination);
				return deplacer(sourceFile, destFile, force);
			} catch (NullPointerException e) {
				return false;
			}        
		}
		/**
		 * Déplace un fichier d'une source vers une destination.
		 * 
		 * @param source le chemin du fichier source à déplacer
		 * @param destination le chemin de la fiche destination
		 * @param force force l'écrasement si vrai
		 * @return vrai si le déplacement a été effectué avec succès
		 */
		public static boolean deplacer(File source, File destination, boolean force) {
			if (!destination.exists()) {
				boolean result;
				// renameTo is tried first. It can fail, for example across file systems; copy then
				// delete is the fallback.
				result = source.renameTo(destination);
				if (!result) {
					result = copier(source, destination);
					if (result) {
						// True only if the copy and the source deletion both succeed. If deletion
						// fails, the copy stays at destination and false is returned.
						result = result && source.delete();
					}
				}
				return result;
			} else {
				if (force) {
					// The retry passes force=false, so the recursion happens at most once. If the
					// delete failed, destination still exists and the retry returns false.
					destination.delete();
					return deplacer(source, destination, false);
				}
			}
			return false;
		}

		/**
		 * Copie un fichier d'une source vers une destination.
		 * 
		 * @param source le chemin du fichier source à copier
		 * @param destination le chemin de la fiche destination
		 * @return vrai si la copie a été effectué avec succès
		 */
		public static boolean copier(String source, String destination) {
			try {
				File sourceFile = new File(source);
				File destFile = new File(destination);
				return copier(sourceFile, destFile);
			} catch (NullPointerException e) {
				return false;
			}        
		}
		/**
		 * Copie un fichier d'une source vers une destination.
		 * 
		 * @param source le chemin du fichier source à copier
		 * @param destination le chemin de la fiche destination
		 * @return vrai si la copie a été effectuée avec succès
		 */
		public static boolean copier(File source, File destination) {
			FileChannel sourceChannel = null;
			FileChannel destinationChannel = null;
			// FileOutputStream creates or truncates destination. A missing source or an unwritable
			// destination gives false.
			try {
				sourceChannel = new FileInputStream(source).getChannel();
				destinationChannel = new FileOutputStream(destination).getChannel();
				// transferTo is repeated until the whole size is copied; a call that moves
				// nothing gives false.
				long taille = sourceChannel.size();
				long position = 0;
				while (position < taille) {
					long transferes = sourceChannel.transferTo(position, taille - position, destinationChannel);
					if (transferes <= 0) return false;
					position += transferes;
				}
			} catch (Exception e) {
				return false;
			} finally {
				// Both channels are closed even after a failure, and errors on close are ignored.
				if (sourceChannel != null) {

					try {
						sourceChannel.close();
					} catch (IOException e) {
					}
				}
				if (destinationChannel != null) {
					try {
						destinationChannel.close();
					} catch (IOException e) {
					}
				}
			}
			return true;
		}
		
		/**
		 * A null name makes new File throw; that is caught and logged as false.
		 */
		public static boolean supprimer(String filename){
		    try{
		    	File f=new File(filename);
		    	return supprimer(f);
		    	}
		    catch (Exception e){
				Log.i(":FonctionsFichier", "erreur dans FonctionsFichiers.supprimer(String filename)");
		    	return false;
		    }
		    
		}
		
		public static boolean supprimer(File f){
		    try{
		    	// false when the file does not exist or could not be deleted. A null f is caught
		    	// and gives false.
		    	return f.delete();
		    	}
		    catch (Exception e){
				Log.i(":FonctionsFichier", "erreur dans FonctionsFichiers.supprimer(File file)");
		    	return false;
		    }
		    
		}
}
