/*
 * Writes audit lines for payment events to a size-capped file in the EFTLink primary root folder.
 * Each writeAuditLog overload checks the enabled flag and turns its request or response into a
 * space-separated key=value string. It then hands that string to the synchronized write, which
 * builds the pipe-separated line, rotates the file when needed and appends the line. The enabled
 * flag and the maximum size are static and shared by every caller, so a change through either
 * setter applies to the next write from any thread.
 */
package valrorel.eft.solveconnect.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.solveconnect.SolveConnectCore;
import valrorel.eft.solveconnect.solvemessage.IErrorResponse;
import valrorel.eft.solveconnect.solvemessage.IProcessTransactionResponse;

/**
 * Appends one line per audit event to SolveConnectAudit.log in the EFTLink root folder:
 * time|audit type|transaction number|main fields|text. When a line would take the file past the
 * maximum size, the file is moved to SolveConnectAudit.log.old and a new one is started.
 * Does nothing while disabled, and never throws.
 */
public class AuditLogger
{
	/**
	 * Write failures are logged under the core class's logger category, so they appear alongside
	 * the core's own log output.
	 */
	private static final EPSLogger epsLogger = EPSLogger.getEPSLogger(SolveConnectCore.class);
	private static final String auditLogFilename = "SolveConnectAudit.log";
	
	private static boolean enabled = ISolveConnectProperties.DEFAULT_AUDIT_LOGGING_ENABELD;
	private static long maxLogSize = ISolveConnectProperties.DEFAULT_AUDIT_LOG_SIZE;
	
	public static synchronized void setMaxLogSize(long maxLogSize)
	{
		AuditLogger.maxLogSize = maxLogSize;
	}
	
	public static synchronized void setEnabled(boolean enabled)
	{
		AuditLogger.enabled = enabled;
	}
	
	public static void writeAuditLog(int auditType, String transactionNumber, EPSRequest request, String text)
	{
		// The flag is checked before the field string is built, so a disabled logger does no
		// formatting at all.
		if (enabled)
		{
			// A null request gives an empty fields column, so the line becomes
			// time|type|number||text.
			write(auditType, transactionNumber, (request == null) ? "" : "action=" + request.getAction()
					+ " value=" + request.getValue() + " cashback=" + request.getCashback()
					+ " currency=" + request.getCurrency() + " posTransaction=" + request.getTransactionNumber(), text);
		}
	}
	
	public static void writeAuditLog(int auditType, String transactionNumber, IErrorResponse response, String text)
	{
		if (enabled)
		{
			write(auditType, transactionNumber, (response == null) ? "" : "errorCode=" + response.getErrorCode()
					+ " error=" + response.getErrorText(), text);
		}
	}
	
	public static void writeAuditLog(int auditType, String transactionNumber, IProcessTransactionResponse response,
			String text)
	{
		if (enabled)
		{
			write(auditType, transactionNumber, (response == null) ? "" : "paymentResult=" + response.getPaymentResult()
					+ " authCode=" + response.getAuthCode() + " reference=" + response.getTransactionReference()
					+ " final=" + response.getFinalAmount() + " pan=" + response.getPAN(), text);
		}
	}
	
	public static void writeAuditLog(int auditType, String transactionNumber, IProcessTransactionResponse response)
	{
		writeAuditLog(auditType, transactionNumber, response, "");
	}
	
	private static synchronized void write(int auditType, String transactionNumber, String fields, String text)
	{
		try
		{
			// Example: type 3, number 42, fields a=1 and a null text give time|3|42|a=1| followed
			// by the line separator. A null text is written as empty, but a null transaction
			// number is written as the word null by string concatenation.
			String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "|" + auditType + "|"
					+ transactionNumber + "|" + fields + "|" + (text == null ? "" : text) + System.lineSeparator();
			byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
			File logFile = new File(EFTLink.PRIMARY_ROOT, auditLogFilename);
			// Rotation is judged on the line's UTF-8 byte count, and a file that does not exist
			// yet has length 0. Example: maximum 1000, file 990 bytes, 20-byte line: 1010 > 1000,
			// so the file is moved aside first and the new file starts with just this line.
			if (logFile.length() + bytes.length > maxLogSize)
			{
				File oldFile = new File(EFTLink.PRIMARY_ROOT, auditLogFilename + ".old");
				// Any earlier .old file is removed so the rename target is free; only one old
				// generation is kept.
				oldFile.delete();
				logFile.renameTo(oldFile);
			}
			// The file is opened in append mode for each line and closed in the finally block, so
			// no handle is held between events.
			OutputStream os = new FileOutputStream(logFile, true);
			try
			{
				os.write(bytes);
			}
			finally
			{
				os.close();
			}
		}
		catch (Exception ex)
		{
			// Every failure, including a missing root folder, is only logged, so audit problems
			// never reach the payment code that called.
			epsLogger.error("AuditLogger: failed to write audit log.", ex);
		}
	}
}
