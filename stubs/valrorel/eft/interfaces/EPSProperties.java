/* Stand-in for the EPS host API (valrorel.eft.interfaces): a set of properties
   (plain java.util.Properties). */
package valrorel.eft.interfaces;

import java.util.Properties;

public class EPSProperties extends Properties {
	private static final long serialVersionUID = 1L;
}
