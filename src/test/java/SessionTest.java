import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SessionTest {

    /** J1: the splash, then the login form. */
    @Test
    public void startShowsSplashThenLoginForm() throws Exception {
        App.start();
        App.await(SplashScreen.class);
        Form form = App.await(Form.class);
        assertEquals(KQQMIDlet.strings.loginTitle, form.getTitle());
        assertEquals("", ((TextField) form.get(0)).getString());
    }
}
