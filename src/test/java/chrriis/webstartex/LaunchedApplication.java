package chrriis.webstartex;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The application that the tests pack into a container and start through the launcher: it prints
 * its arguments, working directory and jar, "load NAME" loads the native library NAME and "open" prints
 * the files that the process holds open.
 */
public class LaunchedApplication {

	public static void main(String[] args) throws IOException {
		System.out.println("Arguments " + Arrays.asList(args) + " in " + System.getProperty("user.dir") + " from " + LaunchedApplication.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		if(args.length == 2 && args[0].equals("load")) {
			System.loadLibrary(args[1]);
		}
		if(args.length == 1 && args[0].equals("open")) {
			File[] descriptors = new File("/proc/self/fd").listFiles();
			for(int i=0; i<descriptors.length; i++) {
				System.out.println("Open " + descriptors[i].getCanonicalPath());
			}
		}
	}
}
