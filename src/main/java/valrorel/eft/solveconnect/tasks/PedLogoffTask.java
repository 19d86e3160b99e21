/*
 * Logs the PED off from SolveConnect without operator messages. doWork opens the connection, sends
 * the logoff request, waits for the reply and closes, logging which step failed. responseHandled
 * copies the logoff response's success flag into the task's EPSResult and into the completion
 * flag, and doWork returns the latter.
 */
package valrorel.eft.solveconnect.tasks;

import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.solveconnect.posmessage.IPOSMessage;
import valrorel.eft.solveconnect.posmessage.IPedLogoffRequest;
import valrorel.eft.solveconnect.posmessage.POSRequestFactory;
import valrorel.eft.solveconnect.solvemessage.IPedLogoffResponse;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;

/**
 * Sends a PED Logoff Request to SolveConnect.
 */
public class PedLogoffTask 
	extends SimpleTask
	implements IPedLogoffTask
{
    
	public boolean doWork()
	{
		super.doWork();
		
	    if(!doOpenConnection())
		{
	    	epsLogger.error("PedLogoffTask.doWork: "
	    			+"Failed to open connection to SolveConnect.");
		}
	    else if(!doSendRequest())
		{
	    	epsLogger.error("PedLogoffTask.doWork: "
	    			+"Failed to send request to SolveConnect.");
		}
	    else if(!doWaitForResponse("PedLogoffTask.doWork"))
		{
	    	epsLogger.error("PedLogoffTask.doWork: "
	    			+"Failed to receive terminal details from SolveConnect.");
		}
	    
	    // Runs after every branch, so the connection is closed even when opening, sending or
	    // waiting failed.
	    doCloseConnection();

		return getTaskCompletedSuccessfully();
	}
	
	/** Creates and sends a PED Logoff message.  
	 * @return true if successful sending message. */
	protected boolean doSendRequest()
	{
		IPedLogoffRequest request = (IPedLogoffRequest) POSRequestFactory
			.newInstance(IPOSMessage.PED_LOGOFF);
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
		if(solveMessage.getMessageType() == ISolveMessage.PED_LOGOFF_RESPONSE)
	    {
	    	IPedLogoffResponse response = 
	    		(IPedLogoffResponse)solveMessage;
	    	boolean success = response.getSuccessResult();
	    	
	    	EPSResult result = getEPSResult();
	    	// A result set earlier is updated in place, keeping its other fields; otherwise a new
	    	// result is created and stored. Unlike the card tasks, no card is attached.
	    	if(result == null) {
	    		result = new EPSResult(success);
	    		setEPSResult(result);
	    	} else {
	    		result.setSuccessful(success);
	    	}
	    	
	    	setTaskCompletedSuccessfully(success);
	    	return true;
	    }
	    else {
	        return false;
		}
	}
}
