/**
 * Localized strings for the UI. Selects language based on microedition.locale.
 * Default is Simplified Chinese.
 */
public class LocaleStrings {

    public int localeIndex;

    /**
     * Chooses the language from the device locale property and fills every string field at once.
     * After construction localeIndex is 1 or 2 and the text fields hold that language, because
     * every branch calls applyLocale with the same index it stores. Matching is exact and
     * case-sensitive. For example, "zh-CN" gives 1, "zh-TW" gives 2, "zh_TW" gives 1 (underscore,
     * so the prefix test fails) and "en-US" gives 1.
     */
    public LocaleStrings() {
        // System.getProperty returns null when the platform does not define this property. That
        // case must be tested first, because calling equals or startsWith on null would throw
        // NullPointerException.
        String loc = System.getProperty("microedition.locale");
        if (loc == null) {
            // A missing locale falls back to Simplified Chinese (index 1), the same result as an
            // explicit Simplified Chinese locale.
            localeIndex = 1;
            applyLocale(localeIndex);
        } else if (loc.equals("zh-CN") || loc.equals("zh_CN") || loc.equals("zh")) {
            localeIndex = 1;
            applyLocale(localeIndex);
        } else if (loc.startsWith("zh-")) {
            // Reached only for "zh-" tags other than "zh-CN", since that exact value was caught by
            // the earlier branch. For example, "zh-HK" and "zh-TW" both end up here and get
            // Traditional Chinese.
            localeIndex = 2;
            applyLocale(localeIndex);
        } else {
            // Any locale that is not Chinese, including null-free values such as "en" or "ja-JP",
            // falls back to Simplified Chinese. No English table exists.
            localeIndex = 1;
            applyLocale(1);
        }
    }

    /**
     * Overwrites every text field and the provinces array with the table for the given index: 1
     * for Simplified Chinese, 2 for Traditional Chinese. It does not write localeIndex. A caller
     * that switches language through this method must update localeIndex itself, or the two will
     * disagree. Any other index leaves all fields exactly as they were. Before the first valid
     * call that means null, and afterwards the previous language stays.
     */
    public void applyLocale(int index) {
        // Both cases assign the same set of fields in the same order. A field added to one case
        // must also be added to the other. Otherwise switching language leaves that field in the
        // old language, or null if it was never set.
        switch (index) {
            case 1: // Simplified Chinese
                // A new array is built on each call. Code that kept a reference to an earlier
                // provinces array keeps the old language, while code that reads the field again
                // gets the new one. The array has 34 entries.
                provinces = new String[] {"广东", "四川", "辽宁", "湖北", "浙江", "河南", "河北", "北京", "吉林",
                        "黑龙江", "安徽", "山东", "福建", "重庆", "上海", "江西", "陕西", "天津", "广西", "内蒙",
                        "山西", "贵州", "云南", "香港", "新疆", "甘肃", "海南", "宁夏", "青海", "澳门", "台湾", "西藏", "江苏", "湖南"};
                // Commands, titles and messages follow. Several are used as building blocks rather
                // than whole sentences, so their spacing and punctuation matter.
                ok = "确定";
                back = "返回";
                extraMessage = "附加消息";
                authRequired = "需要你的身份认证";
                sendSuccess = "发送成功";
                viewProfile = "察看资料";
                addAsFriend = "加为好友";
                agree = "同意";
                refuse = "拒绝";
                systemMessage = "系统消息";
                friendRequestText = "添加你为好友";
                // The trailing newline puts whatever text is appended after this request phrase
                // onto its own line.
                authRequestText = "请求你通过认证\n";
                authAccepted = "通过了你的认证";
                authRejected = "拒绝了你的认证";
                qqNumberLabel = "QQ号码";
                addFailed = "添加失败";
                alreadyFriend = "已经是你的好友";
                invalidQQNumber = "无效的QQ号码";
                addFriendSuccess = "添加好友成功";
                refuseAllRequests = "拒绝添加任何人为好友";
                cancel = "取消";
                mobileQQ = "移动QQ";
                blacklistFull = "您的黑名单已满";
                blacklistEmpty = "您的黑名单为空";
                blacklist = "黑名单";
                // This confirmation phrase ends without a question mark. The closing particle and
                // mark live separately in questionMark, so text such as a user name can be placed
                // between them.
                removeBlacklistConfirm = "确定要从黑名单中删除";
                moveToGroupPrompt = "需要将该用户移动到好友组吗？";
                // Holds the closing question particle together with an ASCII question mark. It
                // completes the open-ended confirmation phrases such as confirmDelete and
                // removeBlacklistConfirm.
                questionMark = "吗?";
                prevPage = "上一页";
                nextPage = "下一页";
                // The full and short title pairs hold identical text in both languages. The two
                // field names exist apart, but their values never differ here.
                maleTitle = "先生";
                femaleTitle = "小姐";
                selectProvince = "选择省份";
                selectAgeRange = "选择年龄段";
                selectGender = "选择性别";
                queryResult = "查询结果";
                maleTitleShort = "先生";
                femaleTitleShort = "小姐";
                // The label keeps a trailing space so that a value can be appended directly, for
                // example ageLabel followed by "25". The same holds for regionLabel, nicknameLabel
                // and numberLabel.
                ageLabel = "年龄 ";
                regionLabel = "地区 ";
                exit = "退出";
                menu = "菜单";
                myFriends = "我的好友";
                onlineFriends = "在线好友";
                strangers = "陌生人";
                noFriendsMessage = "您现在没有任何好友";
                exitConfirm = "确定要退出吗？";
                userProfile = "用户资料";
                nicknameLabel = "昵称 ";
                numberLabel = "号码 ";
                reply = "回复";
                newMessage = "新消息";
                loginCommand = "登录";
                loginTitle = "登录";
                reLogin = "重登录";
                start = "开始";
                help = "帮助";
                qqPasswordLabel = "QQ密码";
                connectionLost = "连接中断";
                networkPoorMessage = "目前网络信号不好，与服务器的连接中断。";
                qqInfoTitle = "QQ说明";
                welcomeMessage = "欢迎进入星河数码移动QQ的世界！如果您尚未有QQ号码，请发送短信8801到1700申请，每个号码收费1元。服务热线：0000-0000000，客服Email：support@mail.example";
                loginFailed = "登录失败";
                loggingInMessage = "正在登录中，请稍候...";
                // The embedded newline splits the waiting message over two lines.
                exitingMessage = "正在退出程序，\n请稍候...";
                delete = "删除";
                confirmDelete = "确定要删除";
                loginInfoCleared = "登录信息已清除";
                send = "发送";
                sendMessageTitle = "发送消息";
                sendFailed = "发送失败";
                emptyMessageError = "不可以发送空消息!";
                deleteFriendSuccess = "删除好友成功";
                versionNoticeTitle = "版本说明";
                // Multi-line text: each newline starts a new line of the about screen, and the
                // version and build tokens are part of the displayed text.
                aboutText = "移动QQ \nKJava HTTP 1.2.0 Build0604\nCopyRight (c) 2004\n星河数码\n欢迎访问公司主页\nhttp://www.portal.example";
                chargeNoticeTitle = "资费说明";
                chargeText = "移动QQ是基于移动网络上的应用，其中的流量会产生通信费用，具体资费请询问当地运营公司。用户可以在程序中选择打开流量控制以节约费用。";
                commandSent = "命令已发出，请等候...";
                chatHistory = "聊天记录";
                emptyHistory = "您的历史记录为空。";
                mainMenu = "主菜单";
                loginRetry = "登录失败，请重新登录。";
                networkFailed = "网络连接失败，请察看手机网络情况，并重新登录。";
                continueText = "继续";
                operationHelpTitle = "操作说明";
                // One key binding per line, separated by newlines. Runs of spaces pad the action
                // name so that the key names roughly line up in a monospaced layout. Editing an
                // entry can shift that alignment.
                keyHelpText = "读取/发送消息   确定键\n发信人      2键\n到第一个    3键\n到最后      6键\n上一页      1键\n下一页      4键\n好友组     左键\n陌生人组   右键\n切换状态条  #键\n系统消息    5键\n在线/全部好友切换 *键";
                timeoutMessage = "网络连接超时，请重试。";
                errorMessage = "错误，请重试。";
                addSelfError = "不可以添加自己为好友。";
                addBlacklistConfirm = "确定要添加到黑名单并删除吗？";
                blacklistedUserMessage = "该用户在黑名单中，请先从黑名单中删除。";
                currentFriend = "当前好友";
                friendList = "好友列表";
                searchFriend = "查询好友";
                advancedFeatures = "高级功能";
                changeStatus = "改变状态";
                sendMessageCommand = "发送消息";
                readMessage = "读取消息";
                userProfileCommand = "用户资料";
                chatHistoryCommand = "聊天记录";
                deleteFriend = "删除好友";
                addFriend = "加为好友";
                addToBlacklist = "添加到黑名单";
                addFriendCommand = "添加好友";
                closeTrafficControl = "关闭流量控制";
                openTrafficControl = "打开流量控制";
                muteSound = "关闭声音";
                unmuteSound = "打开声音";
                viewBlacklist = "察看黑名单";
                clearLoginInfo = "清除登录信息";
                online = "上线";
                away = "离开";
                invisible = "隐身";
                // This break is required. Without it control would fall through into case 2 and
                // overwrite every Simplified Chinese string with its Traditional Chinese
                // counterpart.
                break;
            case 2: // Traditional Chinese
                // Same 34 provinces in the same order as the Simplified table. A stored index into
                // provinces therefore names the same province after a language switch. The order
                // must be kept identical in both tables.
                provinces = new String[] {"廣東", "四川", "遼寧", "湖北", "浙江", "河南", "河北", "北京", "吉林",
                        "黑龍江", "安徽", "山東", "福建", "重慶", "上海", "江西", "陝西", "天津", "廣西", "內蒙",
                        "山西", "貴州", "雲南", "香港", "新疆", "甘肅", "海南", "寧夏", "青海", "澳門", "臺灣", "西藏", "江蘇", "湖南"};
                ok = "確定";
                back = "返回";
                extraMessage = "附加消息";
                authRequired = "需要你的身份認證";
                sendSuccess = "發送成功";
                viewProfile = "察看資料";
                addAsFriend = "加爲好友";
                agree = "同意";
                refuse = "拒絕";
                systemMessage = "系統消息";
                friendRequestText = "添加你爲好友";
                authRequestText = "請求你通過認證\n";
                authAccepted = "通過了你的認證";
                authRejected = "拒絕了你的認證";
                qqNumberLabel = "QQ號碼";
                addFailed = "添加失敗";
                alreadyFriend = "已經是你的好友";
                invalidQQNumber = "無效的QQ號碼";
                addFriendSuccess = "添加好友成功";
                refuseAllRequests = "拒絕添加任何人爲好友";
                cancel = "取消";
                mobileQQ = "移動QQ";
                blacklistFull = "您的黑名單已滿";
                blacklistEmpty = "您的黑名單爲空";
                blacklist = "黑名單";
                removeBlacklistConfirm = "確定要從黑名單中刪除";
                moveToGroupPrompt = "需要將該用戶移動到好友組嗎？";
                questionMark = "嗎?";
                prevPage = "上一頁";
                nextPage = "下一頁";
                maleTitle = "先生";
                femaleTitle = "小姐";
                selectProvince = "選擇省份";
                selectAgeRange = "選擇年齡段";
                selectGender = "選擇性別";
                queryResult = "查詢結果";
                maleTitleShort = "先生";
                femaleTitleShort = "小姐";
                ageLabel = "年齡 ";
                regionLabel = "地區 ";
                exit = "退出";
                // Unlike most entries, the menu wording here differs in vocabulary from the
                // Simplified text, not just in character forms. mainMenu follows the same choice.
                menu = "功能表";
                myFriends = "我的好友";
                onlineFriends = "在線好友";
                strangers = "陌生人";
                noFriendsMessage = "您現在沒有任何好友";
                exitConfirm = "確定要退出嗎？";
                userProfile = "用戶資料";
                nicknameLabel = "昵稱 ";
                numberLabel = "號碼 ";
                reply = "回復";
                newMessage = "新消息";
                loginCommand = "登錄";
                loginTitle = "登錄";
                reLogin = "重登錄";
                start = "開始";
                help = "幫助";
                qqPasswordLabel = "QQ密碼";
                connectionLost = "連接中斷";
                networkPoorMessage = "目前網路信號不好，與伺服器的連接中斷。";
                qqInfoTitle = "QQ說明";
                welcomeMessage = "歡迎進入星河數碼移動QQ的世界！如果您尚未有QQ號碼，請發送短信8801到1700申請，每個號碼收費1元。服務熱線：0000-0000000，客服Email：support@mail.example";
                loginFailed = "登錄失敗";
                loggingInMessage = "正在登錄中，請稍候...";
                exitingMessage = "正在退出程式，\n請稍候...";
                delete = "刪除";
                confirmDelete = "確定要刪除";
                loginInfoCleared = "登錄資訊已清除";
                send = "發送";
                sendMessageTitle = "發送消息";
                sendFailed = "發送失敗";
                emptyMessageError = "不可以發送空消息!";
                deleteFriendSuccess = "刪除好友成功";
                versionNoticeTitle = "版本說明";
                aboutText = "移動QQ \nKJava HTTP 1.2.0 Build0604\nCopyRight (c) 2004\n星河數碼\n歡迎訪問公司主頁\nhttp://www.portal.example";
                chargeNoticeTitle = "資費說明";
                chargeText = "移動QQ是基於移動網路上的應用，其中的流量會產生通信費用，具體資費請詢問當地運營公司。用戶可以在程式中選擇打開流量控制以節約費用。";
                commandSent = "命令已發出，請等候...";
                chatHistory = "聊天記錄";
                emptyHistory = "您的歷史記錄爲空。";
                mainMenu = "主功能表";
                loginRetry = "登錄失敗，請重新登錄。";
                networkFailed = "網路連接失敗，請察看手機網路情況，並重新登錄。";
                continueText = "繼續";
                operationHelpTitle = "操作說明";
                // The padding after the first entry is a single space, unlike the Simplified
                // table, so the two help texts do not align identically.
                keyHelpText = "讀取/發送消息 確定鍵\n發信人      2鍵\n到第一個    3鍵\n到最後      6鍵\n上一頁      1鍵\n下一頁      4鍵\n好友組     左鍵\n陌生人組   右鍵\n切換狀態條  #鍵\n系統消息    5鍵\n在線/全部好友切換 *鍵";
                timeoutMessage = "網路連接超時，請重試。";
                errorMessage = "錯誤，請重試。";
                addSelfError = "不可以添加自己爲好友。";
                addBlacklistConfirm = "確定要添加到黑名單並刪除嗎？";
                blacklistedUserMessage = "該用戶在黑名單中，請先從黑名單中刪除。";
                currentFriend = "當前好友";
                friendList = "好友列表";
                searchFriend = "查詢好友";
                advancedFeatures = "高級功能";
                changeStatus = "改變狀態";
                sendMessageCommand = "發送消息";
                readMessage = "讀取消息";
                userProfileCommand = "用戶資料";
                chatHistoryCommand = "聊天記錄";
                deleteFriend = "刪除好友";
                addFriend = "加爲好友";
                addToBlacklist = "添加到黑名單";
                addFriendCommand = "添加好友";
                closeTrafficControl = "關閉流量控制";
                openTrafficControl = "打開流量控制";
                muteSound = "關閉聲音";
                unmuteSound = "打開聲音";
                viewBlacklist = "察看黑名單";
                clearLoginInfo = "清除登錄資訊";
                online = "上線";
                away = "離開";
                invisible = "隱身";
                // Ends the Traditional Chinese table. Falling into default would do nothing, but
                // the explicit break keeps the cases independent.
                break;
            // An unknown index is silently ignored. No field is reset, and no error or exception
            // is raised.
            default:
                break;
        }
    }

        /**
         * Declared after the constructor in the source, yet the explicit null initializers on this
         * and the following fields run before the constructor body. They therefore never erase the
         * values that applyLocale sets during construction.
         */
        public String[] provinces = null;
        public String versionNoticeTitle = null;        // Version notice title
        public String addFailed = null;                 // Add failed
        public String extraMessage = null;              // Additional message
        public String blacklist = null;                 // Blacklist
        public String userProfile = null;               // User profile
        public String chargeNoticeTitle = null;         // Charge notice title
        public String chatHistory = null;               // Chat history
        public String loginTitle = null;                // Login title
        public String loginFailed = null;               // Login failed
        public String mainMenu = null;                  // Main menu
        public String connectionLost = null;            // Connection lost
        public String newMessage = null;                // New message
        public String operationHelpTitle = null;        // Operation help title
        public String qqInfoTitle = null;               // QQ info title
        public String qqNumberLabel = null;             // QQ number label
        public String qqPasswordLabel = null;           // QQ password label
        public String queryResult = null;               // Query result
        public String sendFailed = null;                // Send failed
        public String sendMessageTitle = null;          // Send message title
        public String selectAgeRange = null;            // Select age range
        public String selectProvince = null;            // Select province
        public String selectGender = null;              // Select gender
        public String systemMessage = null;             // System message
        public String mobileQQ = null;                  // Mobile QQ
        public String addAsFriend = null;               // Add as friend
        public String agree = null;                     // Agree
        public String reply = null;                     // Reply
        public String back = null;                      // Back
        public String cancel = null;                    // Cancel
        public String continueText = null;              // Continue
        public String delete = null;                    // Delete
        public String exit = null;                      // Exit
        public String viewProfile = null;               // View profile
        public String help = null;                      // Help
        public String loginCommand = null;              // Login command
        public String menu = null;                      // Menu
        public String nextPage = null;                  // Next page
        public String prevPage = null;                  // Previous page
        public String refuse = null;                    // Refuse
        public String reLogin = null;                   // Re-login
        public String send = null;                      // Send
        public String start = null;                     // Start
        public String ok = null;                        // OK
        public String addFriendSuccess = null;          // Add friend success
        public String addSelfError = null;              // Add self error
        public String emptyMessageError = null;         // Empty message error
        public String chargeText = null;                // Charge text
        public String emptyHistory = null;              // Empty history
        public String invalidQQNumber = null;           // Invalid QQ number
        public String loginRetry = null;                // Login retry
        public String loggingInMessage = null;          // Logging in message
        public String exitingMessage = null;            // Exiting message
        public String aboutText = null;                 // About text
        public String networkFailed = null;             // Network failed
        public String networkPoorMessage = null;        // Network poor message
        public String keyHelpText = null;               // Key help text
        public String welcomeMessage = null;            // Welcome message
        public String timeoutMessage = null;            // Timeout message
        public String noFriendsMessage = null;          // No friends message
        public String blacklistFull = null;             // Blacklist full
        public String blacklistEmpty = null;            // Blacklist empty
        public String commandSent = null;               // Command sent
        public String errorMessage = null;              // Error message
        public String exitConfirm = null;               // Exit confirmation
        public String blacklistedUserMessage = null;    // Blacklisted user message
        public String friendRequestText = null;         // Friend request text
        /**
         * Shares the trailing-space convention described for the Simplified table. Both language
         * tables keep it, so concatenation looks the same in either language.
         */
        public String ageLabel = null;                  // Age label
        public String alreadyFriend = null;             // Already friend
        public String regionLabel = null;               // Region label
        /**
         * Both language values end with a newline, so a caller appending a message gets it on the
         * next line regardless of language.
         */
        public String authRequestText = null;           // Auth request text
        public String femaleTitleShort = null;          // Female title (short)
        /**
         * Not a bare punctuation mark: the value is a question particle followed by "?", and it is
         * meant to close a confirmation phrase.
         */
        public String questionMark = null;              // Question mark (?)
        public String maleTitleShort = null;            // Male title (short)
        public String nicknameLabel = null;             // Nickname label
        public String authRequired = null;              // Auth required
        public String numberLabel = null;               // Number label
        public String authAccepted = null;              // Auth accepted
        public String authRejected = null;              // Auth rejected
        public String refuseAllRequests = null;         // Refuse all requests
        public String confirmDelete = null;             // Confirm delete
        public String addBlacklistConfirm = null;       // Add to blacklist confirmation
        public String removeBlacklistConfirm = null;    // Remove from blacklist confirmation
        public String moveToGroupPrompt = null;         // Move to group prompt
        public String myFriends = null;                 // My friends
        public String deleteFriendSuccess = null;       // Delete friend success
        public String loginInfoCleared = null;          // Login info cleared
        public String onlineFriends = null;             // Online friends
        public String sendSuccess = null;               // Send success
        /**
         * Label for the group of contacts that are not in the friend list. It sits next to
         * myFriends and onlineFriends and is set in both tables.
         */
        public String strangers = null;              // Strangers
        public String femaleTitle = null;               // Female title
        public String maleTitle = null;                 // Male title
        public String currentFriend = null;             // Current friend
        public String friendList = null;                // Friend list
        public String searchFriend = null;              // Search friend
        public String advancedFeatures = null;          // Advanced features
        public String changeStatus = null;              // Change status
        public String sendMessageCommand = null;        // Send message command
        public String userProfileCommand = null;        // User profile command
        public String chatHistoryCommand = null;        // Chat history command
        public String readMessage = null;               // Read message
        public String deleteFriend = null;              // Delete friend
        public String addFriend = null;                 // Add friend
        public String addToBlacklist = null;            // Add to blacklist
        public String addFriendCommand = null;          // Add friend command
        /**
         * Open and close share one pair of fields per language, as do muteSound and unmuteSound.
         * Whichever is shown depends on the current setting kept by the caller, not by this class.
         */
        public String openTrafficControl = null;        // Open traffic control
        public String closeTrafficControl = null;       // Close traffic control
        public String muteSound = null;                 // Mute sound
        public String unmuteSound = null;               // Unmute sound
        public String viewBlacklist = null;             // View blacklist
        public String clearLoginInfo = null;            // Clear login info
        /**
         * Status names in the order online, away, invisible, all set by both tables. Like every
         * other field they stay null until applyLocale runs with index 1 or 2.
         */
        public String online = null;                    // Online
        public String away = null;                      // Away
        public String invisible = null;                 // Invisible
    }
