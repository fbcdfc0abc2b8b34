package com.ibm.jvm.j9.dump.commandconsole;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Extracts entries of a zip file into a fresh temporary directory. Each file is extracted on first
 * request and then cached.
 */
public class ZipHandler {
	private ZipFile zipFile;
	private File XMLFile;
	private File coreFile;
	private File tempDir;
	private String coreFilename;
	private String XMLFilename;
	private Collection supportFiles;
	
	/**
	 * Constructor for ZipHandler.
	 * 
	 */
	public ZipHandler(File file, String _coreFilename, String _XMLFilename) throws ZipException, IOException  {
		zipFile = new ZipFile(file);
		if (_coreFilename == null) {
			String zipFilename = file.getName();
			// strip .zip if it is there to obtain coreFilename
			if (zipFilename.endsWith(".zip")) {
				// Drops the four characters of ".zip", so "core.dmp.zip" gives "core.dmp". The
				// match is case-sensitive, so a name ending in ".ZIP" is kept whole.
				coreFilename = zipFilename.substring(0, zipFilename.length() - 4);
			} else {
				coreFilename = zipFilename;
			}
		} else {
			coreFilename = _coreFilename;
		}
		if (_XMLFilename == null) {
			// Default XML entry name, for example "core.dmp" gives "core.dmp.xml".
			XMLFilename = coreFilename + ".xml";
		} else {
			XMLFilename = _XMLFilename;
		}
		supportFiles = null;
		setupTempDir();
	}
	
	/**
	 * Extract and return the XML file from the zip file. 
	 * If this has been requested before then the previously
	 * extracted file will be returned.
	 * 
	 * @return	XML file, null if there is no XML file
	 * 			in the zip file.
	 */
	public File getXMLFile() {
		// tempDir is null when setupTempDir could not create the directory, and then nothing is
		// extracted.
		if (tempDir == null) return null;
		if (XMLFile == null) {
			ZipEntry XMLEntry = zipFile.getEntry(XMLFilename);
			if (XMLEntry == null) {
				return null;
			}
			try {
				XMLFile = entryFile(XMLEntry);
				XMLFile.deleteOnExit();
				dumpStream(zipFile.getInputStream(XMLEntry), new FileOutputStream(XMLFile));
			} catch (IOException e) {
				// Resetting to null lets a later call try the extraction again.
				XMLFile = null;
			}
		}
		return XMLFile;
	}
	
	/**
	 * Extract and return the Java core file from the zip file.
	 * If this has been requested before then the previously
	 * extracted file will be returned.
	 * Any other files from the zip file (not the xml file)
	 * are also extracted as support files.
	 * 
	 * @return	Temporary Java core file.
	 */
	public File getCoreFile() {
		if (tempDir == null) return null;
		if (coreFile == null) {
			ZipEntry coreEntry = zipFile.getEntry(coreFilename);
			if (coreEntry == null) {
				return null;
			}
			// Support files are extracted only once. The core and XML entries are excluded so they
			// are not written twice.
			if (supportFiles == null) {
				supportFiles = new Vector();
				String [] excludeNames = new String[]{coreFilename, XMLFilename};
				Iterator supportEntries = getEntriesExcludingNames(excludeNames);
				while (supportEntries.hasNext()) {
					ZipEntry supportEntry = (ZipEntry) supportEntries.next();
					// A support entry that cannot be written, or that resolves outside tempDir, is
					// skipped, and the remaining entries are still extracted.
					try {
						File supportFile = entryFile(supportEntry);
						dumpStream(zipFile.getInputStream(supportEntry), new FileOutputStream(supportFile));
						supportFiles.add(supportFile);
						supportFile.deleteOnExit();
					} catch (IOException e) {
					}
				}
			}
			try {
				coreFile = entryFile(coreEntry);
				coreFile.deleteOnExit();
				dumpStream(zipFile.getInputStream(coreEntry), new FileOutputStream(coreFile));
			} catch (IOException e) {
				coreFile = null;
			}
		}
		return coreFile;
	}
	
	/**
	 * Closes the ZipHandler and tries to remove any temporary
	 * files extracted. Files that cannot be deleted are
	 * returned to the caller.
	 * 
	 * @return		Iterator of File objects of files that
	 * 				could not be deleted.
	 */
	public Iterator close() {
		try {
			zipFile.close();
		} catch (IOException e) {
		}
		// Files are deleted before the directory, because File.delete only removes a directory
		// when it is empty.
		Collection filesRemaining = new Vector();
		if (supportFiles != null) {
			Iterator itSupportFile = supportFiles.iterator();
			while (itSupportFile.hasNext()) {
				File supportFile = (File)itSupportFile.next();
				if (!supportFile.delete()) {
					filesRemaining.add(supportFile);
				}
			}
		}
		if (XMLFile != null) {
			if (!XMLFile.delete()) {
				filesRemaining.add(XMLFile);
			}
		}
		if (coreFile != null) {
			if (!coreFile.delete()) {
				filesRemaining.add(coreFile);
			}
		}
		if (tempDir != null) {
			if (!tempDir.delete()) {
				filesRemaining.add(tempDir);
			}
		}
		return filesRemaining.iterator();
	}
	
	/**
	 * Returns an Iterator of ZipEntry objects from the zip file.
	 * Any ZipEntries whose names are found within the exclude set
	 * are not passed back.
	 * 
	 * @param excludeNames	Set of zip entry names to exclude from the returned objects
	 * @return	Iterator of ZipEntry objects
	 */
	private Iterator getEntriesExcludingNames(String[] excludeNames) {
		Enumeration entries = zipFile.entries();
		Collection returnEntries = new Vector();
		while (entries.hasMoreElements()) {
			ZipEntry currEntry = (ZipEntry) entries.nextElement();
			boolean matchesExcludeName = false;
			for (int i = 0; i < excludeNames.length; i++) {
				if (currEntry.getName().equals(excludeNames[i])) {
					matchesExcludeName = true;
					break;
				}
			}
			if (!matchesExcludeName) {
				returnEntries.add(currEntry);
			}
		}
		return returnEntries.iterator();
	}
	
	/**
	 * Resolve the extraction target of a zip entry within the temporary directory.
	 * 
	 * @param entry	Zip entry to be extracted.
	 * @return	File in the temporary directory for the entry.
	 * @throws IOException if the entry name resolves outside the temporary directory.
	 */
	private File entryFile(ZipEntry entry) throws IOException {
		File target = new File(tempDir, entry.getName());
		// Canonical paths resolve ".." segments, so an entry named "../x" fails this check. The
		// trailing separator stops a sibling such as "tempJdmpview123x" from matching the prefix
		// of "tempJdmpview123".
		String base = tempDir.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(base)) {
			throw new IOException("Zip entry is outside the extraction directory: " + entry.getName());
		}
		return target;
	}
	
	/**
	 * Dump an input stream to an output stream.
	 * 
	 * @param in	Input stream to be dumped.
	 * @param out	Output stream target
	 * @throws IOException if the copy fails; both streams are closed either way.
	 */
	private void dumpStream(InputStream in, OutputStream out) throws IOException {
		// The buffer is 64 KiB. read returns -1 only at end of stream, and a zero-length write
		// does nothing.
		byte[] buffer = new byte[65536];
		int len;
		try {
			len = in.read(buffer);
			while (len >= 0) {
				out.write(buffer, 0, len);
				len = in.read(buffer);
			}
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}
	
	/**
	 * Create and setup the temporary directory to extract files to
	 */
	private void setupTempDir() throws IOException {
		// createTempFile reserves a unique name. The file is then deleted and a directory of the
		// same name is created in its place.
		tempDir = File.createTempFile("tempJdmpview", null);
		// Paths registered with deleteOnExit are removed in reverse order of registration. Files
		// registered later are therefore removed before this directory, which must be empty to be
		// deleted.
		tempDir.deleteOnExit();
		if (!tempDir.delete()) {
			tempDir = null;
			return;
		}
		if (!tempDir.mkdir()) {
      tempDir = null;
    }
	}
	
	/**
	 * Processes the zip file and extracts its contents to the temporary directory.
	 * 
	 * @return  returns the name of the extracted core file
	 * @throws IOException if the core file could not be extracted
	 */
	public String openAndProcessZipFile() throws IOException {
	  String coreFileName = null;
	  // The order of these two calls does not matter, because the support-file pass always
	  // excludes the XML entry name.
	  File unzipCoreFile = this.getCoreFile();
	  this.getXMLFile();  // gets the XML file if present - otherwise nothing happens
	  if (unzipCoreFile == null) {
	    throw new IOException("Unable to extract \"" + coreFilename + "\" from the zip file");
	  }

    coreFileName = unzipCoreFile.getAbsolutePath();
    return coreFileName;
    
	}
	
	/**
   * Returns the name of the temporary directory
   * 
   * @return  returns the name of the temporary directory
   */
  public String getTempDirName() {
    String tempDirName = tempDir.getAbsolutePath();
    
    return tempDirName;
    
  }
}
