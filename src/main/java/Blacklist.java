/*
 * Keeps a list of up to ten blocked numbers, both as strings in numbers and as parsed longs in
 * ids, and shows them on a list screen where each can be removed. load fills numbers through
 * StoreUtil and then rebuilds ids from it. contains answers lookups against ids, and addNumber
 * appends to both and saves at once. Removals on the list screen update both arrays, but saving
 * and reloading the friend list wait for the close command, which checks the changed flag.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class Blacklist implements CommandListener {
	public Command removeCommand = null;
	public Command cancelCommand = null;
	public Command closeCommand = null;
	public Command addFriendCommand = null;
	private List list = null;
	/**
	 * Parsed form of the numeric entries of numbers, valid in slots 0 to count-1; a string that
	 * fails to parse takes no slot.
	 */
	private long[] ids = new long[10];
	private int count = 0;
	/**
	 * Set when a removal happens while the list is shown; read on close to decide whether to
	 * reload and save.
	 */
	private boolean changed = false;
	public Vector numbers = new Vector();
	/**
	 * Number removed most recently, kept so the add-friend command that may follow can pass it on.
	 */
	private String selectedNumber = null;

	public Blacklist() {
		removeCommand = new Command(KQQMIDlet.strings.ok, Command.SCREEN, 1);
		cancelCommand = new Command(KQQMIDlet.strings.cancel, Command.BACK, 1);
		closeCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 2);
		addFriendCommand = new Command(KQQMIDlet.strings.ok, Command.SCREEN, 1);
	}

	public void load() {
		// Resetting count first lets repeated calls rebuild ids from the loaded strings instead of
		// appending to the old values.
		count = 0;
		StoreUtil.loadBlacklist(this);
		for (int i = 0; i < numbers.size(); i++) {
			try {
				ids[count] = Long
						.parseLong((String) numbers.elementAt(i));
				count++;
			} catch (NumberFormatException e) {
				StoreUtil.logMessage("error in blacklist-loadList:wrong numberformat");
				StoreUtil.logError(e);
			}
		}
	}

	/**
	 * Linear scan of the first count ids; entries that failed to parse can never match.
	 */
	public boolean contains(long id) {
		for (int i = 0; i < count; i++) {
			if (ids[i] == id) {
				return true;
			}
		}
		return false;
	}

	public void addNumber(String number, String nickname) {
		// The limit is checked on numbers, the string list, so the cap of ten counts every entry
		// whether or not it parses.
		if (numbers.size() == 10) {
			KQQMIDlet.instance.showAlert(KQQMIDlet.strings.mobileQQ,
					KQQMIDlet.strings.blacklistFull,
					KQQMIDlet.mainForm.getDisplay());
			return;
		}
		numbers.addElement(number);
		try {
			ids[count] = Long.parseLong(number);
			count++;
		} catch (NumberFormatException e) {
			StoreUtil.logMessage("error in blacklist-addToBlack:wrong numberformat");
			StoreUtil.logError(e);
		}
		// After storing, the inbox is told of the number, the friend list is rebuilt and the main
		// screen shown, and only then is the list saved.
		KQQMIDlet.inbox.onNumberAdded(number);
		KQQMIDlet.friendListScreen.reloadList();
		KQQMIDlet.mainForm.showMainScreen();
		StoreUtil.saveConfig(null, null, this, null);
	}

	public String getNumber(int index) {
		// An index past the end yields the string "0" instead of throwing.
		if (index >= numbers.size()) {
			return "0";
		}
		return (String) numbers.elementAt(index);
	}

	public void show() {
		changed = false;
		// The empty form is chosen from count, the parsed entries, and offers only the close
		// command.
		if (count == 0) {
			KQQMIDlet.instance.showForm(KQQMIDlet.strings.mobileQQ,
					KQQMIDlet.strings.blacklistEmpty, this, closeCommand, null);
			return;
		}
		// A fresh list is built on each call and kept in the field so commandAction can read its
		// selection.
		list = new List(KQQMIDlet.strings.blacklist, Choice.IMPLICIT);
		list.addCommand(closeCommand);
		list.setCommandListener(this);
		for (int i = 0; i < numbers.size(); i++) {
			list.append((String) numbers.elementAt(i), null);
		}
		KQQMIDlet.display.setCurrent(list);
	}

	public void commandAction(Command command,
			Displayable displayable) {
		try {
			// A tap on an entry asks for confirmation; the selection stays on the list, so the
			// remove command reads the same row.
			if (command == List.SELECT_COMMAND) {
				int index = list.getSelectedIndex();
				KQQMIDlet.instance.showForm(KQQMIDlet.strings.mobileQQ,
						KQQMIDlet.strings.removeBlacklistConfirm + ids[index]
								+ KQQMIDlet.strings.questionMark,
						this, removeCommand, cancelCommand);
			} else if (command == removeCommand) {
				int index = list.getSelectedIndex();
				selectedNumber = (String) numbers.elementAt(index);
				numbers.removeElementAt(index);
				changed = true;
				// Shift the later ids down one place to close the gap; with count 3 and index 0,
				// ids[1] and ids[2] move into slots 0 and 1 before count drops to 2.
				for (int j = index; j < count - 1; j++) {
					ids[j] = ids[(j + 1)];
				}
				count -= 1;
				list.delete(index);
				// If the number is not a friend, the user is asked whether to add it as a friend.
				if (KQQMIDlet.friendListScreen.isValidUin(selectedNumber)) {
					KQQMIDlet.display.setCurrent(list);
				} else {
					KQQMIDlet.instance.showForm(KQQMIDlet.strings.mobileQQ,
							KQQMIDlet.strings.moveToGroupPrompt, this,
							addFriendCommand, cancelCommand);
				}
			} else if (command == addFriendCommand) {
				KQQMIDlet.detailViewer.showAddFriend(list, selectedNumber);
			} else if (command == cancelCommand) {
				KQQMIDlet.display.setCurrent(list);
			} else if (command == closeCommand) {
				list = null;
				KQQMIDlet.mainForm.showMainScreen();
				// Saving and reloading happen once on close, covering any number of removals made
				// while the list was shown.
				if (changed) {
					KQQMIDlet.friendListScreen.reloadList();
					StoreUtil.saveConfig(null, null, this, null);
				}
			}
		} catch (Exception e) {
			StoreUtil.logMessage("error in blacklist-commandAction");
			StoreUtil.logError(e);
		}
	}
}
