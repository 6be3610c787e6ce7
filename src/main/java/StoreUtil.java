/*
 * Keeps a fourteen-slot settings array in memory and mirrors it to and from the record store. It
 * also persists a friend-remark list and a chat history, each tagged with the logged-in user's
 * uin, and provides stateless string helpers for URL-style encoding, query parsing, comma
 * splitting and UTF-8 conversion. loadSettings fills in defaults before reading record 1, so the
 * getters return usable values even when nothing is stored; the setters change slots and then call
 * saveSettings to rewrite the whole record. Records are addressed by fixed ids, so the store must
 * be filled in order: settings, friends, history. Friend and history records are read back only
 * when their stored uin equals the current connection uin.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Static helpers plus the persisted settings and the "QQDB" record store: record 1 holds settings,
 * record 2 friend remarks, record 3 the chat history.
 */
public class StoreUtil {
    /**
     * Slots: 0 user id, 1 password, 2 automatic fetch flag, 3 sound flag, 4 to 13 the ten blacklist
     * numbers. Every slot must be non-null before saveSettings, since writeUTF rejects null.
     */
    private static String[] settings = new String[14];

    public static void logMessage(String message) {
    }

    public static void logError(Exception e) {
    }

    /**
     * Pads values below ten with one zero, e.g. 7 gives "07" while 12 gives "12".
     */
    public static String formatTwoDigits(int value) {
        if (value < 10) {
            return "0" + value;
        }
        return "" + value;
    }

    /**
     * Returns null when the image cannot be loaded, so callers must check the result before using
     * it.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            logMessage("load lmage error");
        }
        return image;
    }

    /**
     * Deletes from the last index down, so each deletion leaves the indices still to be visited
     * unchanged.
     */
    public static void clearForm(Form form) {
        for (int i = form.size() - 1; i >= 0; i--) {
            form.delete(i);
        }
    }

    /**
     * Percent-encodes only space, ampersand, comma, CR, tab, LF, percent and equals; all other
     * characters, including non-ASCII ones, pass through unchanged. Hex digits come out lowercase.
     */
    public static String urlEncode(String input) {
        StringBuffer encoded = new StringBuffer();
        if (input == null) {
            return "";
        }
        char[] chars = input.toCharArray();
        int length = chars.length;
        if (length == 0) {
            return "";
        }
        for (int i = 0; i < length; i++) {
            if (chars[i] == ' ' || chars[i] == '&' || chars[i] == ',' ||
                chars[i] == '\r' || chars[i] == '\t' || chars[i] == '\n' ||
                chars[i] == '%' || chars[i] == '=') {
                String hex = Integer.toHexString(chars[i]);
                // Codes below 16 give a single hex digit and are padded, e.g. tab (9) becomes
                // "%09" and LF "%0a", while space gives "%20".
                if (hex.length() == 1) {
                    encoded.append("%0" + hex);
                } else {
                    encoded.append("%" + hex);
                }
            } else {
                encoded.append(chars[i]);
            }
        }
        return encoded.toString();
    }

    /**
     * Inverts urlEncode: each % plus the next two characters becomes one character, e.g. "a%20b"
     * decodes to "a b". A pair that is not valid hex yields a space instead. Null or empty input
     * gives the empty string.
     */
    public static String urlDecode(String input) {
        StringBuffer decoded = new StringBuffer();
        if (input == null) {
            return "";
        }
        char[] source = input.toCharArray();
        int length = source.length;
        if (length == 0) {
            return "";
        }
        for (int i = 0; i < length; i++) {
            if (source[i] == '%') {
                String hexPart = String.valueOf(source, i + 1, 2);
                char decodedChar;
                try {
                    decodedChar = (char) Integer.parseInt(hexPart, 16);
                } catch (Exception e) {
                    decodedChar = ' ';
                    logMessage("error in pkgtools-Decodecgi:wrong number format");
                    logError(e);
                }
                decoded.append(decodedChar);
                // Skips the two hex digits just consumed; the loop's own increment then moves on
                // to the next character.
                i += 2;
            } else {
                decoded.append(source[i]);
            }
        }
        return decoded.toString();
    }

    /**
     * Returns the text between key= and the next & after it, or up to the end of the string. For
     * example, key "CMD" in "CMD=CLTMSG&RES=0" is found at index 0, the & at 10, and "CLTMSG" is
     * returned. Returns "" for null or empty input, a missing key, or a key longer than eight
     * characters, since key= may be at most nine.
     */
    public static String getQueryParam(String key, String queryString) {
        String value = null;
        int keyIndex = 0;
        int valueEnd = 0;
        if (key == null || queryString == null) {
            return "";
        }
        String searchPattern = key + "=";
        int patternLength = searchPattern.length();
        if (queryString.length() == 0) {
            return "";
        }
        if (patternLength == 0 || patternLength > 9) {
            return "";
        }
        keyIndex = queryString.indexOf(searchPattern);
        if (keyIndex == -1) {
            return "";
        }
        // Searches from the key's position, so an & earlier in the string is ignored.
        valueEnd = queryString.indexOf('&', keyIndex);
        if (valueEnd == -1) {
            value = queryString.substring(keyIndex + patternLength);
        } else {
            value = queryString.substring(keyIndex + patternLength, valueEnd);
        }
        return value;
    }

    /**
     * Fills outputArray with the comma-separated fields and returns how many were stored, stopping
     * once the array is full, so extra fields are dropped. For example, "a,b,c" into a two-slot
     * array stores "a" and "b" and returns 2; into five slots it returns 3. Returns -1 for null
     * arguments or for input of 2560 characters or more. Input without commas is stored whole, so
     * "" yields one empty field.
     */
    public static int splitCsv(String[] outputArray, String csv) {
        String remaining = null;
        int elemCount = 0;
        int commaIndex = 0;
        if (outputArray == null || csv == null) {
            return -1;
        }
        if (csv.length() >= 2560) {
            return -1;
        }
        commaIndex = csv.indexOf(',');
        if (commaIndex == -1) {
            outputArray[0] = csv;
            return 1;
        }
        outputArray[0] = csv.substring(0, commaIndex);
        elemCount++;
        // The full-array check runs after each store, so no index past the end is ever written.
        if (elemCount == outputArray.length) {
            return elemCount;
        }
        remaining = csv.substring(commaIndex + 1);
        while ((commaIndex = remaining.indexOf(',')) != -1) {
            outputArray[elemCount] = remaining.substring(0, commaIndex);
            elemCount++;
            if (elemCount == outputArray.length) {
                return elemCount;
            }
            remaining = remaining.substring(commaIndex + 1);
        }
        // The text after the last comma is the final field, which is empty when the input ends
        // with a comma.
        outputArray[elemCount] = remaining;
        elemCount++;
        return elemCount;
    }

    /**
     * Encodes each char into one to three bytes of standard UTF-8, e.g. 'A' gives 0x41 and U+00E9
     * gives 0xC3 0xA9. The scratch buffer has four bytes per char, so it can hold any branch's
     * output, and only the used prefix is copied into the result.
     */
    public static byte[] toUtf8Bytes(String text) {
        int textLength = text.length();
        byte[] temp = new byte[(textLength << 2)];
        int byteIndex = 0;
        char curChar;
        for (int i = 0; i < textLength; i++) {
            curChar = text.charAt(i);
            if (curChar < 128) {
                temp[byteIndex++] = (byte) curChar;
            } else if (curChar < 2048) {
                temp[byteIndex++] = (byte) (0xC0 | (0x1F & (curChar >> 6)));
                temp[byteIndex++] = (byte) (0x80 | (0x3F & curChar));
            } else if (curChar < 65536) {
                temp[byteIndex++] = (byte) (0xE0 | (0xF & (curChar >> 12)));
                temp[byteIndex++] = (byte) (0x80 | (0x3F & (curChar >> 6)));
                temp[byteIndex++] = (byte) (0x80 | (0x3F & curChar));
            } else if (curChar < 2097152) {
                temp[byteIndex++] = (byte) (0xF0 | (7 & (curChar >> 18)));
                temp[byteIndex++] = (byte) (0x80 | (0x3F & (curChar >> 12)));
                temp[byteIndex++] = (byte) (0x80 | (0x3F & (curChar >> 6)));
                temp[byteIndex++] = (byte) (0x80 | (0x3F & curChar));
            }
        }
        byte[] result = new byte[byteIndex];
        for (int i = 0; i < byteIndex; i++) {
            result[i] = temp[i];
        }
        return result;
    }

    /**
     * Serializes all fourteen slots with writeUTF and stores them as record 1, adding the record
     * when the store is empty and overwriting it otherwise. Failures are only logged, so callers
     * get no signal.
     */
    public static void saveSettings() {
        RecordStore rs = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        byte[] record = null;
        int numRecords = 0;
        int i = 0;
        try {
            rs = RecordStore.openRecordStore("QQDB", true);
            numRecords = rs.getNumRecords();
            for (i = 0; i < 14; i++) {
                dos.writeUTF(settings[i]);
            }
            record = bos.toByteArray();
            // The first record added to a new store gets id 1, which is the id loadSettings reads.
            if (numRecords == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
            logMessage("write QQDB record1 ok");
        } catch (Exception e) {
            logMessage("write QQDB record1 error" + e);
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Resets every slot to its default first: user id "0", empty password, fetch and sound on, and
     * every blacklist number "0". A missing record or a read error therefore still leaves non-null
     * slots that saveSettings can write. Slots read before a failure keep their stored values.
     */
    public static void loadSettings() {
        RecordStore rs = null;
        DataInputStream dis = null;
        byte[] record = null;
        int i = 0;

        settings[0] = "0";
        settings[1] = "";
        settings[2] = "1";
        settings[3] = "1";

        for (i = 0; i < 10; i++) {
            settings[i + 4] = "0";
        }

        try {
            rs = RecordStore.openRecordStore("QQDB", true);
            // Any record at all is taken to mean that record 1 exists.
            if (rs.getNumRecords() > 0) {
                record = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                dis = new DataInputStream(bais);
                for (i = 0; i < 14; i++) {
                    settings[i] = dis.readUTF();
                }
                logMessage("read QQDB record1 ok");
            }
        } catch (RecordStoreNotFoundException e) {
            logMessage("read QQDB record1 error" + e);
        } catch (Exception e) {
            logMessage("read QQDB record1 error" + e);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stores the login pair and writes the whole settings record at once.
     */
    public static void setCredentials(String uin, String password) {
        settings[0] = uin;
        settings[1] = password;
        saveSettings();
    }

    /**
     * A null argument leaves its slot unchanged. uin is not stored.
     */
    public static void saveConfig(String uin, String autoFetch, Blacklist blacklist, String sound) {
        int i = 0;

        if (autoFetch != null) {
            settings[2] = autoFetch;
        }

        if (blacklist != null) {
            for (i = 0; i < 10; i++) {
                // Copies all ten numbers, so the blacklist must return non-null strings for
                // indices 0 to 9, or saveSettings will fail and only log the error.
                settings[i + 4] = blacklist.getNumber(i);
            }
        }

        if (sound != null) {
            settings[3] = sound;
        }

        saveSettings();
    }

    /**
     * Appends the trimmed values of count slots starting at startIndex, skipping any of four
     * characters or fewer, so default "0" entries never reach the list. Only the first slot is
     * checked for null.
     */
    private static void addTrimmedSettings(String storeName, Vector list, int startIndex, int count) {
        int i = 0;
        if (settings[startIndex] == null) {
            return;
        }
        for (i = startIndex; i < startIndex + count; i++) {
            // Length is measured before trimming, so padding spaces count toward the
            // five-character minimum.
            if (settings[i].length() > 4) {
                list.addElement(settings[i].trim());
            }
        }
    }

    /**
     * Trims the stored id and returns "0" before settings are loaded.
     */
    public static String getUserId() {
        if (settings[0] == null) {
            return "0";
        }
        return settings[0].trim();
    }

    /**
     * The password is returned untrimmed, unlike the other getters.
     */
    public static String getPassword() {
        if (settings[1] == null) {
            return "";
        }
        return settings[1];
    }

    /**
     * Defaults to "1" when settings have not been loaded.
     */
    public static String getAutoFetch() {
        if (settings[2] == null) {
            return "1";
        }
        return settings[2].trim();
    }

    /**
     * Appends the stored numbers to target.numbers rather than replacing its contents.
     */
    public static void loadBlacklist(Blacklist target) {
        addTrimmedSettings("QQDB", target.numbers, 4, 10);
    }

    /**
     * Only "0", ignoring surrounding spaces, turns sound off; null or any other value means on.
     */
    public static boolean isSoundEnabled() {
        if (settings[3] == null) {
            return true;
        }
        if (settings[3].trim().equals("0")) {
            return false;
        }
        return true;
    }

    /**
     * Record 2 holds the owner uin as UTF, then repeated triples of long uin, UTF remark and short
     * face, ended by a long 0. Remarks and faces are applied only when the owner matches the
     * current connection uin, and only to uins that storage already holds, so storage must be
     * filled before this is called.
     */
    public static void loadFriendList() {
        RecordStore rs = null;
        DataInputStream dis = null;
        byte[] record = null;
        String storedUin = null;
        long uin = 0L;
        String remark = null;
        short face = 0;
        int idx = 0;
        try {
            rs = RecordStore.openRecordStore("QQDB", true);
            if (rs.getNumRecords() >= 2) {
                record = rs.getRecord(2);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                dis = new DataInputStream(bais);
                storedUin = dis.readUTF();
                if (storedUin.equals(KQQMIDlet.connectionManager.getUin())) {
                    uin = dis.readLong();
                    // A record without the 0 terminator makes readLong throw, which is logged;
                    // entries applied before that remain.
                    while (uin != 0L) {
                        remark = dis.readUTF();
                        face = dis.readShort();
                        idx = KQQMIDlet.storage.indexOfUin(uin);
                        if (idx >= 0) {
                            KQQMIDlet.storage.setInfoByIndex(idx, true, remark, face);
                        }
                        uin = dis.readLong();
                    }
                    logMessage("read QQDB record2 ok");
                }
            }
        } catch (RecordStoreNotFoundException e) {
            logMessage("read QQDB record2 error" + e);
        } catch (Exception e) {
            logMessage("read QQDB record2 error" + e);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Saves only entries whose status is non-zero. Adding rather than replacing record 2 assumes
     * that record 1 already exists.
     */
    public static void saveFriendList(Vector friends) {
        RecordStore rs = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        byte[] record = null;
        int numRecords = 0;
        int i = 0;
        try {
            rs = RecordStore.openRecordStore("QQDB", true);
            numRecords = rs.getNumRecords();
            // The owner uin goes first, so loadFriendList can ignore records saved under another
            // account.
            dos.writeUTF(KQQMIDlet.connectionManager.getUin());
            for (i = 0; i < friends.size(); i++) {
                if (((FriendEntry) friends.elementAt(i)).status != 0) {
                    dos.writeLong(((FriendEntry) friends.elementAt(i)).uin);
                    dos.writeUTF(((FriendEntry) friends.elementAt(i)).remark);
                    dos.writeShort(((FriendEntry) friends.elementAt(i)).face);
                }
            }
            // Writes the end marker loadFriendList stops at, so a uin of 0 cannot be stored as a
            // friend.
            dos.writeLong(0L);
            record = bos.toByteArray();
            if (numRecords < 2) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(2, record, 0, record.length);
            }
            logMessage("write QQDB record2 ok");
        } catch (Exception e) {
            logMessage("write QQDB record2 error" + e);
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stores the raw string count. loadHistory reads the strings in pairs, so the vector should
     * hold an even number of alternating number and message strings.
     */
    public static void saveHistory(Vector entries) {
        RecordStore rs = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        byte[] record = null;
        int count = 0;
        int i = 0;
        try {
            rs = RecordStore.openRecordStore("QQDB", true);
            // With no friend list saved yet, an empty one takes record 2, so the history is record 3.
            if (rs.getNumRecords() < 2) {
                // The handle is closed before saveFriendList, which opens and closes the store
                // itself, and is reopened afterwards.
                rs.closeRecordStore();
                saveFriendList(new Vector());
                rs = RecordStore.openRecordStore("QQDB", true);
            }
            // Layout: owner uin, int string count, then that many UTF strings.
            dos.writeUTF(KQQMIDlet.connectionManager.getUin());
            count = entries.size();
            dos.writeInt(count);
            for (i = 0; i < count; i++) {
                dos.writeUTF((String) entries.elementAt(i));
            }
            record = bos.toByteArray();
            // The record count is read again because the friend list may just have been added as
            // record 2.
            if (rs.getNumRecords() < 3) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(3, record, 0, record.length);
            }
            logMessage("write QQDB record3 ok");
        } catch (Exception e) {
            logMessage("write QQDB record3 error" + e);
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads record 3 only when it exists and its owner uin equals the current connection uin,
     * passing each number and message pair to history.addEntry in stored order. Read errors are
     * logged, and pairs already added stay.
     */
    public static void loadHistory(MessageHistory history) {
        RecordStore rs = null;
        DataInputStream dis = null;
        byte[] record = null;
        String storedUin = null;
        String number = null;
        String message = null;
        int count = 0;
        int i = 0;
        try {
            rs = RecordStore.openRecordStore("QQDB", true);
            if (rs.getNumRecords() >= 3) {
                record = rs.getRecord(3);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                dis = new DataInputStream(bais);
                storedUin = dis.readUTF();
                if (storedUin.equals(KQQMIDlet.connectionManager.getUin())) {
                    count = dis.readInt();
                    // count is the number of strings; each entry consumes two of them
                    for (i = 0; i < count; i += 2) {
                        number = dis.readUTF();
                        message = dis.readUTF();
                        history.addEntry(number, message);
                    }
                    logMessage("read QQDB record3 ok");
                }
            }
        } catch (RecordStoreNotFoundException e) {
            logMessage("read QQDB record3 error" + e);
        } catch (Exception e) {
            logMessage("read QQDB record3 error" + e);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
