/*
 * Plain holder for one basket line: a product code, a product category, a quantity and a spend. It
 * is filled in by its setters and read back when line items are submitted.
 */
package valrorel.eft.solveconnect.posmessage;

import java.math.BigDecimal;

public class SolveConnectLineItem implements ISolveConnectLineItem
{
  String productCode = "";
  String productCategory = "";
  /**
   * quantity and spend start as null, while the code and category start as "".
   */
  BigDecimal quantity;
  BigDecimal spend;
  
  public SolveConnectLineItem()
  {}

  @Override
  public void setProductCode(String productCode)
  {
    // Each setter stores its argument as given, including null, without checks.
    this.productCode = productCode;
  }

  @Override
  public String getProductCode()
  {
    return productCode;
  }

  @Override
  public void setProductCategory(String productCategory)
  {
    this.productCategory = productCategory;
  }

  @Override
  public String getProductCategory()
  {
    return productCategory;
  }

  @Override
  public void setQuantity(BigDecimal quantity)
  {
    this.quantity = quantity;
  }

  @Override
  public BigDecimal getQuantity()
  {
    return quantity;
  }

  @Override
  public void setSpend(BigDecimal spend)
  {
    this.spend = spend;
  }

  @Override
  public BigDecimal getSpend()
  {
    return spend;
  }
}
