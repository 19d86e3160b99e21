/*
 * Callback that receives a task's completion together with its success flag.
 */
package valrorel.eft.solveconnect.tasks;

public interface ITaskCompleteListener
{
    public void taskComplete(boolean success);
}
