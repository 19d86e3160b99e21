package valrorel.eft.solveconnect.solvemessage;

import java.util.HashMap;
import java.util.Map;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * This abstract class provides the minimum implementation of a 
 * message that can be sent to or read from the POI device.
 *
 */
public abstract class SolveMessage
    implements
        ISolveMessage
    {
    //**********************************************************************
    // Static variables
    //**********************************************************************    
    private static final Map<Integer, String> MESSAGETYPETEXT = 
        new HashMap<Integer, String>();
    
    //**********************************************************************
    // Static initialisation
    //**********************************************************************    
    static
        {
        // Unknown Solve message
        MESSAGETYPETEXT.put(new Integer(0), "Unknown");
        // Error response from POI device
        MESSAGETYPETEXT.put(new Integer(1), "Error");
        // Initial response to submitting itemised purchase details 
        MESSAGETYPETEXT.put(
            new Integer(2), 
            "SubmitItemLineDetailsResponse");
        // Response to submission of payment card details 
        MESSAGETYPETEXT.put(
            new Integer(3), 
            "SubmitPaymentResponse");
        // Response to finalisation of transaction
        MESSAGETYPETEXT.put(new Integer(4), 
            "FinaliseResponse");
        // Request from POI device to complete a transaction
        MESSAGETYPETEXT.put(new Integer(5), 
            "ProcessTransaction");
        // Details of payment card read by POI device
        MESSAGETYPETEXT.put(
            new Integer(6), 
            "RetrieveCardDetailsResponse");
        // Details of POI device self description
        MESSAGETYPETEXT.put(
            new Integer(7), 
            "RetrieveTerminalDetailsResponse");
        // Response to request close store on POI device
        MESSAGETYPETEXT.put(
            new Integer(8), 
            "StoreClosureResponse");
        // Message for the POS to present information on the POI device
        MESSAGETYPETEXT.put(
            new Integer(9), 
            "PosDisplayMessageRequest"); 
        // Message for the POS to capture data to return to the POI device through an interface (such as keyboard, scanner, biometrics) 
        MESSAGETYPETEXT.put(
            new Integer(10), 
            "PosGetValueRequest"); 
        // Message for the POS to present pre-determined choices to the Cardholder
        MESSAGETYPETEXT.put(
            new Integer(11),
            "PosGetChoicesRequest"); 
        // Message for the POS to print receipts on behalf of the POI device
        MESSAGETYPETEXT.put(
            new Integer(12), 
            "PosPrintReceiptRequest");        
        // Response message to a probe auth host request
        MESSAGETYPETEXT.put(
            new Integer(13), 
            "ProbeAuthHostResponse"); 
        // Response message to submission of e-topup details
        MESSAGETYPETEXT.put(
            new Integer(14), 
            "SubmitEtopupResponse");
        // Response message to get transaction report request
        MESSAGETYPETEXT.put(
            new Integer(15), 
            "RetrieveTransactionReportResponse");
        }     

    //**********************************************************************
    // Public Methods
    //**********************************************************************    
    /**
     * Get the type of the Solve message.
     * @return a value taken from the MESSAGETYPE attributes in
     * the SolveMessageInterface.
     */    
    public int getMessageType()
        {
        // Subclasses override this; 0 maps to "Unknown" in the type-name table.
        return 0;
        }

    /**
     * Get the type of the Solve message in a readable string.
     * @return the message type string.
     */        
    public String getMessageTypeText()
        {
        // Uses the subclass override, so the text follows the concrete message type.
        int messageType = this.getMessageType();
        // Codes without an entry in the table, such as 16, 18 or 20 returned by some subclasses,
        // fall through to the fallback text.
        String result = MESSAGETYPETEXT.get(new Integer(messageType));
        
        // An unmapped code gives text like "Unrecognised (16)" instead of null.
        return (result != null) ? 
            result : "Unrecognised (" + Integer.toString(messageType) + ")";        
        }   
    
    //**********************************************************************
    // Protected Methods
    //**********************************************************************    

    /**
     * Retrieve the String value of a child element of the parent 
     * element passed in as a parameter.
     * @param el the parent element.
     * @param elName the name of the child element.
     * @return the child element's text, or <code>null</code> if there
     * is no such child element.
     */
    protected String getChildText(XMLElement el, String elName)
        {
        // Only the first lookup is checked for null; the second lookup is assumed to find the same
        // child.
        if (el.getChild(elName) == null)
            return null;
        else
            return el.getChild(elName).getText();
        }
    }
