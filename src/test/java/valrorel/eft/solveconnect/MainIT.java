/*
 * Starts the packaged jar in a separate JVM from the same Java installation as the tests and
 * checks what it prints for its command-line options. It needs the jar at
 * target/SolveConnectCore.jar, so these tests pass only after packaging.
 */
package valrorel.eft.solveconnect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Runs the built jar as a user would; failsafe runs it after the jar is packaged.
 */
class MainIT {

	private static String runJar(String argument) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "-jar", "target/SolveConnectCore.jar", argument)
				.redirectErrorStream(true).start();
		// Standard error is merged into the output, and all of it is read before waitFor so the
		// child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}

	@Test
	void versionOptionPrintsVersionAndBuildFromTheManifest() throws Exception {
		String output = runJar("-v");
		// Expects the name, the version and a twelve-digit build number on a single line.
		assertTrue(output.trim().matches("SolveConnectCore 1\\.0\\.0 \\d{12}"), output);
	}

	@Test
	void anyOtherArgumentPrintsTheUsage() throws Exception {
		assertTrue(runJar("-x").contains("Usage: SolveConnectCore"));
	}
}
