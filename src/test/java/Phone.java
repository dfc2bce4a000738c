import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts the MIDlet in MicroEmulator with no window and uses it as a person would.
public class Phone {

  public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, RIGHT = -4;

  private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  static {
    PrintStream console = System.out;
    // Keeps what is printed in the buffer and still echoes it to the console, for printed() to
    // check.
    System.setOut(new PrintStream(printed, true) {
      public void write(byte[] b, int off, int len) { super.write(b, off, len); console.write(b, off, len); }
    });
  }

  final Penalty midlet;

  // Starts the MIDlet with a record store in memory, or with "--rms", "file" the one on disk.
  Phone(String... args) {
    // The buffer is static, so output from earlier tests is dropped.
    printed.reset();
    String[] all = new String[args.length + 2];
    all[0] = "--usesystemclassloader";
    System.arraycopy(args, 0, all, 1, args.length);
    // The MIDlet class name goes last, after the caller's options.
    all[all.length - 1] = "Penalty";
    Headless.main(all);
    midlet = (Penalty) MIDletBridge.getCurrentMIDlet();
    waitFor("a screen", () -> current() != null);
  }

  // Deletes the record stores that "--rms", "file" keeps on disk
  static void clearDisk() throws Exception {
    File home = new File(System.getProperty("user.home"), ".microemulator");
    if (home.exists()) {
      // Deepest paths come first, so each directory is empty when it is deleted.
      Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }

  // The top score record: goals, attempts and percent, 16 bits each
  static byte[] savedBest() throws Exception {
    RecordStore store = RecordStore.openRecordStore("ByteStorage", false);
    // Record ids start at 1, so this is the first record added.
    byte[] best = store.getRecord(1);
    store.closeRecordStore();
    return best;
  }

  static void saveBest(byte[] best) throws Exception {
    RecordStore store = RecordStore.openRecordStore("ByteStorage", true);
    // This adds rather than sets, so savedBest reads back this record only when the store was
    // empty.
    store.addRecord(best, 0, best.length);
    store.closeRecordStore();
  }

  Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  // Lines printed since the last call: the stand-ins' tones, lights and vibration
  String printed() {
    String s = printed.toString();
    printed.reset();
    return s;
  }

  void waitFor(String what, BooleanSupplier done) {
    // Fails after 30 seconds instead of hanging; the check runs every 20 ms.
    long end = System.currentTimeMillis() + 30000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  void waitForState(int state) {
    waitFor("state " + state, () -> midlet.state == state);
  }

  // Waits out the splash screens, or a return, for the main menu
  List menu() {
    waitFor("the main menu", () -> midlet.screenId == 3 && current() != null
        && "Main menu".equals(current().getTitle()));
    return (List) current();
  }

  // Picks an item of the current list, as the select key does
  void select(int index) {
    List list = (List) current();
    list.setSelectedIndex(index, true);
    // Calls the MIDlet's handler directly, as the select key would.
    midlet.commandAction(List.SELECT_COMMAND, list);
  }

  // Presses the command with this label on the current screen
  void command(String label) throws Exception {
    Displayable d = current();
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    for (Object c : (Vector<?>) getCommands.invoke(d)) {
      if (((Command) c).getLabel().equals(label)) {
        midlet.commandAction((Command) c, d);
        return;
      }
    }
    throw new AssertionError("no command " + label);
  }

  // From the menu to the team choice of a single game, its shots and saves drawn with seed 2
  void singleGame() {
    menu();
    // Set before the select, so the game draws from this seed.
    midlet.random = new Random(2);
    select(0);
    waitForState(1);
  }

  // Presses and releases a key on the game canvas once the game loop has taken the key before
  void key(int keyCode) {
    // A keyCode of 0 means the loop took the last key; pressing earlier would overwrite it.
    waitFor("the game screen", () -> current() instanceof GameCanvas && midlet.keyCode == 0);
    GameCanvas canvas = (GameCanvas) current();
    canvas.keyPressed(keyCode);
    waitFor("the game to take the key", () -> midlet.keyCode == 0);
    canvas.keyReleased(keyCode);
  }

  // A value of the game that its screens draw
  int value(String name) throws Exception {
    Field f = Penalty.class.getDeclaredField(name);
    f.setAccessible(true);
    // Booleans read as 1 or 0, so every value compares as an int.
    return f.getType() == boolean.class ? (f.getBoolean(midlet) ? 1 : 0) : f.getInt(midlet);
  }

  // Ends a game left running, so its loop does not go on beside the next test's
  void close() {
    midlet.started = false;
  }
}
