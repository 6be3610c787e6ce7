/*
 * Keeps an in-memory log of up to 100 messages as number and text pairs and shows them one at a
 * time, newest first, on a form that pages back through older messages for the same number.
 * logTimed prefixes a time and the connection manager's uin before storing, while log stores the
 * text as given. openEntryById remembers the number and shows its newest message; the next-page
 * command then steps further back, using lastIndex and lastId. dumpEntries and loadEntries hand
 * the whole log to StoreUtil.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class MessageHistory implements CommandListener {
	public Command backCommand = null;
	public Command nextPageCommand = null;
	private int messageCount = 0;
	/**
	 * Index of the number slot of the message now shown; the next older search starts two below
	 * it.
	 */
	private int lastIndex = 0;
	private long lastId = 0;
	/**
	 * A flat list of alternating number and text, so pair k sits at 2k and 2k+1, oldest first.
	 */
	private Vector entries = new Vector();

	public MessageHistory() {
		backCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 3);
		nextPageCommand = new Command(KQQMIDlet.strings.nextPage, Command.SCREEN, 1);
	}

	public void logTimed(String number, String message) {
		Calendar calendar = Calendar.getInstance();
		// Builds an entry such as "(month-day hour:mm:ss)" and a line break, then the uin, a colon
		// and the message.
		StringBuffer entry = new StringBuffer();
		entry.append('(');
		// The month counts from zero, hence the +1.
		entry.append(calendar.get(Calendar.MONTH) + 1);
		entry.append('-');
		entry.append(calendar.get(Calendar.DAY_OF_MONTH));
		entry.append(' ');
		// The hour is not padded; minutes and seconds are padded to two digits.
		entry.append(calendar.get(Calendar.HOUR_OF_DAY));
		entry.append(':');
		entry.append(StoreUtil.formatTwoDigits(calendar.get(Calendar.MINUTE)));
		entry.append(':');
		entry.append(StoreUtil.formatTwoDigits(calendar.get(Calendar.SECOND)));
		entry.append(")\n");
		entry.append(KQQMIDlet.connectionManager.getUin());
		entry.append(':');
		entry.append(message);
		addEntry(number, entry.toString());
	}

	public void log(String number, String message) {
		addEntry(number, message);
	}

	public synchronized void addEntry(String number, String message) {
		// At the cap of 100 pairs the oldest pair is dropped first; the text at index 1 goes
		// before the number at index 0, so neither removal shifts the other.
		if (messageCount == 100) {
			entries.removeElementAt(1);
			entries.removeElementAt(0);
			messageCount--;
		}
		entries.addElement(number);
		entries.addElement(message);
		messageCount++;
	}

	private String findEntry(long number, boolean older, boolean[] result) {
		boolean found = false;
		int index;
		if (older) {
			// When older is true, the walk resumes just before the last shown match, so each call
			// steps one match further back.
			index = lastIndex - 2;
		} else {
			index = entries.size() - 2;
		}
		// Scans pairs from the start index down, keeping the first match in lastIndex; a second
		// match only sets result[0] to show that an older message exists. With numbers A, B and A
		// at slots 0, 2 and 4, a search for A shows slot 4 and reports true; the older search then
		// starts at 2, shows slot 0 and reports false.
		for (result[0] = false; index >= 0; index -= 2) {
			if (((String) entries.elementAt(index))
					.equals(Long.toString(number))) {
				if (found) {
					result[0] = true;
					break;
				}
				found = true;
				lastIndex = index;
			}
		}
		if (found) {
			return (String) entries.elementAt(lastIndex + 1);
		}
		return null;
	}

	private void showEntry(long id) {
		boolean[] result = new boolean[1];
		result[0] = false;
		String entry = findEntry(id, false, result);
		// The next-page command appears only when findEntry reported an older match.
		if (entry == null) {
			KQQMIDlet.instance.showForm(KQQMIDlet.strings.chatHistory,
					KQQMIDlet.strings.emptyHistory, this, backCommand, null);
		} else if (result[0]) {
			KQQMIDlet.instance
					.showForm(KQQMIDlet.strings.chatHistory, entry, this,
							nextPageCommand, backCommand);
		} else {
			KQQMIDlet.instance.showForm(KQQMIDlet.strings.chatHistory, entry, this,
					backCommand, null);
		}
	}

	private void showOlderEntry() {
		boolean[] result = new boolean[1];
		result[0] = false;
		String entry = findEntry(lastId, true, result);
		// When no older match is found the current form stays on screen.
		if (entry != null) {
			if (result[0]) {
				KQQMIDlet.instance.showForm(KQQMIDlet.strings.chatHistory, entry,
						this, nextPageCommand, backCommand);
			} else {
				KQQMIDlet.instance.showForm(KQQMIDlet.strings.chatHistory, entry,
						this, backCommand, null);
			}
		}
	}

	public void openEntryById(long id) {
		lastId = id;
		showEntry(id);
	}

	public void commandAction(Command command,
			Displayable displayable) {
		try {
			if (command == backCommand) {
				KQQMIDlet.mainForm.showMainScreen();
			} else if (command == nextPageCommand) {
				showOlderEntry();
			}
		} catch (Exception e) {
			StoreUtil.logMessage("error in getmsgdlg-commandAction");
			StoreUtil.logError(e);
		}
	}

	public void dumpEntries() {
		// Saves only when at least one entry was added through addEntry since construction.
		if (messageCount > 0) {
			StoreUtil.saveHistory(entries);
		}
	}

	public void loadEntries() {
		StoreUtil.loadHistory(this);
	}
}
