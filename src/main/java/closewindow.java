/*
 * On window close, calls disconnect(true) on the given master11, then exits the JVM.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class closewindow extends WindowAdapter
{
    private master11 app;

    public closewindow(master11 app) {
        this.app = app;
    }

    public void windowClosing(WindowEvent e) {
        app.disconnect(true);
        System.exit(0);
    }
}
