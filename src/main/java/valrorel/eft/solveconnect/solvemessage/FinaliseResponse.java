package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Class 'FinaliseResponse':
 * =========================
 * This class implements the behaviour for the 'Finalise Response' object.
 *
 */
public class FinaliseResponse extends TransactionalResponse
                              implements IFinaliseResponse {

    // CONSTRUCTOR:

    /**
     * Constructor 'FinaliseResponse':
     * ===============================
     * This constructor will instantiate a new instance of the 
     * 'FinaliseResponse' class.
     * 
     * @param transElement Result data associated with the request.
     */
    public FinaliseResponse(XMLElement transElement){
        // All parsing of the transaction element happens in the base class.
        super(transElement);
    }

    // METHODS:
    /**
     * Method 'getMessageType':
     * ========================
     * This method will return the 'Message Typer' code constant for the 
     * message instance.
     */
    @Override
    public int getMessageType(){
        // Finalise responses are always typed FINALISE_RESPONSE, whatever the element contains.
        return FINALISE_RESPONSE;
    }

}
