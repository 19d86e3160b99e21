package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * This class implements the functionality of a SubmittalResponse
 * received from the POI device.
 *
 */
public class SubmittalResponse
    extends SolveResponse
    implements ISubmittalResponse
    {
    //**********************************************************************
    // Private variables
    //**********************************************************************    
    protected int responseType;
    /**
     * Defaults to false; set only from RESULT text equal to "success", ignoring case.
     */
    protected boolean successResult;

    //**********************************************************************
    // Public Methods
    //**********************************************************************    
    /**
     * Construct a new SubmittalResponse instance from 
     * an XML message element.
     * @param submitElement an XML message element containing details
     * of the response.
     * @param responseType can be used to force the response type.
     */
    public SubmittalResponse(XMLElement submitElement, 
                             int responseType)
        {
        // Whatever value the caller passes becomes the message type; the factory uses 2, 3 or 18.
        this.responseType = responseType;
        // A RESULT element is required; without it getChild gives null and getText throws. A null
        // text counts as failure.
        this.setSuccessResult("success".equalsIgnoreCase(
                                 submitElement.getChild("RESULT").getText()));
        }
    
    /**
     * Get the type of the Solve message.
     * @return a value taken from the MESSAGETYPE attributes in
     * the SolveMessageInterface.
     */
    public int getMessageType()
        {
        // Follows the constructor argument, not a fixed code, so the caller decides the name
        // getMessageTypeText shows.
        return this.responseType;
        }
     
    /**
     * Did the device successfully process the message?
     * @return <code>true</code> if the submission was 
     * reported as a success by the POI device.
     */
    public boolean getSuccessResult()
        {
        return this.successResult;
        }
    
    //**********************************************************************
    // Protected Methods
    //**********************************************************************    

    /**
     * Set the success state of the current response.
     * @param successResult a boolean reflecting the 
     * success state of the submission.
     */    
    protected void setSuccessResult(boolean successResult)
        {
        this.successResult = successResult;
        }
    
    }
