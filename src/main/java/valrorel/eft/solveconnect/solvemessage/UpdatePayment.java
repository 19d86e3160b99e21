package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLAttribute;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLException;

/**
 * This class implements the functionality of an UpdatePayment message
 * received from the POI device.
 *
 */
public class UpdatePayment
    extends POSUpdateRequest
    implements IUpdatePayment
    {
    //**********************************************************************
    // Private variables
    //**********************************************************************   
    protected boolean cashbackIsRequired;
    protected boolean totalAmountIsRequired;
    protected boolean addressIsMandatory;
    protected boolean addressIsOptional;
    protected boolean postCodeIsMandatory;
    protected boolean postCodeIsOptional;
    
    protected String acquirerName = "";
    protected String acquirerID = "";
    protected String cardPAN = "";
    
    //**********************************************************************    
    // Constructor
    //**********************************************************************        
    /**
     * Construct a new UpdatePayment instance from
     * an XML message element.
     * @param transElement an XML message element containing details
     * of the response.
     */
    public UpdatePayment(XMLElement transElement)
        {
        super(transElement);
        
        // Every PAYMENT and REQUIRED_INFO part is optional; a missing part keeps the defaults:
        // empty strings and false.
        XMLElement paymentElement = transElement.getChild("PAYMENT");
        if (paymentElement != null)
            {
            XMLElement cardElement = paymentElement.getChild("CARD");
            if (cardElement != null)
                {
                XMLElement panElement = cardElement.getChild("PAN");
                if (panElement != null)
                    {
                    this.setPAN(panElement.getText());
                    }
                }
            
            XMLElement acquirerElement = paymentElement.getChild("ACQUIRER");
            if (acquirerElement != null)
                {
                if (acquirerElement.getText() != null)
                    {
                    // Trimmed before being stored; an all-whitespace name trims to "" and the
                    // setter ignores it.
                    this.setAcquirerName(acquirerElement.getText().trim());
                    }
                this.setAcquirerID(acquirerElement.getAttributeValue("id"));
                }
            }
        
        XMLElement requiredInfoElement = transElement.getChild("REQUIRED_INFO");
        if (requiredInfoElement != null)
            {
            // Presence alone sets these flags; the content of the element is not read.
            this.cashbackIsRequired = 
                    (requiredInfoElement.getChild("CASHBACK") != null);
            this.totalAmountIsRequired = 
                    (requiredInfoElement.getChild("TOTAL") != null);
            
            XMLElement postCode = requiredInfoElement.getChild("POST_CODE");
            if (postCode != null)
                {
                XMLAttribute mandatory = postCode.getAttribute("mandatory");
                if (mandatory != null)
                    {
                    try
                        {
                        // Mandatory and optional are derived from one attribute, so at most one of
                        // them is true.
                        this.postCodeIsMandatory = mandatory.getValueAsBoolean();
                        }
                    catch(XMLException e)
                        {
                        // Issue in XML so assume mandatory
                        this.postCodeIsMandatory = true;
                        }
                    
                    // Set only when the attribute exists, so it becomes true only for an explicit
                    // false value.
                    this.postCodeIsOptional = !this.postCodeIsMandatory;
                    }
                else
                    {
                    // A POST_CODE element without a "mandatory" attribute counts as mandatory.
                    this.postCodeIsMandatory = true;
                    }
                }
            
            XMLElement address = requiredInfoElement.getChild("ADDRESS");
            if (address != null)
                {
                XMLAttribute mandatory = address.getAttribute("mandatory");
                if (mandatory != null)
                    {
                    try
                        {
                        this.addressIsMandatory = mandatory.getValueAsBoolean();
                        }
                    catch(XMLException e)
                        {
                        // Issue in XML so assume mandatory
                        this.addressIsMandatory = true;
                        }   
                    
                    this.addressIsOptional = !this.addressIsMandatory;
                    }
                else
                    {
                    // An ADDRESS element without a "mandatory" attribute counts as mandatory,
                    // matching POST_CODE.
                    this.addressIsMandatory = true;
                    }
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
    public int getMessageType()
        {
        // 16 has no entry in the SolveMessage type-name table.
        return UPDATE_PAYMENT_REQUEST;
        }
 
    /**
     * Set the acquirer's name raised by the POI device.
     * @param acquirerName a string containing the name of the acquirer.
     */
    public void setAcquirerName(String acquirerName)
        {
        // Null or empty values are ignored, so the fields are never null and the first non-empty
        // value is not overwritten by blanks.
        if ((acquirerName != null) && (acquirerName.length() > 0))
            {
            this.acquirerName = acquirerName;
            }
        }
    
    /**
     * Get the acquirer's name raised by the POI device.
     * @return a string containing the name of the acquirer.
     */
    public String getAcquirerName()
        {
        return this.acquirerName;
        }

    /**
     * Set the acquirer's ID raised by the POI device.
     * @param acquirerID a string containing the ID of the acquirer.
     */
    public void setAcquirerID(String acquirerID)
        {
        if ((acquirerID != null) && (acquirerID.length() > 0))
            {
            this.acquirerID = acquirerID;
            }
        }
    
    /**
     * Get the acquirer's ID raised by the POI device.
     * @return a string containing the ID of the acquirer.
     */
    public String getAcquirerID()
        {
        return this.acquirerID;
        }

    /**
     * Set the card PAN for the card used for the payment transaction.
     * @param cardPAN a string containing the PAN of the payment card.
     */
    public void setPAN(String cardPAN)
        {
        if ((cardPAN != null) && (cardPAN.length() > 0))
            {
            this.cardPAN = cardPAN;
            }
        }
    
    /**
     * Get the card PAN for the card used for the payment transaction.
     * @return a string containing the PAN of the payment card.
     */
    public String getPAN()
        {
        return this.cardPAN;
        }

    /**
     * Is card holder cash back required?
     * @return a boolean flag indicating whether cash back 
     * is required.
     */
    public boolean cashbackIsRequired()
        {
        return this.cashbackIsRequired;
        }

    /**
     * Is the total amount element required?
     * @return a boolean flag indicating whether the total amount 
     * element is required.
     */
    public boolean totalAmountIsRequired()
        {
        return this.totalAmountIsRequired;
        }

    /**
     * Is the card holder's address element required?
     * @return <code>true</code> if the address element is mandatory.
     */
    public boolean addressIsMandatory()
        {
        return this.addressIsMandatory;
        }

    /**
     * Is the card holder's address element optional?
     * @return <code>true</code> if the address element is optional.
     */
    public boolean addressIsOptional()
        {
        return this.addressIsOptional;
        }

    /**
     * Is the card holder's post code element required?
     * @return boolean flag indicating whether the post 
     * code element is required.
     */
    public boolean postCodeIsMandatory()
        {
        return this.postCodeIsMandatory;
        }

    /**
     * Is the card holder's post code element optional?
     * @return boolean flag indicating whether the post 
     * code element is optional.
     */
    public boolean postCodeIsOptional()
        {
        return this.postCodeIsOptional;
        }
    
    /**
     * Is card holder verification required, based on the 
     * requirement for a PostCode and/or Address element?
     * @return a boolean flag indicating whether 
     * cardholder verification is required.
     */    
    public boolean cardholderValidationIsRequired()
        {
        // True whenever a POST_CODE or ADDRESS element was present, whatever its mandatory
        // attribute says; false only when neither was sent.
        return 
            this.addressIsMandatory || 
            this.addressIsOptional ||
            this.postCodeIsMandatory ||
            this.postCodeIsOptional;
        }
    }
