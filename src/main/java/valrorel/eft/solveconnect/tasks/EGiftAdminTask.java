/*
 * Runs an eGift reload or balance enquiry against SolveConnect for the EPSRequest given through
 * setEPSRequest, which must be set before doWork. initialise reads the country code from the
 * properties, and reinitialise drops the request so the task can be reused. doWork opens the
 * connection, sends, waits and closes. responseHandled turns the eGift admin response into an
 * EPSResult carrying the card, the closing balance and the opening balance, and its success flag
 * becomes the value doWork returns.
 */
package valrorel.eft.solveconnect.tasks;

import valrorel.eft.common.EFTLinkCurrency;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.solveconnect.posmessage.IEGiftAdminRequest;
import valrorel.eft.solveconnect.posmessage.IPOSMessage;
import valrorel.eft.solveconnect.posmessage.POSRequestFactory;
import valrorel.eft.solveconnect.solvemessage.IEGiftAdminResponse;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;

public class EGiftAdminTask 
extends SimpleTask 
implements IEGiftAdminTask
{
	protected EPSRequest epsRequest;
	protected String countryCode = "826";
	
	public void setEPSRequest(EPSRequest request)
	{
		this.epsRequest = request;
	}
	
	public boolean initialise()
	{
		super.initialise();
		
		// The second argument is the default passed to the property lookup, and it matches the
		// field's initial value.
		countryCode = solveConnectProperties.get("CountryCode", "826");
		return true;
	}
	
	public boolean reinitialise()
	{
		super.reinitialise();
		
		epsRequest = null;
		
		return true;
	}
	
	public boolean doWork()
	{
		super.doWork();
		
	    displayMessage("TXT_PROCESSING_PLEASE_WAIT", false);
	    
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
	    	EPSCard card = getEPSResult().getCard();
	    	displayAcknowledgedMessage("TXT_CARD_DETAILS " +
	    			(card != null ?card.getPan() :""));
		}
	    
	    doCloseConnection();
	    return getTaskCompletedSuccessfully();
	}
	
	/** Creates and sends a eGiftAdminRequest message.  
	 * @return true if successful sending message. */
	protected boolean doSendRequest()
	{
		IEGiftAdminRequest request = null;
		
		// Action 15 builds a reload request carrying the country, the amount and the currency's
		// numeric code. Action 17 builds a balance request with no amount. Any other action is
		// logged and returns false without touching the socket.
		if(epsRequest.getAction() == 15) {
			request = (IEGiftAdminRequest) POSRequestFactory
				.newInstance(IPOSMessage.EGIFT_RELOAD);
		
			request.setCountryCode(countryCode);
			request.setTotalAmount(epsRequest.getValue());
			request.setCurrencyCode(
					EFTLinkCurrency.getInstance(epsRequest.getCurrency())
					.getNumericCode());
		} else if(epsRequest.getAction() == 17) {
			request = (IEGiftAdminRequest) POSRequestFactory
					.newInstance(IPOSMessage.EGIFT_BALANCE);
		} else {
			epsLogger.error("invalid action "+epsRequest.getAction());
			return false;
		}
			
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
		if(solveMessage.getMessageType() == ISolveMessage.EGIFT_ADMIN_RESPONSE)
	    {
	    	IEGiftAdminResponse response = 
	    		(IEGiftAdminResponse)solveMessage;
	    	boolean success = response.getSuccessResult();
	    	
	    	EPSCard card = new EPSCard();
	    	card.setTrack2(response.getTrack2());
	    	card.setPan(response.getPAN());
	    	
	    	EPSResult result = getEPSResult();
	    	// A result already set on the task is updated in place, so its other fields are kept;
	    	// only when none exists is a new one created and stored.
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
	    	result.setBalance(response.getClosingBalance());
	    	// The opening balance goes into the free-text miscellaneous data behind a label, while
	    	// the closing balance becomes the result's balance.
	    	result.setMiscellaneousData(
	    			"Opening Balance: "+response.getOpeningBalance());
	    	
	    	setTaskCompletedSuccessfully(success);
	    	
	    	return true;
	    }
	    else 
		{
	        return false;
		}
	}
}
