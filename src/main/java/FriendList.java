/*
 * Parallel vectors of message type, sender and text form a queue of waiting messages.
 * handleHttpResponse appends to the queue, and showNextMessage and onNumberAdded take entries out
 * of it. A user message that is shown is logged, then offered for reply through shownUin. Any
 * other type goes to systemMessageScreen. Automatic fetching through pollMessages stops while
 * traffic control is on, and toggleTrafficControl saves that setting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The message inbox: fetches the waiting messages with GetMsgEx and keeps them unread, oldest
 * first, until they are shown one at a time. Type 0 is a user's message, types 1 to 4 are the
 * system messages of AckMessageScreen.showPrompt.
 */
public class FriendList implements HttpResponseHandler, CommandListener {
    /**
     * Created in the constructor; commandAction compares commands by identity, so these same
     * objects must be the ones put on the form.
     */
    public Command replyCommand = null;
    public Command backCommand = null;
    /**
     * types, senders and texts always change together, so one index names one message in all
     * three; remove keeps them aligned.
     */
    private Vector types = new Vector();
    private Vector senders = new Vector();
    private Vector texts = new Vector();
    /**
     * Set only for type 0 messages that pass the blacklist, the latest one in reply order.
     */
    private long lastSenderUin = 0L;
    /**
     * Sender of the user message last put on the form, which the reply command opens the editor
     * for.
     */
    private long shownUin = 0L;
    // traffic control: no automatic fetching while it is on
    private boolean trafficControl = false;

    public FriendList() {
        // KQQMIDlet.strings must already be loaded when the inbox is built.
        replyCommand = new Command(KQQMIDlet.strings.reply, Command.SCREEN, 1);
        backCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 2);
    }

    public void pollMessages() {
        // Needs both an active poll and traffic control off; fetchMessages asks regardless of
        // either.
        if (KQQMIDlet.connectionManager.isPolling() && !trafficControl) {
            KQQMIDlet.connectionManager.getMsgEx(this);
        }
    }

    public void fetchMessages() {
        KQQMIDlet.connectionManager.getMsgEx(this);
    }

    /**
     * Counts system messages too, not just user messages.
     */
    public int getPendingCount() {
        return senders.size();
    }

    /**
     * Vector.indexOf uses Long.equals, so this matches by value and finds the sender's oldest
     * waiting entry, or -1.
     */
    public int indexOfUin(long uin) {
        return senders.indexOf(new Long(uin));
    }

    public long getLastSenderUin() {
        return lastSenderUin;
    }

    /**
     * Shows the next unread entry and takes it off the list: the next from uin when fromSender,
     * else the oldest of any sender. With nothing waiting, the latter fetches at once.
     */
    public void showNextMessage(boolean fromSender, long uin) {
        // New entries are appended, so index 0 is the oldest of all.
        int index = fromSender ? indexOfUin(uin) : 0;
        // The size test covers index 0 of an empty queue; a missing sender with fromSender true
        // just returns without fetching.
        if (index < 0 || senders.size() == 0) {
            if (!fromSender) {
                KQQMIDlet.connectionManager.getMsgEx(this);
            }
            return;
        }
        int type = ((Integer) types.elementAt(index)).intValue();
        long sender = ((Long) senders.elementAt(index)).longValue();
        String text = (String) texts.elementAt(index);
        // Taken off before display, so the next call moves on to the following entry.
        remove(index);
        if (type != 0) {
            KQQMIDlet.systemMessageScreen.showPrompt(type, Long.toString(sender), text);
            return;
        }
        shownUin = sender;
        // The same name-prefixed text goes to the history and onto the form.
        text = KQQMIDlet.storage.getNameByUin(sender) + ":" + text;
        KQQMIDlet.chatLogs.log(Long.toString(sender), text);
        KQQMIDlet.instance.showForm(KQQMIDlet.strings.newMessage, text, this, replyCommand, backCommand);
    }

    public boolean isAutoFetching() {
        return !trafficControl;
    }

    public void toggleTrafficControl() {
        trafficControl = !trafficControl;
        // The saved value is the inverse of the flag: "0" while traffic control is on, "1" while
        // it is off.
        StoreUtil.saveConfig(null, trafficControl ? "0" : "1", null, null);
    }

    public void reloadList() {
        KQQMIDlet.friendListScreen.reloadList();
    }

    public void clearAll() {
        types.removeAllElements();
        senders.removeAllElements();
        texts.removeAllElements();
    }

    public void onNumberAdded(String number) {
        // Runs backwards so a removal does not shift entries still to be visited; senders [5,7,5]
        // with "5" removes index 2, then index 0. The match is on Long.toString, so "05" matches
        // nothing.
        for (int i = senders.size() - 1; i >= 0; i--) {
            if (senders.elementAt(i).toString().equals(number)) {
                remove(i);
            }
        }
    }

    /**
     * The user messages still unread go into the history, so that they are kept with it.
     */
    public void save() {
        // Entries stay in the queue; only type 0 ones are written, system messages are skipped.
        for (int i = 0; i < senders.size(); i++) {
            if (((Integer) types.elementAt(i)).intValue() == 0) {
                long sender = ((Long) senders.elementAt(i)).longValue();
                KQQMIDlet.chatLogs.log(Long.toString(sender),
                        KQQMIDlet.storage.getNameByUin(sender) + ":" + texts.elementAt(i));
            }
        }
    }

    private void remove(int index) {
        types.removeElementAt(index);
        senders.removeElementAt(index);
        texts.removeElementAt(index);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == replyCommand) {
            KQQMIDlet.messageEditor.showEditor(shownUin, false);
        } else if (c == backCommand) {
            KQQMIDlet.mainForm.showMainScreen();
        }
    }

    /**
     * A GetMsgEx reply: SN entries in the lists UN (senders), MT (types) and MG (texts).
     */
    public void handleHttpResponse(String request, String response) {
        // CMD is compared case-insensitively, but RES must be exactly "0".
        String cmd = StoreUtil.getQueryParam("CMD", response).toUpperCase();
        String res = StoreUtil.getQueryParam("RES", response);
        if (!cmd.equals("GETMSGEX") || !res.equals("0")) {
            StoreUtil.logMessage("getmsg-wrongresponse:" + response);
            return;
        }
        try {
            int count = Integer.parseInt(StoreUtil.getQueryParam("SN", response));
            // An empty reply adds nothing and logs nothing.
            if (count <= 0) {
                return;
            }
            String un = StoreUtil.getQueryParam("UN", response);
            // Rough bound on SN against the reply's own size before arrays are sized by it; UN
            // "10002" passes up to 6, and splitCsv then catches the rest.
            if (count > un.length() + 1) {
                StoreUtil.logMessage("getmsg return wrong number UN:" + count);
                return;
            }
            String[] uins = new String[count];
            String[] mts = new String[count];
            String[] mgs = new String[count];
            // All three lists must yield exactly count fields; evaluation stops at the first list
            // that does not.
            if (StoreUtil.splitCsv(uins, un) != count
                    || StoreUtil.splitCsv(mts, StoreUtil.getQueryParam("MT", response)) != count
                    || StoreUtil.splitCsv(mgs, StoreUtil.getQueryParam("MG", response)) != count) {
                StoreUtil.logMessage("getmsg return wrong number:" + count);
                return;
            }
            int added = 0;
            for (int i = 0; i < count; i++) {
                // A bad number throws into the catch below; entries appended before it stay
                // queued.
                long uin = Long.parseLong(uins[i]);
                int type = Integer.parseInt(mts[i]);
                // Blacklisted senders are dropped and not counted in added.
                if (KQQMIDlet.blacklist.contains(uin)) {
                    continue;
                }
                if (type == 0) {
                    lastSenderUin = uin;
                    // An unknown sender of a user message is stored as a stranger under the
                    // reply's own number text.
                    if (KQQMIDlet.storage.indexOfUin(uin) < 0) {
                        KQQMIDlet.storage.addStranger(uins[i]);
                    }
                }
                types.addElement(new Integer(type));
                senders.addElement(new Long(uin));
                texts.addElement(StoreUtil.urlDecode(mgs[i]));
                added++;
            }
            // A reply whose senders were all blacklisted neither redraws nor sounds.
            if (added > 0) {
                KQQMIDlet.friendListScreen.reloadList();
                KQQMIDlet.instance.playAlertSound();
            }
        } catch (Exception e) {
            StoreUtil.logMessage("error in friendlist-receiveHttpResponse");
            StoreUtil.logError(e);
        }
    }

    public void handleHttpError(String request, String response) {
        StoreUtil.logMessage("friendlist-handleHttpError:" + response);
    }
}
