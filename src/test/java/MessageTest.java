/*
 * Drives the client's messaging, system-message, history, status and settings screens end to end
 * through the App helper, and posts requests to the local gateway to play the other accounts. Most
 * tests begin with login(), which signs in as 10001 and caches the loaded locale strings in s, so
 * assertions compare against whatever language is running. message() queues an incoming CLTMSG for
 * 10001 from another number. Tests also reach into KQQMIDlet's static objects (inbox, chatLogs,
 * storage, friendListScreen) to arrange or inspect state. The last three tests call FriendList,
 * MessageHistory and StoreUtil directly without the menus.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class MessageTest {
    /**
     * Set only by login(), so a test that reads s must call login() first; otherwise it is null.
     */
    LocaleStrings s;

    void login() throws Exception {
        App.login("10001", "pass1");
        s = KQQMIDlet.strings;
    }

    static void message(String from, String text) throws Exception {
        // Posted as the sender with UN=10001, so the gateway appends the text to 10001's waiting
        // list. The text goes through the client's own urlEncode, so commas, spaces, & and =
        // cannot break the gateway's split of the body into pairs.
        App.post("VER=1.2&CMD=CLTMSG&SEQ=1&UIN=" + from + "&UN=10001&MG=" + StoreUtil.urlEncode(text));
    }

    /** FIRE on a friend opens the editor; an empty text alerts; the bar says sent; into the history. */
    @Test
    public void sendMessage() throws Exception {
        login();
        App.cursorTo(10002);
        App.gameKey(Canvas.FIRE);
        TextBox editor = App.await(TextBox.class);
        // An empty editor must not send: an alert appears, and the next wait checks that the same
        // editor object comes back rather than a fresh one.
        App.press(s.send);
        App.await(Alert.class, s.emptyMessageError);
        App.await(() -> App.current() == editor);
        editor.setString("hello, 小红");
        App.press(s.send);
        App.await(() -> App.paint().text.contains(s.sendSuccess));
        // Polls 10002's waiting messages as 10002 would. The comma and space arrive escaped as %2c
        // and %20, the Chinese characters pass through unchanged, and MT=0 is the type the gateway
        // gives every CLTMSG.
        assertTrue(App.post("VER=1.2&CMD=GetMsgEx&SEQ=5&UIN=10002").contains("UN=10001&MT=0&MG=hello%2c%20小红"));
        // The sent text is also logged, with the sender written as the own number, 10001.
        KQQMIDlet.chatLogs.openEntryById(10002);
        App.await(Form.class, "10001:hello, 小红");
    }

    /** From the user menu; a send the gateway refuses says failed. */
    @Test
    public void sendFromUserMenuAndFailure() throws Exception {
        login();
        // 30001 has no gateway account, so it is put into the local friend record by hand and the
        // list is reloaded to give the user menu a row to open on.
        KQQMIDlet.storage.disable();
        KQQMIDlet.storage.addRecord("30001");
        KQQMIDlet.friendListScreen.reloadList();
        App.userMenu(30001);
        App.select(s.sendMessageCommand);
        App.await(TextBox.class).setString("anyone there?");
        App.press(s.send);
        // The gateway answers RES=1 when UN names no account, which the client must report as a
        // failed send.
        App.await(() -> App.paint().text.contains(s.sendFailed));
    }

    /** A fetched message blinks its sender's row and shows the bar icon; FIRE reads, reply answers. */
    @Test
    public void receiveAndRead() throws Exception {
        login();
        message("10002", "are you there?");
        // Waits until the fetch has placed an entry for 10002 in the inbox.
        App.await(() -> KQQMIDlet.inbox.indexOfUin(10002) >= 0);
        IconBank icons = KQQMIDlet.friendListScreen.imageCache;
        // While a message waits, the first image painted must be the system icon at index 1.
        App.await(() -> App.paint().images.get(0) == icons.systemIcons[1]);
        // Keys 3 then 2 are expected to move the cursor onto 10002's row, which the next wait
        // confirms.
        App.key('3');
        App.key('2');
        App.await(() -> App.selectedUin() == 10002);
        App.gameKey(Canvas.FIRE);
        // The reader shows the stored name of the sender, a colon, then the text.
        App.await(Form.class, KQQMIDlet.storage.getNameByUin(10002) + ":are you there?");
        // Reading the message removes its entry from the inbox.
        assertEquals(-1, KQQMIDlet.inbox.indexOfUin(10002));
        App.press(s.reply);
        App.await(TextBox.class).setString("yes");
        App.press(s.send);
        App.await(() -> App.paint().text.contains(s.sendSuccess));
        // The reply goes back to 10002 in the same form as a fresh message.
        assertTrue(App.post("VER=1.2&CMD=GetMsgEx&SEQ=5&UIN=10002").contains("UN=10001&MT=0&MG=yes"));
        KQQMIDlet.chatLogs.openEntryById(10002);
        App.await(Form.class, "10001:yes");
    }

    /** An unknown sender shows among strangers; a blacklisted sender's messages are dropped. */
    @Test
    public void strangersAndBlacklistedSenders() throws Exception {
        login();
        // 10004 is blacklisted before its message arrives, so only 10005's message is counted and
        // the pending count settles at exactly 1.
        KQQMIDlet.blacklist.addNumber("10004", "");
        message("10004", "blocked");
        message("10005", "hi from a stranger");
        App.await(() -> KQQMIDlet.inbox.getPendingCount() == 1);
        assertEquals(-1, KQQMIDlet.inbox.indexOfUin(10004));
        // A sender not in the friend record is expected to be stored at index 300 or above.
        assertTrue(KQQMIDlet.storage.indexOfUin(10005) >= 300);
        App.key('2');
        // Key 2 is expected to switch to list type 2 with the stranger selected.
        App.await(() -> KQQMIDlet.friendListScreen.listType == 2 && App.selectedUin() == 10005);
        App.gameKey(Canvas.FIRE);
        App.await(Form.class, ":hi from a stranger");
    }

    /** Added you, asks consent (profile, add, refuse with a reason, agree), consented, refused. */
    @Test
    public void systemMessages() throws Exception {
        login();
        // These five posts play other accounts. 10005 adds 10001, 10006 answers twice with CD=2,
        // 10002 answers with CD=0 and 10003 with CD=1. The gateway maps the CD values to types 2,
        // 3 and 4, and AddToList queues type 1 when the target's rule is 0. That gives the five
        // pending entries awaited below.
        App.post("VER=1.2&CMD=AddToList&SEQ=1&UIN=10005&UN=10001");
        App.post("VER=1.2&CMD=Ack_AddToList&SEQ=1&UIN=10006&UN=10001&CD=2&RS=let%20me%20in");
        App.post("VER=1.2&CMD=Ack_AddToList&SEQ=1&UIN=10006&UN=10001&CD=2&RS=please");
        App.post("VER=1.2&CMD=Ack_AddToList&SEQ=1&UIN=10002&UN=10001&CD=0&RS=");
        App.post("VER=1.2&CMD=Ack_AddToList&SEQ=1&UIN=10003&UN=10001&CD=1&RS=no%20thanks");
        // Key 5 is the manual fetch, the same key trafficControl uses.
        App.key('5');
        App.await(() -> KQQMIDlet.inbox.getPendingCount() == 5);

        // With entries pending, key 5 opens the oldest one, so the forms follow the order of the
        // posts.
        App.key('5');
        App.await(Form.class, "10005" + s.friendRequestText);
        App.press(s.addAsFriend);
        App.await(Form.class, s.addFriendSuccess);
        App.press(s.back);
        // Back from the add result returns to the same request, not to the list.
        App.await(Form.class, "10005" + s.friendRequestText);
        App.press(s.back);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen);

        App.key('5');
        // The reason sent in RS is decoded and shown after the request text.
        App.await(Form.class, "10006" + s.authRequestText + "let me in");
        App.press(s.viewProfile);
        App.await(Form.class, s.nicknameLabel + "小芳");
        App.press(s.back);
        App.await(Form.class, "10006" + s.authRequestText);
        // Refusing asks for a reason in a text box; after ok the request form returns.
        App.press(s.refuse);
        App.await(TextBox.class).setString("sorry");
        App.press(s.ok);
        App.await(Form.class, "10006" + s.authRequestText);
        App.press(s.back);
        App.key('5');
        App.await(Form.class, "10006" + s.authRequestText + "please");
        App.press(s.agree);
        App.press(s.back);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen);
        // Agreeing sends CD=0, and the gateway adds 10001 to 10006's friends. The wait polls
        // because the request is sent in the background.
        App.await(() -> App.post("VER=1.2&CMD=List&SEQ=5&UIN=10006").contains("10001"));
        // The refusal went out with CD=1, which the gateway queues as type 4 with the reason
        // "sorry". The agreement went out with CD=0, type 3, with empty text. Both are sent by
        // 10001, in that order.
        assertTrue(App.post("VER=1.2&CMD=GetMsgEx&SEQ=5&UIN=10006")
                .contains("UN=10001,10001&MT=4,3&MG=sorry,"));

        App.key('5');
        App.await(Form.class, "10002" + s.authAccepted);
        App.press(s.back);
        App.key('5');
        // A rejection form puts the reason on its own line.
        App.await(Form.class, "10003" + s.authRejected + "\nno thanks");
    }

    /** The newest message first, the next page for older ones; an empty history says so. */
    @Test
    public void chatHistory() throws Exception {
        login();
        // Two entries for 10002 and one for 10003. The history for 10002 must show only its own,
        // newest first.
        KQQMIDlet.chatLogs.log("10002", "first");
        KQQMIDlet.chatLogs.log("10003", "other");
        KQQMIDlet.chatLogs.log("10002", "second");
        App.userMenu(10002);
        App.select(s.chatHistoryCommand);
        App.await(Form.class, "second");
        App.press(s.nextPage);
        Form older = App.await(Form.class, "first");
        App.press(s.back);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen);
        // 10004 has no logged entries, so its history shows the empty-history text.
        App.userMenu(10004);
        App.select(s.chatHistoryCommand);
        App.await(Form.class, s.emptyHistory);
    }

    /** The current status is not offered; Change_Stat is sent; the bar's icon follows. */
    @Test
    public void changeOwnStatus() throws Exception {
        login();
        App.mainMenu();
        App.select(s.changeStatus);
        // Already online, so the choices are only away and invisible, in that order.
        App.await(List.class, s.away + "|" + s.invisible + "|");
        App.select(s.away);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen);
        // As a friend, 10002 sees 10001's new status through Query_Stat. The test expects the away
        // choice to appear there as ST=30.
        App.await(() -> App.post("VER=1.2&CMD=Query_Stat&SEQ=5&UIN=10002").contains("ST=30"));
        // The status bar switches to the system icon at index 2.
        assertSame(KQQMIDlet.friendListScreen.imageCache.systemIcons[2], App.paint().images.get(0));
        App.mainMenu();
        App.select(s.changeStatus);
        // Now away, online is offered in place of away.
        App.await(List.class, s.online + "|" + s.invisible + "|");
    }

    /** Traffic control stops the automatic fetch, the label follows, and it comes back at login. */
    @Test
    public void trafficControl() throws Exception {
        login();
        App.mainMenu();
        App.select(s.advancedFeatures);
        App.select(s.openTrafficControl);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen);
        message("10002", "while it is on");
        // Sixty calls to mainForm.run() drive the periodic work by hand. With traffic control on,
        // none of them may fetch. The one-second sleep gives any fetch that did start time to land
        // before the count is checked.
        for (int tick = 0; tick < 60; tick++) {
            KQQMIDlet.mainForm.run();
        }
        Thread.sleep(1000);
        assertEquals(0, KQQMIDlet.inbox.getPendingCount());
        // The manual fetch still works while traffic control is on.
        App.key('5');
        App.await(() -> KQQMIDlet.inbox.getPendingCount() == 1);

        KQQMIDlet.instance.quit();
        App.launch();
        App.loginForm("10001", null);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen);
        // The setting was saved, so after quitting and logging in again auto-fetch stays off.
        assertFalse(KQQMIDlet.inbox.isAutoFetching());
        App.mainMenu();
        App.select(s.advancedFeatures);
        App.select(s.closeTrafficControl);
        App.mainMenu();
        App.select(s.advancedFeatures);
        // Once traffic control is closed, the menu offers to open it again.
        App.await(List.class, s.openTrafficControl);
    }

    /** Sound off and on; the label follows and the setting is kept. */
    @Test
    public void soundSwitch() throws Exception {
        login();
        App.mainMenu();
        App.select(s.advancedFeatures);
        App.select(s.muteSound);
        App.mainMenu();
        App.select(s.advancedFeatures);
        App.await(List.class, s.unmuteSound);
        // Reloads the saved record so the assert checks what was stored, not only the value in
        // memory.
        StoreUtil.loadSettings();
        assertFalse(StoreUtil.isSoundEnabled());
        App.select(s.unmuteSound);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen);
        StoreUtil.loadSettings();
        assertTrue(StoreUtil.isSoundEnabled());
    }

    /** Clearing the login info says so, and the next login form is empty. */
    @Test
    public void clearLoginInfo() throws Exception {
        login();
        App.mainMenu();
        App.select(s.advancedFeatures);
        App.select(s.clearLoginInfo);
        App.await(() -> App.paint().text.contains(s.loginInfoCleared));
        KQQMIDlet.instance.quit();
        App.launch();
        App.await(() -> App.current() instanceof Form && App.current().getTitle().equals(s.loginTitle));
        Form form = (Form) App.current();
        // Both the number field and the password field are empty after a relaunch.
        assertEquals("", ((TextField) form.get(0)).getString());
        assertEquals("", ((TextField) form.get(1)).getString());
    }

    /** The key help page from the main menu, and back to the menu. */
    @Test
    public void operationHelp() throws Exception {
        login();
        App.mainMenu();
        App.select(s.operationHelpTitle);
        App.await(Form.class, s.keyHelpText);
        App.press(s.back);
        // Back from help returns to the main menu, recognised here by its search-friend item.
        App.await(List.class, s.searchFriend);
    }

    /** GetMsgEx replies: lists that do not match SN and other replies are dropped; texts decoded. */
    @Test
    public void getMsgExReplies() throws Exception {
        login();
        FriendList inbox = KQQMIDlet.inbox;
        String head = "CMD=GetMsgEx&SEQ=1&UIN=10001&RES=0&";
        // This reply and the five after it must all be ignored. One has a single MT for two
        // senders, one a single UN, one a single MG. One claims SN=5 with only one value in each
        // list. One has RES=1, and the last is a List reply. None of them adds an entry.
        inbox.handleHttpResponse(null, head + "SN=2&UN=10002,10003&MT=0&MG=a,b");
        inbox.handleHttpResponse(null, head + "SN=2&UN=10002&MT=0,0&MG=a,b");
        inbox.handleHttpResponse(null, head + "SN=2&UN=10002,10003&MT=0,0&MG=a");
        inbox.handleHttpResponse(null, head + "SN=5&UN=1&MT=0&MG=a");
        inbox.handleHttpResponse(null, head.replace("RES=0", "RES=1") + "SN=1&UN=10002&MT=0&MG=a");
        inbox.handleHttpResponse(null, "CMD=List&SEQ=1&UIN=10001&RES=0&SN=1&UN=10002&MT=0&MG=a");
        assertEquals(0, inbox.getPendingCount());
        // The first text decodes to "one, two". The type-2 entry from 10003 is still counted, so
        // three entries are pending.
        inbox.handleHttpResponse(null, head + "SN=3&UN=10002,10003,10004&MT=0,2,0&MG=one%2c%20two,note,three");
        assertEquals(3, inbox.getPendingCount());
        // Entries are kept in arrival order, so 10003 sits at index 1.
        assertEquals(1, inbox.indexOfUin(10003));
        assertEquals(10004, inbox.getLastSenderUin());
        // Adding 10004 as a number removes its pending entry.
        inbox.onNumberAdded("10004");
        assertEquals(-1, inbox.indexOfUin(10004));
        inbox.showNextMessage(false, 0);
        App.await(Form.class, ":one, two");
        // Showing the first entry removes it, and 10003 moves up to index 0.
        assertEquals(0, inbox.indexOfUin(10003));
    }

    /** The history pages back one message at a time and keeps the newest 100. */
    @Test
    public void historyPagingAndCap() throws Exception {
        login();
        MessageHistory history = new MessageHistory();
        // Odd i comes from 10003 and even i from 10002. The cap of 100 drops <1>, so the oldest
        // entry kept for 10003 is <3>.
        for (int i = 1; i <= 101; i++) {
            history.addEntry(i % 2 == 0 ? "10002" : "10003", "<" + i + ">");
        }
        history.openEntryById(10003);
        // Shows <101>, <99> and so on down to <5>, paging once after each.
        for (int i = 101; i > 3; i -= 2) {
            App.await(Form.class, "<" + i + ">");
            App.press(s.nextPage);
        }
        App.await(Form.class, "<3>");
        // <3> is the last page, so the next-page command is gone.
        assertFalse(App.commands(App.current()).contains(history.nextPageCommand));
    }

    /** urlEncode escapes only its eight characters; urlDecode reverses it; splitCsv fills the array. */
    @Test
    public void urlCodingAndCsv() {
        String text = "a b&c,d%e=f\r\t\n中";
        // Each of the eight characters becomes % and two lowercase hex digits; other characters,
        // such as 中, are left as they are.
        assertEquals("a%20b%26c%2cd%25e%3df%0d%09%0a中", StoreUtil.urlEncode(text));
        assertEquals(text, StoreUtil.urlDecode(StoreUtil.urlEncode(text)));
        // A % followed by characters that are not hex is expected to decode to a single space in
        // place of all three characters.
        assertEquals("a b", StoreUtil.urlDecode("a%zzb"));
        String[] three = new String[3];
        // An empty field between commas is kept as "", and the count of fields is returned.
        assertEquals(3, StoreUtil.splitCsv(three, "a,,b"));
        assertArrayEquals(new String[] {"a", "", "b"}, three);
        String[] two = new String[2];
        // Fields beyond the array's length are dropped, and the return value is the array's
        // length.
        assertEquals(2, StoreUtil.splitCsv(two, "x,y,z"));
        assertArrayEquals(new String[] {"x", "y"}, two);
        assertEquals(-1, StoreUtil.splitCsv(three, null));
        // Null input and a 2560-character input both give -1.
        assertEquals(-1, StoreUtil.splitCsv(three, "x".repeat(2560)));
    }
}
