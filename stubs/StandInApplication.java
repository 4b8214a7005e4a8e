import java.io.File;
import java.util.Arrays;

/**
 * A stand-in for the application that the launcher starts: it prints the arguments it got and the
 * names of the files in its working directory.
 */
public class StandInApplication {

	public static void main(String[] args) {
		System.out.println("Arguments: " + Arrays.asList(args));
		String userDir = System.getProperty("user.dir");
		String[] names = new File(userDir).list();
		Arrays.sort(names);
		System.out.println("Files in " + userDir + ": " + Arrays.asList(names));
	}
}
