package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * This class implements the functionality of a Store Closure Response 
 * message received from the POI device.
 *
 */
public class StoreClosureResponse
    extends AdminResponse
    implements IStoreClosureResponse
    {
    //**********************************************************************
    // Private variables
    //**********************************************************************    
    protected String closureDateTime = "";
    
    //**********************************************************************
    // Public Methods
    //**********************************************************************    
    /**
     * Construct a new StoreClosureResponse instance from 
     * an XML message element.
     * @param adminElement an XML message element containing details
     * of the store closure request.
     */
    public StoreClosureResponse(XMLElement adminElement)
        {
        super(adminElement);

        // A missing or empty DATE_TIME leaves the default "".
        this.setClosureDateTime(this.getChildText(adminElement, "DATE_TIME"));
        }
    
    /**
     * Get the type of the Solve message.
     * @return a value taken from the MESSAGETYPE attributes in
     * the SolveMessageInterface.
     */
    public int getMessageType()
        {
        // Matches key 8, "StoreClosureResponse", in the type-name table.
        return STORE_CLOSURE_RESPONSE;
        }
     
    /**
     * Get the store close request's date/time stamp.
     * @return the store close request's date/time stamp.
     */
    public String getClosureDataTime()
        {
        return this.closureDateTime;
        }

    //**********************************************************************
    // Protected Methods
    //**********************************************************************    

    /**
     * Set the store close request's date/time stamp.
     * @param closureDateTime the store close request's date/time stamp.
     */    
    protected void setClosureDateTime(String closureDateTime)
        {
        // Null and empty input are ignored, so the getter never returns null.
        if ((closureDateTime != null) && (closureDateTime.length() > 0))
            {
            this.closureDateTime = closureDateTime;
            }
        }
    }
