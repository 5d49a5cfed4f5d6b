/*
 * Stand-in for the game's online server, which cannot be had: it answers the client's
 * /zgws3/RC (game) and /jhxq/RC (forum) requests from state it keeps in memory and computes from
 * the requests (players and their balances, each city's lord per game id, auction items, forum
 * posts and the notice, announcements). Replies are status 200, UTF-8, an exact Content-Length and
 * one leading filler character, which the client drops.
 *
 * Start: java -cp target/classes GameServer [port] (8090 by default), and point the emulator's JVM
 * at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>; the client's own addresses are
 * then sent here unchanged.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer implements Runnable {

    static class City {
        String ownerId = "0", ownerName = "无主", message = "";
        int score;
    }

    static class Auction {
        int id, code, level, type, price;
        String sellerId;
        boolean sold;
    }

    final ServerSocket socket;
    int nextPlayer = 1001;
    final Map<String, String> names = new HashMap<String, String>();
    final Map<String, Integer> balances = new HashMap<String, Integer>();
    final Map<String, City> cities = new HashMap<String, City>();
    final List<Auction> auctions = new ArrayList<Auction>();
    final List<List<String[]>> forum = new ArrayList<List<String[]>>();
    final List<String> shouts = new ArrayList<String>();
    String notice = "欢迎来到游戏，祝您游戏愉快！";

    public GameServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        forum.add(new ArrayList<String[]>());
        forum.add(new ArrayList<String[]>());
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("GameServer on 127.0.0.1:" + server.socket.getLocalPort());
        server.run();
    }

    public void start() {
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                serve(client);
            } catch (IOException e) {
                // one broken connection does not stop the server
            }
        }
    }

    void serve(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String requestLine = readLine(in);
        while (readLine(in).length() > 0) {
            // headers are not needed
        }
        // The target is everything between the method and the version, as user text may hold
        // spaces; an absolute target (proxy form) keeps only its path.
        String target = requestLine.substring(requestLine.indexOf(' ') + 1, Math.max(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' ')));
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        byte[] body = ("\n" + answer(path, query)).getBytes("UTF-8");
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    /** The value of name in the query, percent-decoded as UTF-8; a free-text name takes the rest. */
    static String param(String query, String name, boolean rest) {
        String key = name + "=";
        int start = query.indexOf("&" + key) + 1;
        if (query.startsWith(key)) {
            start = 0;
        } else if (start == 0) {
            return "";
        }
        start += key.length();
        int end = rest ? query.length() : query.indexOf('&', start);
        String raw = query.substring(start, end < 0 ? query.length() : end);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && isHex(raw, i + 1) && isHex(raw, i + 2)) {
                bytes.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        try {
            return new String(bytes.toByteArray(), "UTF-8").trim();
        } catch (IOException e) {
            return "";
        }
    }

    static boolean isHex(String s, int i) {
        return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
    }

    static int number(String query, String name, int otherwise) {
        try {
            return Integer.parseInt(param(query, name, false));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static String clean(String text, int max) {
        text = text.replace('|', ' ').replace('\n', ' ').replace('\r', ' ');
        return text.length() > max ? text.substring(0, max) : text;
    }

    City city(String game, int id) {
        if (id < 2 || id > 19) {
            return null;
        }
        City city = cities.get(game + ":" + id);
        if (city == null) {
            city = new City();
            cities.put(game + ":" + id, city);
        }
        return city;
    }

    int balance(String player) {
        Integer balance = balances.get(player);
        return balance == null ? 0 : balance.intValue();
    }

    synchronized String answer(String path, String query) {
        String c = param(query, "c", false);
        if (path.endsWith("/jhxq/RC")) {
            if (c.equals("getNotify")) {
                return notice;
            }
            if (c.equals("getMSG")) {
                List<String[]> posts = forum.get(number(query, "type", 0) == 1 ? 1 : 0);
                int perPage = Math.max(1, number(query, "rc", 5));
                int page = Math.max(1, number(query, "page", 1));
                StringBuffer reply = new StringBuffer();
                for (int i = posts.size() - 1 - (page - 1) * perPage, n = 0; i >= 0 && n < perPage; i--, n++) {
                    reply.append(posts.get(i)[0]).append('|').append(posts.get(i)[1]).append('|');
                }
                return reply.length() > 0 ? reply.toString() : "暂无留言";
            }
            if (c.equals("sendMSG")) {
                forum.get(0).add(new String[] {clean(param(query, "uname", false), 10), clean(param(query, "msg", true), 128)});
                return "1";
            }
            return "0";
        }
        String game = param(query, "j", false);
        String player = param(query, "playid", false);
        switch (number(query, "c", 0)) {
            case 1: {
                String id = String.valueOf(nextPlayer++);
                balances.put(id, Integer.valueOf(0));
                return id;
            }
            case 2: {
                City city = city(game, number(query, "cityid", -1));
                if (city == null) {
                    city = new City();
                }
                return city.ownerId + "," + city.ownerName + "," + city.score + "," + city.message;
            }
            case 3: {
                City city = city(game, number(query, "cityid", -1));
                int score = number(query, "score", -1);
                if (city == null || player.length() == 0 || score < 0 || (!city.ownerId.equals("0") && score <= city.score)) {
                    return "0";
                }
                city.ownerId = player;
                city.ownerName = clean(param(query, "name", false), 10);
                city.score = score;
                city.message = clean(param(query, "say", true), 20);
                names.put(player, city.ownerName);
                return "1";
            }
            case 4: {
                final int order = number(query, "array", 0);
                int type = number(query, "type", 0);
                int page = Math.max(1, number(query, "page", 1));
                List<Auction> list = new ArrayList<Auction>();
                for (Auction a : auctions) {
                    if (!a.sold && a.type == type) {
                        list.add(a);
                    }
                }
                list.sort((a, b) -> {
                    int byKey = order < 2 ? a.price - b.price : a.level - b.level;
                    return byKey != 0 ? (order % 2 == 0 ? byKey : -byKey) : a.id - b.id;
                });
                StringBuffer reply = new StringBuffer();
                for (int i = (page - 1) * 16; i < list.size() && i < page * 16; i++) {
                    Auction a = list.get(i);
                    reply.append(reply.length() > 0 ? "," : "").append(a.id).append(',').append(a.code).append(',')
                            .append(a.level).append(',').append(a.price);
                }
                return reply.length() > 0 ? reply.toString() : "-1,-1,-1,-1";
            }
            case 5: {
                int id = number(query, "armid", -1);
                for (Auction a : auctions) {
                    if (a.id == id && !a.sold) {
                        a.sold = true;
                        balances.put(a.sellerId, Integer.valueOf(balance(a.sellerId) + a.price));
                        return "1";
                    }
                }
                return "0";
            }
            case 6: {
                Auction a = new Auction();
                a.code = number(query, "armid", -1);
                a.level = number(query, "armlevel", -1);
                a.type = number(query, "type", -1);
                a.price = number(query, "armmoney", -1);
                if (!balances.containsKey(player) || a.code < 0 || a.code > 124 || a.level < 1 || a.level > 127 || a.price < 0 || a.type < 0) {
                    return "0";
                }
                a.id = auctions.size() + 1;
                a.sellerId = player;
                auctions.add(a);
                return "注册成功";
            }
            case 7: {
                int balance = balance(player);
                if (balances.containsKey(player)) {
                    balances.put(player, Integer.valueOf(0));
                }
                return String.valueOf(balance);
            }
            case 8:
                return String.valueOf(balance(player));
            case 9: {
                City city = city("28", number(query, "cityid", -1));
                int money = number(query, "money", 0);
                if (city == null) {
                    return "0";
                }
                if (balances.containsKey(city.ownerId) && money > 0) {
                    balances.put(city.ownerId, Integer.valueOf(balance(city.ownerId) + money));
                }
                return "1";
            }
            case 10: {
                String text = clean(param(query, "nei", true), 60);
                if (text.length() > 0) {
                    shouts.add(text);
                }
                if (shouts.size() > 20) {
                    shouts.remove(0);
                }
                return "1";
            }
            case 11: {
                StringBuffer reply = new StringBuffer();
                for (int i = shouts.size() - 1; i >= 0; i--) {
                    reply.append(shouts.get(i)).append(i > 0 ? "\n" : "");
                }
                return reply.length() > 0 ? reply.toString() : "暂无公告";
            }
            default:
                return "0";
        }
    }
}
