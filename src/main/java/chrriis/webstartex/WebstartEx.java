/*
 * Unpacks the contents of the jar archives on the class path into a cache directory next to the
 * application jar, then starts that jar's Main-Class in a new class loader. loadContent first
 * derives the cache directory and sets user.dir to it. It then finds every archive that holds a
 * remove or keep index entry, extracts the entries of archives whose timestamp changed, and
 * records extracted files and timestamps in a serialized Configuration. main calls loadContent
 * before building the class loader, because the loader's code base is read back from user.dir.
 */
package chrriis.webstartex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class WebstartEx {

	/**
	 * Each system property name doubles as its default index entry name, so with no property set,
	 * the archives are located by an entry of that same name.
	 */
	protected final String INDEX_TO_REMOVE_PROPERTY = "webstartex.remove";
	protected final String INDEX_TO_KEEP_PROPERTY = "webstartex.keep";
	
	protected final String DEFAULT_INDEX_TO_REMOVE = "webstartex.remove";
	protected final String DEFAULT_INDEX_TO_KEEP = "webstartex.keep";
	
	protected final String CONFIGURATION_FILE = ".webstartex.conf";
	
	protected WebstartEx() {
	}
	
	/**
	 * Reads from user.dir, so it only sees the cache directory once loadContent has reset that
	 * property; returns null when the file is missing or cannot be read or cast.
	 */
	protected Configuration loadConfiguration() {
		Configuration configuration = null;
		File configurationFile = new File(System.getProperty("user.dir") + "/" + CONFIGURATION_FILE);
		if(configurationFile.exists()) {
			InputStream fileIn = null;
			try {
				fileIn = new FileInputStream(configurationFile);
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(fileIn));
				configuration = (Configuration)in.readObject();
				in.close();
			} catch(Exception e) {
				try {
					if(fileIn != null) {
						fileIn.close();
					}
				} catch(IOException ex) {
				}
			}
		}
		return configuration;
	}
	
	/**
	 * Any failure is swallowed, so the next run would see no configuration and treat every archive
	 * as modified.
	 */
	protected void saveConfiguration(Configuration configuration) {
		File configurationFile = new File(System.getProperty("user.dir") + "/" + CONFIGURATION_FILE);
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(configurationFile));
			out.writeObject(configuration);
			out.close();
		} catch(Exception e) {
		}
	}
	
	protected void loadContent(String applicationJar) {
		// Determines the path of the container archive by looking up the resource URL of the class file of the current class
		String containerArchivePath = getClass().getClassLoader().getResource(getClass().getName().replace('.', '/') + ".class").getPath();
		String downloadPath = null;
		try {
			downloadPath = new File(new URL(containerArchivePath.substring(0, containerArchivePath.lastIndexOf("!/"))).getPath()).getParent();
		} catch(Exception e) {
		}
		// Determines the cache directory by looking up the resource URL of the application jar specified in arguments
		URL applicationURL = getClass().getClassLoader().getResource(applicationJar);
		if(applicationURL == null) {
			throw new IllegalStateException("The jar application \"" + applicationJar + "\" cannot be found!");
		}
		String containerCachePath = applicationURL.getPath();
		String downloadCachePath = null;
		try {
			downloadCachePath = new File(URLDecoder.decode(new URL(containerCachePath.substring(0, containerCachePath.lastIndexOf("!/"))).getPath())).getPath();
		} catch(Exception e) {
		}
		// The cache directory is the application archive's path with "_cache" inserted before its
		// last ".jar" (case-insensitive), e.g. "/dl/app.jar" becomes "/dl/app_cache.jar", used as
		// a directory.
		String userDir = new StringBuffer(downloadCachePath).insert(downloadCachePath.toLowerCase().lastIndexOf(".jar"), "_cache").toString();
		new File(userDir).mkdirs();
		// Moves user.dir so loadConfiguration, saveConfiguration and main's code base all resolve
		// inside the cache directory.
		System.setProperty("user.dir", userDir);
		Configuration oldConfiguration = loadConfiguration();
		Configuration newConfiguration = new Configuration();
		if(oldConfiguration == null) {
			oldConfiguration = new Configuration();
		}
		String indexToRemove = System.getProperty(INDEX_TO_REMOVE_PROPERTY);
		if(indexToRemove == null) {
			indexToRemove = DEFAULT_INDEX_TO_REMOVE;
		}
		String indexToKeep = System.getProperty(INDEX_TO_KEEP_PROPERTY);
		if(indexToKeep == null) {
			indexToKeep = DEFAULT_INDEX_TO_KEEP;
		}
		try {
			// Archives found through either index name go into one list, so an archive holding
			// both entries is listed and processed twice.
			List indexURLList = new Vector();
			Enumeration indexEnumeration = getClass().getClassLoader().getResources(indexToRemove);
			if(indexEnumeration != null) {
				while(indexEnumeration.hasMoreElements()) {
					indexURLList.add(indexEnumeration.nextElement());
				}
			}
			indexEnumeration = getClass().getClassLoader().getResources(indexToKeep);
			if(indexEnumeration != null) {
				while(indexEnumeration.hasMoreElements()) {
					indexURLList.add(indexEnumeration.nextElement());
				}
			}
			// Starts as every file recorded last run; each file still accounted for this run is
			// removed from it, and the remainder is deleted from the cache later.
			List fileList = oldConfiguration.getExtractedFileList();
			List newFileList = new Vector();
			boolean isConfigurationChanged = false;
			for(Iterator i=indexURLList.iterator(); i.hasNext();) {
				String filePath = ((URL)i.next()).getPath();
				String archivePath = null;
				try {
					// Strips the "!/entry" suffix from a jar URL path like
					// "file:/dl/lib.jar!/webstartex.remove" and URL-decodes it to the archive's
					// file path "/dl/lib.jar".
					archivePath = new File(URLDecoder.decode(new URL(filePath.substring(0, filePath.lastIndexOf("!/"))).getPath())).getPath();
				} catch(Exception e) {
				}
				File archive = new File(archivePath);
				long timeStamp = archive.lastModified();
				long oldTimeStamp = oldConfiguration.getArchiveTimeStamp(archivePath);
				// An archive counts as modified when it has no recorded timestamp (-1) or its
				// current lastModified differs, e.g. recorded 1000 and now 2000.
				boolean isModified = oldTimeStamp == -1 || timeStamp != oldTimeStamp;
				newConfiguration.setArchiveTimeStamp(archivePath, timeStamp);
				// The files of an unchanged archive are still in the cache, so they are kept and
				// recorded again.
				List archiveFileList = isModified? new Vector(): oldConfiguration.getExtractedFileList(archivePath);
				fileList.removeAll(archiveFileList);
				newFileList.addAll(archiveFileList);
				newConfiguration.setExtractedFileList(archivePath, archiveFileList);
				if(isModified) {
					isConfigurationChanged = true;
					JarFile file = new JarFile(archivePath);
					boolean isKeepIndex = false;
					for(Enumeration e=file.entries(); e.hasMoreElements();) {
						ZipEntry entry = (ZipEntry)e.nextElement();
						String entryName = entry.getName();
						boolean isIndex = false;
						if(entryName.equals(indexToRemove)) {
							isIndex = true;
						} else if(entryName.equals(indexToKeep)) {
							isIndex = true;
							isKeepIndex = true;
						}
						if(!isIndex) {
							File correspondingFile = new File(userDir + "/" + entryName);
							// Entries whose canonical path would fall outside the cache directory
							// are not extracted or recorded.
							if(!isInsideDirectory(new File(userDir), correspondingFile)) {
								continue;
							}
							// Parent directories are created first because archives may list a
							// file before, or without, its directory entry.
							correspondingFile.getParentFile().mkdirs();
							if(entry.isDirectory()) {
								correspondingFile.mkdir();
							} else {
								// Copy a stream from the entry to a file
								try {
									InputStream in = new BufferedInputStream(file.getInputStream(entry));
									OutputStream out = new BufferedOutputStream(new FileOutputStream(correspondingFile));
									int read;
									while((read = in.read()) != -1) {
										out.write(read);
									}
									out.flush();
									out.close();
									in.close();
								} catch(Exception ex) {
									ex.printStackTrace();
								}
							}
							// Files are recorded even when copying fails, since the catch above
							// only prints the trace.
							newFileList.add(entryName);
							archiveFileList.add(entryName);
							// Whatever stays in fileList was extracted before, but neither in this
							// pass nor by an unchanged archive.
							fileList.remove(entryName);
						}
					}
					file.close();
					// Without a keep index the archive is overwritten in place, so its extracted
					// contents now exist only in the cache.
					if(!isKeepIndex) {
						// Replaces the archive with one holding only the index entry, plus an empty entry named
						// after the application jar when it is the application archive
						try {
							JarOutputStream out = new JarOutputStream(new FileOutputStream(archivePath));
							out.putNextEntry(new ZipEntry(indexToRemove));
							// The application archive keeps an empty entry named after the
							// application jar, so the getResource lookup for that name still finds
							// it on the next launch.
							if(new File(downloadCachePath).equals(new File(archivePath))) {
								out.putNextEntry(new ZipEntry(applicationJar));
							}
							out.flush();
							out.close();
							// The timestamp is re-read after rewriting; otherwise the next run
							// would see a changed lastModified and re-extract from the now nearly
							// empty archive.
							newConfiguration.setArchiveTimeStamp(archivePath, archive.lastModified());
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Stale files are deleted and the configuration saved only when some archive changed;
			// with none changed nothing in the cache is touched.
			if(isConfigurationChanged) {
				for(Iterator i=fileList.iterator(); i.hasNext(); ) {
					new File(userDir + "/" + i.next()).delete();
				}
				newConfiguration.setExtractedFileList(newFileList);
				saveConfiguration(newConfiguration);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths with a trailing separator, so for "/dl/app_cache" a file
	 * "/dl/app_cache2/x" is rejected while "/dl/app_cache/x" and the directory itself are
	 * accepted.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String directoryPath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
		return filePath.equals(directoryPath) || filePath.startsWith(prefix);
	}
	
	public static void main(String[] args) {
		// Removes any installed security manager
		System.setSecurityManager(null);
		if(args == null || args.length == 0) {
			throw new IllegalArgumentException("The first argument must be a jar file.");
		}
		// The remaining arguments are passed on to the launched program, shifted down by one.
		String program = args[0];
		if(!program.toLowerCase().endsWith(".jar")) {
			throw new IllegalArgumentException("The first argument must be a jar file.");
		}
		WebstartEx webstartEx = new WebstartEx();
		webstartEx.loadContent(program);
		Method mainMethod = null;
		try {
			// Holds the cache directory set by loadContent, where the application jar itself was
			// also extracted.
			final String codeBase = System.getProperty("user.dir") + "/";
			ClassLoader cl = new URLClassLoader(
				new URL[] { new File(codeBase + program).toURL() },
				ClassLoader.getSystemClassLoader()
			) {
				// Native libraries extracted into the cache directory take precedence, e.g. "foo"
				// maps to "foo.dll" or "libfoo.so" there; otherwise the default lookup applies.
				protected String findLibrary(String libname) {
					File library = new File(codeBase + System.mapLibraryName(libname));
					if(library.exists()) {
						return library.getAbsolutePath();
					}
					return super.findLibrary(libname);
				}
			};
			JarFile jarFile = new JarFile(codeBase + program);
			// The class to start comes from the Main-Class attribute of the extracted jar's
			// manifest.
			String mainClass = jarFile.getManifest().getMainAttributes().getValue("Main-Class");
			jarFile.close();
			mainMethod = Class.forName(mainClass, true, cl).getMethod("main", new Class[] {String[].class});
		} catch(Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Could not load the jar file.");
		}
		if(mainMethod != null) {
			String[] arguments = new String[args.length - 1];
			for(int i=1; i<args.length; i++) {
				arguments[i - 1] = args[i];
			}
			try {
				// A null target works because main is static; exceptions thrown by the program are
				// printed and rethrown as a RuntimeException with the wrapper's message.
				mainMethod.invoke(null, new Object[] {arguments});
			} catch(InvocationTargetException e) {
				e.getTargetException().printStackTrace();
				throw new RuntimeException(e.getMessage());
			} catch(IllegalAccessException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
		}
	}
}
