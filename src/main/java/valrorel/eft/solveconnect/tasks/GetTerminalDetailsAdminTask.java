/*
 * Fetches the terminal details report from SolveConnect and prints it through the EPS host. doWork
 * opens the connection, sends the request, waits and closes, showing an acknowledged message on
 * failure. responseHandled copies the report's receipt lines into an array and hands them to the
 * host's deviceAccess as a merchant text request. It then tells the operator whether printing
 * worked.
 */
package valrorel.eft.solveconnect.tasks;

import java.util.Iterator;

import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.solveconnect.posmessage.IPOSMessage;
import valrorel.eft.solveconnect.posmessage.ISimpleAdminRequest;
import valrorel.eft.solveconnect.posmessage.POSRequestFactory;
import valrorel.eft.solveconnect.solvemessage.IRetrieveTerminalDetailsResponse;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;
import valrorel.eft.solveconnect.solvemessage.RetrieveTerminalDetailsResponse;

/**
 * Sends a Terminal Details Request to SolveConnect which expects 
 * to receive a Terminal Details Response.
 */
public class GetTerminalDetailsAdminTask extends SimpleTask
{
	protected final static long DEFAULT_MAX_CARD_DETAILS_WAIT_PERIOD = 60000; 

	public GetTerminalDetailsAdminTask()
	{
		super();
	}

	public boolean doWork()
	{
		super.doWork();
		
	    displayMessage("TXT_RETRIEVING_TERMINAL_DETAILS", false);
	    
	    // Each step runs only after the previous one succeeded, and the connection is closed
	    // afterwards in every case.
	    if(!doOpenConnection())
		{
	    	displayAcknowledgedMessage("TXT_FAILED_TO_CONNECT");
		}
	    else if(!doSendRequest())
		{
	    	displayAcknowledgedMessage(
	    			"TXT_FAILED_TO_RETRIEVE_TERMINAL_DETAILS");
		}
	    else if(!doWaitForResponse(
	    		"GetTerminalDetailsAdminTask.doWork"))
		{
	    	displayAcknowledgedMessage(
	    			"TXT_FAILED_TO_RETRIEVE_TERMINAL_DETAILS "
	    			+getErrorText());
		}
	    
	    doCloseConnection();
	    
		return getTaskCompletedSuccessfully();
	}
	
	/** Creates and sends a Terminal Details message.  
	 * @return true if successful sending message. */
	protected boolean doSendRequest()
	{
		ISimpleAdminRequest request = (ISimpleAdminRequest) POSRequestFactory
			.newInstance(IPOSMessage.GET_TERMINAL_DETAILS);
		initialisePOSMessage(request);
	    socketConnection.setDeviceEnabled(true);
	    stageResponseReceivedSignal.clear();
	    return socketConnection.send(request.toBytes());
	}
	
	/**
	 * @param solveMessage
	 * @return true if waiting for this solvemessage 
	 */
	protected boolean responseHandled(ISolveMessage solveMessage)
	{
		if(solveMessage.getMessageType() == ISolveMessage.RETRIEVE_TERMINAL_DETAILS_RESPONSE)
	    {
			IRetrieveTerminalDetailsResponse response = 
	    		(RetrieveTerminalDetailsResponse)solveMessage;
	    	// A response with no receipt lines is logged and reported to the operator, and nothing
	    	// is sent to the device.
	    	if(response.getReceiptLinesCount() < 1)
	    	{
	    		epsLogger.info("GetTerminalDetailsTask.onEventDataReceived: "
	    				+"Ignoring message. No details for receipt report.");
	    		displayAcknowledgedMessage("TXT_FAILED_TO_RETRIEVE_TERMINAL_DETAILS");
	    	}
	    	else
	    	{
	    		// The array is sized from the line count and filled in iterator order, with null
	    		// lines replaced by empty strings. For three lines where the second is null, the
	    		// array becomes the first line, an empty string and the third line.
	    		String[] linesArray = 
	    			new String[response.getReceiptLinesCount()];
	    		int lineIndex = 0;
	    		for(Iterator<String> itr = response.getReceiptLinesIterator(); itr.hasNext();)
	    		{
	    			String receiptLine = itr.next();
	    			linesArray[lineIndex++] = receiptLine != null ? receiptLine : "";
	    		}
	    		
	    		// The lines go to the EPS host as a device request with action 30, labelled
	    		// Merchant, and the returned response decides which message is shown.
	    		DeviceRequest deviceRequest = new DeviceRequest();
	    		deviceRequest.setAction(30);
	    		deviceRequest.setText(linesArray, "Merchant"); 
	    		DeviceResponse deviceResult = getEPSHost()
	    			.deviceAccess(deviceRequest);
	    		
	    		if(deviceResult.isSuccessful())
	    		{
	    			displayAcknowledgedMessage("TXT_TERMINAL_DETAILS_PRINTED");
	    			setTaskCompletedSuccessfully(true);
	    		}
	    		else
	    		{
	    			displayAcknowledgedMessage("TXT_TERMINAL_DETAILS_NOT_PRINTED");
	    		}
	    	}
			setTaskCompletedSuccessfully(true);

	    	return true;
	    }
	    else 
		{
	        return false;
		}
	}
}
