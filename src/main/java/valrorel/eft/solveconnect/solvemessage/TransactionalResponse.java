package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * This class implements the functionality of a TransactionalResponse
 * received from the POI device.
 *
 */
public abstract class TransactionalResponse
    extends SolveResponse
    implements ITransactionalResponse
    {
    //**********************************************************************
    // Private variables
    //**********************************************************************    
    protected boolean successResult = false;
    
    //**********************************************************************
    // Constructor
    //**********************************************************************        
    /**
     * Construct a new TransactionalResponse instance from
     * an XML message element.
     * @param transElement an XML message element containing details
     * of the response.
     */
    public TransactionalResponse(XMLElement transElement)
        {
        // A null element or a missing RESULT leaves successResult false.
        if (transElement != null)
            {            
            XMLElement result = transElement.getChild("RESULT");
            if (result != null)
                {
                // Any text other than "success", ignoring case, counts as failure.
                this.setSuccessResult(
                    "success".equalsIgnoreCase(result.getText()));
                }
            }
        }
    
    //**********************************************************************
    // Public Methods
    //**********************************************************************    
    /**
     * Get the type of the Solve message.
     * @return a value taken from the MESSAGETYPE attributes in
     * the SolveMessageInterface.
     */
    public abstract int getMessageType();
     
    /**
     * Was the transactional message a success?
     * @return <code>true</code> is the transactional message was 
     * a success, <code>false</code> otherwise.
     */
    public boolean getSuccessResult()
        {
        return this.successResult;
        }
    
    //**********************************************************************
    // Protected Methods
    //**********************************************************************        
    
    /**
     * Set whether the transactional message was a success or not.
     * @param successResult <code>true</code> if the transactional 
     * message was a success, <code>false</code> otherwise.
     */
    protected void setSuccessResult(boolean successResult)
        {
        this.successResult = successResult;
        }    
    }
