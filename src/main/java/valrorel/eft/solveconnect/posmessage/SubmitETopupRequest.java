/*
 * Builds a submittal request for an e-top-up sale or reversal. The setters keep each text field
 * either "" or non-empty. toBytes turns the fields into an ETOPUP element whose transactionType
 * attribute comes from an integer. Under it sit an optional REFERENCE, an optional CARD holding
 * PAN and/or TRACK2, and a SCHEME, all wrapped in SUBMIT name="submitETopup" inside POI_MSG
 * type="submittal". The document is built only once no request document exists, and
 * super.toBytes() serialises it.
 */
package valrorel.eft.solveconnect.posmessage;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * <?xml version="1.0" encoding="UTF-8" ?>
 * <ETOPUP transactionType="sale">
 *     <REFERENCE>58471019283</REFERENCE>
 *     <CARD>
 *          <PAN>7864217590113211</PAN>
 *          <TRACK2>7864217590113211=12252213110512345</TRACK2>
 *     </CARD>
 *     <SCHEME>
 *          <NAME>E-Voucher Programme</NAME>
 *          <PRODUCT_CODE>0001</PRODUCT_CODE>
 *     </SCHEME>
 * </ETOPUP>
 */
public class SubmitETopupRequest extends POSMessage implements ISubmitETopupRequest
{
  protected String reference = "";
  protected String name = "";
  protected String product = "";
  /**
   * Only ETOPUP_TYPE_SALE and ETOPUP_TYPE_REVERSAL have names; the setter accepts any int.
   */
  protected int transactionType = ETOPUP_TYPE_UNKNOWN;
  protected String cardPAN = "";
  protected String track2 = "";

public SubmitETopupRequest()
{}

@Override
public void setTransactionType ( int transactionType )
{
  this.transactionType = transactionType;
}

@Override
public void setReference(String reference)
{ if ( reference != null && reference.length() > 0 ) this.reference = reference;
}

@Override
public void setName(String name)
{ if ( name != null && name.length() > 0 ) this.name = name;
}

@Override
public void setProduct ( String product )
{ if ( product != null && product.length() > 0 ) this.product = product;
}

@Override
public void setCardPAN ( String cardPAN )
{ if ( cardPAN != null && cardPAN.length() > 0 ) this.cardPAN = cardPAN;
}

@Override
public void setTrack2 ( String track2 )
{ if ( track2 != null && track2.length() > 0 ) this.track2 = track2;
}

@Override
public byte[] toBytes()
{ if ( !requestDocumentCreated() )
  { XMLElement referenceElement = null, cardElement = null, schemeElement, eTopupElement, el, el2, submit, poiMsg, root;
    // Empty means no reference was set, so REFERENCE is left out entirely.
    if ( reference.length() > 0 ) 
    
    { referenceElement = XMLFactory.createXMLElement("REFERENCE");
      referenceElement.setText(reference);
    }
    
    // CARD is added when either card value is set, and holds only the non-empty ones. For example,
    // with a track2 but no PAN it holds TRACK2 alone.
    if ( cardPAN.length() > 0 || track2.length() > 0  )
    {
      cardElement = XMLFactory.createXMLElement("CARD");
      if ( cardElement != null )
      { if ( cardPAN.length() > 0 )
        { el = XMLFactory.createXMLElement("PAN");
          el.setText(cardPAN); 
          cardElement.addChild(el);
        }
        if ( track2.length() > 0 )
        { el = XMLFactory.createXMLElement("TRACK2");
          el.setText(track2);
          cardElement.addChild(el);
        }
      }
    }
    schemeElement = XMLFactory.createXMLElement("SCHEME" );
    if ( schemeElement != null )
    { el = XMLFactory.createXMLElement("NAME");
      // NAME is always written, even when no name was set, while PRODUCT_CODE below is added only
      // when a product is set.
      el.setText(name);
      schemeElement.addChild(el);
      if ( product.length() > 0 )
      { el2 = XMLFactory.createXMLElement("PRODUCT_CODE") ;
        el2.setText(product);
        schemeElement.addChild(el2);
      }
    }
    String transactionTypeText = "Unknown";
    // Any other type, including ETOPUP_TYPE_UNKNOWN, is sent as transactionType="Unknown".
    switch ( transactionType )
    {
      case ETOPUP_TYPE_SALE : transactionTypeText = "sale"; break;
      case ETOPUP_TYPE_REVERSAL : transactionTypeText = "reversal"; break;
    }
    eTopupElement = XMLFactory.createXMLElement("ETOPUP");
    eTopupElement.setAttribute("transactionType", transactionTypeText);
    // Children are added in the order REFERENCE, CARD, SCHEME, and any absent optional one is
    // skipped.
    if ( referenceElement != null ) eTopupElement.addChild(referenceElement);
    if ( cardElement != null ) eTopupElement.addChild(cardElement);
    if ( schemeElement != null ) eTopupElement.addChild(schemeElement);
    submit = XMLFactory.createXMLElement("SUBMIT").setAttribute("name", "submitETopup");
    submit.addChild(eTopupElement);
    poiMsg = XMLFactory.createXMLElement("POI_MSG").setAttribute("type", "submittal");
    poiMsg.addChild(submit);
    root = initialiseRequestDocument();
    root.addChild(poiMsg);
  }
  return super.toBytes();
}

}
