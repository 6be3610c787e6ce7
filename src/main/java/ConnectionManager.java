/*
 * Builds the client's text commands as key=value query strings and sends them by HTTP POST from
 * one background worker thread. Each reply or error goes back to the HttpResponseHandler that
 * asked for it. Requests go into two index-aligned vectors that the worker drains in order.
 * Methods that call enqueueRequest first pass through a tick-driven throttle that spaces them
 * twelve ticks apart. Every command carries a SEQ from a shared counter and the uin stored by
 * login, so login must run before the others. tick also counts idle ticks, which each successful
 * reply resets, and reports a failure once they pass the limit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP连接管理器
 */
public class ConnectionManager implements Runnable {
    /**
     * Read by the worker outside any lock, hence volatile; once it is set, run returns at its next
     * check.
     */
    private volatile boolean stopped = false;
    /**
     * Request strings waiting for the worker; pendingListeners holds their handlers at the same
     * indexes, and the head stays in both until its post has finished.
     */
    private Vector pendingRequests = new Vector();
    private Vector pendingListeners = new Vector();
    /**
     * Flat key/value list: each even index holds a SEQ string and the next index holds the uin
     * that delFromList was removing.
     */
    private Vector pendingPairs = new Vector();
    private final int retryLimit = 6;
    private String uin;
    private int sequence;
    private final int ticksPerRequest = 12;
    /**
     * Ticks the throttle still has to count down; each throttled request adds ticksPerRequest, and
     * a queued request is released each time the count reaches a multiple of it.
     */
    private int throttleTicks = 0;
    private int sendCounter = 0;
    private Vector queue = new Vector();   // (string,handler,string,handler...)
    private boolean loggingOut = false;
    private int tickCount = 0;
    /**
     * Ticks since the last successful reply; postRequest zeroes it, and tick reports a failure
     * once it passes idleLimit.
     */
    private int idleTicks = 0;
    public Thread worker = null;
    private final int idleLimit = 600;
    private boolean enabled = false;

    public ConnectionManager() {
        // Starts SEQ at a clock-derived value in 0..255.
        sequence = computeSeed();

        // The worker starts here, so requests may be submitted as soon as the constructor returns;
        // it sleeps until the first one arrives.
        worker = new Thread(this);
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
    }

    /**
     * Finds the value stored under a SEQ key, removes the pair and returns the value, or null when
     * the key is absent; the key must not be null. The value at i+1 is removed before the key at
     * i, so index i still points at the key when it goes.
     */
    public String takePendingValue(String key) {
        String result = null;

        for (int i = 0; i < pendingPairs.size(); i += 2) {
            if (key.equals(pendingPairs.elementAt(i))) {
                result = (String)pendingPairs.elementAt(i + 1);
                pendingPairs.removeElementAt(i + 1);
                pendingPairs.removeElementAt(i);

                break;
            }
        }

        return result;
    }

    public void enablePolling() {
        enabled = true;
    }

    public boolean isPolling() {
        return enabled;
    }

    /**
     * The first login: the friend list is fetched.
     */
    public void startSession(HttpResponseHandler handler) {
        enablePolling();
        // The friend-list request skips the throttle, while resumeSession's status query goes
        // through it.
        getFriendList(handler);
    }

    /**
     * Login again after a lost connection: the statuses are fetched.
     */
    public void resumeSession(HttpResponseHandler handler) {
        enablePolling();
        queryStatus(handler);
    }

    public void disablePolling() {
        enabled = false;
        // Only the throttled queue is cleared; requests already handed to the worker are still
        // sent, and throttleTicks keeps its value.
        queue.removeAllElements();
    }

    public void tick() {
        // While polling is off nothing runs, so throttled requests stay queued and the idle count
        // does not grow.
        if (!enabled) {
            return;
        }
        tickCount++;

        drainOne();

        idleTicks++;

        // With idleLimit 600, the failure is reported on the 601st tick without a successful
        // reply, and the count then starts again from zero.
        if (idleTicks > idleLimit) {
            idleTicks = 0;
            KQQMIDlet.instance.showFailure(true);
        }
    }

    /**
     * The first request after the throttle has run out goes straight to the worker, and later ones
     * wait in the queue. Example: two calls at count 0 send the first at once and leave the count
     * at 24. The second is released twelve ticks later, when the count reaches 12.
     */
    private void enqueueRequest(String request, HttpResponseHandler handler) {
        synchronized (queue) {
            if (throttleTicks != 0) {
                queue.addElement(request);
                queue.addElement(handler);
                throttleTicks += ticksPerRequest;
            } else {
                submitRequest(request, handler);
                throttleTicks += ticksPerRequest;
            }
        }
    }

    private void drainOne() {
        synchronized (queue) {
            // Counts down only while nonzero, so an idle throttle does nothing.
            if (throttleTicks != 0) {
                throttleTicks--;

                // A multiple of ticksPerRequest marks a release slot; if nothing is queued, the
                // slot passes unused.
                if ((throttleTicks % ticksPerRequest) == 0) {
                    if (queue.size() == 0) {
                        return;
                    }
                    submitRequest((String)queue.elementAt(0),
                        (HttpResponseHandler)queue.elementAt(1));
                    // Handler first, then request, so index 0 still holds the request when it is
                    // removed.
                    queue.removeElementAt(1);
                    queue.removeElementAt(0);
                }
            }
        }
    }

    public String getUin() {
        return uin;
    }

    private int computeSeed() {
        // The unsigned shift clears the sign bit of the truncated millisecond time, so the
        // remainder is 0..255; for example, a low word of 1000 gives 500 % 256 = 244.
        return (((int)new Date().getTime()) >>> 1) % 256;
    }

    public void login(String uin, String password,
                      HttpResponseHandler handler) {
        // Every later command sends this value as UIN.
        this.uin = uin;

        String passwordHash = Md5.md5(password);
        // The password is sent only as the Md5.md5 digest in PS; LG carries the current locale
        // index.
        String request = "VER=1.2&CMD=Login"
            + "&SEQ=" + (sequence++) + "&UIN=" + this.uin
            + "&PS=" + passwordHash + "&M5=1" + "&LG="
            + KQQMIDlet.strings.localeIndex
            + "&LC=YOUR_LICENSE_CODE";
        submitRequest(request, handler);
    }

    /**
     * Skips the request when a handler with the same toString is already pending. That includes a
     * handler whose post is still in flight, because run removes the head only afterwards.
     */
    public synchronized void getMsgEx(HttpResponseHandler handler) {
        for (int i = 0; i < pendingListeners.size(); i++) {
            if (pendingListeners.elementAt(i).toString()
                .equals(handler.toString())) {
                StoreUtil.logMessage("repeat getmsg!");

                return;
            }
        }

        String request = "VER=1.2&CMD=GetMsgEx"
            + "&SEQ=" + (sequence++) + "&UIN=" + uin;
        submitRequest(request, handler);
    }

    public void sendMessage(String to, String content,
                            HttpResponseHandler handler) {
        // MG is appended as given, so any URL encoding is up to the caller.
        String request = "VER=1.2&CMD=CLTMSG"
            + "&SEQ=" + (sequence++) + "&UIN=" + uin + "&UN=" + to + "&MG="
            + content;
        submitRequest(request, handler);
    }

    public void getFriendList(HttpResponseHandler handler) {
        String request = "VER=1.2&CMD=List"
            + "&SEQ=" + (sequence++) + "&UIN=" + uin
            + "&TN=160"
            + "&UN=0";
        submitRequest(request, handler);
    }

    public void queryStatus(HttpResponseHandler handler) {
        String request = "VER=1.2&CMD=Query_Stat"
            + "&SEQ=" + (sequence++) + "&UIN=" + uin + "&TN=50" + "&UN=0";
        // Status queries, profile lookups and friend-list changes go through the throttle; the
        // other commands are submitted directly.
        enqueueRequest(request, handler);
    }

    public void getInfo(String uin, HttpResponseHandler handler) {
        String request = "VER=1.2&CMD=GetInfo"
            + "&SEQ=" + (sequence++) + "&UIN=" + this.uin + "&LV=2"
            + "&UN="
            + uin;
        enqueueRequest(request, handler);
    }

    public void addToList(String uin, HttpResponseHandler handler) {
        String request = "VER=1.2&CMD=AddToList"
            + "&SEQ=" + (sequence++) + "&UIN=" + this.uin + "&UN="
            + uin;
        enqueueRequest(request, handler);
    }

    public void ackAddToList(String uin, String cd, String rs,
                             HttpResponseHandler handler) {
        String request = "VER=1.2&CMD="
            + "Ack_AddToList" + "&SEQ=" + (sequence++) + "&UIN=" + this.uin
            + "&UN=" + uin + "&CD=" + cd + "&RS=" + rs;
        enqueueRequest(request, handler);
    }

    public void delFromList(String uin, HttpResponseHandler handler) {
        // The key is SEQ before the increment below, so it matches the SEQ in this request, and
        // takePendingValue can later map that SEQ back to the uin.
        pendingPairs.addElement(Integer.toString(sequence));
        pendingPairs.addElement(uin);

        String request = "VER=1.2&CMD=DelFromList"
            + "&SEQ=" + (sequence++) + "&UIN=" + this.uin + "&UN="
            + uin;

        enqueueRequest(request, handler);
    }

    public void finger(String ageRange, String gender, String province,
                       HttpResponseHandler handler) {
        String request = "VER=1.2&CMD=Finger"
            + "&SEQ=" + (sequence++) + "&UIN=" + uin + "&AG=" + ageRange + "&SX=" + gender
            + "&PV=" + province;
        submitRequest(request, handler);
    }

    public void changeStatus(String status, HttpResponseHandler handler) {
        String request = "VER=1.2&CMD="
            + "Change_Stat" + "&SEQ=" + (sequence++) + "&UIN=" + uin + "&ST="
            + status;
        submitRequest(request, handler);
    }

    public void logout(HttpResponseHandler handler) {
        // The flag makes postRequest quit the application once a request body has been sent, so
        // this logout, or any post already in flight, ends the program instead of reaching its
        // handler.
        loggingOut = true;
        KQQMIDlet.mainForm.handleIdle();

        String request = "VER=1.2&CMD=Logout"
            + "&SEQ=" + (sequence++) + "&UIN=" + uin;
        submitRequest(request, handler);
    }

    public synchronized void submitRequest(String request,
                                           HttpResponseHandler handler) {
        // The counter is reset to 1 only when it equals exactly 65535 at this point.
        if (sequence == 65535) {
            sequence = 1;
        }
        // Both vectors grow together under this monitor so their indexes stay aligned.
        pendingRequests.addElement(request);
        pendingListeners.addElement(handler);
        wakeUp();
    }

    public void wakeUp() {
        // notify needs the caller to hold this object's monitor, as submitRequest does; called
        // without it, it throws IllegalMonitorStateException.
        notify();
    }

    // The poster's thread main run loop
    public void run() {
        HttpResponseHandler nextHandler = null;

        String nextRequest = null;

        while (true) {
            if (stopped) {
                return;
            }

            synchronized (this) {
                // The list is checked again after every wakeup, which covers spurious wakeups and
                // the notify from stopPoster.
                while (pendingRequests.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        System.out.println("error in httpposter-run");
                    }

                    if (stopped) {
                        return;
                    }
                }

                // The head is only peeked here; the post happens outside the lock so other threads
                // can keep submitting during the network call.
                nextRequest = (String)pendingRequests.elementAt(0);
                nextHandler = (HttpResponseHandler)pendingListeners.elementAt(0);
            }

            postRequest(nextRequest, nextHandler);

            synchronized (this) {
                // Removed only after the post, so the head is always the request just handled.
                pendingRequests.removeElementAt(0);
                pendingListeners.removeElementAt(0);
            }
        }
    }

    private boolean postRequest(String request, HttpResponseHandler handler) {
        boolean failure = false;

        String errorMsg = null;

        HttpConnection connection = null;

        String response = null;

        DataInputStream dis = null;

        DataOutputStream dos = null;

        try {
            // The third argument asks the platform for timeout exceptions, which land in the
            // IOException branch below.
            connection = (HttpConnection)Connector.open(KQQMIDlet.serverUrl,
                Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            StoreUtil.logMessage(KQQMIDlet.serverUrl.substring(7));
            connection.setRequestProperty("Connection", "close");

            // keep the password hash out of the log
            String logged = request;
            // Example: ...&PS=abc&M5=1 is logged as ...&PS=***&M5=1; if PS is the last field,
            // everything after the marker is replaced.
            int passwordAt = logged.indexOf("&PS=");
            if (passwordAt >= 0) {
                int passwordEnd = logged.indexOf('&', passwordAt + 4);
                logged = logged.substring(0, passwordAt + 4) + "***"
                    + (passwordEnd >= 0 ? logged.substring(passwordEnd) : "");
            }
            StoreUtil.logMessage(Calendar.getInstance() + "send:" + logged);

            byte[] postData = StoreUtil.toUtf8Bytes(request);
            connection.setRequestProperty("Content-Length", "" + postData.length);
            dos = connection.openDataOutputStream();
            dos.write(postData);

            dis = connection.openDataInputStream();

            // When logging out, the response is not read and no handler is called; the finally
            // block still closes the streams and the connection.
            if (loggingOut) {
                KQQMIDlet.instance.quit();

                return true;
            }

            int length = (int)connection.getLength();
            byte[] message;

            // -1 means the server gave no length, so the body is read byte by byte until the end
            // of the stream.
            if (length == -1) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int ch;
                while ((ch = dis.read()) != -1) {
                    body.write(ch);
                }
                message = body.toByteArray();
                body.close();
            } else {
                message = new byte[length];
                dis.readFully(message);
            }
            int bufLen = message.length;

            // prefix the body with its length so it can be read as modified UTF-8
            final byte[] utfData = new byte[2 + bufLen];
            // Big-endian length, as readUTF expects; for example, a 300-byte body gets the prefix
            // bytes 0x01 and 0x2C.
            utfData[0] = (byte)(bufLen >> 8);
            utfData[1] = (byte)bufLen;

            for (int i = 0; i < bufLen; i++) {
                utfData[2 + i] = message[i];
            }

            ByteArrayInputStream byteStr = new ByteArrayInputStream(utfData);
            DataInputStream in = new DataInputStream(byteStr);
            // A malformed byte sequence makes readUTF throw UTFDataFormatException, an
            // IOException, so it is reported as a connection error.
            response = in.readUTF();
            in.close();
            byteStr.close();

            if (response == null) {
                failure = true;
                errorMsg = "http respone null";
            }
        } catch (IOException e) {
            // Any IOException from opening, writing, reading or decoding ends up here.
            failure = true;
            errorMsg = "http connect error:" + e.getMessage();
        }
        finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }

            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }

        // Each post makes exactly one callback: handleHttpError on failure, handleHttpResponse
        // otherwise.
        if (failure) {
            StoreUtil.logMessage(Calendar.getInstance() + "receiveError:"
                + response);
            handler.handleHttpError(request, errorMsg);
            return false;
        }

        // Only a successful reply restarts the idle count that tick watches.
        idleTicks = 0;

        StoreUtil.logMessage(Calendar.getInstance() + "receive:" + response);
        handler.handleHttpResponse(request, response);

        return true;
    }

    public void stopPoster() {
        // The flag is set before notify under the monitor, so a waiting worker sees it when it
        // wakes and returns; a post already in progress finishes first.
        stopped = true;

        synchronized (this) {
            notify();
        }
    }
}
