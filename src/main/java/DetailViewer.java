/*
 * Runs the add-friend flow: the target uin comes either from the caller or from a numeric input
 * box, is checked locally, and is sent as an AddToList request. The reply's CD value chooses
 * between success, an authorization step and a refusal. The authorization step asks for a short
 * remark and sends it with Ack_AddToList. targetQq doubles as the live-request marker: back or
 * cancel sets it to null, and the HTTP callbacks ignore anything that arrives after that.
 * previousScreen is where the back, cancel, failure and remark-sent paths return.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class DetailViewer implements CommandListener, HttpResponseHandler {
    public Command okCommand = null;
    public Command backCommand = null;
    public Command cancelCommand = null;
    private TextBox qqInputBox = null;
    private String targetQq = null;
    private Displayable previousScreen = null;
    private TextBox remarkBox;
    private Command confirmCommand;
    private Command sendRemarkCommand;

    public DetailViewer() {
        okCommand = new Command(KQQMIDlet.strings.ok, Command.OK, 1);
        backCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 2);
        cancelCommand = new Command(KQQMIDlet.strings.cancel, Command.BACK, 2);
        // Starts with "0" and accepts digits only, at most 10 of them.
        qqInputBox = new TextBox(KQQMIDlet.strings.qqNumberLabel,
            "0", 10, TextField.NUMERIC);
        qqInputBox.addCommand(okCommand);
        qqInputBox.addCommand(backCommand);

        qqInputBox.setCommandListener(this);
    }

    /**
     * A null qq asks the user for the number. Otherwise the request is sent at once after only the
     * already-friend check; the length, self and blacklist checks in commandAction are not
     * applied.
     */
    public void showAddFriend(Displayable prev, String qq) {
        previousScreen = prev;
        if (qq == null) {
            qqInputBox.setString("");
            KQQMIDlet.display.setCurrent(qqInputBox);
        } else {
            targetQq = qq;
            if (KQQMIDlet.friendListScreen.isValidUin(targetQq)) {
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.addFailed,
                    targetQq + KQQMIDlet.strings.alreadyFriend,
                    previousScreen);

                return;
            }
            KQQMIDlet.connectionManager.addToList(targetQq, this);
            KQQMIDlet.instance.showForm(KQQMIDlet.strings.mobileQQ,
                KQQMIDlet.strings.commandSent,
                this, cancelCommand, null);
        }
    }

    public void commandAction(Command command, Displayable screen) {
        try {
            if (command == okCommand) {
                targetQq = qqInputBox.getString();

                // Length is tested first, so an empty string never reaches parseLong; for example,
                // 9999 fails on length and 10000 fails the 10001 minimum.
                if ((targetQq.length() < 5)
                    || (Long.parseLong(targetQq) < 10001)) {
                    KQQMIDlet.instance.showAlert(KQQMIDlet.strings.addFailed,
                        KQQMIDlet.strings.invalidQQNumber, qqInputBox);

                    return;
                }

                // Compared as strings, so the input must match the logged-in uin exactly.
                if (targetQq.equals(KQQMIDlet.connectionManager.getUin())) {
                    KQQMIDlet.instance.showAlert(KQQMIDlet.strings.addFailed,
                        KQQMIDlet.strings.addSelfError, qqInputBox);
                    return;
                }

                if (KQQMIDlet.blacklist.contains(Long.parseLong(targetQq))) {
                    KQQMIDlet.instance.showAlert(KQQMIDlet.strings.addFailed,
                        KQQMIDlet.strings.blacklistedUserMessage, qqInputBox);
                    return;
                }
                if (KQQMIDlet.friendListScreen.isValidUin(targetQq)) {
                    KQQMIDlet.instance.showAlert(KQQMIDlet.strings.addFailed,
                        targetQq + KQQMIDlet.strings.alreadyFriend,
                        qqInputBox);

                    return;
                }
                KQQMIDlet.connectionManager.addToList(targetQq, this);
                KQQMIDlet.instance.showForm(KQQMIDlet.strings.mobileQQ,
                    KQQMIDlet.strings.commandSent,
                    this, cancelCommand, null);

                return;
            }
            if ((command == backCommand) || (command == cancelCommand)) {
                // Clearing targetQq makes the response handlers drop any reply still on its way
                // for this request.
                targetQq = null;
                KQQMIDlet.display.setCurrent(previousScreen);

                return;
            }
            // confirmCommand is null until an authorization-required reply creates it, so this
            // branch cannot match before then.
            if (command == confirmCommand) {
                // The remark is limited to 40 characters of any kind.
                remarkBox = new TextBox(KQQMIDlet.strings.extraMessage, "",
                    40, TextField.ANY);
                sendRemarkCommand = new Command(KQQMIDlet.strings.ok, Command.OK, 1);
                remarkBox.addCommand(sendRemarkCommand);
                remarkBox.addCommand(cancelCommand);
                remarkBox.setCommandListener(this);
                KQQMIDlet.display.setCurrent(remarkBox);

                return;
            }
            if (command == sendRemarkCommand) {
                String remark = remarkBox.getString();

                // The remark is URL-encoded here because ackAddToList appends RS unchanged; CD is
                // sent as 2.
                KQQMIDlet.connectionManager.ackAddToList(targetQq,
                    "2", StoreUtil.urlEncode(remark),
                    this);
                KQQMIDlet.display.setCurrent(previousScreen);
            }
        } catch (Exception e) {
            StoreUtil.logMessage("error in addfriend-commandAction");
            StoreUtil.logError(e);
        }
    }

    public void handleHttpResponse(String request, String response) {
        // A null target means the user has left the flow, so late replies are ignored.
        if (targetQq == null) {
            return;
        }
        String command = StoreUtil.getQueryParam("CMD", response).toUpperCase();
        String result = StoreUtil.getQueryParam("RES", response);
        // An empty CMD or a RES of 3 is reported as a timeout before any command-specific
        // handling.
        if ((command.length() == 0) || result.equals("3")) {
            KQQMIDlet.instance.showAlert(KQQMIDlet.strings.addFailed,
                KQQMIDlet.strings.timeoutMessage,
                previousScreen);

            return;
        }
        if (command.equals("ADDTOLIST")) {
            if (result.equals("0")) {
                // CD 0 means the friend was added. The stored record for the uin is removed and
                // added again, and the list is reloaded. The profile is then requested with a null
                // screen, so NetHandler stores the details without opening the form unless this
                // uin is already its target.
                if (StoreUtil.getQueryParam("CD", response).equals("0")) {
                    KQQMIDlet.instance.showForm(KQQMIDlet.strings.mobileQQ,
                        KQQMIDlet.strings.addFriendSuccess,
                        this, backCommand, null);
                    KQQMIDlet.storage.removeRecord(targetQq);
                    KQQMIDlet.storage.addRecord(targetQq);
                    KQQMIDlet.mainForm.onRecordUpdate(targetQq, "10");
                    KQQMIDlet.friendListScreen.reloadList();
                    KQQMIDlet.netHandler.showInfo(targetQq, null);
                } else if (StoreUtil.getQueryParam("CD", response)
                    .equals("1")) {
                    // CD 1 means authorization is needed; the send command leads to the remark box
                    // in commandAction.
                    confirmCommand = new Command(KQQMIDlet.strings.send, Command.SCREEN, 1);
                    KQQMIDlet.instance.showForm(KQQMIDlet.strings.mobileQQ,
                        targetQq + KQQMIDlet.strings.authRequired,
                        this, confirmCommand, cancelCommand);
                } else if (StoreUtil.getQueryParam("CD", response)
                    .equals("2")) {
                    KQQMIDlet.instance.showAlert(KQQMIDlet.strings.addFailed,
                        targetQq
                        + KQQMIDlet.strings.refuseAllRequests,
                        previousScreen);
                }
            } else {
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.addFailed,
                    KQQMIDlet.strings.errorMessage,
                    previousScreen);
            }
        }
        // Only a success result is shown, as a status line on the friend list; other results give
        // no feedback.
        if (command.equals("ACK_ADDTOLIST")) {
            if (result.equals("0")) {
                KQQMIDlet.friendListScreen.setStatusText(KQQMIDlet.strings.sendSuccess);
            }
        }
    }

    public void handleHttpError(String request, String response) {
        if (targetQq == null) {
            return;
        }
        // Any transport error while a request is live sends the user back to previousScreen with a
        // generic error.
        KQQMIDlet.instance.showAlert(KQQMIDlet.strings.addFailed,
            KQQMIDlet.strings.errorMessage, previousScreen);
    }
}
