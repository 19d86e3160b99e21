/*
 * Submits basket line items, shown in the XML sample above, as one ITEM per SolveConnectLineItem.
 * addLineItem appends a blank item and hands it back for the caller to fill in. toBytes reads
 * every item in insertion order when the document is first built, so items must be filled in
 * before that call.
 */
package valrorel.eft.solveconnect.posmessage;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.ListIterator;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.solveconnect.utilities.MathsFunction;

/*
<POI_MSG type="submittal">  
 <SUBMIT name="submitLineItemDetails">
   <ITEM quantity="1" spend="200" productCode="strimmer81" categoryCode="Garden"></ITEM>  
   <ITEM quantity="3" spend="600" productCode="book42" categoryCode="Book"></ITEM>  
 </SUBMIT>
</POI_MSG>
*/
public class SubmitLineItemsRequest extends POSMessage implements ISubmitLineItemsRequest
{
  /**
   * Insertion order here becomes the order of the ITEM elements.
   */
  protected LinkedList<ISolveConnectLineItem> lineItems = new LinkedList<ISolveConnectLineItem>();
  
public SubmitLineItemsRequest()
{
  super();
}

/**
 * The returned item is the same object held in the list, so setters called on it afterwards change
 * what is sent.
 */
@Override
public SolveConnectLineItem addLineItem()
{ 
  SolveConnectLineItem newItem = new SolveConnectLineItem();
  lineItems.add(newItem);
  return newItem;
}
  
@Override
public byte[] toBytes()
{ if ( !requestDocumentCreated() )
  { XMLElement root, poiMsg, submit,  item;
    submit = XMLFactory.createXMLElement("SUBMIT").setAttribute("name", "submitLineItemDetails");
    // With no items, an empty SUBMIT element is still sent.
    if ( !lineItems.isEmpty() )
    { ListIterator<ISolveConnectLineItem> it = lineItems.listIterator();
      while ( it.hasNext() )
      { item = XMLFactory.createXMLElement("ITEM");
        ISolveConnectLineItem lineItem = it.next();
        // Quantity and spend are converted through MathsFunction.bigDecimalToText. Product code
        // and category are passed as they were stored, which may include null.
        item.setAttribute("quantity", MathsFunction.bigDecimalToText(lineItem.getQuantity()));
        item.setAttribute("spend", MathsFunction.bigDecimalToText(lineItem.getSpend()));
        item.setAttribute("productCode", lineItem.getProductCode());
        item.setAttribute("categoryCode", lineItem.getProductCategory());
        submit.addChild(item);
      }
    }
    poiMsg = XMLFactory.createXMLElement("POI_MSG").setAttribute("type", "submittal");
    poiMsg.addChild(submit);
    root = initialiseRequestDocument();
    root.addChild(poiMsg);
  }
  return super.toBytes();
}

/**
 * compareTo ignores scale, so 0.00 counts as zero, and null also returns false.
 */
protected boolean isNonZero(BigDecimal number)
{
  return ( number != null && number.compareTo(BigDecimal.ZERO) != 0 );
}

protected String bigDecimalToText(BigDecimal number)
{
  // Returns only the digits without the scale, e.g. 2.00 gives "200", and null gives "".
  return ( number == null ? "" : number.unscaledValue().toString() );
}

/**
 * True only for a non-null string with at least one character; whitespace counts.
 */
protected boolean nonZeroLength(String text)
{
  return ( text != null && text.length() > 0 );
}

}
