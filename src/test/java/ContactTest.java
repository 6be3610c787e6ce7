/*
 * Exercises the friend list, contacts, blacklist and search through the running MIDlet and the
 * local gateway via App. Each test begins with App.start or login, which clears the record store
 * and restarts the gateway with the stub accounts. Results are read from the current screen, the
 * friend-list canvas, the inbox and storage, or by posting to the gateway as another account. s is
 * only valid once a MIDlet is running.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ContactTest {
    /**
     * Filled after startup, because KQQMIDlet.strings belongs to the running instance.
     */
    LocaleStrings s;

    void login(String uin, String password) throws Exception {
        App.login(uin, password);
        s = KQQMIDlet.strings;
    }

    /** Online first, then away, then offline; the keys; polling; nicknames filled in. */
    @Test
    public void friendListOrderKeysAndPolling() throws Exception {
        // Starts without logging in, so other accounts can go online first and the friend list
        // sees their states at login.
        App.start();
        App.online("10002", "pass2");
        App.online("10004", "pass4");
        // Puts 10004 in status 30 before 10001 logs in.
        App.post("VER=1.2&CMD=Change_Stat&SEQ=2&UIN=10004&ST=30");
        s = KQQMIDlet.strings;
        App.loginForm("10001", "pass1");
        // Online and away friends come before offline 10003, whose row shows the number until a
        // nickname is filled in.
        App.await(() -> App.rows().equals("小红|老王|10003|"));
        App.Screen screen = App.paint();
        assertTrue(screen.text.contains("|" + s.myFriends + "|"));
        IconBank icons = KQQMIDlet.friendListScreen.imageCache;
        // Compared by identity, so the drawn icons must be the very objects held by IconBank.
        assertSame(icons.getIcon(12, 10), screen.images.get(1));
        assertSame(icons.icons[2], screen.images.get(2));
        assertSame(icons.icons[1], screen.images.get(3));

        // '*' switches to online friends only, which drops offline 10003; a second press shows all
        // again.
        App.key('*');
        App.await(() -> App.rows().equals("小红|老王|") && App.paint().text.contains(s.onlineFriends));
        App.key('*');
        App.await(() -> App.rows().equals("小红|老王|10003|"));
        // RIGHT moves to the empty strangers page, LEFT back to friends.
        App.gameKey(Canvas.RIGHT);
        App.await(() -> App.rows().isEmpty() && App.paint().text.contains(s.strangers));
        App.gameKey(Canvas.LEFT);
        App.await(() -> App.rows().equals("小红|老王|10003|"));
        // '#' shows the own number in the header; pressing again restores it.
        App.key('#');
        App.await(() -> App.paint().text.contains("|10001|"));
        App.key('#');
        App.await(() -> App.paint().text.contains(s.myFriends));

        App.post("VER=1.2&CMD=Change_Stat&SEQ=3&UIN=10004&ST=10");
        // Runs the poll ticks directly instead of waiting for the timer, so the status change
        // arrives promptly.
        for (int tick = 0; tick < 360; tick++) {
            KQQMIDlet.mainForm.run();
        }
        App.await(() -> KQQMIDlet.storage.getStatus(KQQMIDlet.storage.indexOfUin(10004)) == 10);
        // The third row now shows a nickname instead of 10003.
        App.await(() -> App.rows().equals("小红|老王|Alice Wu|"));

        // friends who leave are shown offline: one with a message unread, and when nobody is left online
        App.post("VER=1.2&CMD=CLTMSG&SEQ=4&UIN=10002&UN=10001&MG=bye");
        // The message is sent before the logout, so the inbox holds an unread entry from 10002.
        App.post("VER=1.2&CMD=Logout&SEQ=5&UIN=10002");
        App.post("VER=1.2&CMD=Logout&SEQ=6&UIN=10004");
        KQQMIDlet.inbox.pollMessages();
        // Waits until the message is queued before ticking, so 10002 is offline with a message
        // waiting.
        App.await(() -> KQQMIDlet.inbox.indexOfUin(10002) >= 0);
        for (int tick = 0; tick < 360; tick++) {
            KQQMIDlet.mainForm.run();
        }
        App.await(() -> KQQMIDlet.storage.getStatus(KQQMIDlet.storage.indexOfUin(10002)) == 1
                && KQQMIDlet.storage.getStatus(KQQMIDlet.storage.indexOfUin(10004)) == 1);
    }

    /** 1 and 4 page, 3 and 6 go to the first and last, UP and DOWN step, on a screen of 12 rows. */
    @Test
    public void pagingKeys() throws Exception {
        J2SEDeviceDisplay screen = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle size = screen.getDisplayPaintable();
        // Height 16 + 12 * 18 = 232 gives the 12 rows that rows below assumes; the finally
        // restores the size even if login fails.
        screen.setDisplayPaintable(new Rectangle(size.x, size.y, size.width, 16 + 12 * 18));
        try {
            login("10001", "pass1");
        } finally {
            screen.setDisplayPaintable(size);
        }
        KQQMIDlet.storage.disable();
        String[] numbers = new String[40];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Integer.toString(30001 + i);
        }
        // Three friends plus 40 numbers make 43 entries, so order[42] is the last.
        KQQMIDlet.storage.addRecords(numbers);
        ResourceLoader list = KQQMIDlet.friendListScreen;
        list.reloadList();
        int rows = 12;
        int[] order = list.friendIndices;
        App.key('4');
        // '4' pages down one screen: the selection and the top slot both become order[12].
        App.await(() -> list.getSelectedIndex() == order[rows] && list.visibleSlots[0] == order[rows]);
        App.key('1');
        App.await(() -> list.getSelectedIndex() == order[0] && list.visibleSlots[0] == order[0]);
        App.key('6');
        // '6' selects the last entry and shows it in the bottom slot, rows - 1 = 11.
        App.await(() -> list.getSelectedIndex() == order[42] && list.visibleSlots[rows - 1] == order[42]);
        App.gameKey(Canvas.UP);
        // UP inside the visible page moves the selection without scrolling.
        App.await(() -> list.getSelectedIndex() == order[41] && list.visibleSlots[rows - 1] == order[42]);
        App.key('3');
        App.await(() -> list.getSelectedIndex() == order[0]);
        App.gameKey(Canvas.DOWN);
        // After '3', DOWN selects order[1] while order[0] stays at the top.
        App.await(() -> list.getSelectedIndex() == order[1] && list.visibleSlots[0] == order[0]);
    }

    /** collectIndexes: status 10, then 30, then the rest only with all shown; blocked ones left out. */
    @Test
    public void collectIndexesOrdersAndFilters() throws Exception {
        login("10001", "pass1");
        FriendRecord storage = KQQMIDlet.storage;
        storage.disable();
        storage.addRecords(new String[] {"30001", "30002", "30003"});
        storage.setStatus("10002", "40");
        storage.setStatus("10003", "30");
        storage.setStatus("10004", "10");
        storage.setStatus("30001", "30");
        storage.setStatus("30002", "20");
        storage.setStatus("30003", "10");
        storage.addStranger("30004");
        storage.addStranger("30005");
        KQQMIDlet.blacklist.addNumber("30003", "");
        KQQMIDlet.blacklist.addNumber("30005", "");
        // Large enough for every index the storage hands out.
        int[] indexes = new int[300];
        int count = storage.collectIndexes(indexes, 1, 1);
        // Status 10 first, then 30 in record order (10003 before 30001), then the rest in record
        // order (40 before 20). Blacklisted 30003 is missing.
        assertArrayEquals(new long[] {10004, 10003, 30001, 10002, 30002}, uins(indexes, count));
        count = storage.collectIndexes(indexes, 1, 0);
        // A third argument of 0 keeps only the statuses 10 and 30.
        assertArrayEquals(new long[] {10004, 10003, 30001}, uins(indexes, count));
        count = storage.collectIndexes(indexes, 2, 1);
        // Group 2 returns the strangers, without blacklisted 30005.
        assertArrayEquals(new long[] {30004}, uins(indexes, count));
    }

    /**
     * Maps storage slots to numbers so results can be compared as plain arrays.
     */
    static long[] uins(int[] indexes, int count) {
        long[] uins = new long[count];
        for (int i = 0; i < count; i++) {
            uins[i] = KQQMIDlet.storage.getUin(indexes[i]);
        }
        return uins;
    }

    /** The profile from the user menu, and back. */
    @Test
    public void viewProfile() throws Exception {
        login("10001", "pass1");
        App.userMenu(10003);
        App.select(s.userProfileCommand);
        // The profile form's StringItems together read as label and value lines in this order.
        App.await(Form.class, s.nicknameLabel + "Alice Wu\n" + s.numberLabel + "10003\n" + s.femaleTitleShort
                + "\n" + s.ageLabel + "33\n" + s.regionLabel + "上海");
        App.press(s.back);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen);
    }

    /** Delete asks first, sends DelFromList, says so in the bar; the number moves to strangers. */
    @Test
    public void deleteFriend() throws Exception {
        login("10001", "pass1");
        App.userMenu(10003);
        App.select(s.deleteFriend);
        App.await(Form.class, s.confirmDelete + "10003" + s.questionMark);
        App.press(s.delete);
        App.await(() -> App.paint().text.contains(s.deleteFriendSuccess));
        // The gateway's own List reply is checked, so the deletion reached it and is not only
        // local.
        assertFalse(App.post("VER=1.2&CMD=List&SEQ=5&UIN=10001").contains("10003"));
        assertFalse(App.listed(10003));
        // A deleted friend is not dropped; it reappears on the strangers page.
        App.gameKey(Canvas.RIGHT);
        App.await(() -> App.listed(10003));
    }

    /** By number from the advanced menu; the friend joins the list. */
    @Test
    public void addFriendByNumber() throws Exception {
        login("10001", "pass1");
        App.mainMenu();
        App.select(s.advancedFeatures);
        App.select(s.addFriendCommand);
        App.await(TextBox.class).setString("10005");
        App.press(s.ok);
        App.await(Form.class, s.addFriendSuccess);
        App.press(s.back);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen && App.rows().startsWith("张三|"));
        assertTrue(App.post("VER=1.2&CMD=List&SEQ=5&UIN=10001").contains("10005"));
    }

    /** Invalid, own, blacklisted and known numbers are refused before anything is sent. */
    @Test
    public void addFriendChecks() throws Exception {
        login("10001", "pass1");
        KQQMIDlet.blacklist.addNumber("10006", "");
        App.mainMenu();
        App.select(s.advancedFeatures);
        App.select(s.addFriendCommand);
        TextBox box = App.await(TextBox.class);
        // Each case is refused locally with its own alert; 1234 and 10000 both count as invalid
        // numbers.
        String[][] cases = {{"1234", s.invalidQQNumber}, {"10000", s.invalidQQNumber}, {"10001", s.addSelfError},
            {"10006", s.blacklistedUserMessage}, {"10002", "10002" + s.alreadyFriend}};
        for (String[] c : cases) {
            box.setString(c[0]);
            App.press(s.ok);
            App.await(javax.microedition.lcdui.Alert.class, c[1]);
            // Waits for the alert to close back onto the same box, so the next case types into it.
            App.await(() -> App.current() == box);
        }
    }

    /** Consent needed (then the note goes with the request), takes nobody, error, timed out. */
    @Test
    public void addFriendReplies() throws Exception {
        login("10005", "pass5");
        DetailViewer viewer = KQQMIDlet.detailViewer;
        // 10002 requires consent, so the form offers to send a note with the request.
        viewer.showAddFriend(KQQMIDlet.friendListScreen, "10002");
        App.await(Form.class, "10002" + s.authRequired);
        App.press(s.send);
        App.await(TextBox.class).setString("hi, it is me");
        App.press(s.ok);
        App.await(() -> App.paint().text.contains(s.sendSuccess));
        // The note reaches 10002's inbox as type 2, URL-encoded, with the comma as %2c and spaces
        // as %20.
        assertTrue(App.post("VER=1.2&CMD=GetMsgEx&SEQ=5&UIN=10002").contains("UN=10005&MT=2&MG=hi%2c%20it%20is%20me"));

        viewer.showAddFriend(KQQMIDlet.friendListScreen, "10003");
        App.await(javax.microedition.lcdui.Alert.class, "10003" + s.refuseAllRequests);
        viewer.showAddFriend(KQQMIDlet.friendListScreen, "99999");
        App.await(javax.microedition.lcdui.Alert.class, s.errorMessage);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen);
        // RES=3 is fed straight to the handler to reach the timeout alert without a real request.
        viewer.handleHttpResponse(null, "CMD=AddToList&SEQ=9&UIN=10005&RES=3");
        App.await(javax.microedition.lcdui.Alert.class, s.timeoutMessage);
    }

    /** From the strangers' user menu. */
    @Test
    public void addFriendFromStrangers() throws Exception {
        login("10001", "pass1");
        App.userMenu(10004);
        App.select(s.deleteFriend);
        App.await(Form.class, s.confirmDelete);
        App.press(s.delete);
        // Strangers sit at index 300 and above, so this waits for 10004 to move there.
        App.await(() -> KQQMIDlet.storage.indexOfUin(10004) >= 300);
        App.gameKey(Canvas.RIGHT);
        App.userMenu(10004);
        App.select(s.addFriend);
        App.await(Form.class, s.addFriendSuccess);
        App.press(s.back);
        // Adding moves 10004 back below 300, among the friends.
        App.await(() -> KQQMIDlet.storage.indexOfUin(10004) >= 0 && KQQMIDlet.storage.indexOfUin(10004) < 300);
    }

    /** Add with confirmation, the number leaves the list and stays blocked; view and remove. */
    @Test
    public void blacklist() throws Exception {
        login("10001", "pass1");
        App.userMenu(10002);
        App.select(s.addToBlacklist);
        App.await(Form.class, s.addBlacklistConfirm);
        App.press(s.ok);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen && !App.listed(10002));

        // Quitting and launching again keeps the record store, so the blacklist must survive the
        // restart.
        KQQMIDlet.instance.quit();
        App.launch();
        // A null password leaves the password field as the app filled it.
        App.loginForm("10001", null);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen && App.listed(10003));
        assertFalse(App.listed(10002));
        App.mainMenu();
        App.select(s.advancedFeatures);
        App.select(s.viewBlacklist);
        App.select("10002");
        // Removing from the blacklist asks first, naming the number.
        App.await(Form.class, s.removeBlacklistConfirm + "10002" + s.questionMark);
        App.press(s.ok);
        App.await(List.class);
        App.press(s.back);
        App.await(() -> App.current() == KQQMIDlet.friendListScreen && App.listed(10002));
    }

    /** A number taken off the blacklist that is no friend can be added at once. */
    @Test
    public void removedFromBlacklistThenAdded() throws Exception {
        login("10001", "pass1");
        KQQMIDlet.blacklist.addNumber("10005", "");
        KQQMIDlet.blacklist.show();
        App.select("10005");
        App.await(Form.class, s.removeBlacklistConfirm);
        App.press(s.ok);
        // The removed number is no friend, so the app offers to add it to a group right away.
        App.await(Form.class, s.moveToGroupPrompt);
        App.press(s.ok);
        App.await(Form.class, s.addFriendSuccess);
        App.press(s.back);
        App.await(List.class);
        assertTrue(App.post("VER=1.2&CMD=List&SEQ=5&UIN=10001").contains("10005"));
    }

    /** The blacklist holds 10 numbers; the 11th alerts. */
    @Test
    public void blacklistHoldsTen() throws Exception {
        login("10001", "pass1");
        for (int i = 0; i < 10; i++) {
            KQQMIDlet.blacklist.addNumber(Integer.toString(40001 + i), "");
        }
        // Lets the screen changes from the ten adds finish, so the alert awaited next comes from
        // the eleventh.
        App.settle();
        KQQMIDlet.blacklist.addNumber("40011", "");
        App.await(javax.microedition.lcdui.Alert.class, s.blacklistFull);
        assertFalse(KQQMIDlet.blacklist.contains(40011));
        // The tenth number is still in the last slot, so the refused add changed nothing.
        assertEquals("40010", KQQMIDlet.blacklist.getNumber(9));
    }

    /** Region, age band, sex (back steps back), pages of results, add as friend. */
    @Test
    public void searchFriends() throws Exception {
        login("10001", "pass1");
        App.mainMenu();
        App.select(s.searchFriend);
        App.await(() -> App.current().getTitle().equals(s.selectProvince));
        // Back from the province list returns to the main menu, where search is chosen again.
        App.press(s.back);
        App.select(s.searchFriend);
        App.select("广东");
        App.select("16 - 22");
        App.await(() -> App.current().getTitle().equals(s.selectGender));
        // Back from the sex choice returns to the age bands, one step.
        App.press(s.back);
        App.select("16 - 22");
        App.select(s.femaleTitle);
        App.await(Form.class, "小红");
        App.press(s.nextPage);
        App.await(Form.class, "小芳");
        App.press(s.nextPage);
        // A second next page wraps round to the first result.
        App.await(Form.class, "小红");
        App.press(s.prevPage);
        Form result = App.await(Form.class, "小芳");
        App.press(s.addAsFriend);
        App.await(Form.class, s.addFriendSuccess);
        App.press(s.back);
        // After adding, back returns to the same result form object.
        App.await(() -> App.current() == result);
        assertTrue(App.post("VER=1.2&CMD=List&SEQ=5&UIN=10001").contains("10006"));
    }

    /** A search that finds nobody, or a reply that does not parse, does not stop the next one. */
    @Test
    public void searchAfterEmptyResult() throws Exception {
        login("10001", "pass1");
        App.mainMenu();
        App.select(s.searchFriend);
        App.select("北京");
        App.select("> 40");
        App.select(s.maleTitle);
        // A search that finds nobody returns to the friend list.
        App.await(() -> App.current() == KQQMIDlet.friendListScreen);
        Thread.sleep(1000);
        // Malformed reply: SN=2 but NK holds a single entry, fed straight to the handler.
        KQQMIDlet.fingerScreen.handleHttpResponse(null,
                "CMD=Finger&SEQ=1&UIN=10001&RES=0&SN=2&UN=10002,10006&NK=a&AG=19,20&SX=1,1&PV=a,b&FC=1,2");
        App.mainMenu();
        App.select(s.searchFriend);
        App.select("广东");
        App.select("16 - 22");
        App.select(s.maleTitle);
        // The next search still shows its result after both bad replies.
        App.await(Form.class, "张三");
    }
}
