/*
 * Each test writes zip archives into the temporary folder with container(), runs the launcher in a
 * child java process through launch(), and then checks three things: the child's printed output,
 * the files under a "<archive>_cache.jar" folder beside the first archive, and the entries left in
 * the archives, read with entries(). The temporary folder is also the child's working directory.
 * Tests that launch more than once depend on that cache folder surviving between the runs.
 */
package chrriis.webstartex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the launcher as its users do, in a separate java process with a container archive on the
 * class path that holds app.jar, a jar of LaunchedApplication.
 */
public class WebstartExTest {

	/**
	 * Each test gets a fresh folder, so caches and archives never leak from one test to another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void testLaunch() throws Exception {
		// An entry named "webstartex.remove" with empty content marks the archive. Every other
		// entry, app.jar included, is expected to be extracted into x_cache.jar.
		File container = container("x.jar", true, new String[] {"webstartex.remove", "", "data/readme.txt", "shipped"});
		File cache = new File(folder.getRoot(), "x_cache.jar");
		String output = launch(new File[] {container}, new String[] {"app.jar", "one", "two"});
		// The application must run with the cache folder as its working directory and be loaded
		// from the extracted app.jar, not from inside x.jar. The first argument itself must not be
		// passed on to it.
		assertTrue(output, output.contains("Arguments [one, two] in " + cache + " from " + new File(cache, "app.jar")));
		assertEquals("shipped", read(new File(cache, "data/readme.txt")));
	}
	
	@Test
	public void testRemoveAndKeepIndexes() throws Exception {
		File container = container("x.jar", true, new String[] {"webstartex.remove", ""});
		File kept = container("k.jar", false, new String[] {"webstartex.keep", "", "kept.txt", "kept"});
		launch(new File[] {container, kept}, new String[] {"app.jar"});
		// Under the remove marker, extracted entries stay in the archive with size 0. Under the
		// keep marker they keep their bytes, here the 4 bytes of "kept". Files from k.jar also
		// land in x_cache.jar.
		assertEquals("[webstartex.remove 0, app.jar 0]", entries(container));
		assertEquals("[webstartex.keep 0, kept.txt 4]", entries(kept));
		assertEquals("kept", read(new File(folder.getRoot(), "x_cache.jar/kept.txt")));
		// k.jar is rewritten and its modification time moved 10 seconds ahead, so it no longer
		// matches the recorded timestamp and must be extracted again. x.jar is unchanged, so the
		// cached app.jar still runs even though its archive entry is now empty.
		container("k.jar", false, new String[] {"webstartex.keep", "", "kept.txt", "new"}).setLastModified(kept.lastModified() + 10000);
		String output = launch(new File[] {container, kept}, new String[] {"app.jar", "again"});
		assertTrue(output, output.contains("Arguments [again]"));
		assertEquals("new", read(new File(folder.getRoot(), "x_cache.jar/kept.txt")));
		container = container("y.jar", true, new String[] {"myremove", ""});
		kept = container("l.jar", false, new String[] {"mykeep", "", "kept.txt", "kept"});
		// launch() moves these to the java command, where they rename both markers.
		launch(new File[] {container, kept}, new String[] {"-Dwebstartex.remove=myremove", "-Dwebstartex.keep=mykeep", "app.jar"});
		assertEquals("[myremove 0, app.jar 0]", entries(container));
		assertEquals("[mykeep 0, kept.txt 4]", entries(kept));
		assertEquals("kept", read(new File(folder.getRoot(), "y_cache.jar/kept.txt")));
	}
	
	@Test
	public void testNativeLibraryIsLookedUpInCache() throws Exception {
		// This is the platform file name, for example "libx.so" on Linux.
		String library = System.mapLibraryName("x");
		File container = container("x.jar", true, new String[] {"webstartex.remove", "", library, "not a library"});
		String output = launch(new File[] {container}, new String[] {"app.jar", "load", "x"});
		// The load fails on the bogus file, and the path in the error shows it was looked up in
		// the cache folder.
		assertTrue(output, output.contains("UnsatisfiedLinkError: " + new File(folder.getRoot(), "x_cache.jar/" + library)));
		output = launch(new File[] {container}, new String[] {"app.jar", "load", "y"});
		// A library that is not in the cache falls back to the normal java.library.path search.
		assertTrue(output, output.contains("UnsatisfiedLinkError: no y in java.library.path"));
	}
	
	@Test
	public void testArgumentErrors() throws Exception {
		File[] classPath = new File[] {container("x.jar", true, new String[] {"webstartex.remove", "", "../outside.txt", "outside"})};
		String output = launch(classPath, new String[0]);
		assertTrue(output, output.contains("IllegalArgumentException: The first argument must be a jar file."));
		output = launch(classPath, new String[] {"app.txt"});
		assertTrue(output, output.contains("IllegalArgumentException: The first argument must be a jar file."));
		output = launch(classPath, new String[] {"missing.jar"});
		assertTrue(output, output.contains("IllegalStateException: The jar application \"missing.jar\" cannot be found!"));
		output = launch(classPath, new String[] {"app.jar"});
		assertTrue(output, output.contains("Arguments []"));
		assertFalse(new File(folder.getRoot(), "outside.txt").exists());
	}
	
	@Test
	public void testRelaunch() throws Exception {
		File container = container("x.jar", true, new String[] {"webstartex.keep", "", "data/readme.txt", "old"});
		File readme = new File(folder.getRoot(), "x_cache.jar/data/readme.txt");
		String output = launch(new File[] {container}, new String[] {"app.jar", "open"});
		// "open" lists /proc/self/fd, so this test needs Linux. The application must not still
		// hold the configuration file open.
		assertTrue(output, output.contains("Open ") && !output.contains(".webstartex.conf"));
		Files.write(readme.toPath(), "changed".getBytes());
		// The archive timestamp is unchanged, so a local edit to a cached file must survive the
		// relaunch.
		launch(new File[] {container}, new String[] {"app.jar"});
		assertEquals("changed", read(readme));
		long timeStamp = container.lastModified();
		// The new x.jar no longer holds readme.txt. A user file with the same relative path is
		// created outside the cache, and the launcher must leave it alone.
		container("x.jar", true, new String[] {"webstartex.keep", "", "data/other.txt", "new"}).setLastModified(timeStamp + 10000);
		Files.write(new File(folder.newFolder("data"), "readme.txt").toPath(), "mine".getBytes());
		output = launch(new File[] {container}, new String[] {"app.jar"});
		assertTrue(output, output.contains("Arguments []"));
		assertEquals("new", read(new File(folder.getRoot(), "x_cache.jar/data/other.txt")));
		// A file extracted before but now absent from the archive is deleted from the cache.
		assertFalse(readme.exists());
		assertEquals("mine", read(new File(folder.getRoot(), "data/readme.txt")));
	}
	
	/**
	 * Writes an archive holding the given entry names and contents, after app.jar when asked.
	 */
	private File container(String name, boolean withApplication, String[] namesAndContents) throws Exception {
		File file = new File(folder.getRoot(), name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// app.jar is built in memory with a Main-Class manifest and holds only the compiled
		// LaunchedApplication class.
		if(withApplication) {
			String className = LaunchedApplication.class.getName();
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, className);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			JarOutputStream jar = new JarOutputStream(bytes, manifest);
			jar.putNextEntry(new ZipEntry(className.replace('.', '/') + ".class"));
			jar.write(Files.readAllBytes(Paths.get(LaunchedApplication.class.getResource("LaunchedApplication.class").toURI())));
			jar.close();
			out.putNextEntry(new ZipEntry("app.jar"));
			out.write(bytes.toByteArray());
		}
		// Names and contents alternate, so the array length must be even or the lookup of i + 1
		// fails.
		for(int i=0; i<namesAndContents.length; i+=2) {
			out.putNextEntry(new ZipEntry(namesAndContents[i]));
			out.write(namesAndContents[i + 1].getBytes());
		}
		out.close();
		return file;
	}
	
	/**
	 * Runs the launcher from the build's classes with the archives on the class path; arguments
	 * starting with "-D" go to the java command, and stdout and stderr are returned together.
	 */
	private String launch(File[] classPath, String[] args) throws Exception {
		// This path is resolved against the working directory of the test JVM.
		String path = new File("target/classes").getAbsolutePath();
		for(int i=0; i<classPath.length; i++) {
			path += File.pathSeparator + classPath[i];
		}
		List command = new Vector();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(path);
		// index points at the main class. Each "-D" argument is inserted there and index moves on,
		// keeping those options in order ahead of the main class. For {"-Da", "-Db", "app.jar"},
		// -Da goes to slot 3 and -Db to slot 4, the class moves to slot 5 and app.jar is appended
		// last.
		int index = command.size();
		command.add("chrriis.webstartex.WebstartEx");
		for(int i=0; i<args.length; i++) {
			command.add(args[i].startsWith("-D")? index++: command.size(), args[i]);
		}
		File output = folder.newFile();
		// waitFor blocks until the child exits. Its exit code is ignored, so failures show up only
		// in the output text.
		new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(output).start().waitFor();
		return read(output);
	}
	
	private static String entries(File archive) throws Exception {
		ZipFile zip = new ZipFile(archive);
		List entries = Collections.list(zip.entries());
		for(int i=0; i<entries.size(); i++) {
			ZipEntry entry = (ZipEntry)entries.get(i);
			// Entries are replaced in place by "name size", so the list prints like "[app.jar 0]".
			entries.set(i, entry.getName() + " " + entry.getSize());
		}
		zip.close();
		return entries.toString();
	}
	
	private static String read(File file) throws Exception {
		// The bytes are decoded with the platform default charset.
		return new String(Files.readAllBytes(file.toPath()));
	}
}
