package valrorel.eft.solveconnect.tasks;

import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.solveconnect.utilities.ISolveConnectProperties;
import valrorel.eft.solveconnect.utilities.ITransactionNumber;

/**
 * All Connect Tasks should implement the interface ISolveConnectTask. 
 */
public interface ISolveConnectTask 
{
	/**
	 * Task type codes; 5 is not assigned.
	 */
	public final static int TASK_NONE = 0;
	public final static int TASK_TYPE_ACTIVATE_PED = 1;
	public final static int TASK_TYPE_CARD_TENDER = 2;
	public final static int TASK_TYPE_GET_CARD_DETAILS = 3;
	public final static int TASK_TYPE_STORE_CLOSURE = 4;
	/**
	 * Interactive variants show operator messages; the non-interactive ones only log.
	 */
	public final static int TASK_TYPE_GET_TERMINAL_DETAILS_INTERACTIVE = 6;
	public final static int TASK_TYPE_GET_CARD_DETAILS_INTERACTIVE = 7;
	public final static int TASK_TYPE_TEST_AUTH_HOST_CONNECTION = 8;
	public final static int TASK_TYPE_ETOP_UP = 9;
	public final static int TASK_TYPE_TRANSACTION_REPORT_INTERACTIVE = 10;
	public final static int TASK_TYPE_REPRINT_RECEIPT_INTERACTIVE = 11;
	public final static int TASK_TYPE_REPRINT_RECEIPT = 12;
	public final static int TASK_TYPE_GIFT_CARD_REDEEM = 13;
	public final static int TASK_TYPE_GIFT_CARD_BALANCE = 14;
	public final static int TASK_TYPE_GIFT_CARD_RELOAD = 15;
	public final static int TASK_TYPE_VOID_TRANSACTION = 16;
	public final static int TASK_TYPE_PED_LOGON = 17;
	public final static int TASK_TYPE_PED_LOGOFF = 18;
	
	/** Sets the solveConnect properties for this class. 
	 * @param properties */
	public void setProperties(ISolveConnectProperties properties);
	
	/** 
	 * Initialise
	 * @return <code>true</code> if successfully initialised, otherwise
	 * returns <code>false</code>
	 */
	public boolean initialise();
	
	/**
	 * Override to reset the state of the task so that it can be 
	 * reused to process another message.
	 * @return true if the task was successfully reset.
	 */
	public boolean reinitialise();
	
	/**
	 * @param host
	 */
	public void setEPSHost(EPSHost host);
	
	/** Sets the destination host address. 
	 * @param hostAddress  */
	public void setSolveConnectHost(String hostAddress);
	
	/** Sets the destination port number. 
	 * @param portNumber */
	public void setSolveConnectPort(int portNumber);
	
	/** Sets the SourceID for messages 
	 * @param sourceID */
	public void setSourceID(String sourceID);
	
	/** 
	 * The DeviceID is the identifier of the address
	 * (whether internal or external) of the instance 
	 * of the source system.
	 * @param deviceID
	 * @param deviceAddress The address (.e.g COM1) 
	 * through which the device is attached to the 
	 * SolveConnect Device (whether internal or external).
	 */
	public void setDeviceID(String deviceID, int deviceAddress);
	
	/**
	 * @param deviceSN the Device Serial Number
	 */ 
	public void setDeviceSerialNumber(String deviceSN);
	
	/**
	 * @param transactionNumber Object used to generate
	 * unique transaction numbers.
	 */
	public void setTransactionNumberObj(ITransactionNumber transactionNumber);
	
	/** For returning a response to the invoking application */
	public void setEPSResult(EPSResult result);
	
	/**
	 * Performs the task work.
	 * @return boolean result, where true means task 
	 * executed successfully and false means that the 
	 * task did not execute successfully.
	 */
	public boolean doWork();
	
	/**
	 * Override to abort a blocking <code>doWork</code> request.
	 */
	public void abort();
}
