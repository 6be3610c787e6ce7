import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: the gateway stand-in and KQQMIDlet in headless MicroEmulator, in this JVM, driven
 * by commands and keys on the current screen as the host hands them on.
 */
public class App {
    static Gateway gateway;
    /**
     * Chosen once and reused, because the JAD written on the first launch holds this port for
     * every later restart.
     */
    static int port;

    static {
        // a POST whose connection breaks fails, as on a phone, instead of being sent again
        System.setProperty("sun.net.http.retryPost", "false");
        System.setProperty("http.keepAlive", "false");
    }

    /** A fresh stand-in and an empty record store, and the MIDlet started the way the host starts it. */
    static void start() throws Exception {
        // MIDP refuses to delete an open record store, so the running MIDlet quits first.
        if (running()) {
            KQQMIDlet.instance.quit();
        }
        // The first start has no emulator yet, and so no store to delete.
        if (MIDletBridge.getMicroEmulator() != null) {
            try {
                RecordStore.deleteRecordStore("QQDB");
            } catch (RecordStoreException e) {
                // none yet
            }
        }
        if (gateway != null) {
            gateway.stop();
        }
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        gateway = Gateway.start(port, "stubs/accounts.txt");
        launch();
    }

    static boolean running() {
        return KQQMIDlet.instance != null && MIDletBridge.getCurrentMIDlet() == KQQMIDlet.instance;
    }

    /** Starts the MIDlet again, as a user does from the host, keeping the record store. */
    static void launch() throws Exception {
        // Only the first launch boots the emulator from a JAD. Later ones restart the MIDlet in
        // the same emulator.
        if (KQQMIDlet.instance == null) {
            File jad = File.createTempFile("kqq", ".jad");
            try (FileWriter out = new FileWriter(jad)) {
                out.write("MIDlet-1: KQQ, /logo0.png, KQQMIDlet\nMIDlet-Name: KQQ\nMIDlet-Vendor: KQQ\n"
                        + "MIDlet-Version: 1.2.0\nKQQ-Server-URL: http://127.0.0.1:" + port + "/\n");
            }
            // The system class loader makes KQQMIDlet the same class the tests read statics from.
            // With the memory RMS, the store lives only in this JVM.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--propertiesjad", jad.getPath(), "KQQMIDlet"});
        } else {
            KQQMIDlet old = KQQMIDlet.instance;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            // initMIDlet makes a new instance; this waits until it has replaced the old one.
            await(() -> KQQMIDlet.instance != old);
        }
    }

    /** Starts the program and logs in from the login form. */
    static void login(String uin, String password) throws Exception {
        start();
        loginForm(uin, password);
        // The friend list can appear before the login has finished, so loggingIn is checked as
        // well.
        await(() -> current() == KQQMIDlet.friendListScreen && !KQQMIDlet.instance.loggingIn);
    }

    static void loginForm(String uin, String password) {
        await(() -> current() instanceof Form && current().getTitle().equals(KQQMIDlet.strings.loginTitle));
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(uin);
        if (password != null) {
            ((TextField) form.get(1)).setString(password);
            // setString does not notify the item state listener, so the MIDlet is told by hand.
            KQQMIDlet.instance.itemStateChanged(form.get(1));
        }
        command(KQQMIDlet.instance.commandLogin);
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(KQQMIDlet.instance).getDisplayAccess();
    }

    static Displayable current() {
        return KQQMIDlet.display.getCurrent();
    }

    static void await(BooleanSupplier condition) {
        // Polls every 50 ms for up to 40 seconds. The failure names the screen and the friend rows
        // for diagnosis.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the screen is " + describe(current()) + " rows " + rows());
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T await(Class<T> type) {
        await(() -> type.isInstance(current()));
        return (T) current();
    }

    /** Waits for a screen of that type whose text holds the given text. */
    static <T extends Displayable> T await(Class<T> type, String text) {
        await(() -> type.isInstance(current()) && describe(current()).contains(text));
        return type.cast(current());
    }

    static String describe(Displayable d) {
        // The class, title and content in one string; the await and select matches search it.
        StringBuilder text = new StringBuilder(d == null ? "none" : d.getClass().getSimpleName());
        text.append(" ").append(d == null ? "" : d.getTitle()).append(": ");
        if (d instanceof Alert) {
            text.append(((Alert) d).getString());
        } else if (d instanceof TextBox) {
            text.append(((TextBox) d).getString());
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                text.append(((List) d).getString(i)).append("|");
            }
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                if (((Form) d).get(i) instanceof StringItem) {
                    text.append(((StringItem) ((Form) d).get(i)).getText());
                }
            }
        }
        return text.toString();
    }

    /** Waits until the screen changes asked for so far have been made. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the serial events queued before it, so reaching countDown means
        // those have been handled.
        KQQMIDlet.display.callSerially(done::countDown);
        done.await();
    }

    static void command(Command command) {
        access().commandAction(command, current());
    }

    /** Presses the command with that label on the current screen. */
    static void press(String label) throws Exception {
        Displayable screen = current();
        for (Command command : commands(screen)) {
            if (command.getLabel().equals(label)) {
                // Sent to the screen read at the start, even if the current screen has changed
                // since.
                access().commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + describe(screen));
    }

    @SuppressWarnings("unchecked")
    static Vector<Command> commands(Displayable screen) throws Exception {
        // getCommands is not public API, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<Command>) commands.invoke(screen);
    }

    static void mainMenu() {
        await(() -> current() == KQQMIDlet.friendListScreen);
        command(KQQMIDlet.friendListScreen.selectCommand);
        await(() -> current() instanceof List && current().getTitle().equals(KQQMIDlet.strings.mainMenu));
    }

    /** Opens the user menu of a number on the friend list. */
    static void userMenu(long uin) {
        await(() -> current() == KQQMIDlet.friendListScreen);
        cursorTo(uin);
        command(KQQMIDlet.friendListScreen.infoCommand);
        await(() -> current() instanceof List && current().getTitle().equals(KQQMIDlet.strings.currentFriend));
    }

    /** Whether the friend list canvas shows that number. */
    static boolean listed(long uin) {
        for (int slot : KQQMIDlet.friendListScreen.visibleSlots) {
            if (slot >= 0 && KQQMIDlet.storage.getUin(slot) == uin) {
                return true;
            }
        }
        return false;
    }

    /** Chooses a row of the current List. */
    static void select(String label) {
        // The label must be a whole row, bounded by the title's ": " or by "|", so a row that only
        // contains it does not match.
        await(() -> current() instanceof List && (describe(current()).contains(": " + label + "|")
                || describe(current()).contains("|" + label + "|")));
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                // Choosing an IMPLICIT list row arrives as SELECT_COMMAND.
                access().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
    }

    static void key(int keyCode) {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
    }

    static void gameKey(int action) {
        key(((Canvas) current()).getKeyCode(action));
    }

    /** A request to the stand-in from outside the app, e.g. another account's message. */
    static String post(String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Logs another account in to the stand-in, so that it counts as online. */
    static void online(String uin, String password) throws Exception {
        // The password goes as its MD5 hex, flagged by M5=1.
        post("VER=1.2&CMD=Login&SEQ=1&UIN=" + uin + "&PS=" + Md5.md5(password) + "&M5=1&LG=1");
    }

    /** Moves the friend list's cursor onto that number: key 3 to the first row, then DOWN. */
    static void cursorTo(long uin) {
        await(() -> KQQMIDlet.storage.indexOfUin(uin) >= 0);
        // Each DOWN waits for the cursor to move, so a number the cursor never reaches ends in the
        // await timeout, not an endless loop.
        key('3');
        await(() -> KQQMIDlet.friendListScreen.getSelectedIndex() == KQQMIDlet.friendListScreen.friendIndices[0]);
        while (selectedUin() != uin) {
            int before = KQQMIDlet.friendListScreen.getSelectedIndex();
            gameKey(Canvas.DOWN);
            await(() -> KQQMIDlet.friendListScreen.getSelectedIndex() != before);
        }
    }

    static long selectedUin() {
        return KQQMIDlet.storage.getUin(KQQMIDlet.friendListScreen.getSelectedIndex());
    }

    /** What a canvas draws: its texts, and its images in the order drawn. */
    static class Screen extends Graphics {
        /**
         * Starts with "|" so every drawn string is bounded by "|" on both sides, and
         * contains("|x|") matches whole strings only.
         */
        String text = "|";
        java.util.List<Image> images = new ArrayList<>();

        public void drawString(String string, int x, int y, int anchor) {
            text += string + "|";
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            // A null image fails the test at the draw.
            images.add(Objects.requireNonNull(image));
        }
    }

    static Screen paint() {
        Screen screen = new Screen();
        KQQMIDlet.friendListScreen.paint(screen);
        return screen;
    }

    /** The names on the friend list canvas, top to bottom. */
    static String rows() {
        StringBuilder rows = new StringBuilder();
        for (int slot : KQQMIDlet.friendListScreen.visibleSlots) {
            // Negative slots are empty rows.
            if (slot >= 0) {
                rows.append(KQQMIDlet.storage.getRemark(slot)).append("|");
            }
        }
        return rows.toString();
    }
}
