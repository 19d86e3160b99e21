/*
 * Reads the current card from SolveConnect on operator request and shows its PAN. doWork opens the
 * connection, sends the card details request, waits and closes. responseHandled builds an EPSCard
 * from the response's track 2 data and PAN and stores it in the task's EPSResult, whose card
 * doWork then displays.
 */
package valrorel.eft.solveconnect.tasks;

import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.solveconnect.posmessage.IPOSMessage;
import valrorel.eft.solveconnect.posmessage.ISimpleAdminRequest;
import valrorel.eft.solveconnect.posmessage.POSRequestFactory;
import valrorel.eft.solveconnect.solvemessage.IRetrieveCardDetailsResponse;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;

/**
 * Sends a Card Details Request to SolveConnect 
 */
public class GetCardDetailsAdminTask extends SimpleTask
{
    
	public boolean doWork()
	{
		super.doWork();
		
	    displayMessage("TXT_RETRIEVING_CARD_DETAILS", false);
	    
	    // Each step runs only after the previous one succeeded, and the connection is closed
	    // afterwards in every case.
	    if(!doOpenConnection())
		{
	    	displayAcknowledgedMessage("TXT_FAILED_TO_CONNECT");
		}
	    else if(!doSendRequest())
		{
	    	displayAcknowledgedMessage(
	    			"TXT_FAILED_TO_RETRIEVE_CARD_DETAILS");
		}
	    else if(!doWaitForResponse("GetCardDetailsAdminTask.doWork"))
		{
	    	displayAcknowledgedMessage(
	    			"TXT_FAILED_TO_RETRIEVE_CARD_DETAILS "
	    			+getErrorText());
		}
	    else 
		{
	    	// This is reached only after the wait succeeded; a null card shows the message with an
	    	// empty PAN.
	    	EPSCard card = getEPSResult().getCard();
	    	displayAcknowledgedMessage("TXT_CARD_DETAILS " +
	    			(card != null ?card.getPan() :""));
		}
	    
	    doCloseConnection();
	    
	    return getTaskCompletedSuccessfully();
	}
	
	/** Creates and sends a Get Card Details message.  
	 * @return true if successful sending message. */
	protected boolean doSendRequest()
	{
		ISimpleAdminRequest request = (ISimpleAdminRequest) POSRequestFactory
			.newInstance(IPOSMessage.RETRIEVE_CARD_DETAILS);
		initialisePOSMessage(request);
	    socketConnection.setDeviceEnabled(true);
	    stageResponseReceivedSignal.clear();
	    // Returns the socket's own send result, so false here means the request bytes were not
	    // sent and doWork stops before waiting.
	    return socketConnection.send(request.toBytes());
	}
	
	/**
	 * @param solveMessage
	 * @return true if waiting for this solvemessage 
	 */
	protected boolean responseHandled(ISolveMessage solveMessage)
	{
		if(solveMessage.getMessageType() == ISolveMessage.RETRIEVE_CARD_DETAILS_RESPONSE)
	    {
	    	IRetrieveCardDetailsResponse response = 
	    		(IRetrieveCardDetailsResponse)solveMessage;
	    	boolean success = response.getSuccessResult();
	    	
	    	EPSCard card = new EPSCard();
	    	card.setTrack2(response.getTrack2());
	    	card.setPan(response.getPAN());
	    	
	    	EPSResult result = getEPSResult();
	    	// An existing result is updated rather than replaced, which keeps whatever the caller
	    	// put in it; otherwise a new one is created with the success flag.
	    	if(result == null)
	    	{
	    		result = new EPSResult(success);
	    		setEPSResult(result);
	    	}
	    	else 
	    	{
	    		result.setSuccessful(success);
	    	}
	    	
	    	result.setCard(card);
	    	setTaskCompletedSuccessfully(success);
	    	
	    	return true;
	    }
	    else 
		{
	        return false;
		}
	}
}
