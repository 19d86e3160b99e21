package valrorel.eft.solveconnect.tasks;

import java.util.HashMap;

import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.solveconnect.utilities.ICardTypeLookup;
import valrorel.eft.solveconnect.utilities.ISolveConnectProperties;

/**
 * Creates tasks and caches one per EPS host and task type, so repeat requests reuse and
 * reinitialise the same object.
 */
public class SolveTaskFactory
{
	/** Contains instances of/references to tasks, keyed by EPS host and task type,
	 * so that each EPS host has its own tasks.
	 */
	protected static final HashMap<Integer, ISolveConnectTask> cachedTasks = new HashMap<Integer, ISolveConnectTask> ();

	public static ISolveConnectTask newInstance( int taskType, ISolveConnectProperties solveConnectProperties,
			ICardTypeLookup cardTypeLookup, EPSHost epsHost, String solveConnectHost, int solveConnectPort )
	{
		ISolveConnectTask newTask = null;
		// get the task based on its type and the host
		newTask = cachedTasks.get (new Integer (epsHost.hashCode() * 100 + taskType));
		
		// Cached tasks get only reinitialise(); properties, host and port passed on later calls
		// are not applied.
		if (newTask != null)
		{
			// already exists for this host
			newTask.reinitialise();
		}
		else
		{
			// doesn't exist for this host so create it
			switch( taskType )
			{
				case ISolveConnectTask.TASK_TYPE_ACTIVATE_PED:
					// activate PED admin.
					newTask = new ActivatePedAdminTask();
					break;
	
				case ISolveConnectTask.TASK_TYPE_CARD_TENDER:
					// card tender
					newTask = new CardTenderTask();
					break;
	
				case ISolveConnectTask.TASK_TYPE_GET_CARD_DETAILS:
					// get card details
					newTask = new GetCardDetailsTask();
					break;
	
				case ISolveConnectTask.TASK_TYPE_STORE_CLOSURE:
					// banking/store closure.
					newTask = new StoreClosureAdminTask();
					break;
	
				// Task type 5 and types 9 and 10 create nothing, so the method returns null for
				// them.
				case ISolveConnectTask.TASK_TYPE_GET_TERMINAL_DETAILS_INTERACTIVE:
					newTask = new GetTerminalDetailsAdminTask();
					break;
	
				case ISolveConnectTask.TASK_TYPE_GET_CARD_DETAILS_INTERACTIVE:
					// get card details
					newTask = new GetCardDetailsAdminTask();
					break;
	
				case ISolveConnectTask.TASK_TYPE_TEST_AUTH_HOST_CONNECTION:
					// probe auth host
					newTask = new ProbeAuthHostAdminTask();
					break;
	
	
				case ISolveConnectTask.TASK_TYPE_REPRINT_RECEIPT_INTERACTIVE:
					// reprint tickets
					newTask = new ReprintTicketsAdminTask();
					break;
				case ISolveConnectTask.TASK_TYPE_REPRINT_RECEIPT:
					// reprint tickets
					newTask = new ReprintTicketsTask();
					break;
				// Types 13 and 2 build separate CardTenderTask instances because each type has its
				// own cache entry.
				case ISolveConnectTask.TASK_TYPE_GIFT_CARD_REDEEM:
					// card tender
					newTask = new CardTenderTask();
					break;
	
				case ISolveConnectTask.TASK_TYPE_GIFT_CARD_BALANCE:
					// gift card admin
					newTask = new EGiftAdminTask();
					break;
	
				case ISolveConnectTask.TASK_TYPE_GIFT_CARD_RELOAD:
					// gift card admin
					newTask = new EGiftAdminTask();
					break;
	
				case ISolveConnectTask.TASK_TYPE_VOID_TRANSACTION:
					// void transaction
					newTask = new VoidTransactionTask();
					break;

				case ISolveConnectTask.TASK_TYPE_PED_LOGON:
					// logon
					newTask = new PedLogonTask();
					break;

				case ISolveConnectTask.TASK_TYPE_PED_LOGOFF:
					// logoff
					newTask = new PedLogoffTask();
					break;

			}
			// Unknown types are not cached, so each later call for them returns null again.
			if( newTask != null )
			{
				// cache new task
				cachedTasks.put (new Integer (epsHost.hashCode() * 100 + taskType), newTask);
				// Dependencies are set before initialise() so initialisation can rely on them.
				if( newTask instanceof ITransactionalTask )
				{
					( (ITransactionalTask)newTask ).setCardTypeLookup( cardTypeLookup );
				}
				newTask.setProperties( solveConnectProperties );
				newTask.setEPSHost( epsHost );
				newTask.setSolveConnectHost( solveConnectHost );
				newTask.setSolveConnectPort( solveConnectPort );
				
				// initialise the task
				newTask.initialise();
			}
		}
		return newTask;
	}
	
}
