package valrorel.eft.solveconnect.posmessage;

/**
 * Ped Logon Request interface
 */
public interface IPedLogonRequest extends IPOSMessage
{
	// No parameters required.
}
