/*
 * Fetches card details from SolveConnect without operator messages, waiting as long as the
 * configured card swipe timeout. initialise must run before doWork to load that timeout from the
 * properties. doWork opens, sends, waits and closes, logging the step that failed. responseHandled
 * puts an EPSCard built from the response's track 2 data and PAN into the task's EPSResult and
 * records the success flag that doWork returns.
 */
package valrorel.eft.solveconnect.tasks;

import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.solveconnect.posmessage.IPOSMessage;
import valrorel.eft.solveconnect.posmessage.ISimpleAdminRequest;
import valrorel.eft.solveconnect.posmessage.POSRequestFactory;
import valrorel.eft.solveconnect.solvemessage.IRetrieveCardDetailsResponse;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;
import valrorel.eft.solveconnect.utilities.ISolveConnectProperties;

/**
 * Sends a Get Card Details Request to SolveConnect which it expects 
 * to answer with a Card Details Response.
 */
public class GetCardDetailsTask extends SimpleTask
{
    /**
     * Held in seconds; this default stays in force if initialise is not called.
     */
    protected long cardSwipeTimeoutPeriodSeconds = ISolveConnectProperties.DEFAULT_CARD_SWIPE_TIMEOUT_PERIOD_SECONDS;

	public boolean initialise()
	{
		super.initialise();
		
		cardSwipeTimeoutPeriodSeconds = 
			solveConnectProperties.get("CardSwipeTimeoutPeriod", ISolveConnectProperties.DEFAULT_CARD_SWIPE_TIMEOUT_PERIOD_SECONDS);
		
    	return true;
	}
	
	public boolean doWork()
	{
		super.doWork();
		
	    // Failures are only logged and no message is shown to the operator; the connection is
	    // closed whichever branch ran.
	    if(!doOpenConnection())
		{
	    	epsLogger.error("GetCardDetailsTask.doWork: "
	    			+"Failed to open connection to SolveConnect.");
		}
	    else if(!doSendRequest())
		{
	    	epsLogger.error("GetCardDetailsTask.doWork: "
	    			+"Failed to send request to SolveConnect.");
		}
	    else if(!doWaitForResponse("GetCardDetailsTask.doWork"))
		{
	    	epsLogger.error("GetCardDetailsTask.doWork: "
	    			+"Failed to receive terminal details from SolveConnect.");
		}
	    
	    doCloseConnection();

		return getTaskCompletedSuccessfully();
	}
	
	/** Waits for the response using the card swipe timeout period. */
	protected boolean doWaitForResponse(String function)
    {
    	// Converts seconds to milliseconds for the two-argument overload, so a
    	// CardSwipeTimeoutPeriod of 45 waits 45000 ms. This override makes the plain call in
    	// doWork use the card swipe period.
    	return doWaitForResponse(cardSwipeTimeoutPeriodSeconds*1000, function);
    }
	
	/**
	 * Creates and sends a Get Card Details message.  
	 * @return true if successful sending message. 
	 */
	protected boolean doSendRequest()
	{
		ISimpleAdminRequest request = (ISimpleAdminRequest) POSRequestFactory
			.newInstance(IPOSMessage.RETRIEVE_CARD_DETAILS);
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
		if(solveMessage.getMessageType() == ISolveMessage.RETRIEVE_CARD_DETAILS_RESPONSE)
	    {
	    	IRetrieveCardDetailsResponse response = 
	    		(IRetrieveCardDetailsResponse)solveMessage;
	    	boolean success = response.getSuccessResult();
	    	
	    	EPSCard card = new EPSCard();
	    	card.setTrack2(response.getTrack2());
	    	card.setPan(response.getPAN());
	    	
	    	EPSResult result = getEPSResult();
	    	// A result already held by the task is updated so its other fields survive; otherwise
	    	// one is created and stored.
	    	if(result == null)
	    	{
	    		result = new EPSResult(success);
	    		setEPSResult(result);
	    	}
	    	else {
	    		result.setSuccessful(success);
	    	}
	    	
	    	result.setCard(card);
	    	setTaskCompletedSuccessfully(success);
	    	
	    	return true;
	    }
	    else {
	        return false;
		}
	}
}
