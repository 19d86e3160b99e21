/*
 * Command-line entry point that prints the core's name and build version for a "-v" or "-V" option
 * and prints usage text for anything else.
 */
package valrorel.eft.solveconnect;

public class Main {
	public static final String CORE_NAME = "SolveConnectCore";
	public static final String DESCRIPTION = CORE_NAME + " " + Version.BUILD_VERSION;

	public static void printUsage() {
		System.out.println();
		System.out.println("Usage: " + CORE_NAME);
		System.out.println();
		System.out.println("-v\tDisplay the version obtained from the manifest file and exits.");
		System.out.println();
	}

	public static void main(String[] args) {
		// Only a first argument of exactly two characters starting with '-' counts as an option,
		// so no arguments, "-ver" or "v" all fall through to usage.
		if ((args.length != 0) && (args[0].length() == 2) && ('-' == args[0].charAt(0))) {
			switch (args[0].toLowerCase().charAt(1)) {
			case 'v':
				System.out.println(DESCRIPTION);
				break;
			default:
				printUsage();
			}
		} else {
			printUsage();
		}
	}
}
