/*
 * Receives each formatted line CommLog records, as it is added.
 */
package app.comm.log;

public interface LogListener
{
    public void onLog(String line);
}
