package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * This class implements the functionality of a 
 * SubmitEGiftResponse received from the POI device.
 *
 */
public class SubmitEGiftResponse
    extends SubmittalResponse
    implements ISubmittalResponse
    {
    //**********************************************************************
    // Static variables
    //**********************************************************************        
    public static final String RESULT_EGIFT_SUCCESS_TEXT = "success";
    /**
     * Not used by this class's own logic; only the success text is compared.
     */
    public static final String RESULT_EGIFT_FAILURE_TEXT = "rejected";

    //**********************************************************************
    // Public Methods
    //**********************************************************************    
    /**
     * Construct a new SubmitEGiftResponse instance from 
     * an XML message element.
     * @param submitElement an XML message element containing details
     * of the response.
     * @param responseType can be used to force the response type.
     */
    public SubmitEGiftResponse(XMLElement submitElement, 
                             int responseType)
        {
        // The superclass already sets responseType and the success flag from RESULT, and throws if
        // RESULT is missing.
        super(submitElement, responseType);

        // Evaluates the same RESULT text a second time; the unconditional assignment below gives
        // the final value either way.
        if (this.successResult)
            {
            this.setSuccessResult(RESULT_EGIFT_SUCCESS_TEXT.equalsIgnoreCase(
                     submitElement.getChild("RESULT").getText()));
            }        
        
        // Repeats the assignment the superclass constructor already made.
        this.responseType = responseType;
        this.setSuccessResult(RESULT_EGIFT_SUCCESS_TEXT.equalsIgnoreCase(
                                 submitElement.getChild("RESULT").getText()));
        }

    }
