package valrorel.eft.solveconnect.solvemessage;

/**
 * Admin response carrying the card PAN and track 2 data.
 */
public interface IRetrieveCardDetailsResponse extends IAdminResponse {

    // METHODS:
    
    /* Method 'getPAN':
     * ================
     * This method will return the value for the PAN' property.
     *
     * @return String property value.
     */        
    String getPAN();

    /* Method 'getTrack2':
     * ===================
     * This method will return the value for the 'Track 2' property.
     *
     * @return String property value.
     */            
    String getTrack2();

}
