/*
 * Creates a new ControlWindow and makes it visible whenever this task runs.
 */
package braretix;

final class ControlWindowLauncher implements Runnable
{
    @Override
    public void run()
    {
        new ControlWindow().setVisible(true);
    }
}
