package chrriis.webstartex;

import java.util.Arrays;

/**
 * The application that the tests pack into a container and start through the launcher: it prints
 * its arguments, working directory and jar, and "load NAME" loads the native library NAME.
 */
public class LaunchedApplication {

	public static void main(String[] args) {
		System.out.println("Arguments " + Arrays.asList(args) + " in " + System.getProperty("user.dir") + " from " + LaunchedApplication.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		if(args.length == 2 && args[0].equals("load")) {
			System.loadLibrary(args[1]);
		}
	}
}
