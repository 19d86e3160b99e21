/*
 * Asks SolveConnect to activate the PED over a socket and reports the outcome to the operator.
 * doWork opens the connection, sends the request via doSendRequest, waits, then closes.
 * responseHandled picks out the submittal response and records its success flag, which doWork
 * returns.
 */
package valrorel.eft.solveconnect.tasks;

import valrorel.eft.solveconnect.posmessage.IPOSMessage;
import valrorel.eft.solveconnect.posmessage.ISimpleAdminRequest;
import valrorel.eft.solveconnect.posmessage.POSRequestFactory;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;
import valrorel.eft.solveconnect.solvemessage.ISubmittalResponse;

/**
 * Sends a ActivateDeviceAdminRequest which it expects to receive a 
 * SubmittalResponse message in return.
 */
public class ActivatePedAdminTask extends SimpleTask
{
    
	public boolean doWork()
	{
		super.doWork();
		
	    displayMessage("TXT_ACTIVATING_PED", false);
	    
	    // Each step runs only if the one before it succeeded, and the first failure decides which
	    // acknowledged message is shown. The connection is closed below whichever branch was
	    // taken.
	    if(!doOpenConnection())
		{
	    	displayAcknowledgedMessage("TXT_FAILED_TO_CONNECT");
		}
	    else if(!doSendRequest())
		{
	    	displayAcknowledgedMessage("TXT_FAILED_TO_ACTIVATE_PED");
		}
	    else if(!doWaitForResponse("ActivatePedAdminTask.doWork"))
		{
	    	displayAcknowledgedMessage("TXT_FAILED_TO_ACTIVATE_PED "
	    			+getErrorText());
		}
	    else if(getTaskCompletedSuccessfully() == true)
		{
	    	displayAcknowledgedMessage("TXT_PED_ACTIVATED");
		}
	    
	    doCloseConnection();

		return getTaskCompletedSuccessfully();
	}
	
	/** Creates and sends a ActivateDeviceAdminRequest message.  
	 * @return true if successful sending message. */
	protected boolean doSendRequest()
	{
		ISimpleAdminRequest request = (ISimpleAdminRequest) POSRequestFactory
			.newInstance(IPOSMessage.ACTIVATE_PED);
		initialisePOSMessage(request);
	    socketConnection.setDeviceEnabled(true);
	    // The signal is cleared before sending, so the wait that follows starts from an unset
	    // signal for this exchange.
	    stageResponseReceivedSignal.clear();
	    return socketConnection.send(request.toBytes());
	}
	
	/**
	 * @param solveMessage
	 * @return true if waiting for this solvemessage 
	 */
	protected boolean responseHandled(ISolveMessage solveMessage)
	{
		if(solveMessage.getMessageType() == ISolveMessage.SUBMIT_PAYMENT_RESPONSE)
	    {
	    	setTaskCompletedSuccessfully(((ISubmittalResponse) solveMessage)
	    			.getSuccessResult());
	    	return true;
	    }
	    else 
		{
	        return false;
		}
	}
}
