package valrorel.eft.solveconnect.solvemessage;

/**
 * Interface 'IPOSDisplayRequest':
 * ===============================
 * This interface defines the properties and methods associated with the 
 * intercation request object 'POS Display Request'.
 * 
 */
public interface IPOSDisplayRequest extends IPOSPromptRequest {
    
    // PROPERTIES:
    /**
     * Method 'getCategory':
     * =====================
     * This method will return the value associated with the 'Category' 
     * property.
     * 
     * @return String property value.
     */
    public String getCategory();
    
    /**
     * Method 'getEvent':
     * ==================
     * This method will return the value associated with the 'Event' 
     * property.
     * 
     * @return String property value.
     */
    public String getEvent(); 
    
    /**
     * Method 'getAdditionalLines':
     * =================
     * This method will return the collection of 'Additional Lines' values. 
     * 
     * @return String array of property values.
     */
    public String[] getAdditionalLines();    
    
}
