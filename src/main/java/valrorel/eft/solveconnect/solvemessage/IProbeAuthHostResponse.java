package valrorel.eft.solveconnect.solvemessage;

/**
 * Admin response reporting whether the authorisation host is reachable.
 */
public interface IProbeAuthHostResponse extends IAdminResponse {

    // CONSTANTS:
    int STATUS_UNKNOWN = 0;
    /**
     * getStatus returns one of these three values.
     */
    int STATUS_ONLINE = 1;
    int STATUS_OFFLINE = 2;
    
    // METHODS:
    
    /* Method 'getMessageType':
     * ========================
     * This method will return the 'Message Typer' code constant for the
     * message instance.
     *
     * @return Integer code value.
     */    
    @Override
    int getMessageType();

    /* Method 'getStatus':
     * ===================
     * This method will return the value for the 'getStatus' property.
     *
     * @return Integer property value.
     */        
    int getStatus();
}
