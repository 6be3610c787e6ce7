/*
 * Builds and drives the menus opened from the friend list: a main menu, a per-user menu, an
 * advanced menu, a status menu and a help form. show(group) builds a new List, fills itemToId so
 * each row index maps to an action constant, and makes the list current. itemSelected looks up the
 * selected row in itemToId and dispatches on that action. The uin field holds the user chosen by
 * openUser or openUserDetail, and the per-user actions act on it. Deleting a friend is
 * asynchronous: the request goes through connectionManager, and handleHttpResponse removes the
 * record once the server confirms.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu implements CommandListener, HttpResponseHandler {

	/**
	 * Action codes stored in itemToId: 1 to 6 for the main menu, 10 to 16 per user, 41 to 45
	 * advanced and 50 to 52 status. The main and advanced menus depend on their codes being
	 * consecutive in row order.
	 */
	private final int userMenuAction = 1;

	private final int searchAction = 2;

	private final int advancedMenuAction = 3;

	private final int statusMenuAction = 4;

	private final int helpAction = 5;

	private final int exitAction = 6;

	private final int sendMessageAction = 10;

	private final int readMessageAction = 11;

	private final int profileAction = 12;

	private final int historyAction = 13;

	private final int deleteFriendAction = 14;

	private final int addFriendAction = 15;

	private final int blacklistAction = 16;

	private final int addByNumberAction = 41;

	private final int trafficControlAction = 42;

	private final int viewBlacklistAction = 43;

	private final int clearLoginAction = 44;

	private final int soundAction = 45;

	private final int onlineAction = 50;

	private final int awayAction = 51;

	private final int invisibleAction = 52;

	/**
	 * Replaced by a new List on every show call that builds a menu; group 5 leaves it as is.
	 */
	private List list = null;

	private String mainItems[] = null;

	private String userItems[] = null;

	private String advancedItems[] = null;

	private String statusItems[] = null;

	/**
	 * Which menu show last built: 0 main, 1 user, 3 advanced, 4 status, 5 help.
	 */
	private int group = 0;

	/**
	 * Row last chosen in the main menu; show(0) selects it again so going back lands on the same
	 * item.
	 */
	private int mainIndex = 0;

	/**
	 * Maps each row of the current list to an action code. Eight slots hold the seven-entry loop
	 * fills, and slots past the list's length keep old codes that no row can select.
	 */
	private int itemToId[] = new int[8];

	public Command selectCommand = null;

	public Command deleteCommand = null;

	public Command blacklistCommand = null;

	public Command backToMenuCommand = null;

	public Command backCommand = null;

	public Command okCommand = null;

	/**
	 * The user the per-user actions act on, 0 when none is chosen; other components receive it as
	 * a decimal string.
	 */
	private long uin = 0;

	public MainMenu() {
		// init all menu
		mainItems = new String[] { KQQMIDlet.strings.currentFriend,
				KQQMIDlet.strings.searchFriend, KQQMIDlet.strings.advancedFeatures,
				KQQMIDlet.strings.changeStatus, KQQMIDlet.strings.operationHelpTitle,
				KQQMIDlet.strings.exit };
		userItems = new String[] { KQQMIDlet.strings.sendMessageCommand,
				KQQMIDlet.strings.userProfileCommand, KQQMIDlet.strings.chatHistoryCommand,
				KQQMIDlet.strings.deleteFriend, KQQMIDlet.strings.addToBlacklist};
		advancedItems = new String[] { KQQMIDlet.strings.addFriendCommand,
				KQQMIDlet.strings.openTrafficControl, KQQMIDlet.strings.viewBlacklist,
				KQQMIDlet.strings.clearLoginInfo, KQQMIDlet.strings.muteSound };
		
		statusItems = new String[] { KQQMIDlet.strings.online,
				KQQMIDlet.strings.away, KQQMIDlet.strings.invisible };
		
		// commandAction compares commands by identity, so blacklistCommand and okCommand are
		// separate objects even though they share the ok label with selectCommand.
		selectCommand = new Command(KQQMIDlet.strings.ok, Command.SCREEN, 1);
		deleteCommand = new Command(KQQMIDlet.strings.delete, Command.SCREEN, 1);
		blacklistCommand = new Command(KQQMIDlet.strings.ok, Command.SCREEN, 1);
		backToMenuCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 2);
		backCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 2);
		okCommand = new Command(KQQMIDlet.strings.ok, Command.SCREEN, 1);
		
		mainIndex = 0;
		uin = 0;
	}

	/**
	 * Only sends the request; the record is removed in handleHttpResponse when the reply arrives.
	 */
	public void deleteFriend(String uinText) {
		KQQMIDlet.connectionManager.delFromList(uinText,this);
	}


	/**
	 * Two independent checks, one for form and select commands and one for back commands and the
	 * implicit list selection. Each command matches at most one branch, so itemSelected runs once
	 * per press.
	 */
	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == selectCommand) {
			itemSelected();
		} else if (cmd == deleteCommand) {
			// The friend list replaces the confirmation form before the delete is sent; the result
			// appears later as status text.
			KQQMIDlet.mainForm.showMainScreen();
			deleteFriend(Long.toString(uin));
		} else if (cmd == blacklistCommand) {
			// Adds the user with an empty second argument; nothing here changes the screen.
			KQQMIDlet.blacklist.addNumber(Long.toString(uin), "");
		}

		if (cmd == backToMenuCommand) {
			this.show(0);
		} else if (cmd == backCommand) {
			KQQMIDlet.mainForm.showMainScreen();
		} else if (cmd == List.SELECT_COMMAND) {
			itemSelected();
		}
	}

	private void itemSelected() {
		int selected = list.getSelectedIndex();
		// The same row index means different actions in different menus: row 0 is searchAction in
		// the main menu but addByNumberAction in the advanced menu.
		int id = itemToId[selected];
		switch (id) {
		case userMenuAction:
			mainIndex = selected;
			this.show(1);
			break;
		case searchAction:
			mainIndex = selected;
			KQQMIDlet.fingerScreen.reset();
			break;
		case advancedMenuAction:
			mainIndex = selected;
			this.show(3);
			break;
		case statusMenuAction:
			mainIndex = selected;
			this.show(4);
			break;
		case helpAction:
			mainIndex = selected;
			this.show(5);
			break;
		case exitAction:
			// Exit is handed to the friend list screen as its options command, with this list as
			// the source.
			KQQMIDlet.friendListScreen.commandAction(KQQMIDlet.friendListScreen.optionsCommand, list);
			break;
		case sendMessageAction:
			KQQMIDlet.messageEditor.showEditor(uin, false);
			break;
		case readMessageAction:
			KQQMIDlet.inbox.showNextMessage(false, uin);
			break;
		case profileAction:
			KQQMIDlet.mainForm.showMainScreen();
			KQQMIDlet.netHandler.showInfo(Long.toString(uin), KQQMIDlet.mainForm.getDisplay());
			break;

		case historyAction:
			KQQMIDlet.chatLogs.openEntryById(uin);
			break;
		case deleteFriendAction:
			// The confirmation form uses this object as listener, so deleteCommand or backCommand
			// comes back to commandAction.
			KQQMIDlet.instance.showForm(KQQMIDlet.strings.mobileQQ, KQQMIDlet.strings.confirmDelete + uin
					+ KQQMIDlet.strings.questionMark, this, deleteCommand,
					backCommand);
			break;
		case addFriendAction:
			KQQMIDlet.mainForm.showMainScreen();
			KQQMIDlet.detailViewer.showAddFriend(KQQMIDlet.mainForm.getDisplay(), Long.toString(uin));
			break;
		case blacklistAction:
			KQQMIDlet.instance.showForm(KQQMIDlet.strings.mobileQQ
					, KQQMIDlet.strings.addBlacklistConfirm
					, this, blacklistCommand, backCommand);
			break;
		case addByNumberAction:
			KQQMIDlet.detailViewer.showAddFriend(KQQMIDlet.mainForm.getDisplay(), null);
			break;

		case trafficControlAction:
			// The advanced toggles return to the friend list, so the flipped label shows the next
			// time the advanced menu opens.
			KQQMIDlet.inbox.toggleTrafficControl();
			KQQMIDlet.mainForm.showMainScreen();
			break;

		case viewBlacklistAction:
			KQQMIDlet.blacklist.show();
			break;
		case clearLoginAction:
			StoreUtil.setCredentials("0", "");
			KQQMIDlet.friendListScreen.setStatusText(KQQMIDlet.strings.loginInfoCleared);
			KQQMIDlet.mainForm.showMainScreen();
			break;
		case soundAction:
			// Flips the stored sound flag (settings slot 3) between "1" and "0".
			if(StoreUtil.isSoundEnabled()){
				StoreUtil.saveConfig(null,null,null,"0");
			}else{
				StoreUtil.saveConfig(null,null,null,"1");
			}
			KQQMIDlet.mainForm.showMainScreen();
			break;
		case onlineAction:
			// The chosen status goes to the server and is also stored locally, so the status
			// menu hides it next time.
			KQQMIDlet.connectionManager.changeStatus("10", this);
			KQQMIDlet.friendListScreen.setOwnStatus(10);
			KQQMIDlet.mainForm.showMainScreen();
			break;
		case awayAction:
			KQQMIDlet.connectionManager.changeStatus("30", this);
			KQQMIDlet.friendListScreen.setOwnStatus(30);
			KQQMIDlet.mainForm.showMainScreen();
			break;
		case invisibleAction:
			KQQMIDlet.connectionManager.changeStatus("40", this);
			KQQMIDlet.friendListScreen.setOwnStatus(40);
			KQQMIDlet.mainForm.showMainScreen();
			break;

		}
	}

	/**
	 * Resetting mainIndex makes the main menu open on its first row for a newly opened user.
	 */
	public void openUser(long uno) {
		uin = uno;
		mainIndex = 0;
		this.show(0);
	}

	/**
	 * Stores the user even when it is 0, but opens the user menu only for a nonzero one.
	 */
	public void openUserDetail(long uno) {
		uin = uno;
		if (uin == 0)
			return;
		this.show(1);
	}

	public void show(int item) {
		group = item;
		int i, j;
		switch (group) {
		case 0: // main menu
			list = new List(KQQMIDlet.strings.mainMenu,
					Choice.IMPLICIT, mainItems, null);

			// Dropping the first main item leaves search as row 0. The loop maps rows 0 to 4 to
			// codes 2 to 6 (exit is 6); slots 5 and 6 get 7 and 8, which no row uses.
			list.delete(0);

			for (i = 0, j = searchAction; i < 7; i++, j++) {
				itemToId[i] = j;
			}
			
			// bind command
			list.addCommand(backCommand);
			list.setCommandListener(this);
			break;
		case 1:
			list = new List(KQQMIDlet.strings.currentFriend,
					Choice.IMPLICIT, userItems, null);
			list.addCommand(backCommand);
			list.setCommandListener(this);

			// Row 0 becomes read message when a message from the user waits or any message
			// waits, otherwise it becomes send message.
			if (KQQMIDlet.inbox.indexOfUin(uin) >= 0
					|| KQQMIDlet.inbox.getPendingCount() > 0) {
				itemToId[0] = readMessageAction;
				list.set(0, KQQMIDlet.strings.readMessage, null);

			} else {
				itemToId[0] = sendMessageAction;
				list.set(0, KQQMIDlet.strings.sendMessageCommand, null);

			}
			itemToId[1] = profileAction;
			itemToId[2] = historyAction;
			// In the friends list (type 1), row 3 keeps the delete label and maps to 14. Otherwise
			// it is relabelled as add friend and maps to 15.
			if (KQQMIDlet.friendListScreen.listType == 1) {
				itemToId[3] = deleteFriendAction;
			} else {
				itemToId[3] = addFriendAction;
				list.set(3, KQQMIDlet.strings.addFriend, null);

			}
			itemToId[4] = blacklistAction;
			break;
		case 3:
			list = new List(KQQMIDlet.strings.advancedFeatures,
					Choice.IMPLICIT, advancedItems, null);

			// Rows 1 and 4 are relabelled to show the opposite of the current state; their codes
			// stay 42 and 45 and the handlers toggle.
			if (!KQQMIDlet.inbox.isAutoFetching()) {
				list.set(1, KQQMIDlet.strings.closeTrafficControl, null);

			}

			if (!StoreUtil.isSoundEnabled()) {
				list.set(4, KQQMIDlet.strings.unmuteSound, null);

			}

			// Rows map in advancedItems order, so row 0 maps to 41 and row 4 to 45.
			for (i = 0, j = addByNumberAction; i < 7; i++, j++) {
				itemToId[i] = j;
			}
			// bind command
			list.addCommand(backToMenuCommand);
			list.setCommandListener(this);
			break;
		case 4: {
			// The current status is left out, so i counts the rows actually appended. For
			// example, with a current status of 30, row 0 maps to 50 and row 1 maps to 52.
			i = 0;

			list = new List(KQQMIDlet.strings.changeStatus,
					Choice.IMPLICIT);
			// ensure to match the items with actionCodes
			if (KQQMIDlet.friendListScreen.ownStatus != 10) {
				itemToId[i++] = onlineAction;
				list.append(statusItems[0], null);

			}

			if (KQQMIDlet.friendListScreen.ownStatus != 30) {
				itemToId[i++] = awayAction;
				list.append(statusItems[1], null);

			}

			if (KQQMIDlet.friendListScreen.ownStatus != 40) {
				itemToId[i++] = invisibleAction;
				list.append(statusItems[2], null);

			}
			list.addCommand(backToMenuCommand);
			list.setCommandListener(this);
			break;
		}
		case 5:
			// The help text is a form, not a list, so the method returns before the selection and
			// setCurrent below; its back command leads to show(0).
			KQQMIDlet.instance.showForm(KQQMIDlet.strings.operationHelpTitle, KQQMIDlet.strings.keyHelpText, this,
					backToMenuCommand, null);
			return;// no more operation
		}
		// The main menu restores the last chosen row; every other menu opens on row 0.
		if (group == 0) {
			list.setSelectedIndex(mainIndex, true);
			StoreUtil.logMessage("mainIndex=" + mainIndex);
		} else {
			list.setSelectedIndex(0, true);
		}
		KQQMIDlet.display.setCurrent(list);
	}

	/**
	 * Handles the server's reply to a delete-from-list request.
	 */
	public void handleHttpResponse(String request, String str) {
		String cmd = StoreUtil.getQueryParam("CMD", str)
				.toUpperCase();
		String res = StoreUtil.getQueryParam("RES", str);
		// takePendingValue returns the id held for this SEQ, or null, in which case only the
		// success text is shown.
		String seq = StoreUtil.getQueryParam("SEQ", str);

		// A nonzero RES or another command is ignored without a message.
		if (cmd.equals("DELFROMLIST")) {
			if (res.equals("0")) {
				KQQMIDlet.friendListScreen.setStatusText(KQQMIDlet.strings.deleteFriendSuccess);
				String id = KQQMIDlet.connectionManager.takePendingValue(seq);
				if(id==null)
					return;
				// The deleted friend leaves the stored list and is kept as a stranger before the
				// list is redrawn.
				KQQMIDlet.storage.removeRecord(id);
				KQQMIDlet.storage.addStranger(id);
				KQQMIDlet.friendListScreen.reloadList();
			}
		}
	}

	public void handleHttpError(String request, String str) {
		// Only logs; a failed request from this menu shows the user nothing.
		StoreUtil.logMessage("mainmenu-handleHttpError"+str);
	}
}
