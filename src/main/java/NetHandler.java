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
        backCommand = new Command(KQQMIDlet.strings.back, 2, 2);
    }

    private void restoreReturnScreen() {
        returnScreen = KQQMIDlet.instance.getCurrentScreen();
        targetUin = null;
        KQQMIDlet.display.setCurrent(infoForm);
    }

    // 显示用户信息
    public void showInfo(String uin, Displayable returnScreen) {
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
            Util.logMessage("error in getinfor-commandAction");
            Util.logError(e);
        }
    }

    public void handleHttpResponse(String request, String text) {
        String command = Util.getQueryParam("CMD", text).toUpperCase();
        String result = Util.getQueryParam("RES", text);

        if (command.equals("GETINFO")) {
            if (result.equals("0")) {
                infoForm = new Form(KQQMIDlet.strings.userProfile);
                infoForm.setCommandListener(this);

                String u = Util.getQueryParam("UN", text);
                String nick = Util.urlDecode(Util.getQueryParam("NK", text));
                String fc = Util.getQueryParam("FC", text);
                KQQMIDlet.storage.setInfo(u, false, nick, fc);

                if (!u.equals(targetUin)) {
                    return;
                }
                int n = 0;

                try {
                    n = Integer.parseInt(fc);
                } catch (Exception e) {
                    Util.logMessage("error in GetInfo.receiveHttpRespone:wrong numberformat of fc");
                    Util.logError(e);
                }
                String mark = KQQMIDlet.strings.nicknameLabel + nick;

                String num = KQQMIDlet.strings.numberLabel + u;

                String sex = (Util.getQueryParam("SX", text).equals("1"))
                    ? KQQMIDlet.strings.femaleTitleShort : KQQMIDlet.strings.maleTitleShort;

                String age = KQQMIDlet.strings.ageLabel + Util.getQueryParam("AG", text);

                String place = KQQMIDlet.strings.regionLabel
                    + Util.urlDecode(Util.getQueryParam("PV", text));

                String content = mark + "\n" + num + "\n" + sex + "\n"
                    + age + "\n" + place;
                Image image = KQQMIDlet.resources.imageCache.getIcon(n, 10);
                ImageItem imageItem = new ImageItem(null, image,
                    ImageItem.LAYOUT_LEFT
                    | ImageItem.LAYOUT_NEWLINE_AFTER,
                    null);

                infoForm.append(imageItem);
                infoForm.append(content);
                infoForm.addCommand(backCommand);
                restoreReturnScreen();
            }
        }
    }

    public void handleHttpError(String request, String text) {
        Util.logMessage("getinfor handleHttpError:r" + text);
    }
}
