package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.solveconnect.message.IMessage;

/**
 * POSMessage Interface
 */
public interface IPOSMessage extends IMessage
{
	// Requests
	
	/**
	 * Message Type Unknown
	 */
	public static final int UNKNOWN                     = 0;
	
	/**
	 * Finalise Message Type  (Request/Response)
	 */
	public static final int FINALISE                    = 1;
	
	/**
	 * ProcessTransaction Message Type (Request)
	 */
	public static final int PROCESS_TRANSACTION         = 2;

	/**
	 * SubmitLineItems Message Type (Request)
	 */
	public static final int SUBMIT_LINE_ITEMS           = 3;
	
	/**
	 * SubmitPayment Message Type (Request)
	 */
	public static final int SUBMIT_PAYMENT              = 4;
	
	/**
	 * SubmitETopup Message Type (Request)
	 */
	public static final int SUBMIT_ETOPUP               = 5;

	/**
	 * SubmitGift Message Type (Request)
	 */
	public static final int SUBMIT_EGIFT                = 6;
	
	/**
	 * CancelTransaction Message Type (Request)
	 */
	public static final int CANCEL_TRANSACTION          = 7;

	/**
	 * VoidTransaction Message Type (Request)
	 */
	public static final int VOID_TRANSACTION            = 8;
	
	/**
	 * Pos Get Choice Response Message Type (Response)
	 */
	public static final int POS_GET_CHOICE_RESPONSE  	= 9;
	
	/**
	 * Pos Get Value Response Message Type 
	 */
	public static final int POS_GET_VALUE_RESPONSE  	= 10;
	
	/**
	 * Pos Print Receipt Response Message Type
	 */
	public static final int POS_PRINT_RECEIPT_RESPONSE  = 11;
	
	/**
	 * Update Payment Response Message Type
	 */
	public static final int UPDATE_PAYMENT_RESPONSE     = 12;
	
	/**
	 * Complete Transaction Message Type
	 */
	public static final int COMPLETE_TRANSACTION        = 13;
	
	/**
	 * Manual Auth Obtained Response Message Type
	 */
	public static final int MANUAL_AUTH_OBTAINED_RESPONSE = 14;
	
	/**
	 * Ped Logon Request Message Type
	 */
	public static final int PED_LOGON                   = 15;

	/**
	 * Ped Logoff Request Message Type
	 */
	public static final int PED_LOGOFF                  = 16;

	// Admin
	
	/**
	 * ADMIN Message Base
	 */
	public static final int ADMIN_BASE 					= 100;
	
	/**
	 * GetTerminalDetails Message Type (Admin Request)
	 */
	public static final int GET_TERMINAL_DETAILS		= 101;
	
	/**
	 * RetrieveCardDetails Message Type (Admin Request)
	 */
	public static final int RETRIEVE_CARD_DETAILS		= 102;
	
	/**
	 * StoreClosure Message Type (Admin Request)
	 */
	public static final int STORE_CLOSURE         	   	= 103;
	
	/**
	 * Activate PED Message Type (Admin Request)
	 */
	public static final int ACTIVATE_PED				= 104;
	
	/**
	 * Probe Auth Host Message Type (Admin Request)
	 */
	public static final int PROBE_AUTH_HOST				= 105;
	
	/**
	 * Retrieve Transaction Report Message Type (Admin Request) 
	 */
	public static final int RETRIEVE_TRANSACTION_REPORT = 106;
	
	/**
	 * E-Gift Reload Message Type (Admin Request) 
	 */
	public static final int EGIFT_RELOAD = 107;
	
	/**
	 * E-Gift Balance Message Type (Admin Request) 
	 */
	public static final int EGIFT_BALANCE = 108;
	
	/**
	 * Set Source ID for the request.
	 * @param newValue Source ID
	 */
	void setSourceID(String newValue);
	
	/**
	 * Set Device IP / Port Number for Terminal
	 * @param ip Terminal IP address
	 * @param port IP Port Number
	 */
	public void setDeviceID(String ip, int port);

	/**
	 * Set Serial Number for Terminal.
	 * @param serialNumber Serial Number
	 */
	public void setDeviceSerialNumber(String serialNumber);
	
	/**
	 * Set Transaction Number for the request.
	 * @param newValue Transaction number
	 */
	public void setTransactionNumber(String newValue);
	
	/**
	 * Return message as byte array.
	 * @return byte[] XML message in byte format
	 */
	public byte[] toBytes();
}
