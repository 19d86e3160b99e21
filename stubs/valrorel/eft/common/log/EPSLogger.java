/* Stand-in for the EFT host library's logger (valrorel.eft.common.log), handed on to
   java.util.logging (debug=FINE, info=INFO, warn=WARNING, error=SEVERE); only the members the core uses. */
package valrorel.eft.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class EPSLogger {
	private final Logger logger;

	private EPSLogger(Logger logger) {
		this.logger = logger;
	}

	public static EPSLogger getEPSLogger(Class<?> cls) {
		return new EPSLogger(Logger.getLogger(cls.getName()));
	}

	/** Logs with the logger's class as source (not this wrapper); null throwable for none. */
	private void log(Level level, Object message, Throwable t) {
		if (logger.isLoggable(level)) {
			logger.logp(level, logger.getName(), null, String.valueOf(message), t);
		}
	}

	public void debug(Object message) {
		log(Level.FINE, message, null);
	}

	public void debug(Object message, Throwable t) {
		log(Level.FINE, message, t);
	}

	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	public void warn(Object message) {
		log(Level.WARNING, message, null);
	}

	public void error(Object message) {
		log(Level.SEVERE, message, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.SEVERE, message, t);
	}
}
