/*
 * Lets the user type a message of up to 100 characters to one contact, sends it, and reports the
 * server's reply on the friend list status line. showEditor with false records the target uin and
 * clears the box; with true it restores the text from the last submit and keeps the previous
 * target. submit logs the message locally, sends it URL-encoded through the connection manager
 * with this object as response handler, and returns to the main screen without waiting.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextEditor implements CommandListener, HttpResponseHandler {
    public Command okCommand = null;
    public Command backCommand = null;
    public Command editCommand = null;
    private String targetId = null;
    private String inputText = null;
    private TextBox textBox = null;

    public TextEditor() {
        // editCommand is never added to the text box here.
        okCommand = new Command(KQQMIDlet.strings.send, Command.OK, 1);
        backCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 2);
        editCommand = new Command(KQQMIDlet.strings.ok, Command.OK, 1);
        textBox = new TextBox(KQQMIDlet.strings.sendMessageTitle, "", 100, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
    }

    public void showEditor(long uin, boolean showSavedText) {
        if (showSavedText) {
            textBox.setString(inputText);
        } else {
            targetId = Long.toString(uin);
            textBox.setString("");
        }
        KQQMIDlet.display.setCurrent(textBox);
    }

    private void submit() {
        inputText = textBox.getString();
        // Empty text shows an alert over the box and leaves it on screen, so nothing is logged or
        // sent.
        if (inputText.length() < 1) {
            KQQMIDlet.instance.showAlert(KQQMIDlet.strings.sendFailed, KQQMIDlet.strings.emptyMessageError, textBox);
            return;
        }

        // The message is logged before the send, so it is recorded even if the send fails.
        KQQMIDlet.chatLogs.logTimed(targetId, inputText);
        KQQMIDlet.connectionManager.sendMessage(targetId, StoreUtil.urlEncode(inputText), this);
        KQQMIDlet.mainForm.showMainScreen();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            submit();
        } else if (c == editCommand) {
            showEditor(0, true);
        } else if (c == backCommand) {
            KQQMIDlet.mainForm.showMainScreen();
        }
    }

    public void handleHttpResponse(String request, String response) {
        // CMD is upper-cased so any case matches, while RES must be exactly "0"; a missing key
        // yields "" and counts as a failure. Success also refreshes the inbox.
        String cmd = StoreUtil.getQueryParam("CMD", response).toUpperCase();
        String res = StoreUtil.getQueryParam("RES", response);
        if (cmd.equals("CLTMSG") && res.equals("0")) {
            KQQMIDlet.inbox.fetchMessages();
            KQQMIDlet.friendListScreen.setStatusText(KQQMIDlet.strings.sendSuccess);
            KQQMIDlet.instance.playAlertSound();
        } else {
            KQQMIDlet.friendListScreen.setStatusText(KQQMIDlet.strings.sendFailed);
            KQQMIDlet.instance.playAlertSound();
            StoreUtil.logMessage("sendmsg-wrongresponse：" + response);
        }
    }

    public void handleHttpError(String request, String response) {
        KQQMIDlet.friendListScreen.setStatusText(KQQMIDlet.strings.sendFailed);
        KQQMIDlet.instance.playAlertSound();
        StoreUtil.logMessage("SendMsg-handleHttpError:" + response);
    }
}
