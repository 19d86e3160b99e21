/*
 * Payment core plugged into an EPS host through EPSCore_1_4: init reads the SolveConnect
 * properties once and sets up connection details, transaction number sources and the card type
 * lookup that every later call relies on. authorise maps a request action to a task type through
 * ActionTaskMap, builds the task with SolveTaskFactory, wires in the request, result, source ID,
 * device details and a transaction number, and runs it. For a LAN-connected PED, if the run fails
 * it tries to recover by logging the PED off and, with the operator's consent, on again. logon,
 * logoff and maintenance share the pedLogonNeeded flag with authorise and with a background
 * DelayedPEDLogoff thread, which together decide when the PED is logged on or off around tasks.
 * abort reaches whichever task is running through currentTask or pedLogonoffTask, which are set
 * only while a task's doWork runs.
 */
package valrorel.eft.solveconnect;

import java.util.HashMap;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.solveconnect.tasks.IEGiftAdminTask;
import valrorel.eft.solveconnect.tasks.ISolveConnectTask;
import valrorel.eft.solveconnect.tasks.ITransactionalTask;
import valrorel.eft.solveconnect.tasks.IVoidTransactionTask;
import valrorel.eft.solveconnect.tasks.SolveTaskFactory;
import valrorel.eft.solveconnect.utilities.AuditLogger;
import valrorel.eft.solveconnect.utilities.CardTypeLookup;
import valrorel.eft.solveconnect.utilities.ICardTypeLookup;
import valrorel.eft.solveconnect.utilities.ISolveConnectProperties;
import valrorel.eft.solveconnect.utilities.ITransactionNumber;
import valrorel.eft.solveconnect.utilities.POSTransactionNumber;
import valrorel.eft.solveconnect.utilities.PersistentTransactionNumber;
import valrorel.eft.solveconnect.utilities.SolveConnectProperties;

public class SolveConnectCore implements EPSCore_1_4 {
	public final static String NAME = "SolveConnect";
	private static final EPSLogger epsLogger = EPSLogger.getEPSLogger(SolveConnectCore.class);

	/**
	 * Host callback used for device prompts, displays and session data; set by init and needed by
	 * logon, maintenance and every task built here.
	 */
	protected EPSHost epsHost;
	protected int maintenanceMenuTimeout = ISolveConnectProperties.DEFAULT_MAINTENANCE_MENU_TIMEOUT_SECONDS;
	/**
	 * An empty value means no SourceID was configured; setSourceIdToWorkstationIdIfNotConfigured
	 * then fills it from the session's workstation ID before the first task runs.
	 */
	protected String solveConnectSourceID = ""; // default value

	/**
	 * Either a POSTransactionNumber (TransactionNumberFromPOS true) or the very same object as
	 * persistentTransactionNumber; authorise uses it only for requests carrying a non-zero
	 * transaction number.
	 */
	protected ITransactionNumber solveConnectTransactionNumber;
	/**
	 * Used by maintenance tasks, PED logon and logoff tasks, and by requests whose transaction
	 * number is zero.
	 */
	protected ITransactionNumber persistentTransactionNumber;

	/**
	 * Holds the task authorise is running; the finally block in authorise clears it, so abort only
	 * ever reaches a task between its creation and completion.
	 */
	protected ISolveConnectTask currentTask;
	/**
	 * Non-null only while pedLogon or pedLogoff runs; abort checks it before currentTask.
	 */
	protected ISolveConnectTask pedLogonoffTask;
	// map of EPS request actions to task types
	protected ActionTaskMap actionTaskMap = new ActionTaskMap();
	protected MenuOptionTaskMap menuOptionTaskMap = new MenuOptionTaskMap();

	protected ICardTypeLookup cardTypeLookup = new CardTypeLookup();
	protected String serviceHost = "localhost";
	protected int servicePort = ISolveConnectProperties.DEFAULT_SERVICE_PORT;
	/**
	 * Stays null unless PEDConnection is "lan"; a non-null value is the test used everywhere for a
	 * networked PED that needs logon handling.
	 */
	protected String pedIP = null;
	protected int pedPort = ISolveConnectProperties.DEFAULT_PED_PORT;
	protected String pedSerialNumber = null;
	protected ISolveConnectProperties solveConnectProperties;

	/**
	 * True means the next foreground task must log the PED on first; set by POS logon, by the
	 * delayed logoff, by auto logoff in maintenance and after error codes 3 and 10 in authorise.
	 */
	protected boolean pedLogonNeeded = false;
	protected int pedLogoffDelayTime = ISolveConnectProperties.DEFAULT_PED_LOGOFF_DELAY_TIME; // default delay 5 minutes
	protected boolean autoPedLogoff = false;
	protected DelayedPEDLogoff delayedPEDLogoff = new DelayedPEDLogoff();

	/**
	 * Milliseconds, since abort compares it with a difference of System.currentTimeMillis values.
	 */
	protected int minimumAbortTime = ISolveConnectProperties.DEFAULT_MINIMUM_ABORT_TIME;
	protected long currentTaskStartTime;

	/**
	 * Static so getShowPairingMessage can be read without an instance; each call to init
	 * overwrites it.
	 */
	protected static boolean showPairingMessage = false;

	/**
	 * The whole body sits in one try, so a failure part way leaves the fields set so far with
	 * their new values and the rest with their defaults, and is only logged.
	 */
	public void init(EPSHost epsHost, String[] params, EPSProperties properties) {
		try {
			this.epsHost = epsHost;
			epsLogger.info(getId());

			solveConnectProperties = new SolveConnectProperties();
			serviceHost = solveConnectProperties.get("ServiceHost", "localhost");
			pedSerialNumber = solveConnectProperties.get("PEDSerialNumber", null);

			showPairingMessage = solveConnectProperties.get("ShowPairingMessage", false);

			// Only the port lookups catch NumberFormatException locally; a bad value in any other
			// numeric property ends init through the outer catch.
			try {
				servicePort = solveConnectProperties.get("ServicePort", ISolveConnectProperties.DEFAULT_SERVICE_PORT);
			} catch (NumberFormatException nfe) {
				epsLogger.error("Invalid ServicePort property. Defaulting to " + ISolveConnectProperties.DEFAULT_SERVICE_PORT, nfe);
				servicePort = ISolveConnectProperties.DEFAULT_SERVICE_PORT;
			}
			epsLogger.info("Service host " + serviceHost + "/" + servicePort);

			String pedConnection = solveConnectProperties.get("PEDConnection", "Serial");

			if ("lan".equalsIgnoreCase(pedConnection)) {
				pedIP = solveConnectProperties.get("PEDIP", null);
				try {
					pedPort = solveConnectProperties.get("PEDPort", ISolveConnectProperties.DEFAULT_PED_PORT);
				} catch (NumberFormatException nfe) {
					epsLogger.error("Invalid PEDPort property. Defaulting to " + ISolveConnectProperties.DEFAULT_PED_PORT, nfe);
					pedPort = ISolveConnectProperties.DEFAULT_PED_PORT;
				}
				String serialNumberInfo = pedSerialNumber == null ? "" : ", Serial Number: " + pedSerialNumber;
				epsLogger.info("Networked PED on " + pedIP + ":" + pedPort + serialNumberInfo);

				// Only the LAN branch enables PED logon handling; for a serial PED pedLogonNeeded
				// and autoPedLogoff stay false, so authorise and maintenance never attempt a PED
				// logon.
				pedLogoffDelayTime = solveConnectProperties.get("PEDLogoffDelayTime", ISolveConnectProperties.DEFAULT_PED_LOGOFF_DELAY_TIME);
				pedLogonNeeded = true;
				autoPedLogoff = solveConnectProperties.get("AutoPEDLogoff", false);
			} else if ("serial".equalsIgnoreCase(pedConnection)) {
				epsLogger.info("Serial PED");
			} else {
				epsLogger.error("invalid setting for PEDConnection - assuming Serial PED");
			}

			minimumAbortTime = solveConnectProperties.get("MinimumAbortTime", ISolveConnectProperties.DEFAULT_MINIMUM_ABORT_TIME);

			solveConnectSourceID = solveConnectProperties.get("SourceID", "");

			// When TransactionNumberFromPOS is false both fields point to one object, which is why
			// the identity check below avoids initialising it twice.
			persistentTransactionNumber = new PersistentTransactionNumber();
			if (solveConnectProperties.get("TransactionNumberFromPOS", false)) {
				solveConnectTransactionNumber = new POSTransactionNumber();
			} else {
				solveConnectTransactionNumber = persistentTransactionNumber;
			}

			solveConnectProperties.logAllProperties();

			maintenanceMenuTimeout = solveConnectProperties.get("MaintenanceMenuTimeout", ISolveConnectProperties.DEFAULT_MAINTENANCE_MENU_TIMEOUT_SECONDS);

			try {
				// Failures in audit logger setup are swallowed so the rest of init still runs.
				AuditLogger.setMaxLogSize(solveConnectProperties.get("AuditLogMaxSize", ISolveConnectProperties.DEFAULT_AUDIT_LOG_SIZE));
				AuditLogger.setEnabled(solveConnectProperties.get("AuditLoggingEnabled", false));
			} catch (Exception e) {
				// do nothing
			}

			Text.add("SolveConnect", solveConnectProperties.getProperties());

			solveConnectTransactionNumber.initialise();
			if (solveConnectTransactionNumber != persistentTransactionNumber) {
				persistentTransactionNumber.initialise();
			}

			// Must follow property loading, as the lookup is built from the same loaded
			// properties.
			cardTypeLookup.initialise(solveConnectProperties.getProperties());
			epsLogger.info("SolveConnect initialised.");
		} catch (Exception ex) {
			epsLogger.error("SolveConnect *NOT* initialised, " + ex.getMessage(), ex);
		}
	}

	public static boolean getShowPairingMessage() {
		return showPairingMessage;
	}

	/**
	 * Called by the host, possibly while authorise is still running a task.
	 */
	@Override
	public void abort() {
		if (pedLogonoffTask != null) {
			pedLogonoffTask.abort();
		} else if (currentTask != null) {
			// Example: with minimumAbortTime 3000 and a task started 1200 ms ago, toGo is 1800, so
			// this thread sleeps 1800 ms before aborting.
			long taskAge = System.currentTimeMillis() - currentTaskStartTime;
			if (taskAge < minimumAbortTime) {
				long toGo = minimumAbortTime - taskAge;
				ISolveConnectTask taskToBeAborted = currentTask;
				epsLogger.info("enforcing minimum abort time - " + toGo + "ms to go");
				try {
					Thread.sleep(toGo);
				} catch (InterruptedException x) {
					// ignore
				}

				// Identity check after the sleep: if authorise finished (clearing currentTask) or
				// started another task meanwhile, the delayed abort is dropped rather than hitting
				// the wrong task.
				if (currentTask == taskToBeAborted) {
					epsLogger.info("aborting current task");
					taskToBeAborted.abort();
				} else {
					epsLogger.info("current task completed/changed - ignoring delayed abort");
				}
			} else {
				currentTask.abort();
			}
		} else {
			epsLogger.info("abort: No active task to notify of abort.");
		}
	}

	/**
	 * Returns null only for a null request; otherwise the result starts unsuccessful and the task
	 * is expected to fill it in through setEPSResult.
	 */
	@Override
	public EPSResult authorise(EPSRequest epsRequest) {
		if (epsRequest == null) {
			epsLogger.error("Authorisation failed. EPSRequest cannot be null.");
			return null;
		}
		EPSResult epsResult = new EPSResult(false);
		epsResult.setSuccessful(false);
		// Abort
		if (epsRequest.getAction() == 6) {
			// If there is no active task the abort has completed successfully.
			if (currentTask == null) {
				// Action 6 is an abort: with no task running it reports success; with one running
				// the task is told to abort and this call returns the still-unsuccessful result.
				epsResult.setSuccessful(true);
			} else {
				epsLogger.debug("authorise: Calling currentTask.abort()");
				currentTask.abort();
			}
		} else {
			// Actions missing from ActionTaskMap give TASK_NONE and return the unsuccessful result
			// without creating a task.
			int taskType = actionTaskMap.getTaskType(epsRequest.getAction());
			if (taskType == ISolveConnectTask.TASK_NONE) {
				epsLogger.debug("authorise: Action " + epsRequest.getAction() + " unsupported.");
			} else {
				currentTask = SolveTaskFactory.newInstance(taskType, solveConnectProperties, cardTypeLookup, epsHost,
						serviceHost, servicePort);
				if (currentTask == null) {
					epsLogger.error(
							"Authorisation failed. Could not create task object for action " + epsRequest.getAction() + ".");
				} else {
					// Must run before setSourceID below so an unconfigured source ID is replaced
					// by the workstation ID.
					setSourceIdToWorkstationIdIfNotConfigured();
					try {
						// Only tasks implementing one of these three interfaces receive the
						// request; other task types run without it.
						if (currentTask instanceof ITransactionalTask) {
							((ITransactionalTask) currentTask).setEPSRequest(epsRequest);
						} else if (currentTask instanceof IEGiftAdminTask) {
							((IEGiftAdminTask) currentTask).setEPSRequest(epsRequest);
						} else if (currentTask instanceof IVoidTransactionTask) {
							((IVoidTransactionTask) currentTask).setEPSRequest(epsRequest);
						}
						currentTask.setEPSResult(epsResult);
						currentTask.setSourceID(solveConnectSourceID);
						if (pedIP != null) {
							currentTask.setDeviceID(pedIP, pedPort);
						}
						if (pedSerialNumber != null) {
							currentTask.setDeviceSerialNumber(pedSerialNumber);
						}

						// A non-zero POS number is handed to the configured number source; zero
						// falls back to the persistent counter.
						if (epsRequest.getTransactionNumber() != 0) {
							solveConnectTransactionNumber.setPOSTransactionNumber(epsRequest.getTransactionNumber());
							currentTask.setTransactionNumberObj(solveConnectTransactionNumber);
						} else {
							currentTask.setTransactionNumberObj(persistentTransactionNumber);
						}

						// With autoPedLogoff every foreground task logs on first, since each task
						// is followed by a logoff; a background request skips the logon and leaves
						// pedLogonNeeded unchanged.
						if (pedLogonNeeded || autoPedLogoff) {
							if (epsRequest.isBackground()) {
								epsLogger.warn("PED logon needed, but request is background - operation will probably fail");
							} else {
								epsLogger.info("PED logon");
								pedLogon();
								pedLogonNeeded = false;
							}
						}
						// Recorded just before doWork so abort measures the minimum abort time
						// from when the task actually starts work.
						currentTaskStartTime = System.currentTimeMillis();

						currentTask.doWork();

						// Recovery only applies to a networked PED, since pedIP is null otherwise.
						if (!epsResult.isSuccessful() && (pedIP != null)) {
							// Error code 3: log the PED off, ask the operator through a choice
							// prompt (action 3) whether to retry, and if the logon then succeeds
							// run the same task object again with the same result object.
							if (epsResult.getErrorCode() == 3) {
								/*
								 * a logon problem is the likely reason for failure - force a PED logoff so that it
								 * can be logged on again.
								 */

								epsLogger.info("forcing PED (re)logon to attempt recovery");
								// Set before the logoff so the next foreground task logs on even
								// if the logoff or retry fails.
								pedLogonNeeded = true;
								if (pedLogoff()) {
									if (!epsRequest.isBackground()) {
										DeviceRequest choiceRequest = new DeviceRequest();
										choiceRequest.setAction(3);
										choiceRequest.setText("TXT_PED_LOGON_RETRY");
										DeviceResponse choiceResult = epsHost.deviceAccess(choiceRequest);

										if (choiceResult.isSuccessful() && choiceResult.getOperatorInputBoolean()) {
											// do a logon now, re-attempt if successful
											if (pedLogon()) {
												pedLogonNeeded = false;
												currentTask.doWork();
											} else {
												DeviceRequest displayRequest = new DeviceRequest();
												displayRequest.setAction(2);
												displayRequest.setText("TXT_LOGON_UNSUCCESSFUL");
												epsHost.deviceAccess(displayRequest);
											}
										}
									} else {
										epsLogger.info("PED logoff successful, but re-logon will have to wait for next foreground command");
									}
								} else {
									epsLogger.info("PED logoff unsuccessful");
								}
							} else if (epsResult.getErrorCode() == 10) {
								/*
								 * This is the generic error when the PED loses network connection - it may be a result
								 * of the PED being logged off, in which case logging on again will cure the problem.
								 */
								epsLogger.info("will include PED (re)logon on next use just in case");
								// Error code 10 only marks the PED for logon on the next use; this
								// request is not retried.
								pedLogonNeeded = true;

								if (epsRequest.getAction() == 9) {
									/*
									 * With Card Swipe this may be caused by a logon problem, change the response to
									 * cause the app to think it's a logon problem
									 */
									epsLogger.info("PED connection error on CardSwipe usually means a logon problem - overriding error code");
									// Example: action 9 (mapped to TASK_TYPE_GET_CARD_DETAILS)
									// failing with 10 is returned to the host as 3 instead.
									epsResult.setErrorCode(3);
								}
							}
						}

						// Runs after every task whatever its outcome; pedLogonNeeded is not set
						// here because the autoPedLogoff test above already forces a logon next
						// time.
						if (autoPedLogoff) {
							pedLogoff();
						}
					} catch (Exception ex) {
						epsLogger.error("Authorisation Action " + epsRequest.getAction() + " failed. Exception ", ex);
					} finally {
						// Cleared even on exceptions so abort and its delayed-abort identity check
						// see that the task has ended.
						currentTask = null;
					}
				}
			}
		}
		return epsResult;
	}

	@Override
	public boolean getCapCancellation() {
		// Fixed capability answers reported to the host; cancellation and reversal are claimed,
		// loyalty and manual PAN entry are not.
		return true;
	}

	@Override
	public boolean getCapLoyalty() {
		return false;
	}

	@Override
	public boolean getCapManualPAN() {
		return false;
	}

	@Override
	public boolean getCapReversal() {
		return true;
	}

	/**
	 * Returns the name and version number of the core software.
	 * 
	 * @return the application description.
	 */
	@Override
	public String getId() {
		return Main.DESCRIPTION;
	}

	/**
	 * Always returns success; for a logged-on networked PED it only schedules the logoff. Example:
	 * pedLogoffDelayTime 300 starts a thread that logs the PED off 300 s later unless a POS logon
	 * cancels it first.
	 */
	public EPSResult logoff() {
		if (pedIP != null) {
			if (pedLogonNeeded) {
				epsLogger.info("POS logoff, PED already logged off");
			} else if (pedLogoffDelayTime == 0) {
				epsLogger.info("POS logoff, PED will remain logged on");
			} else {
				epsLogger.info("POS logoff, PED will be logged off in " + pedLogoffDelayTime + "s");
				delayedPEDLogoff.activate(pedLogoffDelayTime);
			}
		} else {
			epsLogger.info("POS logoff");
		}
		return new EPSResult(true);
	}

	/**
	 * The logon method. Logs on with the workstation only; no user is passed on.
	 * 
	 * @param posID
	 *            identification of the EPS client workstation
	 * @param storeID
	 *            optional identification of the store
	 * @param operatorID
	 *            identification of the operator performing the operation
	 * @return the result of the logon
	 */
	public EPSResult logon(String posID, String storeID, String operatorID) {
		// storeID and operatorID are not used.
		return logon(posID, null);
	}

	/**
	 * Serves two cases told apart by the session's request sub-type: an explicit PED logon asked
	 * by the POS, or an ordinary POS logon.
	 */
	public EPSResult logon(String workStationID, String userID) {
		String subRequestType = epsHost.getSession().getRequestSubType();
		// Reads the session through epsHost, so init must have stored the host first.
		if ((subRequestType != null) && subRequestType.equalsIgnoreCase("pedlogon")) {
			epsLogger.info("PED logon requested by POS");

			if (pedIP != null) {
				boolean successful = false;
				long startTime = System.currentTimeMillis();
				successful = pedLogon();
				// Example: a refusal returned after 500 ms triggers one forced logoff and, if that
				// succeeds, one more logon; a refusal after 5000 ms is reported as failure with no
				// retry.
				if (!successful && (System.currentTimeMillis() - startTime) < 2000) {
					/*
					 * Logon was refused quickly, this may be because the PED was already logged on, or the PED may be
					 * logged out while SolveConnect believes that it's already logged on. In either case try to force
					 * a logoff, which will fail if the PED is already logged off
					 */
					epsLogger.info("logon rejected, PED may already be logged on or out of sync with SolveConnect app, forcing logoff");
					if (pedLogoff()) {
						// logoff was acknowledged, retry logon
						epsLogger.info("logoff successful retrying logon");
						successful = pedLogon();
					}
				}
				if (successful) {
					epsHost.display("PED Logon successful", true);
					pedLogonNeeded = false;
				} else {
					epsHost.display("PED Logon not successful", true);
				}
				return new EPSResult(successful);
			}

			// A serial PED needs no logon, so the request is acknowledged as successful without
			// doing anything.
			epsLogger.info("PED not IP - ignored");
			return new EPSResult(true);
		}

		epsLogger.info("POS logon:  Workstation-ID=" + (workStationID != null ? workStationID : "(None)") + "/User-ID="
				+ (userID != null ? userID : "(None)") + ".");

		// An ordinary POS logon cancels any pending delayed logoff and marks the PED for logon, so
		// the next foreground task logs it on even if it is still logged on.
		if (pedIP != null) {
			if (delayedPEDLogoff.isRunning()) {
				delayedPEDLogoff.cancel();
				epsLogger.info("PED logoff cancelled");
			}
			pedLogonNeeded = true;
		}

		return new EPSResult(true);
	}

	public void maintenance() {
		String[] menuOptions;

		// Selections are 1-based positions in these arrays and match MenuOptionTaskMap keys;
		// entries 7 and 8 (PED logon and logoff) exist only for a networked PED.
		if (pedIP != null) {
			// PED connected to network
			menuOptions = new String[] { "TXT_STORE_CLOSURE", "TXT_TERMINAL_DETAILS", "TXT_ACTIVATE_PED",
					"TXT_TEST_CARD_READ", "TXT_TEST_AUTH_HOST_CONNECTION", "TXT_RECEIPT_REPRINT", "TXT_PED_LOGON",
					"TXT_PED_LOGOFF" };
		} else {
			// PED connected locally on the POS
			menuOptions = new String[] { "TXT_STORE_CLOSURE", "TXT_TERMINAL_DETAILS", "TXT_ACTIVATE_PED",
					"TXT_TEST_CARD_READ", "TXT_TEST_AUTH_HOST_CONNECTION", "TXT_RECEIPT_REPRINT" };
		}

		// The menu repeats after each task until the operator makes no valid choice.
		boolean keepShowingMenu = true;
		while (keepShowingMenu) {
			DeviceRequest menuRequest = new DeviceRequest(4);
			menuRequest.setText("TXT_SOLVECONNECT_MAINTENANCE_TITLE");
			menuRequest.setLabels(menuOptions);
			menuRequest.setTimeout(maintenanceMenuTimeout);

			DeviceResponse result = epsHost.deviceAccess(menuRequest);

			int menuSelection = 0;

			if (result.isSuccessful()) {
				try {
					// A failed prompt or a value that cannot be read as an int leaves
					// menuSelection at 0, which ends the menu.
					menuSelection = result.getOperatorInputInt();
				} catch (Exception x) {
					// leave menuSelection at 0
				}
			}

			// Example: with a serial PED the array has 6 entries, so a selection of 7 closes the
			// menu instead of reaching the PED logon task.
			if (menuSelection == 0 || menuSelection > menuOptions.length) {
				keepShowingMenu = false;
			} else {
				int taskType = menuOptionTaskMap.getTaskType(menuSelection);
				if (taskType == ISolveConnectTask.TASK_NONE) {
					epsLogger.debug("maintenance: Menu selection " + menuSelection + " unsupported.");
					DeviceRequest displayRequest = new DeviceRequest();
					displayRequest.setAction(2);
					displayRequest.setText("TXT_UNSUPPORTED_MENU_OPTION");
					epsHost.deviceAccess(displayRequest);
				} else {
					ISolveConnectTask menuTask = SolveTaskFactory.newInstance(taskType, solveConnectProperties, cardTypeLookup,
							epsHost, serviceHost, servicePort);
					if (menuTask == null) {
						DeviceRequest displayRequest = new DeviceRequest();
						displayRequest.setAction(2);
						displayRequest.setText("TXT_MENU_OPTION_ERROR_OCCURRED");
						epsHost.deviceAccess(displayRequest);
					} else {
						setSourceIdToWorkstationIdIfNotConfigured();
						// Tasks that do not talk to the PED (host connection test, PED logon, PED
						// logoff) skip the automatic logon.
						if (pedRequired(taskType)) { // required by task
							if ((pedLogonNeeded) || autoPedLogoff) {
								pedLogon();
								pedLogonNeeded = false;
							}
						}
						try {
							menuTask.setSourceID(solveConnectSourceID);
							// Maintenance tasks always number from the persistent counter, never
							// from the POS.
							menuTask.setTransactionNumberObj(persistentTransactionNumber);
							if (pedIP != null) {
								menuTask.setDeviceID(pedIP, pedPort);
							}
							menuTask.doWork();
						} catch (Exception ex) {
							epsLogger.debug("maintenance: Menu selection " + menuSelection + " failed. Exception ", ex);
						}
						// With autoPedLogoff the PED is logged off after each menu task that left
						// it logged on, and marked for logon again.
						if (!pedLogonNeeded && autoPedLogoff) {
							pedLogoff();
							pedLogonNeeded = true;
						}
						epsLogger.debug(pedLogonNeeded);
					}
				}
			}
		}
	}

	/**
	 * Returns false only for the host connection test and the PED logon and logoff tasks; every
	 * other task type needs the PED logged on first.
	 */
	protected boolean pedRequired(int taskType) {
		boolean pedRequired;

		switch (taskType) {
		case ISolveConnectTask.TASK_TYPE_TEST_AUTH_HOST_CONNECTION:
			// fall through
		case ISolveConnectTask.TASK_TYPE_PED_LOGON:
			// fall through
		case ISolveConnectTask.TASK_TYPE_PED_LOGOFF:
			pedRequired = false;
			break;
		default:
			pedRequired = true;
		}

		return pedRequired;
	}

	@Override
	public void posTransactionInProgress(boolean inProgress) {
		epsLogger.debug("posTransactionInProgress: Transaction " + (inProgress ? "in progress" : "not in progress") + ".");
	}

	@Override
	public void posTransactionInProgress(long transaction) {
		epsLogger.debug("posTransactionInProgress: Transaction in progress. Transaction number " + Long.toString(transaction)
				+ ".");
	}

	@Override
	public EPSResult reconciliation(int mode) {
		epsLogger.debug("reconciliation: Nothing to do. Returning immediately.");
		// Nothing is reconciled here; every mode returns success at once.
		return new EPSResult(true);
	}

	@Override
	public void shutdown() {
		// Abort any outstanding task.
		epsLogger.info("shutdown: Calling abort().");
		abort();
	}

	@Override
	public DeviceResponse deviceAccess(DeviceRequest request) {
		// Every request gets an unsuccessful response.
		DeviceResponse deviceResponse = new DeviceResponse(false);

		switch (request.getAction()) {
		default:
		}
		return deviceResponse;
	}

	/**
	 * Builds and runs a PED logon task configured like authorise's tasks but always on the
	 * persistent counter; the field is set during doWork so abort can interrupt it, and the doWork
	 * result is returned as success.
	 */
	private boolean pedLogon() {
		pedLogonoffTask = SolveTaskFactory.newInstance(ISolveConnectTask.TASK_TYPE_PED_LOGON, solveConnectProperties, cardTypeLookup,
				epsHost, serviceHost, servicePort);
		pedLogonoffTask.setDeviceID(pedIP, pedPort);
		pedLogonoffTask.setDeviceSerialNumber(pedSerialNumber);
		pedLogonoffTask.setSourceID(solveConnectSourceID);
		pedLogonoffTask.setTransactionNumberObj(persistentTransactionNumber);
		boolean result = pedLogonoffTask.doWork();
		pedLogonoffTask = null;
		return result;
	}

	/**
	 * Mirror of pedLogon for the logoff task; called from authorise, maintenance, POS logon
	 * handling and the DelayedPEDLogoff thread, and returns whether the logoff task reported
	 * success.
	 */
	private boolean pedLogoff() {
		pedLogonoffTask = SolveTaskFactory.newInstance(ISolveConnectTask.TASK_TYPE_PED_LOGOFF, solveConnectProperties, cardTypeLookup,
				epsHost, serviceHost, servicePort);
		pedLogonoffTask.setDeviceID(pedIP, pedPort);
		pedLogonoffTask.setDeviceSerialNumber(pedSerialNumber);
		pedLogonoffTask.setSourceID(solveConnectSourceID);
		pedLogonoffTask.setTransactionNumberObj(persistentTransactionNumber);
		boolean result = pedLogonoffTask.doWork();
		pedLogonoffTask = null;
		return result;
	}

	/**
	 * Acts only while the source ID is empty, so the first workstation ID seen stays for the life
	 * of this instance.
	 */
	protected void setSourceIdToWorkstationIdIfNotConfigured() {
		if ((solveConnectSourceID.length() == 0) && (epsHost != null) && (epsHost.getSession() != null)) {
			solveConnectSourceID = epsHost.getSession().getWorkstationID();
		}
	}

	/**
	 * Action-to-task lookup built lazily: the first getTaskType call creates the map and lets the
	 * subclass fill it, and any key not added maps to TASK_NONE.
	 */
	protected abstract class TaskMap {
		protected HashMap<Integer, Integer> taskMap;

		protected abstract void initialise();

		public int getTaskType(int action) {
			if (taskMap == null) {
				taskMap = new HashMap<Integer, Integer>();
				initialise();
			}
			Integer taskType = taskMap.get(new Integer(action));
			return (taskType != null) ? taskType.intValue() : ISolveConnectTask.TASK_NONE;
		}
	}

	protected class ActionTaskMap extends TaskMap {
		protected ActionTaskMap() {
			super();
		}

		/**
		 * Several actions share a task type: 1, 2 and 5 all give card tender; action 6 never
		 * reaches this map because authorise handles it first, and e.g. action 4 returns
		 * TASK_NONE.
		 */
		protected void initialise() {
			taskMap.put(new Integer(1), new Integer(ISolveConnectTask.TASK_TYPE_CARD_TENDER));
			taskMap.put(new Integer(5), new Integer(ISolveConnectTask.TASK_TYPE_CARD_TENDER));
			taskMap.put(new Integer(2), new Integer(ISolveConnectTask.TASK_TYPE_CARD_TENDER));
			taskMap.put(new Integer(3), new Integer(ISolveConnectTask.TASK_TYPE_VOID_TRANSACTION));
			taskMap.put(new Integer(16), new Integer(ISolveConnectTask.TASK_TYPE_GIFT_CARD_REDEEM));
			taskMap.put(new Integer(15), new Integer(ISolveConnectTask.TASK_TYPE_GIFT_CARD_RELOAD));
			taskMap.put(new Integer(17), new Integer(ISolveConnectTask.TASK_TYPE_GIFT_CARD_BALANCE));
			taskMap.put(new Integer(9), new Integer(ISolveConnectTask.TASK_TYPE_GET_CARD_DETAILS));
			taskMap.put(new Integer(13), new Integer(ISolveConnectTask.TASK_TYPE_REPRINT_RECEIPT));
		}
	}

	protected class MenuOptionTaskMap extends TaskMap {
		protected MenuOptionTaskMap() {
			super();
		}

		/**
		 * Keys are the 1-based positions in maintenance's menu arrays, e.g. key 7 is the
		 * TXT_PED_LOGON entry and key 8 TXT_PED_LOGOFF.
		 */
		protected void initialise() {
			taskMap.put(new Integer(1), new Integer(ISolveConnectTask.TASK_TYPE_STORE_CLOSURE));
			taskMap.put(new Integer(2), new Integer(ISolveConnectTask.TASK_TYPE_GET_TERMINAL_DETAILS_INTERACTIVE));
			taskMap.put(new Integer(3), new Integer(ISolveConnectTask.TASK_TYPE_ACTIVATE_PED));
			taskMap.put(new Integer(4), new Integer(ISolveConnectTask.TASK_TYPE_GET_CARD_DETAILS_INTERACTIVE));
			taskMap.put(new Integer(5), new Integer(ISolveConnectTask.TASK_TYPE_TEST_AUTH_HOST_CONNECTION));
			taskMap.put(new Integer(6), new Integer(ISolveConnectTask.TASK_TYPE_REPRINT_RECEIPT_INTERACTIVE));
			taskMap.put(new Integer(7), new Integer(ISolveConnectTask.TASK_TYPE_PED_LOGON));
			taskMap.put(new Integer(8), new Integer(ISolveConnectTask.TASK_TYPE_PED_LOGOFF));
		}
	}

	/**
	 * Runs at most one live logoff timer: activeThread marks the thread whose wake-up is still
	 * allowed to log the PED off, and clearing it disarms that thread.
	 */
	private class DelayedPEDLogoff implements Runnable {
		private int delay;
		private Thread activeThread;

		/**
		 * Cancels any earlier timer first so only the newest one can act.
		 */
		private void activate(int delay) {
			if (activeThread != null) {
				cancel();
			}
			this.delay = delay;
			activeThread = new Thread(this);
			activeThread.start();
		}

		private void cancel() {
			if (activeThread != null) {
				// activeThread is cleared before the interrupt, so the woken thread fails its
				// identity check in run and exits without logging off.
				Thread temp = activeThread;
				activeThread = null;
				try {
					temp.interrupt();
				} catch (Exception x) {
					// ignore
				}
			}
		}

		private boolean isRunning() {
			return activeThread != null;
		}

		public void run() {
			try {
				// delay is in seconds; an interrupt ends the sleep early, but the identity check
				// below decides whether anything happens.
				Thread.sleep(delay * 1000);
			} catch (InterruptedException x) {
				// ignore
			}

			// Example: logoff schedules 300 s; a POS logon at 120 s cancels, the thread wakes, no
			// longer matches activeThread and stops; with no logon it logs the PED off at 300 s
			// and sets pedLogonNeeded.
			if (Thread.currentThread() == activeThread) {
				activeThread = null;
				epsLogger.info("POS logged off and idle for " + delay + "s - logging off from PED");
				pedLogoff();
				pedLogonNeeded = true;
			}
		}
	}
}
