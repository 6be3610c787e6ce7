import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * One List instance is rebuilt for each menu group, and itemToId maps each visible row index to an
 * action code for the group currently shown.
 */
public class MainMenu implements CommandListener, HttpResponseHandler {

	private final int actionCode0 = 0;

	private final int actionCode1 = 1;

	private final int actionCode2 = 2;

	private final int actionCode3 = 3;

	private final int actionCode4 = 4;

	private final int actionCode5 = 5;

	private final int actionCode6 = 6;

	private final int actionCode10 = 10;

	private final int actionCode11 = 11;

	private final int actionCode12 = 12;

	private final int actionCode13 = 13;

	private final int actionCode14 = 14;

	private final int actionCode15 = 15;

	private final int actionCode16 = 16;

	private final int actionCode41 = 41;

	private final int actionCode42 = 42;

	private final int actionCode43 = 43;

	private final int actionCode44 = 44;

	private final int actionCode45 = 45;

	private final int actionCode50 = 50;

	private final int actionCode51 = 51;

	private final int actionCode52 = 52;

	private List list = null;

	private String mainItems[] = null;

	private String statusItems[] = null;

	private String dateItems[] = null;

	private String fltItems[] = null;

	private int group = 0;

	private int idx = 0;

	/**
	 * Maps list row to action code. Every show() that builds a List rewrites the slots it uses
	 * before the list is displayed.
	 */
	private int itemToId[] = new int[8];

	public Command cmd_selmain = null;

	public Command cmd_selsub = null;

	public Command cmd_selsub1 = null;

	public Command cmd_submain = null;

	public Command cmd_submain1 = null;

	public Command cmd_subsub1 = null;

	private long uin = 0;

	public MainMenu() {
		// init all menu
		mainItems = new String[] { KQQMIDlet.strings.userMenuTitle,
				KQQMIDlet.strings.fingerItem, KQQMIDlet.strings.systemMenuTitle,
				KQQMIDlet.strings.intervalMenuTitle, KQQMIDlet.strings.infoTitle,
				KQQMIDlet.strings.listCommandItem };
		statusItems = new String[] { KQQMIDlet.strings.contactItem,
				KQQMIDlet.strings.userRequestItem, KQQMIDlet.strings.historyItem,
				KQQMIDlet.strings.sendItem, KQQMIDlet.strings.pushItem};
		dateItems = new String[] { KQQMIDlet.strings.myDetailItem,
				KQQMIDlet.strings.refreshItem, KQQMIDlet.strings.clearPushItem,
				KQQMIDlet.strings.clearAccountItem, KQQMIDlet.strings.autoLoginOffItem };
		
		fltItems = new String[] { KQQMIDlet.strings.interval10Item,
				KQQMIDlet.strings.interval30Item, KQQMIDlet.strings.interval40Item };
		
		cmd_selmain = new Command(KQQMIDlet.strings.okLabel, Command.SCREEN, 1);
		cmd_selsub = new Command(KQQMIDlet.strings.sendLabel, Command.SCREEN, 1);
		cmd_selsub1 = new Command(KQQMIDlet.strings.okLabel, Command.SCREEN, 1);
		cmd_submain = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 2);
		cmd_submain1 = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 2);
		cmd_subsub1 = new Command(KQQMIDlet.strings.okLabel, Command.SCREEN, 1);
		
		idx = 0;
		uin = 0;
	}

	public void sendRequest(String qqno) {
		KQQMIDlet.connectionManager.send(qqno,this);
	}


	/**
	 * The two if-chains are independent. A command is tested against both, and each command
	 * matches at most one branch.
	 */
	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == cmd_selmain) {
			itemSelected();
		} else if (cmd == cmd_selsub) {
			KQQMIDlet.loginHandler.doLogin();
			sendRequest(Long.toString(uin));
		} else if (cmd == cmd_selsub1) {
			KQQMIDlet.pushHandler.sendPush(Long.toString(uin), "");
		}

		if (cmd == cmd_submain) {
			this.show(0);
		} else if (cmd == cmd_submain1) {
			KQQMIDlet.loginHandler.doLogin();
		} else if (cmd == List.SELECT_COMMAND) {
			itemSelected();
		}
	}

	private void itemSelected() {
		int selected = list.getSelectedIndex();
		// The action comes from itemToId rather than the row position, because rows are removed or
		// relabelled per group.
		int id = itemToId[selected];
		switch (id) {
		case actionCode1: // user menu
			// Remembering the row lets show(0) reselect it when the user returns to the main menu.
			idx = selected;
			this.show(1);
			break;
		case actionCode2: // fingerprint
			idx = selected;
			KQQMIDlet.fingerScreen.reset();
			break;
		case actionCode3:
			idx = selected;
			this.show(3);
			break;
		case actionCode4: // refresh interval menu
			idx = selected;
			this.show(4);
			break;
		case actionCode5:
			idx = selected;
			this.show(5);
			break;
		case actionCode6:
			KQQMIDlet.resources.commandAction(KQQMIDlet.resources.listCommand, list);
			break;
		case actionCode10: // chat to user
			KQQMIDlet.dataStore.openChat(uin, false);
			break;
		case actionCode11:
			KQQMIDlet.friendList.showGroup(false, uin);
			break;
		case actionCode12:
			KQQMIDlet.loginHandler.doLogin();
			KQQMIDlet.netHandler.sendUserRequest(Long.toString(uin), KQQMIDlet.loginHandler.getAccount());
			break;

		case actionCode13: // view history
			KQQMIDlet.persistence.openHistory(uin);
			break;
		case actionCode14:
			KQQMIDlet.instance.showForm(KQQMIDlet.strings.promptTitle, KQQMIDlet.strings.sendPromptPrefix + uin
					+ KQQMIDlet.strings.sendPromptSuffix, this, cmd_selsub,
					cmd_submain1);
			break;
		case actionCode15: // view detail
			KQQMIDlet.loginHandler.doLogin();
			KQQMIDlet.detailViewer.showDetail(KQQMIDlet.loginHandler.getAccount(), Long.toString(uin));
			break;
		case actionCode16:
			KQQMIDlet.instance.showForm(KQQMIDlet.strings.promptTitle
					, KQQMIDlet.strings.pushPrompt
					, this, cmd_selsub1, cmd_submain1);
			break;
		case actionCode41:
			KQQMIDlet.detailViewer.showDetail(KQQMIDlet.loginHandler.getAccount(), null);
			break;

		case actionCode42:
			KQQMIDlet.friendList.refresh();
			KQQMIDlet.loginHandler.doLogin();
			break;

		case actionCode43:
			KQQMIDlet.pushHandler.clearPush();
			break;
		case actionCode44: // clear account cache
			StoreUtil.setCredentials("0", "");
			KQQMIDlet.resources.showMessage(KQQMIDlet.strings.accountClearedMessage);
			KQQMIDlet.loginHandler.doLogin();
			break;
		case actionCode45: // toggle auto login
			// Flips the stored auto-login flag between "1" and "0".
			if(StoreUtil.isAutoLoginEnabled()){
				StoreUtil.saveConfig(null,null,null,"0");
			}else{
				StoreUtil.saveConfig(null,null,null,"1");
			}
			KQQMIDlet.loginHandler.doLogin();
			break;
		case actionCode50:
			// The chosen interval goes to the server and is also stored locally, so the interval
			// menu hides it next time.
			KQQMIDlet.connectionManager.requestSetting("10", this);
			KQQMIDlet.resources.setRefreshInterval(10);
			KQQMIDlet.loginHandler.doLogin();
			break;
		case actionCode51:
			KQQMIDlet.connectionManager.requestSetting("30", this);
			KQQMIDlet.resources.setRefreshInterval(30);
			KQQMIDlet.loginHandler.doLogin();
			break;
		case actionCode52:
			KQQMIDlet.connectionManager.requestSetting("40", this);
			KQQMIDlet.resources.setRefreshInterval(40);
			KQQMIDlet.loginHandler.doLogin();
			break;

		}
	}

	/**
	 * Resetting idx makes the main menu open on its first row for a newly opened user.
	 */
	public void openUser(long uno) {
		uin = uno;
		idx = 0;
		this.show(0);
	}

	public void openUserDetail(long uno) {
		// A uin of 0 is stored but opens no menu.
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
			list = new List(KQQMIDlet.strings.mainMenuTitle,
					Choice.IMPLICIT, mainItems, null);

			// Drops the first entry, so row 0 is the second main item. Ids therefore start at 2:
			// row 0 maps to 2 and row 4 to 6.
			list.delete(0);

			// Fills seven slots although the list has five rows. Slots past the last row are never
			// read because no such row can be selected.
			for (i = 0, j = 2; i < 7; i++, j++) {
				itemToId[i] = j;
			}
			
			// bind command
			list.addCommand(cmd_submain1);
			list.setCommandListener(this);
			break;
		case 1:
			list = new List(KQQMIDlet.strings.userMenuTitle,
					Choice.IMPLICIT, statusItems, null);
			list.addCommand(cmd_submain1);
			list.setCommandListener(this);

			// Row 0 becomes the group entry when the user is in the friend list or the list is
			// non-empty, otherwise it becomes chat.
			if (KQQMIDlet.friendList.indexOf(uin) >= 0
					|| KQQMIDlet.friendList.size() > 0) {
				itemToId[0] = actionCode11;
				list.set(0, KQQMIDlet.strings.groupItem, null);

			} else {
				itemToId[0] = actionCode10;
				list.set(0, KQQMIDlet.strings.chatItem, null);

			}
			itemToId[1] = actionCode12;
			itemToId[2] = actionCode13;
			// In mode 1, row 3 keeps the send label and maps to 14. Otherwise it is relabelled as
			// detail and maps to 15.
			if (KQQMIDlet.resources.mode == 1) {
				itemToId[3] = actionCode14;
			} else {
				itemToId[3] = actionCode15;
				list.set(3, KQQMIDlet.strings.detailItem, null);

			}
			itemToId[4] = actionCode16;
			break;
		case 3:
			list = new List(KQQMIDlet.strings.systemMenuTitle,
					Choice.IMPLICIT, dateItems, null);

			if (!KQQMIDlet.friendList.hasOnline()) {
				list.set(1, KQQMIDlet.strings.refreshOfflineItem, null);

			}

			if (!StoreUtil.isAutoLoginEnabled()) {
				list.set(4, KQQMIDlet.strings.autoLoginOnItem, null);

			}

			// Rows map in dateItems order, so row 0 maps to 41 and row 4 to 45.
			for (i = 0, j = actionCode41; i < 7; i++, j++) {
				itemToId[i] = j;
			}
			// bind command
			list.addCommand(cmd_submain);
			list.setCommandListener(this);
			break;
		case 4: {
			// The current interval is left out, so i counts the rows actually appended. For
			// example, with a current interval of 30, row 0 maps to 50 and row 1 maps to 52.
			i = 0;

			list = new List(KQQMIDlet.strings.intervalMenuTitle,
					Choice.IMPLICIT);
			// ensure to match the items with actionCodes
			if (KQQMIDlet.resources.refreshInterval != 10) {
				itemToId[i++] = actionCode50;
				list.append(fltItems[0], null);

			}

			if (KQQMIDlet.resources.refreshInterval != 30) {
				itemToId[i++] = actionCode51;
				list.append(fltItems[1], null);

			}

			if (KQQMIDlet.resources.refreshInterval != 40) {
				itemToId[i++] = actionCode52;
				list.append(fltItems[2], null);

			}
			list.addCommand(cmd_submain);
			list.setCommandListener(this);
			break;
		}
		case 5:
			KQQMIDlet.instance.showForm(KQQMIDlet.strings.infoTitle, KQQMIDlet.strings.infoText, this,
					cmd_submain, null);
			// The info form replaces the list, so the selection and display steps below must not
			// run.
			return;// no more operation
		}
		if (group == 0) {
			// Only the main menu restores the remembered row. Submenus always start at row 0.
			list.setSelectedIndex(idx, true);
			StoreUtil.logMessage("mainIndex=" + idx);
		} else {
			list.setSelectedIndex(0, true);
		}
		KQQMIDlet.display.setCurrent(list);
	}

	/**
	 * Handles the server's reply to a delete-from-list request.
	 */
	public void handleHttpResponse(String url, String str) {
		// The command name is upper-cased, so the match is case-insensitive. RES and SEQ are
		// compared as returned.
		String cmd = StoreUtil.getQueryParam("CMD", str)
				.toUpperCase();
		String res = StoreUtil.getQueryParam("RES", str);
		String seq = StoreUtil.getQueryParam("SEQ", str);

		if (cmd.equals("DELFROMLIST")) {
			if (res.equals("0")) {
				KQQMIDlet.resources.showMessage(KQQMIDlet.strings.deletedMessage);
				// The sequence number leads back to the uin of the request. An unknown sequence
				// still shows the message but changes no records.
				String id = KQQMIDlet.connectionManager.uinForSeq(seq);
				if(id==null)
					return;
				// The contact is removed as a record and then added back as a stranger before the
				// list is redrawn.
				KQQMIDlet.storage.removeRecord(id);
				KQQMIDlet.storage.addStranger(id);
				KQQMIDlet.resources.reloadList();
			}
		}
	}

	public void handleHttpError(String url, String str) {
		StoreUtil.logMessage("mainmenu-handleHttpError"+str);
	}
}
