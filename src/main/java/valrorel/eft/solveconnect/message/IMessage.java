package valrorel.eft.solveconnect.message;

/**
 * SolveConnect Message interface
 */
public interface IMessage
{
	/**
	 * TRANSACTION_SOURCE_NONE / '0'
	 */
	public static final int TRANSACTION_SOURCE_NONE                  = 0;
	
	/**
	 * TRANSACTION_SOURCE_ICC / '1'
	 */
	public static final int TRANSACTION_SOURCE_ICC                   = 1;
	
	/**
	 * TRANSACTION_SOURCE_SWIPED / '2'
	 */
	public static final int TRANSACTION_SOURCE_SWIPED                = 2;
	
	/**
	 * TRANSACTION_SOURCE_KEYED / '3'
	 */
	public static final int TRANSACTION_SOURCE_KEYED                 = 3;
	
	/**
	 * TRANSACTION_SOURCE_CONTACTLESS_EMV / '4'
	 */
	public static final int TRANSACTION_SOURCE_CONTACTLESS_EMV       = 4;

	/**
	 * TRANSACTION_SOURCE_CONTACTLESS_MSD / '5'
	 */
	public static final int TRANSACTION_SOURCE_CONTACTLESS_MSD       = 5;

	/**
	 * TOKEN_ORIGIN_TEXT_CENTRAL / 'central'
	 */
	public static final String TOKEN_ORIGIN_TEXT_CENTRAL = "central";
	
	/**
	 * TOKEN_ORIGIN_TEXT_LOCAL / 'local'
	 */
	public static final String TOKEN_ORIGIN_TEXT_LOCAL   = "local";
	
	/**
	 * TOKEN_ORIGIN_CODE_CENTRAL / 'C'
	 */
	public static final String TOKEN_ORIGIN_CODE_CENTRAL = "C";
	
	/**
	 * TOKEN_ORIGIN_CODE_LOCAL / 'L'
	 */
	public static final String TOKEN_ORIGIN_CODE_LOCAL   = "L";
	
	/**
	 * TOKEN_ORIGIN_SEPARATOR / '/'
	 */
	public static final String TOKEN_ORIGIN_SEPARATOR    = "/";
}
