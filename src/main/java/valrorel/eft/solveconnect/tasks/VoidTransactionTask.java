package valrorel.eft.solveconnect.tasks;

import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.solveconnect.posmessage.IPOSMessage;
import valrorel.eft.solveconnect.posmessage.IVoidTransactionRequest;
import valrorel.eft.solveconnect.posmessage.POSRequestFactory;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;
import valrorel.eft.solveconnect.solvemessage.IVoidTransactionResponse;

/**
 * Sends a Void Transaction Request to SolveConnect for the payment whose reference the
 * request's card carries, and expects a Void Transaction Response; the void succeeded when the
 * payment was cancelled.
 */
public class VoidTransactionTask 
extends SimpleTask 
implements IVoidTransactionTask
{
	/**
	 * Set by setEPSRequest before doWork and cleared by reinitialise; while null, doSendRequest
	 * refuses to send.
	 */
	protected EPSRequest epsRequest;
	
	public void setEPSRequest(EPSRequest request)
	{
		this.epsRequest = request;
	}
	
	public boolean reinitialise()
	{
		super.reinitialise();
		
		// Dropped so a reused task cannot void a previous request's payment; setEPSRequest must be
		// called again before doWork.
		epsRequest = null;
		
		return true;
	}
	
	/**
	 * Failures are only logged, as there is no operator text for a void.
	 */
	public boolean doWork()
	{
		super.doWork();
		
	    // Each step runs only if the one before it succeeded, and the connection is closed
	    // whichever step failed.
	    if(!doOpenConnection())
		{
	    	epsLogger.error("VoidTransactionTask.doWork: "
	    			+"Failed to open connection to SolveConnect.");
		}
	    else if(!doSendRequest())
		{
	    	epsLogger.error("VoidTransactionTask.doWork: "
	    			+"Failed to send request to SolveConnect.");
		}
	    else if(!doWaitForResponse("VoidTransactionTask.doWork"))
		{
	    	epsLogger.error("VoidTransactionTask.doWork: "
	    			+"Transaction not voided. " + getErrorText());
		}
	    
	    doCloseConnection();

		// Only responseHandled sets the flag in this class, from the void response; a failed open,
		// send or wait sets nothing here.
		return getTaskCompletedSuccessfully();
	}
	
	/**
	 * Creates and sends a Void Transaction message for the reference of the request's card.
	 * @return true if successful sending message; false if there is no reference to void.
	 */
	protected boolean doSendRequest()
	{
		// A missing request, card or reference ends here, before the socket is touched.
		String reference = (epsRequest != null && epsRequest.getCard() != null) 
			? epsRequest.getCard().getTransactionReference() : null;
		if(reference == null || reference.length() == 0)
		{
			epsLogger.error("VoidTransactionTask.doSendRequest: no transaction reference to void.");
			return false;
		}
		
		IVoidTransactionRequest request = (IVoidTransactionRequest) POSRequestFactory
			.newInstance(IPOSMessage.VOID_TRANSACTION);
		initialisePOSMessage(request);
		request.setTransactionReference(reference);
	    socketConnection.setDeviceEnabled(true);
	    // Cleared before the send: clearing after it could wipe a fast response, and not clearing
	    // could let an earlier signal end the wait.
	    stageResponseReceivedSignal.clear();
	    return socketConnection.send(request.toBytes());
	}
	
	/**
	 * @param solveMessage
	 * @return true if waiting for this solvemessage 
	 */
	protected boolean responseHandled(ISolveMessage solveMessage)
	{
		if(solveMessage.getMessageType() == ISolveMessage.VOID_TRANSACTION_RESPONSE)
	    {
	    	IVoidTransactionResponse response = 
	    		(IVoidTransactionResponse)solveMessage;
	    	// Both flags must hold, so a successful exchange that did not cancel the payment
	    	// counts as a failed void.
	    	boolean success = response.getSuccessResult() 
	    		&& response.getCancelledResponse();
	    	
	    	EPSResult result = getEPSResult();
	    	// Reuses a result set earlier so its other fields are kept, and only the outcome
	    	// changes.
	    	if(result == null)
	    	{
	    		result = new EPSResult(success);
	    		setEPSResult(result);
	    	}
	    	else {
	    		result.setSuccessful(success);
	    	}
	    	
	    	setTaskCompletedSuccessfully(success);
	    	
	    	return true;
	    }
	    else {
	        // false tells the caller this message is not the one awaited.
	        return false;
		}
	}
}
