/* Stand-in for the EPS host API (valrorel.eft.interfaces): a tender (used by the core for
   dynamic currency conversion); only the members the core calls. */
package valrorel.eft.interfaces;

import java.math.BigDecimal;

public class EPSTender {
	private String id;
	private BigDecimal value;
	private final String currency;
	private final BigDecimal exchangeRate;
	/** Second argument of setValue(BigDecimal, int); its meaning is not known from the core. */
	private int valueQualifier;

	public EPSTender(String id, BigDecimal value, String currency, BigDecimal exchangeRate) {
		this.id = id;
		this.value = value;
		this.currency = currency;
		this.exchangeRate = exchangeRate;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public void setValue(BigDecimal value, int valueQualifier) {
		this.value = value;
		this.valueQualifier = valueQualifier;
	}

	@Override
	public String toString() {
		return "EPSTender[id=" + id + ", value=" + value + " (" + valueQualifier + "), currency=" + currency
				+ ", exchangeRate=" + exchangeRate + "]";
	}
}
