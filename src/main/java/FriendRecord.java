/*
 * Keeps the in-memory contact list as two Vectors of FriendEntry, friends and strangers, and
 * exposes both through one integer index space: 0 to 299 address friends, and 300 plus n addresses
 * stranger n. findUserIndex and indexOfUin map an id to that index, and the getters, setStatus,
 * setInfoByIndex, removeRecord and collectIndexes all decode it the same way. Server lists arrive
 * through updateOnlineRecords, which adds unknown ids and refreshes remark, status and face.
 * requestPendingInfo, gated by enable and disable, asks for the details of one status-0 friend at
 * a time. The fetching flag blocks a second request until handleHttpResponse, handleHttpError or
 * addRecord clears it.
 */
import java.util.Vector;

public class FriendRecord implements HttpResponseHandler {

    /**
     * Follows friends.size() through addRecord and removeRecord; addRecord caps it at 300, so
     * friend indexes never reach the stranger offset.
     */
    public int friendCount = 0;
    public int strangerCount = 0;
    public int listCount = 0;
    /**
     * True while a getInfo request started by requestPendingInfo may be outstanding.
     */
    private boolean fetching = false;
    private Vector friends = new Vector();
    private Vector strangers = new Vector();
    /**
     * Position just past the last friend handed out by nextPendingName, so successive calls move
     * round the list instead of repeating the first match.
     */
    private int cursor = 0;
    private boolean active = false;

    // add a new record
    public boolean addRecord(String userID) {
        boolean result = true;
        // At the 300 cap nothing is added and false is returned.
        if (friendCount >= 300) {
            return false;
        }
        long uin = 0;
        try {
            // Non-numeric ids and ids from 202000000 to 202999999 are rejected with false;
            // duplicates are not checked here, as updateOnlineRecords looks the id up first.
            uin = Long.parseLong(userID);
            if (uin < 202000000L || uin > 202999999L) {
                FriendEntry fr = new FriendEntry(userID);
                friends.addElement(fr);
                friendCount++;
                // Clearing fetching lets the next requestPendingInfo start a new request.
                fetching = false;
            }
            else {
                result = false;
            }
        } catch (NumberFormatException e) {
            StoreUtil.logMessage("error in friendrecord-addRecord:wrong numberformat");
            StoreUtil.logError(e);
            result = false;
        }
        return result;
    }

    // delete an existed record
    public void removeRecord(String usrID) {
        // Unknown or non-numeric ids fall into the first branch and nothing changes.
        int index = findUserIndex(usrID);
        if (index < 0) {
            // not in either list, nothing to remove
        } else if (index < 300) {
            friends.removeElementAt(index);
            friendCount--;
        } else {
            strangers.removeElementAt(index - 300);
            strangerCount--;
        }
    }

    /**
     * Non-numeric input is logged and gives -1, the same as an id that is not found.
     */
    public final int findUserIndex(String userID) {
        int index = 0;
        long uin = 0;
        try {
            uin = Long.parseLong(userID);
            index = indexOfUin(uin);
        } catch (NumberFormatException e) {
            index = -1;
            StoreUtil.logMessage("error in friendrecord-getUserLocation:wrong numberformat");
            StoreUtil.logError(e);
        }

        return index;
    }

    /**
     * No cap and no duplicate check; the entry starts at status 10, and showInfo is called with a
     * null screen.
     */
    public void addStranger(String sUIN) {
        FriendEntry fr = new FriendEntry(sUIN);
        fr.status = 10;
        strangers.addElement(fr);
        KQQMIDlet.netHandler.showInfo(sUIN, null);
        strangerCount++;
    }

    /**
     * More than 300 ids gives -1 with nothing added; otherwise the array length is returned even
     * when some ids are rejected, for example five ids with two in the excluded range return 5 but
     * raise friendCount by only 3.
     */
    public int addRecords(String sUINs[]) {
        int count = sUINs.length;
        StoreUtil.logMessage("friendNo="+count);
        if (count > 300) {
            return -1;
        }

        for (int i = 0; i < count; i++) {
            addRecord(sUINs[i]);
        }
        return count;

    }

    // receive the 'UIN' and 'NK' arrays from server and update the friend list
    public int updateOnlineRecords(String sUINs[], String sNks[], String sfcs[], String status[]) {
        // The four arrays are parallel; over 300 entries or any length mismatch returns -1 before
        // anything changes.
        int count = sUINs.length;
        int index = 0;
        if (count > 300) {
            return -1;
        }
        if (count != sNks.length || count != sfcs.length || count != status.length) {
            return -1;
        }


        // reset the status of friends that are not found in the online list
        for (int j = 0; j < friends.size(); j++) {
            // Entries whose status is above 0 drop to 1.
            int k = 0;
            // Linear scan for each friend, so the cost grows with the friend count times the list
            // length.
            while (k < count && !sUINs[k].equals(((FriendEntry) friends.elementAt(j)).number)) {
                k++;
            }
            if (k == count) {
                if (((FriendEntry) friends.elementAt(j)).status > 0) {
                    ((FriendEntry) friends.elementAt(j)).status = 1;
                }
            }

        }


        //update onlinelist from server's answer
        for (int i = 0; i < sUINs.length; i++) {
            // A stranger's index is 300 or more and fails the size check below, so strangers in
            // the list are left untouched.
            index = findUserIndex(sUINs[i]);
            if (index < 0) {
                if (!addRecord(sUINs[i])) {
                    continue;
                }
                // addRecord appends, so the new friend is the last element.
                index = friends.size() - 1;
            }

            // The remark is set before parsing, so a bad status or face number still leaves the
            // new remark in place.
            if (index < friends.size()) {
                ((FriendEntry) friends.elementAt(index)).remark = StoreUtil.urlDecode(sNks[i]);

                // A bad status or face number keeps whatever was parsed before it; the remark is
                // already set.
                try {
                    ((FriendEntry) friends.elementAt(index)).status = Short.parseShort(status[i]);
                    ((FriendEntry) friends.elementAt(index)).face = Short.parseShort(sfcs[i]);
                } catch (NumberFormatException e) {
                    StoreUtil.logMessage("error in friendrecord-updateOnlineRecord:wrong numberformat");
                    StoreUtil.logError(e);
                }
            }
        }
        // The list screen is reloaded once, after all entries are updated.
        KQQMIDlet.friendListScreen.reloadList();


        return count;

    }

    // set status of the friend
    public void setStatus(String sUIN, String status) {
        try {
            int index = findUserIndex(sUIN);
            if (index < 0) {
                return;
            }
            // Friend or stranger is chosen by the 300 offset; a bad status string is logged by the
            // catch and leaves the old value.
            if (index < 300) {
                ((FriendEntry) friends.elementAt(index)).status = Short.parseShort(status);
            } else {
                ((FriendEntry) strangers.elementAt(index - 300)).status = Short.parseShort(status);
            }

        } catch (Exception e) {
            StoreUtil.logError(e);
        }
    }

    // get info of the friend
    public final long getUin(int index) {
        // Each getter returns its default for indexes from friends.size() up to 299, or beyond the
        // strangers; with 5 friends and 2 strangers, index 7 and index 302 give defaults while 301
        // reads stranger 1.
        if ((index >= 0) && (index < friends.size() || index >= 300) && (index < strangers.size() + 300)) {
            return (index < 300) ? ((FriendEntry) friends.elementAt(index)).uin : ((FriendEntry) strangers.elementAt(index - 300)).uin;
        }
        return 0;
    }

    public final String getNumber(int index) {
        if ((index >= 0) && (index < friends.size() || index >= 300) && (index < strangers.size() + 300)) {
            return (index < 300) ? ((FriendEntry) friends.elementAt(index)).number : ((FriendEntry) strangers.elementAt(index - 300)).number;
        }
        return "0";
    }

    public final String getRemark(int index) {
        if ((index >= 0) && (index < friends.size() || index >= 300) && (index < strangers.size() + 300)) {
            return (index < 300) ? ((FriendEntry) friends.elementAt(index)).remark : ((FriendEntry) strangers.elementAt(index - 300)).remark;
        }
        return "";
    }

    public final short getStatus(int index) {
        if ((index >= 0) && (index < friends.size() || index >= 300) && (index < strangers.size() + 300)) {
            return (index < 300) ? ((FriendEntry) friends.elementAt(index)).status : ((FriendEntry) strangers.elementAt(index - 300)).status;
        }
        return 0;
    }

    public final short getFace(int index) {
        if ((index >= 0) && (index < friends.size() || index >= 300) && (index < strangers.size() + 300)) {
            return (index < 300) ? ((FriendEntry) friends.elementAt(index)).face : ((FriendEntry) strangers.elementAt(index - 300)).face;
        }
        return 0;
    }

    /**
     * Friends are scanned first, so if the same uin is in both lists the friend index wins.
     */
    public final int indexOfUin(long uin) {
        for (int i = 0; i < friends.size(); i++) {
            if (getUin(i) == uin) {
                return i;
            }
        }
        for (int i = 0; i < strangers.size(); i++) {
            if (getUin(i + 300) == uin) {
                return i + 300;
            }
        }
        return -1;

    }

    public final String getNameByUin(long uin) {
        int index = indexOfUin(uin);
        if (index >= 0) {
            return getRemark(index);
        }
        // An unknown uin falls back to its decimal string.
        return "" + uin;
    }

    public final short getFaceByUin(long uin) {
        int index = indexOfUin(uin);
        if (index >= 0) {
            // -1 means the id is unknown.
            return getFace(index);
        }
        return -1;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public int getStrangerCount() {
        return strangerCount;
    }

    /**
     * Only friends are searched: first from cursor to the end, then from 0 up to cursor; with 4
     * friends, cursor 2 and status 0 only at index 0, the second loop returns friend 0 and sets
     * cursor to 1.
     */
    private String nextPendingName() {
        for (int i = cursor; i < friends.size(); i++) {
            if (getStatus(i) == 0) {
                cursor = i + 1;
                return getNumber(i);
            }
        }

        for (int i = 0; i < cursor && i < friends.size(); i++) {
            if (getStatus(i) == 0) {
                cursor = i + 1;
                return getNumber(i);
            }
        }
        return null;
    }

    public void enable() {
        active = true;
    }

    public void disable() {
        active = false;
    }

    /**
     * Does nothing while disabled or while fetching is set.
     */
    public void requestPendingInfo() {
        if (!active) {
            return;
        }
        if (!fetching) {
            String name = nextPendingName();
            if (name != null) {
                KQQMIDlet.connectionManager.getInfo(name, this);
            }
            // Set even when no status-0 friend was found; since no request goes out then, only
            // addRecord clears it again.
            fetching = true;
        }
    }

    public void setInfo(String usr, boolean override, String nick, String fc) {
        int index = findUserIndex(usr);
        if (index < 0) {
            return;
        }
        try {
            this.setInfoByIndex(index, override, nick, Short.parseShort(fc));
        } catch (Exception e) {
            StoreUtil.logMessage("error in friendrecord-SetInfor:wrong numberformat");
            StoreUtil.logError(e);
        }

    }

    /**
     * For friends, status 0 becomes 1 and the nick and face are stored; a non-zero status with
     * override true returns unchanged, and with override false it updates nick and face but keeps
     * the status. Strangers are always updated and set to 1. An index from friends.size() to 299
     * throws, which setInfo catches and logs.
     */
    public void setInfoByIndex(int index, boolean override, String nick, short fc) {
        if (index < 300) {
            if (((FriendEntry) friends.elementAt(index)).status == 0) {
                ((FriendEntry) friends.elementAt(index)).status = 1;
            } else if (override) {
                return;
            }
            ((FriendEntry) friends.elementAt(index)).remark = nick;
            ((FriendEntry) friends.elementAt(index)).face = fc;
        } else {
            index = index - 300;
            ((FriendEntry) strangers.elementAt(index)).status = 1;
            ((FriendEntry) strangers.elementAt(index)).remark = nick;
            ((FriendEntry) strangers.elementAt(index)).face = fc;
        }
    }

    public void handleHttpResponse(String request, String response) {
        // CMD is compared in upper case, while RES must be exactly "0".
        String cmd = StoreUtil.getQueryParam("CMD", response).toUpperCase();
        String res = StoreUtil.getQueryParam("RES", response);
        if (cmd.equals("GETINFO") && res.equals("0")) {
            this.setInfo(StoreUtil.getQueryParam("UN", response), true,
                    StoreUtil.urlDecode(StoreUtil.getQueryParam("NK", response)),
                    StoreUtil.getQueryParam("FC", response));
        } else {
            StoreUtil.logMessage("error in friendrecord receiveHttpResponse:wrong response");
        }
        // Cleared on every outcome so the next requestPendingInfo can go ahead.
        fetching = false;
    }

    public void handleHttpError(String request, String error) {
        StoreUtil.logMessage("handleHttpError" + error);
        fetching = false;
    }

    /**
     * Returns 1 only for status 10 or 30, and 0 for every other value, including defaults from
     * out-of-range indexes.
     */
    public int isOnline(int index) {
        short s = getStatus(index);
        if (s != 10 && s != 30) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Fills the caller's array and returns how many slots it used; the array must hold every
     * match. For type 1, friends with statuses 30, 10 and 0 and showOffline 1 give indexes 1, 0, 2
     * and return 3. Blacklisted uins are skipped, and any type other than 1 or 2 returns 0.
     */
    public int collectIndexes(int indexes[], int type, int showOffline) {
        int strangerTotal = getStrangerCount();
        // listCount is only read here.
        if (listCount + strangerTotal + friendCount == 0) {
            return 0;
        }
        int currCount = 0;

        switch (type) {
            // The order is status 10 first, then status 30, then, only when showOffline is
            // non-zero, the offline friends.
            case 1: // all friends

                // friends with status 10
                for (int i = 0; i < friendCount; i++) {
                    if (getStatus(i) == 10 && !KQQMIDlet.blacklist.contains(getUin(i))) {
                        indexes[currCount++] = i;
                    }
                }
                // friends with status 30
                for (int i = 0; i < friendCount; i++) {
                    if (getStatus(i) == 30 && !KQQMIDlet.blacklist.contains(getUin(i))) {
                        indexes[currCount++] = i;
                    }
                }
                // friends that are not online
                if (showOffline != 0) {
                    for (int i = 0; i < friendCount; i++) {
                        // Statuses other than 10 and 30, such as 20, land in this last group.
                        if (isOnline(i) == 0 && !KQQMIDlet.blacklist.contains(getUin(i))) {
                            indexes[currCount++] = i;
                        }
                    }
                }
                break;

            case 2: // strangers
                // Strangers are returned as offset indexes, 300 plus their position.
                for (int i = 0; i < strangerCount; i++) {
                    if (!KQQMIDlet.blacklist.contains(getUin(i + 300))) {
                        indexes[currCount++] = i + 300;
                    }
                }
                break;
        }
        return currCount;
    }

    /**
     * Matches the type numbers collectIndexes takes: 1 for the friend range, 2 for offset stranger
     * indexes.
     */
    public int getListType(int index) {
        if (index < 300) {
            return 1;
        } else {
            return 2;
        }

    }

    public void reload() {
        StoreUtil.loadFriendList();
        KQQMIDlet.friendListScreen.reloadList();
    }

    public void save() {
        // Nothing is saved when friendCount is 0, and strangers are never passed to
        // saveFriendList.
        if (friendCount > 0) {
            StoreUtil.saveFriendList(friends);
        }
    }
}
