package valrorel.eft.solveconnect.solvemessage;

/**
 * This abstract class is the base of the messages read from the POI device
 * that can carry error details: the text and code of the first ERRORS entry,
 * which SolveMessageFactory attaches to the message it builds.
 *
 */
public abstract class SolveResponse
    extends SolveMessage
    implements
        ISolveResponse
    {
    //**********************************************************************
    // Private variables
    //**********************************************************************
    private String errorText = "";
    /**
     * Without an ERRORS entry these stay at code 0 and empty text, so getErrorText returns null
     * only if null is set.
     */
    private int errorCode = 0;

    //**********************************************************************
    // Public Methods
    //**********************************************************************
    public String getErrorText()
        {
        return errorText;
        }

    /**
     * The value is stored as given, null included.
     */
    public void setErrorText(String newErrorText)
        {
        errorText = newErrorText;
        }

    public int getErrorCode()
        {
        return errorCode;
        }

    public void setErrorCode(int newErrorCode)
        {
        errorCode = newErrorCode;
        }
    }
