/*
 * Checks two timing promises of SyncSocketConnection. First, close returns true within two seconds
 * while its peer, a local ServerSocket, never accepts or writes. Second, open returns false within
 * ten seconds, instead of hanging, when the port cannot exist.
 */
package valrorel.eft.solveconnect.connection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class SyncSocketConnectionTest {

	@Test
	void closeEndsAtOnceWhileTheServiceHoldsTheConnectionOpen() throws Exception {
		// The connection waits in the backlog, open and silent, so the receive thread blocks in read.
		try (ServerSocket service = new ServerSocket(0)) {
			SyncSocketConnection connection = new SyncSocketConnection();
			connection.setServiceHost("127.0.0.1");
			connection.setServicePort(service.getLocalPort());
			assertTrue(connection.open());

			assertTimeoutPreemptively(Duration.ofSeconds(2), () -> assertTrue(connection.close()));
		}
	}

	@Test
	void openFailsInsteadOfWaitingForeverWhenThePortIsOutOfRange() {
		SyncSocketConnection connection = new SyncSocketConnection();
		// 70000 is above 65535, the largest TCP port, and the host is never set.
		connection.setServicePort(70000);

		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertFalse(connection.open()));
	}
}
