package valrorel.eft.solveconnect.posmessage;

/**
 * Simple Admin Request Interface
 */
public interface ISimpleAdminRequest extends IPOSMessage
{
	// No parameters required.
}
