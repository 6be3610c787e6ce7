/*
 * Starts the application, builds each shared screen and service once as static fields that other
 * classes reach through this class, and runs the login flow. The login form feeds doLogin, which
 * checks the account, shows a progress form whose gauge tickProgress advances, and asks the
 * connection manager to log in. handleHttpResponse and handleHttpError then finish or abort the
 * attempt, with the loggingIn flag gating the reply handler so replies after Back or a failure are
 * ignored. Four help pages are linked into a chain through paired next and previous commands in
 * commandAction.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class KQQMIDlet
   extends MIDlet
   implements CommandListener, HttpResponseHandler, ItemStateListener {
    
    ////////////////////////////////////////////////////////////////////////////
    //for simple singleton pattern
    public static KQQMIDlet instance = null;
    /**
     * Set in the constructor before any screen object is built, so those objects may use it from
     * their own constructors.
     */
    public static Display display = null;
    public static Runtime runtime = null;

    ////////////////////////////////////////////////////////////////////////////
    //global variables
    public static String serverUrl = "http://gateway.example:21001";

    public static MainMenu      homeScreen        = null;
    public static ConnectionManager connectionManager = null;
    public static FriendRecord      storage           = null;
    public static ResourceLoader   friendListScreen         = null;
    public static FriendList   inbox        = null;
    public static TextEditor        messageEditor     = null;
    public static NetHandler          netHandler        = null;
    public static DetailViewer         detailViewer          = null;
    public static FingerScreen      fingerScreen      = null;
    public static AckMessageScreen    systemMessageScreen    = null;
    public static MainForm    mainForm      = null;
    public static Blacklist             blacklist       = null;
    public static LocaleStrings         strings           = null;
    public static MessageHistory chatLogs			 =null;
    public static SplashScreen splashScreen = null;
    /////////////////////////////////////////////////////////////////////////////
    
    private Form loginStatusForm     = null;
    private Form loginForm           = null;

    //command buttons
    public Command commandLogin       = null;
    public Command commandBack        = null;
    public Command commandExit        = null;  
    public Command commandRetry       = null;
    public Command commandInfoNext    = null;      
    public Command commandStart       = null;
    public Command commandKeyHelpPrev = null;
    public Command commandChargePrev  = null;
    public Command commandVersionPrev = null;
    public Command commandChargeNext  = null;
    public Command commandKeyHelpNext = null;
    public Command commandHelp        = null;

    private Gauge progressGauge    =     null;

    //login state
    public int     loginState           = 0;    
    public String    userAccount       = null;
    public String    userPassword      = null;
    
    //login form components
    private TextField accountField        = null;
    private TextField passwordField       = null;
    /**
     * True while the password field still shows the mask over savedPassword; an edit to the field
     * clears it through itemStateChanged.
     */
    private boolean useSavedPassword = false;
    private String savedPassword = null;
    private String savedAccount = null;

    /**
     * Set by pauseApp so the next startApp resumes rather than starting over.
     */
    private boolean paused = false;
    /**
     * When the pause came during a login, no screen is restored on resume and the login flow keeps
     * control of the display.
     */
    private boolean pendingResume = false;
    private Displayable pausedScreen = null;
    
    public boolean loggingIn = false;

    /**
     * Mode 1 waits three ticks and then opens the login form; mode 2 moves the login gauge and
     * times the attempt out; any other value makes tickProgress do nothing.
     */
    private int    progressMode      = 0;
    private int    progressTicks     = 0;
    private int    progressTimeout   = 0;
    
    /**
     * The alert last shown and the screen it returns to; getCurrentScreen reports the latter while
     * the alert is up.
     */
    private Alert alertDialog          = null;
    private Displayable alertReturnScreen = null; 
        
    //constructor        
    public KQQMIDlet() {
        instance = this;
        display = Display.getDisplay(this);

        //initialize all local strings first
        strings = new LocaleStrings();
        connectionManager=new ConnectionManager();
        chatLogs = new MessageHistory();
        homeScreen      = new MainMenu();        
        storage            = new FriendRecord();        
        friendListScreen            = new ResourceLoader();
        mainForm=new MainForm();
        inbox   = new FriendList();        
        messageEditor             = new TextEditor();        
        netHandler         = new NetHandler();
        detailViewer       = new DetailViewer();
        fingerScreen       = new FingerScreen();
        systemMessageScreen     = new AckMessageScreen();
        blacklist        = new Blacklist();
              
        commandLogin        = new Command(strings.loginCommand, Command.SCREEN, 1);
        commandBack         = new Command(strings.back, Command.BACK, 2);
        commandExit         = new Command(strings.exit, Command.BACK, 2);
        commandRetry        = new Command(strings.reLogin, Command.SCREEN, 1);      
        commandInfoNext     = new Command(strings.nextPage, Command.SCREEN, 1);
        commandKeyHelpNext  = new Command(strings.nextPage, Command.SCREEN, 1);
        commandKeyHelpPrev  = new Command(strings.prevPage, Command.BACK, 2);
        commandChargePrev   = new Command(strings.prevPage, Command.BACK, 2);
        commandChargeNext   = new Command(strings.nextPage, Command.SCREEN, 1);
        commandVersionPrev  = new Command(strings.prevPage, Command.SCREEN, 2);
        commandStart        = new Command(strings.start, Command.SCREEN, 1);
        commandHelp         = new Command(strings.help, Command.SCREEN, 2); 
    }

    public void startApp() {

        // Resume: the screen saved by pauseApp is shown again unless the pause came during a
        // login.
        if (paused) {
            paused = false;
            if (!pendingResume)
                display.setCurrent(pausedScreen);
        } else {
            // An application property can override the built-in server address; without it the
            // default stays.
            String url = getAppProperty("KQQ-Server-URL");
            if (url != null)
                serverUrl = url;
            splashScreen = new SplashScreen();
            display.setCurrent(splashScreen);
            //run
            splashScreen.start();
            mainForm.startTimer();
        }
    }

    public void pauseApp() {        
        
        paused = true;
        // During a login the screen is a short-lived progress form, so it is not kept for
        // restoring.
        if (loggingIn)
            pendingResume = true;
        else {
            pendingResume = false;
            // getCurrentScreen is used so that an alert on screen is replaced by the screen it
            // returns to.
            pausedScreen = getCurrentScreen();
        }            
    }

    public void destroyApp(boolean unconditional) {

    	storage.save();
        chatLogs.dumpEntries();
    }

    public void quit() {
        
        // The timer and poster are stopped first, then data is saved through destroyApp, and only
        // then is the platform told the MIDlet has ended.
        mainForm.stopTimer();
        connectionManager.stopPoster();
        destroyApp(false);        
        notifyDestroyed();
    }
        
    public void showLoginForm() {

        String accountValue, passwordValue;
        useSavedPassword = false;
        splashScreen=null;
        loggingIn = false;
        connectionManager.disablePolling();
        // Credentials entered earlier in this run take priority over those stored in settings.
        if (userAccount != null && userPassword != null) {
        	accountValue = userAccount;
            passwordValue = userPassword;
        } else {
            StoreUtil.loadSettings();                        
            savedAccount=StoreUtil.getUserId();
            accountValue=savedAccount;
            passwordValue = StoreUtil.getPassword();
        }

        if (accountValue != null && passwordValue != null) {
            // A stored account of "0" counts as no account and gives empty fields.
            if (accountValue.equals("0")) {
            	accountValue = "";
                passwordValue = "";            
                useSavedPassword = false;            	
        	} else {
                savedPassword = passwordValue;
            	// The real password is kept in savedPassword while the field shows six asterisks;
            	// doLogin swaps it back if the field was not edited.
            	passwordValue = "******"; 
                useSavedPassword = true;
        	}
        } else {
        	accountValue = "";
            passwordValue = "";
        }

        // The account field takes up to 10 digits; the password field up to 16 characters of any
        // kind.
        accountField = new TextField(strings.qqNumberLabel, accountValue, 10, TextField.NUMERIC);
        passwordField = new TextField(strings.qqPasswordLabel, passwordValue, 16, TextField.ANY);

        loginForm = new Form(strings.loginTitle);
        loginForm.append(accountField);
        loginForm.append(passwordField);

        loginForm.addCommand(commandLogin);
        loginForm.addCommand(commandHelp);        
        loginForm.addCommand(commandExit);        
        loginForm.setCommandListener(this);
        
        loginForm.setItemStateListener(this);
        
        display.setCurrent(loginForm);
    }

    public void setProgressMode(int mode) {
        // Both counters restart, so each mode begins from zero ticks and no timeout carries over.
        progressTimeout = 0;
        progressTicks = 0;
        progressMode = mode;
    }

    public void resetProgressMode() {                
        progressMode = 0;
    }

    public void tickProgress() {

        switch (progressMode) {
            case 1:
                progressTicks++;
                // Mode 1 hands over to the login form on the third tick.
                if (progressTicks == 3) {
                    resetProgressMode();                
                    showLoginForm();
                }
                break;
            case 2:
                progressTicks++;
                // Before the server accepts (loginState 0), the gauge stops at 10 of 20 and each
                // tick counts toward a timeout: the 241st such tick resets the mode and shows the
                // failure screen.
                if (loginState < 1) {
                    if (progressTicks > 10)
                        progressTicks = 10;
                    progressTimeout++;
                    if (progressTimeout > 240)
                    {                    
                        progressTimeout = 0;
                        resetProgressMode();
                        showFailure(false);
                    }
                } else {
                    // After acceptance the gauge keeps moving and holds at 19, one short of the
                    // maximum of 20 set in doLogin.
                    if (progressTicks >= 19)
                        progressTicks = 19;
                }
                // progressGauge exists only after doLogin, which creates it before switching to
                // mode 2.
                progressGauge.setValue(progressTicks);
                break;
            default:
                break;
        }
    }

    public void showFailure(boolean networkFlag) {
    	
        // Polling, refresh, the inbox and storage are shut down before the message appears.
        connectionManager.disablePolling();
        mainForm.disableRefresh();
        inbox.clearAll();
        storage.disable();

        
        // With networkFlag the user may retry, which reopens the login form; otherwise only Exit
        // is offered.
        if (networkFlag)
            showForm(strings.connectionLost, strings.networkPoorMessage, this, commandRetry, commandExit);
        else
        	showForm(strings.connectionLost, strings.networkPoorMessage, this, commandExit, null);        
    }

    public void showForm(String title, String text, CommandListener listener, Command command1, Command command2) {

    	// Each call replaces loginStatusForm; doLogin appends its gauge to the form just shown,
    	// and handleHttpError compares the current screen with it.
    	loginStatusForm = new Form(title);
        loginStatusForm.append(text);
        // Either command may be null to leave it out.
        if (command1 != null)
            loginStatusForm.addCommand(command1);        
        if (command2 != null)
            loginStatusForm.addCommand(command2);
        loginStatusForm.setCommandListener(listener);

        display.setCurrent(loginStatusForm);
    }

    public void playAlertSound() {
        
        if (!StoreUtil.isSoundEnabled()) return;
        
        try {                        
            // playSound returns false when the device played nothing, so only a sound actually
            // played is logged.
            if (AlertType.CONFIRMATION.playSound(display))
                StoreUtil.logMessage("alert sound");
        } catch (Exception e) {
            StoreUtil.logMessage("error in kqqmidlet-playAlert");
            StoreUtil.logError(e);
        }
    }

    public Displayable getCurrentScreen() {

        Displayable currentScreen = display.getCurrent();
        // While the alert is up, callers get the screen it returns to, not the alert itself.
        if (currentScreen == alertDialog)
            return alertReturnScreen;
        else
            return currentScreen;
    }

    public void showAlert(String title, String text, Displayable parentScreen) {
        
        try {                        
            alertDialog = new Alert(title, text, null, null);            
            alertDialog.setType(AlertType.ERROR);            
            // A null parent makes the alert return to the screen shown before it, looking past any
            // earlier alert.
            if (parentScreen != null)
                alertReturnScreen = parentScreen;
            else
                alertReturnScreen = getCurrentScreen();
            // The alert closes after 2000 milliseconds and the display moves to alertReturnScreen.
            alertDialog.setTimeout(2000);
            display.setCurrent(alertDialog, alertReturnScreen);
        } catch (Exception e) {
            StoreUtil.logMessage("error in kqqmidlet-showAlert");
            StoreUtil.logError(e);
        }
    }

    public void showHelpForm() {
    	
        // The pages form a chain: info, charge notice, key help, version notice; commandAction
        // links each page's next and previous commands.
        showForm(strings.qqInfoTitle, strings.welcomeMessage, this, commandInfoNext, commandBack);
    }

    private void showChargeForm() {
        
        showForm(strings.chargeNoticeTitle, strings.chargeText, this, commandChargeNext, commandChargePrev);
    }

    private void showKeyHelpForm() {
        
        showForm(strings.operationHelpTitle, strings.keyHelpText, this, commandKeyHelpNext, commandKeyHelpPrev);
    }

    private void showVersionForm() {
 
        showForm(strings.versionNoticeTitle, strings.aboutText, this, commandVersionPrev, null);
    }

    private void doLogin() {
        
        connectionManager.disablePolling();
        userAccount = accountField.getString();
        userPassword = passwordField.getString();

        try {
            // Accounts need at least 5 digits and a value of 10001 or more: "10000" fails, "10001"
            // passes, and an empty field fails on length before parsing. Text that is not a valid
            // long ends up in the catch below with the same alert.
            if (userAccount.length() < 5 || Long.parseLong(userAccount) < 10001) {
                showAlert(strings.loginFailed, strings.invalidQQNumber, loginForm);
                return;
            }
        } catch (Exception e) {                            
            StoreUtil.logMessage("error in kqqmidlet-login:wrong numberformat");
            StoreUtil.logError(e);
            showAlert(strings.loginFailed, strings.invalidQQNumber, loginForm);
            return;
        }
        // The mask stands for the stored password only while the field is untouched; after an edit
        // the typed text is used as is.
        if (useSavedPassword && userPassword.equals("******"))
            userPassword = savedPassword;
        
        // Set before the request so handleHttpResponse accepts the reply.
        loggingIn = true;
        // The progress form offers only Back; the gauge is appended right after, because showForm
        // has just made this form loginStatusForm.
        showForm(strings.mobileQQ, strings.loggingInMessage, this, null, commandBack);
        progressGauge = new Gauge("", false, 20, 0);
        loginStatusForm.append(progressGauge);
        setProgressMode(2);                       
        progressGauge.setValue(0);

        // Reset so the gauge holds at 10 until the server accepts this attempt.
        loginState = 0;
        connectionManager.login(userAccount, userPassword, this);
    }

    public void commandAction(Command command, Displayable displayable) {

    	try {
        
        if (command == commandLogin) {
            doLogin();
            return;
        }

        if (command == commandBack) {
            // Clearing loggingIn makes handleHttpResponse ignore a login reply still on its way.
            loggingIn = false;
            connectionManager.disablePolling();
            display.setCurrent(loginForm);            
            return;
        }

        if (command == commandRetry) {
            showLoginForm();
            return;
        }

        if (command == commandExit) {
            quit();
            return;
        }

        //show the next page of help        
        if (command == commandStart)
            showLoginForm();    
        // Commands are grouped by the page they open: Help and the charge page's previous open the
        // info page, the version page's previous and the charge page's next open key help, and so
        // on.
        if (command == commandHelp || command == commandChargePrev) {
            showHelpForm();
            return;
        }
        if (command == commandVersionPrev || command == commandChargeNext) {
            showKeyHelpForm();
            return;
        }
        if (command == commandInfoNext || command == commandKeyHelpPrev) {
            showChargeForm();
            return;
        }
        if (command == commandKeyHelpNext) {
            showVersionForm();
            return;
        }
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }

    public void handleHttpResponse(String request, String responseText) {
        
		// Replies that arrive after Back or a failed attempt are dropped.
		if (!loggingIn)
			return;
		
        //all the parameters to be extracted from the
        //response string
        String cmdStr, resultStr, reasonStr, refusalText;                
        cmdStr = StoreUtil.getQueryParam("CMD", responseText);
        resultStr = StoreUtil.getQueryParam("RES", responseText);
        reasonStr = StoreUtil.getQueryParam("RS", responseText);
        refusalText = StoreUtil.getQueryParam("RA", responseText);
     
        // Success needs CMD LOGIN, RES 0 and RS 0 together.
        if (cmdStr.toUpperCase().equals("LOGIN") && resultStr.equals("0") && reasonStr.equals("0")) {
            // On a later login in the same run, mainForm already holds data, so the session is
            // resumed and the main screen is shown at once.
            if (!mainForm.firstLoad) {
                // not the first login: resume the existing session
                connectionManager.resumeSession(mainForm);
                mainForm.enableRefresh();
                loggingIn = false;
                resetProgressMode();
                mainForm.showMainScreen();
                return;
            }
            // First login: loginState 1 lets the gauge pass 10; loggingIn and progress mode 2 stay
            // set in this branch.
            loginState = 1;
            connectionManager.startSession(mainForm);
          
            // The account loaded from settings keeps its stored options: if auto fetch is stored
            // as "0" while the inbox auto fetches, that is toggled, and the saved blacklist is
            // loaded. Any other account gets a new configuration saved instead.
            if (userAccount.equals(savedAccount)) {
                if (StoreUtil.getAutoFetch().equals("0")) {
                	if (inbox.isAutoFetching())
                        inbox.toggleTrafficControl();
            	}
                blacklist.load();
            } else {
                StoreUtil.saveConfig(userAccount, "1", blacklist, "1");
            }
            // Stored after either branch, so the next login form offers this account.
            StoreUtil.setCredentials(userAccount, userPassword);
            return;
            
        }
        
        // RES 5 is a rejected account number, shown with the same text as the local check.
        if (resultStr.equals("5")) {
        	showAlert(strings.loginFailed, strings.invalidQQNumber, loginForm);
        	resetProgressMode();
        	loggingIn = false;
			return;
		}
        
        // RES 0 with a non-zero RS: the server's own refusal text from RA is shown.
        if (resultStr.equals("0")) {            
        	showAlert(strings.loginFailed, refusalText, loginForm);
        	resetProgressMode();
        	loggingIn = false;
			return;
		}
        
        // Any other reply is logged and a generic retry message shown.
        StoreUtil.logMessage("kqqmidlet,wrong response:" + responseText);
        showAlert(strings.loginFailed, strings.loginRetry, loginForm);
        resetProgressMode();        
        loggingIn = false;
    }
    
    public void handleHttpError(String request, String responseText) {

        // An error without text is ignored unless the login progress form is on screen.
        if (responseText == null && getCurrentScreen() != loginStatusForm)
            return;

        StoreUtil.logMessage("kqqmidlet:" + responseText);
        showAlert(strings.loginFailed, strings.networkFailed , loginForm);
        resetProgressMode();
        loggingIn = false;
    }
    
    public void itemStateChanged(Item item) {
		
    	// Any change to the password field, even retyping the mask, stops doLogin from using
    	// savedPassword.
    	if (item == passwordField)
    		useSavedPassword = false;
    }      
}
