package valrorel.eft.solveconnect.tasks;

/**
 * Base interface for EFTPOS Request Handler
 * object to maintain pseudo states of task 
 * object processing response messages from the 
 * SolveConnect EFTPOS.
 */
public interface ITaskState
{
	/**
     * For specialised implementations.
     * @return a descriptive string showing state values
     */
    public String getStateAsText();
    
	/**
	 * Sets the state to the passed value.
	 * For subclasses.
	 */
    public void setState(int state);
    
    /**
	 * @return the the current state
	 */
    public int getState();
    
	/**
	 * Saves the current state and switches to the given one; popState returns to the saved state,
	 * so calls must pair up.
	 */
	public void pushState(int state);
	
	public void popState();
}
