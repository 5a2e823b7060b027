/*
 * Drives a MIDlet headlessly through the emulator and checks the form it shows, which has a title,
 * a fixed total-memory line, a free-memory line and three commands. Each test launches the MIDlet
 * again in start, keeps the first form and its first line, then presses a command by label or
 * calls a lifecycle method. It then polls until the form or the current MIDlet reaches the
 * expected state. Exit and destroy are confirmed by the launcher becoming current.
 */
package Clearer;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

public class MainTest {

    private MIDletAccess midlet;
    private DisplayAccess display;
    private Form frm;
    private String total;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"Clearer.Main"});
        midlet = MIDletBridge.getMIDletAccess();
        display = midlet.getDisplayAccess();
        assertTrue(poll(() -> display.getCurrent() != null));
        frm = (Form) display.getCurrent();
        // Taken at launch; shows() later requires this line unchanged, so a refresh may replace
        // only the second item.
        total = line(0);
    }

    // The MIDlet works on the emulator's threads: wait a bounded time for what it shows
    private static boolean poll(BooleanSupplier done) throws InterruptedException {
        // 200 tries of 25 ms give up after about five seconds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        return done.getAsBoolean();
    }

    private String line(int i) {
        return ((StringItem) frm.get(i)).getText();
    }

    private boolean shows(String end) {
        // The end argument separates launch from later states: "Bo`sh xotira: 512\n" matches with
        // end "\n" but not with "".
        return display.getCurrent() == frm && frm.size() == 2
                && line(1).matches("Bo`sh xotira: \\d+" + end) && line(0).equals(total);
    }

    private void press(String label) {
        // Every command with a matching label is fired; an unknown label fires nothing, so the
        // following poll fails.
        for (Object o : display.getCurrentUI().getCommandsUI()) {
            if (((CommandUI) o).getCommand().getLabel().equals(label)) {
                display.commandAction(((CommandUI) o).getCommand(), frm);
            }
        }
    }

    @Test
    public void startShowsMemoryAndCommands() {
        assertEquals("operativ-monitor", frm.getTitle());
        assertTrue(total.matches("Umumiy xotira hajmi: \\d+\n") && shows(""));
        assertEquals(3, display.getCurrentUI().getCommandsUI().size());
    }

    @Test
    public void refreshReplacesFreeLine() throws Exception {
        press("Yangilash");
        assertTrue(poll(() -> shows("\n")));
    }

    @Test
    public void clearCollectsThenRefreshes() throws Exception {
        press("Tozalash");
        assertTrue(poll(() -> shows("\n")));
    }

    @Test
    public void pauseThenStartRefreshes() throws Exception {
        midlet.pauseApp();
        midlet.startApp();
        assertTrue(poll(() -> shows("\n")));
    }

    @Test
    public void exitEnds() throws Exception {
        press("Chiqish");
        assertTrue(poll(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher));
    }

    @Test
    public void destroyEnds() throws Exception {
        midlet.destroyApp(true);
        assertTrue(poll(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher));
    }
}
