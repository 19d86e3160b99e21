package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * This class is used to wrap around the elements returned in the
 * <code>Retrieve Card Details</code> response from the server.
 *
 * @see IRetrieveCardDetailsResponse
 */
@SuppressWarnings("unused")
public class RetrieveCardDetailsResponse extends AdminResponse implements IRetrieveCardDetailsResponse
{
    // Card Information
    protected String       pan                       = "";
    protected String       track2                    = "";

    /**
     * This constructor parses the specified XML element to create an instance of this class..
     *
     * @param adminElement XMLElement
     *
     */
    public RetrieveCardDetailsResponse(XMLElement adminElement)
    {
        // Allow base class to extract the relevant attributes and children.
        // the CARD element must be extracted by this constructor

        super(adminElement);

        // Card details are only parsed when the base class reports success; otherwise pan and
        // track2 stay "".
        if (getSuccessResult())
        {
            XMLElement card = adminElement.getChild("CARD");
            if (card != null)
            {
                XMLElement panTag = card.getChild("PAN");
                if (panTag != null && panTag.getText() != null)
                {
                    setPAN(panTag.getText().trim());
                }

                String tag = null;
                XMLElement track2Tag = card.getChild("TRACK2");
                if (track2Tag != null && track2Tag.getText() != null)
                {
                    tag = track2Tag.getText().trim();
                }
                else
                {
                    tag = "";
                }
                if (tag != null && tag.length() > 0)
                {
                    setTrack2(tag);
                    // The PAN is derived from track 2 only when the PAN element gave no usable
                    // value.
                    if (pan == null || pan.length() < 1)
                    {
                        // The PAN is the text between an optional leading ';' and the first '=',
                        // or else the first '?', or else the end. For example,
                        // ";4111111111111111=2512?" gives "4111111111111111". If ';' is the only
                        // character present, the substring is empty and the PAN stays unset.
                        int startPosn = 0;
                        if (tag.startsWith(";"))
                            ++startPosn;
                        int endPosn = tag.indexOf('=');
                        if (endPosn == -1)
                            endPosn = tag.indexOf('?');
                        if (endPosn == -1)
                            endPosn = tag.length();
                        setPAN(tag.substring(startPosn,endPosn));
                    }
                }
            }
        }
    }

    /**
     * Returns the message type for this <code>AdminResponse</code>
     *
     * @return The message type as an int.
     */
    public int getMessageType()
    {
        return RETRIEVE_CARD_DETAILS_RESPONSE;
    }


    /**
     * Gets the Primary Account Number.
     * @return String
     */
    public String getPAN()
    {
        return this.pan;
    }

    /**
     * Gets the data from the second track on the card stripe.
     * @return String
     */
    public String getTrack2()
    {
        return this.track2;
    }

    /**
     * Stores the PAN.
     * @param pan String
     */
    protected void setPAN(String pan)
    {
        if (pan != null && pan.length() > 0)
            this.pan = pan;
    }

    /**
     * Stores the data from the second track on the card stripe.
     * @param track2 String
     */
    protected void setTrack2(String track2)
    {
        if (track2 != null && track2.length() > 0)
            this.track2 = track2;
    }
}
