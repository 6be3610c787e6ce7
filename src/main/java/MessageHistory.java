import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class MessageHistory implements CommandListener {
	public Command backCommand = null;
	public Command okCommand = null;
	private int messageCount = 0;
	private int lastIndex = 0;
	private long lastId = 0;
	private Vector entries = new Vector();

	public MessageHistory() {
		backCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 3);
		okCommand = new Command(KQQMIDlet.strings.nextPage, Command.SCREEN, 1);
	}

	/**
	 * Prefixes the message with a month-day time stamp and the user name, e.g. "(3-7 9:05:02)\n"
	 * followed by name:message.
	 */
	public void logTimed(String number, String message) {
		Calendar localCalendar = Calendar.getInstance();
		StringBuffer localStringBuffer = new StringBuffer();
		localStringBuffer.append('(');
		// Calendar field 2 is the month, which counts from zero, hence the +1.
		localStringBuffer.append(localCalendar.get(2) + 1);
		localStringBuffer.append('-');
		localStringBuffer.append(localCalendar.get(5));
		localStringBuffer.append(' ');
		// Field 11 is the 24-hour hour and is not padded; minutes (12) and seconds (13) are padded
		// to two digits.
		localStringBuffer.append(localCalendar.get(11));
		localStringBuffer.append(':');
		localStringBuffer.append(StoreUtil.formatTwoDigits(localCalendar.get(12)));
		localStringBuffer.append(':');
		localStringBuffer.append(StoreUtil.formatTwoDigits(localCalendar.get(13)));
		localStringBuffer.append(")\n");
		localStringBuffer.append(KQQMIDlet.connectionManager.getUin());
		localStringBuffer.append(':');
		localStringBuffer.append(message);
		addEntry(number, localStringBuffer.toString());
	}

	public void log(String number, String message) {
		addEntry(number, message);
	}

	/**
	 * Entries are stored as flat pairs (number, then message), and messageCount counts pairs, not
	 * elements.
	 */
	public synchronized void addEntry(String number, String message) {
		// At 100 pairs the oldest pair is dropped before the new one is added, so the history
		// never grows past 100 pairs (200 elements).
		if (messageCount == 100) {
			// Index 1 is removed before index 0, so the second removal still finds the oldest
			// number at index 0.
			entries.removeElementAt(1);
			entries.removeElementAt(0);
			messageCount--;
		}
		entries.addElement(number);
		entries.addElement(message);
		messageCount++;
	}

	/**
	 * Walks pairs from newest to oldest, looking for the given number. The first match is stored
	 * in lastIndex and its message is returned. result[0] becomes true only if a second, older
	 * match exists, which the caller shows as a next-page command.
	 */
	private String findEntry(long number, boolean search, boolean[] result) {
		boolean complete = false;
		int entryCount;
		if (search) {
			// When search is true, the walk resumes just before the last shown match, so each call
			// steps one match further back.
			entryCount = lastIndex - 2;
		} else {
			entryCount = entries.size() - 2;
		}
		for (result[0] = false; entryCount >= 0; entryCount -= 2) {
			if (((String) entries.elementAt(entryCount))
					.equals(Long.toString(number))) {
				if (complete) {
					result[0] = true;
					break;
				}
				complete = true;
				lastIndex = entryCount;
			}
		}
		if (complete) {
			// lastIndex points at the number; the message sits right after it.
			return (String) entries.elementAt(lastIndex + 1);
		}
		return null;
	}

	/**
	 * Starts from the newest message for this id and resets the paging position.
	 */
	private void showEntry(long id) {
		boolean[] result = new boolean[1];
		result[0] = false;
		String entry = findEntry(id, false, result);
		if (entry == null) {
			KQQMIDlet.instance.showForm(KQQMIDlet.strings.chatHistory,
					KQQMIDlet.strings.emptyHistory, this, backCommand, null);
		} else if (result[0]) {
			KQQMIDlet.instance
					.showForm(KQQMIDlet.strings.chatHistory, entry, this,
							okCommand, backCommand);
		} else {
			KQQMIDlet.instance.showForm(KQQMIDlet.strings.chatHistory, entry, this,
					backCommand, null);
		}
	}

	/**
	 * Shows the next older message for lastId. If none is found the screen is left unchanged.
	 */
	private void showLastEntry() {
		boolean[] result = new boolean[1];
		result[0] = false;
		String entry = findEntry(lastId, true, result);
		if (entry != null) {
			if (result[0]) {
				KQQMIDlet.instance.showForm(KQQMIDlet.strings.chatHistory, entry,
						this, okCommand, backCommand);
			} else {
				KQQMIDlet.instance.showForm(KQQMIDlet.strings.chatHistory, entry,
						this, backCommand, null);
			}
		}
	}

	/**
	 * lastId must be set before showing, because the next-page command pages through lastId.
	 */
	public void openEntryById(long id) {
		lastId = id;
		showEntry(id);
	}

	public void commandAction(Command paramCommand,
			Displayable paramDisplayable) {
		try {
			if (paramCommand == backCommand) {
				KQQMIDlet.loginHandler.showMainScreen();
			} else if (paramCommand == okCommand) {
				showLastEntry();
			}
		} catch (Exception localException) {
			StoreUtil.logMessage("error in getmsgdlg-commandAction");
			StoreUtil.logError(localException);
		}
	}

	public void dumpEntries() {
		if (messageCount > 0) {
			StoreUtil.saveGroupList(entries);
		}
	}

	public void saveEntries() {
		StoreUtil.loadGroupList(this);
	}
}
