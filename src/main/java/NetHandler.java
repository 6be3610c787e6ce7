/*
 * Fetches a user's profile with a throttled GetInfo request and, on a successful reply, stores the
 * nickname and face code in KQQMIDlet.storage. A profile form with an icon and text is shown only
 * when the reply's UN matches targetUin, which only showInfo with a non-null return screen sets.
 * showInfoForm then clears the target, so a repeated reply does not open the form again. Back
 * discards the form and returns to the remembered screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * 用户信息浏览器
 */

public class NetHandler implements CommandListener, HttpResponseHandler {
    public Command backCommand = null;
    private Form infoForm = null;
    private Displayable returnScreen = null;
    private String targetUin = null;

    public NetHandler() {
        backCommand = new Command(KQQMIDlet.strings.back, Command.BACK, 2);
    }

    private void showInfoForm() {
        // The screen current at display time becomes the return target, replacing the one given to
        // showInfo.
        returnScreen = KQQMIDlet.instance.getCurrentScreen();
        targetUin = null;
        KQQMIDlet.display.setCurrent(infoForm);
    }

    // 显示用户信息
    public void showInfo(String uin, Displayable returnScreen) {
        // With a null screen only the lookup is made; the earlier target and return screen stay as
        // they were.
        if (returnScreen != null) {
            targetUin = uin;
            this.returnScreen = returnScreen;
        }
        KQQMIDlet.connectionManager.getInfo(uin, this);
    }

    public void commandAction(Command c, Displayable s) {
        try {
            if (c == backCommand) {
                infoForm = null;
                KQQMIDlet.display.setCurrent(returnScreen);

                return;
            }
        } catch (Exception e) {
            StoreUtil.logMessage("error in getinfor-commandAction");
            StoreUtil.logError(e);
        }
    }

    public void handleHttpResponse(String request, String text) {
        String command = StoreUtil.getQueryParam("CMD", text).toUpperCase();
        String result = StoreUtil.getQueryParam("RES", text);

        if (command.equals("GETINFO")) {
            if (result.equals("0")) {
                infoForm = new Form(KQQMIDlet.strings.userProfile);
                infoForm.setCommandListener(this);

                String u = StoreUtil.getQueryParam("UN", text);
                String nick = StoreUtil.urlDecode(StoreUtil.getQueryParam("NK", text));
                String fc = StoreUtil.getQueryParam("FC", text);
                KQQMIDlet.storage.setInfo(u, false, nick, fc);

                // Replies for other uins stop here after updating storage; the form built above is
                // not shown.
                if (!u.equals(targetUin)) {
                    return;
                }
                int n = 0;

                try {
                    // A non-numeric FC leaves n at 0, which is then used as the icon index.
                    n = Integer.parseInt(fc);
                } catch (Exception e) {
                    StoreUtil.logMessage("error in GetInfo.receiveHttpRespone:wrong numberformat of fc");
                    StoreUtil.logError(e);
                }
                String mark = KQQMIDlet.strings.nicknameLabel + nick;

                String num = KQQMIDlet.strings.numberLabel + u;

                // An SX of 1 selects the female label; any other value, including a missing one,
                // selects the male label.
                String sex = (StoreUtil.getQueryParam("SX", text).equals("1"))
                    ? KQQMIDlet.strings.femaleTitleShort : KQQMIDlet.strings.maleTitleShort;

                String age = KQQMIDlet.strings.ageLabel + StoreUtil.getQueryParam("AG", text);

                String place = KQQMIDlet.strings.regionLabel
                    + StoreUtil.urlDecode(StoreUtil.getQueryParam("PV", text));

                String content = mark + "\n" + num + "\n" + sex + "\n"
                    + age + "\n" + place;
                Image image = KQQMIDlet.friendListScreen.imageCache.getIcon(n, 10);
                ImageItem imageItem = new ImageItem(null, image,
                    ImageItem.LAYOUT_LEFT
                    | ImageItem.LAYOUT_NEWLINE_AFTER,
                    null);

                infoForm.append(imageItem);
                infoForm.append(content);
                infoForm.addCommand(backCommand);
                showInfoForm();
            }
        }
    }

    public void handleHttpError(String request, String text) {
        // Errors are only logged; the current screen does not change.
        StoreUtil.logMessage("getinfor handleHttpError:r" + text);
    }
}
