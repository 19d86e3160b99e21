/*
 * Builds a submittal request to redeem an e-gift. A total amount is wrapped in AMOUNT with its
 * currency and country attributes, then in TRANSACTION with a card-source attribute, then in EGIFT
 * action="redeem", and finally in SUBMIT name="submitEGift". Setters fill fields with defaults
 * before the first toBytes. The tree is built only when requestDocumentCreated() reports no
 * document, and serialisation is left to super.toBytes().
 */
package valrorel.eft.solveconnect.posmessage;

import java.math.BigDecimal;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.solveconnect.utilities.MathsFunction;
import valrorel.eft.solveconnect.utilities.StringFunction;

public class SubmitEGiftRequest extends POSMessage implements ISubmitEGiftRequest
{
  /**
   * Default currency, written as the currency attribute until setCurrencyCode supplies a positive
   * value.
   */
  protected static final int DEFAULT_CURRENCY_CODE = 826;
  protected static final String DEFAULT_COUNTRY_CODE = "826";
  
  protected int transactionType = PAYMENT_TYPE_NO_PAYMENT;
  protected int transactionAction = ACTION_NONE;
  protected int transactionSource = TRANSACTION_SOURCE_NONE;
  protected int transactionCustomer = CUSTOMER_UNKNOWN;
  /**
   * Null until setTotalAmount is called, and passed to MathsFunction.bigDecimalToText as it
   * stands.
   */
  protected BigDecimal totalAmount ;
  protected int currencyCode = DEFAULT_CURRENCY_CODE;
  protected String countryCode = DEFAULT_COUNTRY_CODE;


public SubmitEGiftRequest()
{
  super();
}

@Override
public void setTransactionType(int transactionType)
{
  this.transactionType = transactionType;
}

@Override
public void setTransactionAction(int transactionAction)
{
  this.transactionAction = transactionAction;
}

@Override
public void setTransactionSource(int transactionSource)
{
  this.transactionSource = transactionSource;
}

@Override
public void setTransactionCustomer(int transactionCustomer)
{
  this.transactionCustomer = transactionCustomer;
}

@Override
public void setTotalAmount(BigDecimal totalAmount)
{
  this.totalAmount = totalAmount;
}

@Override
public void setCurrencyCode(int currencyCode)
{
  // Zero and negative codes are ignored, so the field stays positive unless a subclass writes it
  // directly.
  if ( currencyCode > 0 ) this.currencyCode = currencyCode;
}

@Override
public void setCountryCode(String countryCode)
{
  // Stored as given, including null. The country attribute is later written trimmed, and only if
  // StringFunction.nonZeroLength accepts the value.
  this.countryCode = countryCode;
}

@Override
public byte[] toBytes()
{
  if ( !requestDocumentCreated() )
  { XMLElement totalElement, amount, egift, transaction, submit, poiMsg, root;
    totalElement = XMLFactory.createXMLElement("TOTAL");
    totalElement.setText(MathsFunction.bigDecimalToText(totalAmount));
    amount = XMLFactory.createXMLElement("AMOUNT");
    // Because the setter keeps the code positive, this attribute is written unless a subclass sets
    // the field to 0.
    if (currencyCode != 0)
      amount.setAttribute("currency", Integer.toString(currencyCode));
    if (StringFunction.nonZeroLength(countryCode))
      amount.setAttribute("country", countryCode.trim());
    amount.addChild(totalElement);
    egift = XMLFactory.createXMLElement("EGIFT");
    egift.setAttribute("action", "redeem");
    String transactionSourceText = "Unknown";
    // Any source without a case, such as TRANSACTION_SOURCE_NONE, is sent as source="Unknown".
    switch ( transactionSource )
    {
      case TRANSACTION_SOURCE_ICC : transactionSourceText = "icc"; break;
      case TRANSACTION_SOURCE_SWIPED : transactionSourceText = "swiped"; break;
      case TRANSACTION_SOURCE_KEYED : transactionSourceText = "keyed"; break;
      case TRANSACTION_SOURCE_CONTACTLESS_EMV : transactionSourceText = "contactlessEMV"; break;
      case TRANSACTION_SOURCE_CONTACTLESS_MSD : transactionSourceText = "contactlessMSD"; break;
    }
    transaction = XMLFactory.createXMLElement("TRANSACTION");
    transaction.setAttribute("source", transactionSourceText);
    transaction.addChild(amount);
    submit = XMLFactory.createXMLElement("SUBMIT");
    submit.setAttribute("name", "submitEGift");
    submit.addChild(egift);
    // TRANSACTION is attached to EGIFT after EGIFT has been added to SUBMIT, which still gives the
    // nesting SUBMIT > EGIFT > TRANSACTION > AMOUNT > TOTAL.
    egift.addChild(transaction);
    poiMsg = XMLFactory.createXMLElement("POI_MSG");
    poiMsg.setAttribute("type", "submittal");
    poiMsg.addChild(submit);
    root = initialiseRequestDocument();
    root.addChild(poiMsg);
  }
  return super.toBytes();
}

}
