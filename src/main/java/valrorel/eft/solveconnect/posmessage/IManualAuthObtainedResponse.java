package valrorel.eft.solveconnect.posmessage;

/**
 * Manual Auth Obtained Response interface
 */
public interface IManualAuthObtainedResponse extends IPOSMessage
{
	/**
	 * Set Auth Code
	 * @param authCode Auth Code
	 */
	void setAuthCode(String authCode);
}
