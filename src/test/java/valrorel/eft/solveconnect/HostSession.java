package valrorel.eft.solveconnect;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.host.ConsoleHost;
import standin.service.SolveConnectService;

/**
 * Drives SolveConnectCore through the console host, as a person types at it, against the
 * stand-in SolveConnect service started in this process.
 */
class HostSession implements AutoCloseable {
	/**
	 * One service for every session in the JVM, so a setting changed on it is seen by all hosts.
	 */
	static final SolveConnectService service = new SolveConnectService();
	static final String PED = "127.0.0.1:5001";
	private static int port;

	private final PipedWriter input = new PipedWriter();
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final Thread console;

	/** Starts a host whose configuration holds the given key=value settings. */
	HostSession(String... settings) throws Exception {
		// Locked so hosts built by parallel tests start the service only once; port 0 lets it pick
		// a free port.
		synchronized (HostSession.class) {
			if (port == 0) {
				port = service.start(0);
			}
		}
		// The port and the serial PED come first, and the given settings follow them.
		String[] args = new String[settings.length + 2];
		args[0] = "ServicePort=" + port;
		args[1] = "PEDConnection=serial";
		System.arraycopy(settings, 0, args, 2, settings.length);
		ConsoleHost host = new ConsoleHost(new BufferedReader(new PipedReader(input)),
				new PrintStream(output, true, StandardCharsets.UTF_8), "POS1");
		host.start(args);
		// The host reads typed lines on its own thread so the test thread can type and poll the
		// output.
		console = new Thread(() -> {
			try {
				host.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		console.start();
	}

	/** Sets a setting of the service until closed. */
	static AutoCloseable serviceSetting(String key, String value) {
		String old = service.get(key);
		service.set(key, value);
		return () -> service.set(key, old);
	}

	/** Types the lines without waiting; returns the output position before them. */
	int type(String... lines) throws IOException {
		// Callers read output from this mark, so text printed by earlier commands is not taken for
		// this one's.
		int mark = output().length();
		for (String line : lines) {
			input.write(line + "\n");
		}
		input.flush();
		return mark;
	}

	/** Types a command and the answers to its prompts, and returns what the host printed. */
	String run(String command, String... answers) throws Exception {
		int mark = type(command);
		type(answers);
		// The first word names the DONE line, e.g. "sale 12.34" waits for DONE sale.
		return awaitDone(mark, command.split(" ")[0]);
	}

	/** Runs a command, with the answers to its prompts, while the printer is off. */
	String runWithPrinterOff(String command, String... answers) throws Exception {
		type("printer off");
		try {
			return run(command, answers);
		} finally {
			// Turned back on even when the command fails, so later tests on the same host can
			// print.
			type("printer on");
		}
	}

	String awaitDone(int mark, String command) throws InterruptedException {
		// Polls every 50 ms for up to 90 s, then fails the test with what was printed.
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			String printed = output().substring(mark);
			if (printed.contains("DONE " + command)) {
				return printed;
			}
			Thread.sleep(50);
		}
		return fail("no DONE " + command + " in:\n" + output().substring(mark));
	}

	String output() {
		return output.toString(StandardCharsets.UTF_8);
	}

	/** The value of a field of the RESULT line, e.g. field(printed, "authCode"). */
	static String field(String printed, String name) {
		// Takes the first field of that name on a RESULT line; the value ends at whitespace and
		// may be empty.
		Matcher m = Pattern.compile("^RESULT .*?\\b" + name + "=(\\S*)", Pattern.MULTILINE).matcher(printed);
		assertTrue(m.find(), "no " + name + " in:\n" + printed);
		return m.group(1);
	}

	static void assertSuccessful(String printed, boolean successful) {
		// The spaces on both sides keep the match from landing inside a longer token.
		assertTrue(printed.contains(" successful=" + successful + " "), printed);
	}

	@Override
	public void close() throws Exception {
		type("quit");
		// Waits at most 30 s for the console thread, and does not fail if it is still running.
		console.join(30000);
	}
}
