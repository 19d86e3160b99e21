/*
 * Checks the static AuditLogger. Nothing is written while it is disabled, and each record is one
 * pipe-separated line ending in the message type, the transaction number, the object's fields and
 * a text. A size limit moves the log into a .old file. clean and reset delete both files and
 * restore the static settings around each test, so no test sees another's output.
 */
package valrorel.eft.solveconnect.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valrorel.eft.common.EFTLink;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.solveconnect.solvemessage.ErrorResponse;

class AuditLoggerTest {
	private final File log = new File(EFTLink.PRIMARY_ROOT, "SolveConnectAudit.log");
	private final File old = new File(EFTLink.PRIMARY_ROOT, "SolveConnectAudit.log.old");

	@BeforeEach
	void clean() {
		new File(EFTLink.PRIMARY_ROOT).mkdirs();
		log.delete();
		old.delete();
	}

	@AfterEach
	void reset() {
		AuditLogger.setEnabled(false);
		AuditLogger.setMaxLogSize(1024L * 1024);
		clean();
	}

	@Test
	void writesOnlyWhenEnabled() throws Exception {
		EPSRequest request = new EPSRequest();
		request.setAction(1);
		request.setValue(new BigDecimal("12.34"));

		AuditLogger.writeAuditLog(2, "05", request, "Authorisation.");
		assertFalse(log.exists());

		AuditLogger.setEnabled(true);
		AuditLogger.writeAuditLog(2, "05", request, "Authorisation.");
		AuditLogger.writeAuditLog(6, "05", new ErrorResponse("PED offline"), "Finalise");

		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(2, lines.size());
		// The pattern leaves the start of the line and the fields after value=12.34 open, so only
		// the order type, number, fields, text is pinned.
		assertTrue(lines.get(0).matches(".*\\|2\\|05\\|action=1 value=12.34 .*\\|Authorisation\\."), lines.get(0));
		assertTrue(lines.get(1).endsWith("|6|05|errorCode=0 error=PED offline|Finalise"), lines.get(1));
	}

	@Test
	void keepsTheFileWithinItsMaximumSize() {
		AuditLogger.setEnabled(true);
		// With a 300-byte limit, twenty records overflow at least once, so both the live file and
		// the .old file must be non-empty and within the limit.
		AuditLogger.setMaxLogSize(300);
		for (int i = 0; i < 20; i++) {
			AuditLogger.writeAuditLog(6, "0" + i, new ErrorResponse("error " + i), "text");
		}

		assertTrue(log.length() > 0 && log.length() <= 300, "size " + log.length());
		assertTrue(old.length() > 0 && old.length() <= 300, "size " + old.length());
	}
}
