/*
 * Presents incoming system notices about other users and turns the user's choices into server
 * acknowledgements. showPrompt either appends text to one shared form and adds the matching
 * commands (types 1 and 2), or hands the notice to KQQMIDlet.instance.showForm with only okCommand
 * (types 3 and 4). commandAction then routes every command from that form, from the reply text box
 * and from the notice form. currentUser is set by showPrompt and later passed to the profile,
 * add-friend and acknowledge calls, so a type 1 or 2 prompt must come before those commands can
 * act. The shared form keeps its text and extra commands until closeCommand clears them.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Registers itself as the listener on its own form and text box, and passes itself as the response
 * handler for acknowledgement requests.
 */
public class AckMessageScreen implements CommandListener, HttpResponseHandler {

    public Command profileCommand = null;
    public Command addFriendCommand = null;
    public Command acceptCommand = null;
    public Command refuseCommand = null;
    public Command closeCommand = null;
    public Command cancelCommand = null;
    /**
     * Shares the back label with closeCommand but is a separate object, so commandAction can tell
     * the notice form's button apart from the shared form's button.
     */
    public Command okCommand = null;
    /**
     * Built once and reused for every prompt, so text appended by showPrompt piles up until
     * closeCommand runs clearForm on it.
     */
    private Form messageForm = null;
    /**
     * Overwritten only by prompt types 1 and 2, so types 3 and 4 leave the previous user in place.
     */
    private String currentUser = null;
    /**
     * Created fresh on each refuse; sendCommand stays null until the first refuse, so the
     * sendCommand branch cannot match before then.
     */
    private TextBox replyBox;
    private Command sendCommand;

    public AckMessageScreen() {
        profileCommand = new Command(KQQMIDlet.strings.viewProfile, Command.SCREEN, 2);
        addFriendCommand = new Command(KQQMIDlet.strings.addAsFriend, Command.SCREEN, 2);
        acceptCommand = new Command(KQQMIDlet.strings.agree, Command.SCREEN, 1);
        refuseCommand = new Command(KQQMIDlet.strings.refuse, Command.SCREEN, 1);
        closeCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 3);
        cancelCommand = new Command(KQQMIDlet.strings.cancel, Command.BACK, 3);
        okCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 3);

        messageForm = new Form(KQQMIDlet.strings.systemMessage);
        // closeCommand is the only permanent command; the others are added per prompt and stripped
        // again on close.
        messageForm.addCommand(closeCommand);
        messageForm.setCommandListener(this);
    }

    /**
     * Shows a system message.
     *
     * @param type message type, 1 to 4
     * @param user the user the message is about
     * @param message the extra message text
     */
    public void showPrompt(int type, String user, String message) {
        // Any type other than 1 to 4 does nothing: no text is added and the screen does not
        // change.
        switch (type) {
            case 1:
                currentUser = user;
                // Type 1 ignores message; type 2 below appends it after the request text.
                messageForm.append(user + KQQMIDlet.strings.friendRequestText);
                messageForm.addCommand(profileCommand);
                messageForm.addCommand(addFriendCommand);
                KQQMIDlet.display.setCurrent(messageForm);
                break;
            case 2:
                currentUser = user;
                messageForm.append(user + KQQMIDlet.strings.authRequestText + message);
                messageForm.addCommand(acceptCommand);
                messageForm.addCommand(refuseCommand);
                messageForm.addCommand(profileCommand);
                messageForm.addCommand(addFriendCommand);
                KQQMIDlet.display.setCurrent(messageForm);
                break;
            case 3:
                // Types 3 and 4 never touch messageForm, and because the listener is this, their
                // okCommand just returns to the main screen.
                KQQMIDlet.instance.showForm(KQQMIDlet.strings.systemMessage, user +
                   KQQMIDlet.strings.authAccepted, this, okCommand, null);
                break;
            case 4:
                KQQMIDlet.instance.showForm(KQQMIDlet.strings.systemMessage, user + KQQMIDlet.strings.authRejected + "\n" + message,
                    this, okCommand, null);
                break;
        }
    }

    public void commandAction(Command c, Displayable d) {
        try {
            if (c == addFriendCommand) {
                // Removed first so the add-friend view cannot be opened twice from the same
                // prompt; messageForm is passed along with the user id.
                messageForm.removeCommand(addFriendCommand);
                KQQMIDlet.detailViewer.showAddFriend(messageForm, currentUser);
            } else if (c == profileCommand) {
                KQQMIDlet.netHandler.showInfo(currentUser, messageForm);
            } else if (c == acceptCommand) {
                // Both decision commands go before the request is sent, so a second accept or
                // refuse cannot follow; accept sends "0" with an empty message.
                messageForm.removeCommand(acceptCommand);
                messageForm.removeCommand(refuseCommand);
                KQQMIDlet.connectionManager.ackAddToList(currentUser, "0", "", this);
            } else if (c == refuseCommand) {
                // The reply is limited to 40 characters of any input; a new box replaces any
                // earlier one.
                replyBox = new TextBox(KQQMIDlet.strings.extraMessage, "",
                        40, TextField.ANY);
                sendCommand = new Command(KQQMIDlet.strings.ok, Command.OK, 1);
                replyBox.addCommand(sendCommand);
                replyBox.addCommand(cancelCommand);
                replyBox.setCommandListener(this);
                KQQMIDlet.display.setCurrent(replyBox);
            } else if (c == closeCommand) {
                // Returns to the main screen, then empties the form and strips every per-prompt
                // command so the next showPrompt starts clean; in MIDP, removing a command that is
                // not present has no effect.
                KQQMIDlet.mainForm.showMainScreen();
                StoreUtil.clearForm(messageForm);
                messageForm.removeCommand(addFriendCommand);
                messageForm.removeCommand(acceptCommand);
                messageForm.removeCommand(profileCommand);
                messageForm.removeCommand(refuseCommand);
            } else if (c == cancelCommand) {
                // Cancel throws away the typed text and returns to the form with accept and refuse
                // still available.
                KQQMIDlet.display.setCurrent(messageForm);
            } else if (c == okCommand) {
                KQQMIDlet.mainForm.showMainScreen();
            } else if (c == sendCommand) {
                // The reply is URL-encoded and sent with "1"; an empty box is sent as an empty
                // string.
                String msg = replyBox.getString();
                KQQMIDlet.connectionManager.ackAddToList(currentUser, "1",
                        StoreUtil.urlEncode(msg), this);
                messageForm.removeCommand(acceptCommand);
                messageForm.removeCommand(refuseCommand);
                KQQMIDlet.display.setCurrent(messageForm);
            }

        } catch (Exception err) {
            // Any exception is logged and swallowed, so the screen stays as it was.
            StoreUtil.logMessage("error in acksvrmsg-commandAction");
            StoreUtil.logError(err);
        }
    }

    public void handleHttpResponse(String request, String response) {
    }

    public void handleHttpError(String request, String error) {
        // Only logs; commands already removed from the form are not restored.
        StoreUtil.logMessage("handleHttpError" + error);
    }
}
