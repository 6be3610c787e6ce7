/*
 * Stand-in for the chat gateway (../shared/PROTOCOL.md), not the real server: a small HTTP server
 * on 127.0.0.1 that answers the client's requests from the accounts in a data file
 * (stubs/accounts.txt) and the state the requests build up (statuses, friend lists, waiting
 * GetMsgEx entries). Run: java stubs/Gateway.java [port, 21001] [data file].
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class Gateway {

    static class Account {
        String uin, password, nick, face, sex, age, regionCode, regionName;
        int rule;
        int status = 20;
        Set<String> friends = new LinkedHashSet<>();
        List<String[]> waiting = new ArrayList<>(); // {sender, type, text}
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 21001;
        start(port, args.length > 1 ? args[1] : "stubs/accounts.txt");
        System.out.println("gateway stand-in listening on http://127.0.0.1:" + port + "/");
    }

    public static Gateway start(int port, String dataFile) throws IOException {
        Gateway gateway = new Gateway();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            Account a = new Account();
            a.uin = f[0];
            a.password = f[1];
            a.nick = f[2];
            a.face = f[3];
            a.sex = f[4];
            a.age = f[5];
            a.regionCode = f[6];
            a.regionName = f[7];
            a.rule = Integer.parseInt(f[8]);
            for (String friend : f[9].split(",")) {
                if (!friend.isEmpty()) {
                    a.friends.add(friend);
                }
            }
            gateway.accounts.put(a.uin, a);
        }
        gateway.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        gateway.server.createContext("/", gateway::handle);
        gateway.server.start();
        return gateway;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> request = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String reply;
        synchronized (this) {
            reply = answer(request);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String answer(Map<String, String> r) {
        String cmd = r.getOrDefault("CMD", "");
        String head = "CMD=" + cmd + "&SEQ=" + r.get("SEQ") + "&UIN=" + r.get("UIN") + "&RES=";
        Account me = accounts.get(r.get("UIN"));
        if (me == null) {
            return head + (cmd.equals("Login") ? "5" : "1");
        }
        if (cmd.equals("Login")) {
            if (!md5(me.password).equals(r.get("PS"))) {
                return head + "0&RS=1&RA=密码错误";
            }
            me.status = 10;
            return head + "0&RS=0";
        }
        if (cmd.equals("Logout")) {
            me.status = 20;
            return head + "0";
        }
        if (cmd.equals("Change_Stat")) {
            me.status = Integer.parseInt(r.get("ST"));
            return head + "0";
        }
        if (cmd.equals("List")) {
            return head + "0&SN=" + me.friends.size() + "&UN=" + String.join(",", me.friends);
        }
        if (cmd.equals("Query_Stat")) {
            List<Account> online = new ArrayList<>();
            for (String friend : me.friends) {
                Account a = accounts.get(friend);
                if (a != null && (a.status == 10 || a.status == 30)) {
                    online.add(a);
                }
            }
            return head + "0&SN=" + online.size() + "&UN=" + join(online, a -> a.uin) + "&NK=" + join(online, a -> encode(a.nick))
                    + "&FC=" + join(online, a -> a.face) + "&ST=" + join(online, a -> Integer.toString(a.status));
        }
        if (cmd.equals("GetMsgEx")) {
            List<String> senders = new ArrayList<>(), types = new ArrayList<>(), texts = new ArrayList<>();
            for (String[] entry : me.waiting) {
                senders.add(entry[0]);
                types.add(entry[1]);
                texts.add(encode(entry[2]));
            }
            me.waiting.clear();
            return head + "0&SN=" + senders.size() + "&UN=" + String.join(",", senders) + "&MT="
                    + String.join(",", types) + "&MG=" + String.join(",", texts);
        }
        Account other = accounts.get(r.get("UN"));
        if (cmd.equals("Finger")) {
            List<Account> found = new ArrayList<>();
            for (Account a : accounts.values()) {
                if (a != me && ageBand(a.age).equals(r.get("AG")) && a.sex.equals(r.get("SX"))
                        && a.regionCode.equals(r.get("PV"))) {
                    found.add(a);
                }
            }
            return head + "0&SN=" + found.size() + "&UN=" + join(found, a -> a.uin) + "&NK=" + join(found, a -> encode(a.nick))
                    + "&AG=" + join(found, a -> a.age) + "&SX=" + join(found, a -> a.sex) + "&PV="
                    + join(found, a -> encode(a.regionName)) + "&FC=" + join(found, a -> a.face);
        }
        if (other == null) {
            return head + "1";
        }
        switch (cmd) {
            case "GetInfo":
                return head + "0&UN=" + other.uin + "&NK=" + encode(other.nick) + "&FC=" + other.face + "&SX="
                        + other.sex + "&AG=" + other.age + "&PV=" + encode(other.regionName);
            case "CLTMSG":
                other.waiting.add(new String[] {me.uin, "0", decode(r.getOrDefault("MG", ""))});
                return head + "0";
            case "AddToList":
                if (other.rule == 0) {
                    me.friends.add(other.uin);
                    other.waiting.add(new String[] {me.uin, "1", ""});
                }
                return head + "0&CD=" + other.rule;
            case "Ack_AddToList":
                String cd = r.getOrDefault("CD", "");
                if (cd.equals("0")) {
                    other.friends.add(me.uin);
                    other.waiting.add(new String[] {me.uin, "3", ""});
                } else {
                    other.waiting.add(new String[] {me.uin, cd.equals("1") ? "4" : "2", decode(r.getOrDefault("RS", ""))});
                }
                return head + "0";
            case "DelFromList":
                me.friends.remove(other.uin);
                return head + "0";
            default:
                return head + "1";
        }
    }

    private static String ageBand(String age) {
        int years = Integer.parseInt(age);
        return years < 16 ? "0" : years < 22 ? "1" : years < 30 ? "2" : years < 40 ? "3" : "4";
    }

    private static String join(List<Account> list, Function<Account, String> field) {
        List<String> values = new ArrayList<>();
        for (Account a : list) {
            values.add(field.apply(a));
        }
        return String.join(",", values);
    }

    /** The client's text encoding: only space & , CR tab LF % = become %xx. */
    static String encode(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            out.append(" &,\r\t\n%=".indexOf(c) >= 0 ? String.format("%%%02x", (int) c) : String.valueOf(c));
        }
        return out.toString();
    }

    static String decode(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()) {
                out.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static String md5(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
