/*
 * Covers the client's session from start to exit. This includes the splash and help pages, checks
 * and failures at login, cancelling a login, exit and relaunch with saved records, a lost
 * connection, pause and resume, locale choice, and the record-store round trips. Tests drive the
 * MIDlet through the App helper and the gateway it runs. Several tests hold the monitor of
 * App.gateway to keep a request open: the gateway answers each request inside synchronized(this),
 * so while the test holds that monitor, no reply can be sent. Relaunching with App.launch after
 * quit checks what was persisted.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SessionTest {

    /** The splash, then the login form. */
    @Test
    public void startShowsSplashThenLoginForm() throws Exception {
        // Starts without logging in, so no settings are saved yet and the number field is empty.
        App.start();
        App.await(SplashScreen.class);
        Form form = App.await(Form.class);
        assertEquals(KQQMIDlet.strings.loginTitle, form.getTitle());
        assertEquals("", ((TextField) form.get(0)).getString());
    }

    /** QQ info, charges, key help and version pages, next and previous, back to the form. */
    @Test
    public void helpPagesFromLoginForm() throws Exception {
        App.start();
        Form login = App.await(Form.class);
        KQQMIDlet app = KQQMIDlet.instance;
        LocaleStrings s = KQQMIDlet.strings;
        // Steps forward through the four pages, then back through them in reverse, ending on the
        // login form.
        App.command(app.commandHelp);
        App.await(Form.class, s.welcomeMessage);
        App.command(app.commandInfoNext);
        App.await(Form.class, s.chargeText);
        App.command(app.commandChargeNext);
        App.await(Form.class, s.keyHelpText);
        App.command(app.commandKeyHelpNext);
        App.await(Form.class, s.aboutText);
        App.command(app.commandVersionPrev);
        App.await(Form.class, s.keyHelpText);
        App.command(app.commandKeyHelpPrev);
        App.await(Form.class, s.chargeText);
        App.command(app.commandChargePrev);
        App.await(Form.class, s.welcomeMessage);
        App.command(app.commandBack);
        App.await(() -> App.current() == login);
    }

    /** A good login reaches the friend list; the number and password are filled in next time. */
    @Test
    public void loginReachesFriendListAndIsRemembered() throws Exception {
        App.login("10001", "pass1");
        // Login also fetches List; the gateway's data gives 10001 three friends.
        assertEquals(3, KQQMIDlet.storage.getFriendCount());
        // the hash that the login sends covers every byte of a password that is not ASCII
        assertEquals(Gateway.md5("密码"), Md5.md5("密码"));
        KQQMIDlet.instance.quit();
        App.launch();
        Form form = App.await(Form.class);
        assertEquals("10001", ((TextField) form.get(0)).getString());
        // The remembered password is shown masked as six asterisks.
        assertEquals("******", ((TextField) form.get(1)).getString());
        App.command(KQQMIDlet.instance.commandLogin);
        // Also waits for loggingIn to clear, so the login has finished and the screen has not
        // merely switched.
        App.await(() -> App.current() == KQQMIDlet.friendListScreen && !KQQMIDlet.instance.loggingIn);
    }

    /** The number check alerts before anything is sent. */
    @Test
    public void loginRejectsInvalidNumbers() throws Exception {
        App.start();
        LocaleStrings s = KQQMIDlet.strings;
        // Each of these numbers is rejected on the form itself. loggingIn stays false, so no
        // request goes out.
        for (String number : new String[] {"1234", "10000", ""}) {
            App.loginForm(number, "x");
            App.await(Alert.class, s.invalidQQNumber);
            App.await(Form.class, "");
            assertFalse(KQQMIDlet.instance.loggingIn);
        }
    }

    /** An unknown number, a refused password and an unreachable gateway each alert. */
    @Test
    public void loginFailuresAlert() throws Exception {
        App.start();
        LocaleStrings s = KQQMIDlet.strings;
        App.loginForm("99999", "x");
        // For an unknown UIN the gateway answers Login with RES=5, which the client reports with
        // the same invalid-number alert.
        App.await(Alert.class, s.invalidQQNumber);
        App.await(Form.class, "");
        App.loginForm("10001", "wrong");
        // The gateway answers a bad password with RS=1 and puts the message text in RA; the alert
        // shows that text as it came.
        App.await(Alert.class, "密码错误");
        App.await(Form.class, "");
        synchronized (App.gateway) {
            // the connection breaks while the request waits for its reply
            App.loginForm("10001", "pass1");
            App.await(Form.class, s.loggingInMessage);
            // The gateway is stopped on another thread while this one, still holding the monitor,
            // waits for the network-failure alert.
            new Thread(App.gateway::stop).start();
            App.await(Alert.class, s.networkFailed);
        }
    }

    /** Back on the progress screen cancels; the reply that comes later is dropped. */
    @Test
    public void backCancelsLogin() throws Exception {
        App.start();
        Form login = App.await(Form.class);
        synchronized (App.gateway) {
            App.loginForm("10001", "pass1");
            App.await(Form.class, KQQMIDlet.strings.loggingInMessage);
            // Back is pressed while the reply is held. After the monitor is released, the gateway
            // answers; the sleep gives that reply time to arrive and be dropped.
            App.command(KQQMIDlet.instance.commandBack);
        }
        Thread.sleep(1500);
        assertSame(login, App.current());
        // The dropped reply loads no friends.
        assertEquals(0, KQQMIDlet.storage.getFriendCount());
    }

    /**
     * Exit asks first; ok sends Logout and ends the program; the friends' names and the
     * history come back at the next login of the account.
     */
    @Test
    public void exitSavesNamesAndHistory() throws Exception {
        App.start();
        // Logs 10002 in at the gateway so that 10001's Query_Stat lists it with its nickname.
        App.online("10002", "pass2");
        App.loginForm("10001", "pass1");
        // Waits until the nickname from Query_Stat has been stored as 10002's remark.
        App.await(() -> KQQMIDlet.storage.getRemark(KQQMIDlet.storage.indexOfUin(10002)).equals("小红"));
        App.cursorTo(10002);
        App.gameKey(javax.microedition.lcdui.Canvas.FIRE);
        App.await(TextBox.class).setString("see you");
        App.command(KQQMIDlet.messageEditor.okCommand);
        // 10002 logs out before the exit, so it is offline when 10001 logs in again.
        App.post("VER=1.2&CMD=Logout&SEQ=2&UIN=10002");

        App.mainMenu();
        App.select(KQQMIDlet.strings.exit);
        App.await(Form.class, KQQMIDlet.strings.exitConfirm);
        // Back on the confirmation cancels the exit and returns to the list.
        App.command(KQQMIDlet.friendListScreen.backCommand);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen);
        App.command(KQQMIDlet.friendListScreen.selectCommand);
        App.select(KQQMIDlet.strings.exit);
        App.await(Form.class, KQQMIDlet.strings.exitConfirm);
        App.command(KQQMIDlet.friendListScreen.logoutCommand);
        App.await(() -> !App.running());
        // Logout sets 10001's gateway status to 20, which Query_Stat leaves out, so 10002 no
        // longer sees it.
        assertFalse(App.post("VER=1.2&CMD=Query_Stat&SEQ=3&UIN=10002").contains("10001"));

        App.launch();
        App.await(Form.class);
        App.command(KQQMIDlet.instance.commandLogin);
        App.await(() -> !KQQMIDlet.mainForm.firstLoad);
        int index = KQQMIDlet.storage.indexOfUin(10002);
        // The name saved at exit is kept even though 10002 is now offline, and its status is
        // expected to be 1.
        assertEquals("小红", KQQMIDlet.storage.getRemark(index));
        assertEquals(1, KQQMIDlet.storage.getStatus(index));
        KQQMIDlet.chatLogs.openEntryById(10002);
        App.await(Form.class, "10001:see you");
    }

    /** An account with no friends, on an empty record store, gets its history back too. */
    @Test
    public void exitKeepsHistoryWithNoFriends() throws Exception {
        App.login("10006", "pass6");
        App.post("VER=1.2&CMD=CLTMSG&SEQ=1&UIN=10002&UN=10006&MG=first%20hello");
        App.await(() -> KQQMIDlet.inbox.getPendingCount() == 1);
        // The sender is not a friend, so it appears only in the list that key 2 shows.
        App.key('2');
        App.await(() -> App.selectedUin() == 10002);
        App.gameKey(javax.microedition.lcdui.Canvas.FIRE);
        App.await(Form.class, ":first hello");
        App.command(KQQMIDlet.inbox.backCommand);
        App.mainMenu();
        App.select(KQQMIDlet.strings.exit);
        App.await(Form.class, KQQMIDlet.strings.exitConfirm);
        App.command(KQQMIDlet.friendListScreen.logoutCommand);
        App.await(() -> !App.running());

        App.launch();
        App.await(Form.class);
        App.command(KQQMIDlet.instance.commandLogin);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen && !KQQMIDlet.instance.loggingIn);
        // History from the earlier session is restored even though this account's record store
        // held no friends.
        KQQMIDlet.chatLogs.openEntryById(10002);
        App.await(Form.class, ":first hello");
    }

    /** No reply for 5 minutes shows "connection lost"; logging in again returns to the list. */
    @Test
    public void lostConnectionAndLoginAgain() throws Exception {
        App.login("10001", "pass1");
        App.await(() -> !KQQMIDlet.mainForm.firstLoad);
        App.gateway.stop();
        // 601 ticks of the connection manager, driven by hand, reach the lost-connection screen
        // without waiting in real time.
        for (int tick = 0; tick <= 600; tick++) {
            KQQMIDlet.connectionManager.tick();
        }
        App.await(Form.class, KQQMIDlet.strings.networkPoorMessage);
        // A new gateway on the same port starts from the data file again, with its earlier state
        // gone.
        App.gateway = Gateway.start(App.port, "stubs/accounts.txt");
        App.command(KQQMIDlet.instance.commandRetry);
        App.loginForm("10001", null);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen);
        // The progress ticks after the new login must neither bring back a progress screen nor
        // leave loggingIn set.
        for (int tick = 0; tick <= 250; tick++) {
            KQQMIDlet.instance.tickProgress();
        }
        assertSame(KQQMIDlet.friendListScreen, App.current());
        assertFalse(KQQMIDlet.instance.loggingIn);
    }

    /** On resume the screen that was showing comes back. */
    @Test
    public void pauseAndResume() throws Exception {
        App.login("10001", "pass1");
        App.command(KQQMIDlet.friendListScreen.selectCommand);
        List menu = App.await(List.class);
        MIDletBridge.getMIDletAccess(KQQMIDlet.instance).pauseApp();
        // Another screen is made current while paused; resuming must restore the menu that was
        // showing at the pause, not the screen set meanwhile.
        KQQMIDlet.display.setCurrent(KQQMIDlet.friendListScreen);
        MIDletBridge.getMIDletAccess(KQQMIDlet.instance).startApp();
        App.await(() -> App.current() == menu);
    }

    /** Paused during a login after an earlier pause, the login's screen comes back. */
    @Test
    public void resumeDuringLoginKeepsLoginScreen() throws Exception {
        App.start();
        Form form = App.await(Form.class, KQQMIDlet.strings.loginTitle);
        MIDletBridge.getMIDletAccess(KQQMIDlet.instance).pauseApp();
        MIDletBridge.getMIDletAccess(KQQMIDlet.instance).startApp();
        App.loginForm("10001", "pass1");
        MIDletBridge.getMIDletAccess(KQQMIDlet.instance).pauseApp();
        MIDletBridge.getMIDletAccess(KQQMIDlet.instance).startApp();
        // The second pause falls during the login, so the screen to restore belongs to the login
        // and the form must not return.
        App.settle();
        assertNotSame(form, App.current());
        App.await(() -> App.current() == KQQMIDlet.friendListScreen && !KQQMIDlet.instance.loggingIn);
    }

    /** A zh-TW phone gets the Traditional Chinese screens. */
    @Test
    public void traditionalChineseUnderZhTw() throws Exception {
        // The locale is read at start. The finally block clears it so that later tests get the
        // default strings.
        System.setProperty("microedition.locale", "zh-TW");
        try {
            App.start();
            assertEquals("登錄", App.await(Form.class).getTitle());
            App.loginForm("10001", "pass1");
            App.await(() -> App.current() == KQQMIDlet.friendListScreen);
            App.command(KQQMIDlet.friendListScreen.selectCommand);
            assertEquals("主功能表", App.await(List.class).getTitle());
        } finally {
            System.clearProperty("microedition.locale");
        }
    }

    /** Settings record 1: defaults when empty, and what was saved comes back. */
    @Test
    public void settingsRecordRoundTrip() throws Exception {
        App.start();
        StoreUtil.loadSettings();
        // With the settings record empty, the user id defaults to "0" and sound is on.
        assertEquals("0", StoreUtil.getUserId());
        assertTrue(StoreUtil.isSoundEnabled());
        StoreUtil.setCredentials("10001", "pass1");
        StoreUtil.saveConfig(null, "0", null, "0");
        // Saving new credentials after saveConfig keeps the auto-fetch and sound values that
        // saveConfig wrote.
        StoreUtil.setCredentials("10004", "pass4");
        StoreUtil.loadSettings();
        assertEquals("10004", StoreUtil.getUserId());
        assertEquals("pass4", StoreUtil.getPassword());
        assertEquals("0", StoreUtil.getAutoFetch());
        assertFalse(StoreUtil.isSoundEnabled());
    }

    /** Records 2 and 3 come back for the account that wrote them and for no other. */
    @Test
    public void friendAndHistoryRecordsBelongToTheirAccount() throws Exception {
        App.login("10001", "pass1");
        App.await(() -> !KQQMIDlet.mainForm.firstLoad);
        FriendRecord storage = KQQMIDlet.storage;
        // Writes a remark and face for 10003 and a history entry under account 10001.
        storage.disable();
        storage.removeRecord("10003");
        storage.addRecord("10003");
        storage.setInfo("10003", false, "Alice", "33");
        storage.save();
        Vector entries = new Vector();
        entries.addElement("10003");
        entries.addElement("hello");
        StoreUtil.saveHistory(entries);

        // Removing and re-adding 10003 clears its in-memory info, so the values checked next can
        // only come from the record.
        storage.removeRecord("10003");
        storage.addRecord("10003");
        StoreUtil.loadFriendList();
        assertEquals("Alice", storage.getRemark(storage.indexOfUin(10003)));
        assertEquals(33, storage.getFace(storage.indexOfUin(10003)));
        MessageHistory history = new MessageHistory();
        StoreUtil.loadHistory(history);
        history.openEntryById(10003);
        App.await(Form.class, "hello");

        // Switching the session to 10004 makes the same records belong to another account. The
        // empty handler ignores the reply.
        KQQMIDlet.connectionManager.login("10004", "pass4", new HttpResponseHandler() {
            public void handleHttpResponse(String request, String response) {
            }

            public void handleHttpError(String request, String response) {
            }
        });
        storage.removeRecord("10003");
        storage.addRecord("10003");
        StoreUtil.loadFriendList();
        // For the other account the saved remark is not applied, so the remark shown is the number
        // itself, and the history is empty.
        assertEquals("10003", storage.getRemark(storage.indexOfUin(10003)));
        MessageHistory other = new MessageHistory();
        StoreUtil.loadHistory(other);
        other.openEntryById(10003);
        App.await(Form.class, KQQMIDlet.strings.emptyHistory);
    }
}
