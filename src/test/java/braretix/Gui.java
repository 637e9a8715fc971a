package braretix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Drives the window as a user does: buttons, the file chooser, the combo boxes and message boxes.
 */
final class Gui {

    private Gui() {
    }

    /** Starts the program through main and returns the window it opens. */
    static ControlWindow start() {
        // Frames present before main are noted so that an older ControlWindow is never returned.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        ControlWindow.main(new String[0]);
        return (ControlWindow) waitFor(() -> Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof ControlWindow && f.isShowing() && !before.contains(f)).findFirst().orElse(null));
    }

    /** Calls s on the event thread until it gives something other than null or false. */
    static <T> T waitFor(Supplier<T> s) {
        // Polls for at most 60 seconds, every 50 ms, then fails the test.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            T t = onEdt(s);
            // A Boolean false counts as not ready, so conditions and lookups can share this
            // method.
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    static <T> T onEdt(Supplier<T> s) {
        // invokeAndWait throws when called on the event thread, so the supplier runs directly
        // there.
        if (SwingUtilities.isEventDispatchThread()) {
            return s.get();
        }
        AtomicReference<T> r = new AtomicReference<T>();
        try {
            SwingUtilities.invokeAndWait(() -> r.set(s.get()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return r.get();
    }

    /**
     * Depth first in component order; returns the first match, or null if none.
     */
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && p.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type, p);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static AbstractButton button(ControlWindow w, String text) {
        AbstractButton b = onEdt(() -> {
            // Menu items sit in popup menus outside the root pane's tree, so they are searched
            // first.
            for (int i = 0; i < w.getJMenuBar().getMenuCount(); i++) {
                for (Component item : w.getJMenuBar().getMenu(i).getMenuComponents()) {
                    if (item instanceof AbstractButton && text.equals(((AbstractButton) item).getText())) {
                        return (AbstractButton) item;
                    }
                }
            }
            return find(w.getRootPane(), AbstractButton.class, x -> text.equals(x.getText()));
        });
        if (b == null) {
            throw new AssertionError("no button " + text);
        }
        return b;
    }

    static boolean enabled(ControlWindow w, String text) {
        AbstractButton b = button(w, text);
        return onEdt(b::isEnabled);
    }

    /** Clicks later on the event thread, as a dialog the click opens would block here. */
    static void click(ControlWindow w, String text) {
        AbstractButton b = button(w, text);
        // Run later because a modal dialog opened by the click would block the test thread.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Picks f in the file chooser that is open. */
    static void choose(File f) {
        JFileChooser fc = waitFor(() -> {
            for (Window d : Window.getWindows()) {
                if (d instanceof JDialog && d.isShowing()) {
                    JFileChooser c = find((JDialog) d, JFileChooser.class, x -> true);
                    if (c != null) {
                        return c;
                    }
                }
            }
            return null;
        });
        onEdt(() -> {
            fc.setSelectedFile(f);
            // approveSelection acts as if Open were pressed and closes the chooser.
            fc.approveSelection();
            return null;
        });
    }

    /** Closes the message box that is open and returns its message. */
    static String closeMessage() {
        return waitFor(() -> {
            for (Window d : Window.getWindows()) {
                JOptionPane op = d instanceof JDialog && d.isShowing() ? find((JDialog) d, JOptionPane.class, x -> true) : null;
                if (op != null) {
                    // The box is disposed without pressing any of its buttons.
                    d.dispose();
                    return String.valueOf(op.getMessage());
                }
            }
            return null;
        });
    }

    /** The combo box whose tool tip holds the given words. */
    static JComboBox<?> combo(ControlWindow w, String tip) {
        return onEdt(() -> find(w.getRootPane(), JComboBox.class, c -> c.getToolTipText().contains(tip)));
    }

    static void select(JComboBox<?> c, String item) {
        onEdt(() -> {
            c.setSelectedItem(item);
            return null;
        });
    }

    static String log(ControlWindow w) {
        return onEdt(() -> find(w.getRootPane(), JTextArea.class, x -> true).getText());
    }

    /** Waits for the log to hold the text, then returns the log. */
    static String waitForLog(ControlWindow w, String text) {
        return waitFor(() -> {
            String s = find(w.getRootPane(), JTextArea.class, x -> true).getText();
            return s.contains(text) ? s : null;
        });
    }

    /** Selects the .mdb, waits for the log to hold logged, then the shapefile and both fields. */
    static void pick(ControlWindow w, File mdb, String logged, File shp) {
        click(w, "Select MDB file");
        choose(mdb);
        waitForLog(w, logged);
        click(w, "Select Shapefile");
        choose(shp);
        // The field lists are filled after the chooser closes, so the combos are waited for before
        // selecting.
        waitFor(() -> combo(w, "country names").getItemCount() > 0);
        select(combo(w, "country names"), "COUNTRY");
        select(combo(w, "link to Soter"), "SUID");
    }

    /** Picks the input as above, then creates SoTerML and returns the log. */
    static String convert(ControlWindow w, File mdb, File shp) {
        pick(w, mdb, "Auto-detect", shp);
        click(w, "Create SoTerML");
        return waitForLog(w, "... finished");
    }
}
