/* Stand-in for the EPS host API (valrorel.eft.interfaces): a basket line of a request;
   only the members the core calls. */
package valrorel.eft.interfaces;

import java.math.BigDecimal;

public interface EPSProduct {
	String getId();

	String getDescription();

	BigDecimal getQuantity();

	BigDecimal getValue();
}
