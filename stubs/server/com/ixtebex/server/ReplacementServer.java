/*
 * Replacement for the app's server, not the real one: a small working HTTP server (the JDK's
 * com.sun.net.httpserver) for the endpoints the app calls: new user, edit user, avatar,
 * passcode, sync, all-time and daily scores, app version and dictionary. It keeps the users (passcode,
 * name, avatar, score, course progress) and the daily totals in memory, ranks by score, 100 rows a page,
 * looks words up in WordNet 3.1 through extjwnl, and serves the phrase samples and the Special topics' pictures
 * of stubs/server/files. It answers
 * in the shapes the app parses. The host of a request is ignored; only its path counts. Not built into the app: tests compile it and start it on
 * 127.0.0.1; beside the app run `java -cp "$(cat target/server.classpath)" stubs/server/com/ixtebex/server/ReplacementServer.java
 * PORT [VERSION]` (README: the classpath, extjwnl with its WordNet data) and start the app with -Dfinnishforkid.server=http://127.0.0.1:PORT.
 */
package com.ixtebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import net.sf.extjwnl.JWNLException;
import net.sf.extjwnl.data.IndexWord;
import net.sf.extjwnl.data.POS;
import net.sf.extjwnl.data.Synset;
import net.sf.extjwnl.data.Word;
import net.sf.extjwnl.dictionary.Dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementServer {
    private static final int PAGE_SIZE = 100;
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static Dictionary wordNet;
    private static final Path FILES = Paths.get("stubs/server/files").toAbsolutePath();

    private final HttpServer server;
    private final String appVersion;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<LocalDate, Map<Integer, Integer>> daily = new HashMap<>();
    private int lastUserId = 0;

    static final class User {
        int userId;
        String passcode;
        String name;
        String avatar = ".";
        int score;
        int abcCourse;
        int vocabCourse;
        int preschool;
    }

    public ReplacementServer(int port, String appVersion) throws IOException {
        this.appVersion = appVersion;
        // without it each small reply waits for the client's delayed ACK
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/getinfo_finnish.php", p -> "[{\"ver\":" + quote(this.appVersion) + "}]");
        route("/americanenglish/getenword_v2.php", this::lookUpWord);
        route("/i4k/new_user_v4.php", this::newUser);
        route("/i4k/edituser.php", this::editUser);
        route("/i4k/editavatar.php", this::editAvatar);
        route("/i4k/get_passcode.php", this::passcode);
        route("/i4k/sync_user.php", this::syncUser);
        route("/i4k/getscores_v5.php", this::scores);
        route("/api/get_daily_scores.php", this::dailyScores);
        serveFiles("/speaking_finnish/");
        serveFiles("/e4k_premium/vocab/");
        serveFiles("/premium/vocab/");
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port (see {@link #url()}). */
    public static ReplacementServer start(int port, String appVersion) throws IOException {
        ReplacementServer replacement = new ReplacementServer(port, appVersion);
        replacement.server.start();
        return replacement;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer replacement = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "1.0");
        System.out.println("Replacement server at " + replacement.url());
    }

    private void route(String path, Function<Map<String, String>, String> handler) {
        server.createContext(path, exchange -> {
            try {
                String reply;
                synchronized (this) {
                    reply = handler.apply(readForm(exchange));
                }
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
    }

    /** Serves the files under stubs/server/files (the phrase samples, the pictures), as the media hosts do. */
    private void serveFiles(String path) {
        server.createContext(path, exchange -> {
            Path file = FILES.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(FILES) && Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static int number(Map<String, String> form, String key) {
        try {
            return Integer.parseInt(form.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private User user(Map<String, String> form) {
        return users.get(number(form, "userid"));
    }

    // users

    private String newUser(Map<String, String> form) {
        String name = form.getOrDefault("username", "").trim();
        if (name.length() < 3 || name.length() > 20) {
            return "[]";
        }
        User user = new User();
        user.userId = ++lastUserId;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        user.passcode = code.toString();
        user.name = name;
        user.score = number(form, "score");
        user.avatar = form.getOrDefault("avatar", ".");
        users.put(user.userId, user);
        return "[{\"userid\":" + user.userId + ",\"passcode\":" + quote(user.passcode) + "}]";
    }

    private String editUser(Map<String, String> form) {
        User user = user(form);
        String name = form.getOrDefault("username", "").trim();
        if (user == null || name.length() < 3 || name.length() > 20) {
            return "[]";
        }
        user.name = name;
        user.score = number(form, "score");
        user.avatar = form.getOrDefault("avatar", user.avatar);
        return "[{\"userid\":" + user.userId + "}]";
    }

    private String editAvatar(Map<String, String> form) {
        User user = user(form);
        if (user == null) {
            return "[]";
        }
        user.avatar = form.getOrDefault("useravatar", user.avatar);
        return "[{\"userid\":" + user.userId + "}]";
    }

    private String passcode(Map<String, String> form) {
        User user = user(form);
        return user == null ? "[]" : "[{\"passcode\":" + quote(user.passcode) + "}]";
    }

    private String syncUser(Map<String, String> form) {
        User user = user(form);
        if (user == null || !user.passcode.equalsIgnoreCase(form.getOrDefault("passcode", ""))) {
            return "[]";
        }
        return "[{\"userid\":" + user.userId + ",\"name\":" + quote(user.name) + ",\"score\":" + user.score
                + ",\"avatar\":" + quote(user.avatar) + ",\"abccourse\":" + user.abcCourse
                + ",\"preschool\":" + user.preschool + ",\"vcourse\":" + user.vocabCourse + "}]";
    }

    // scores

    /** Takes the sent score, name, avatar and courses, and adds the points earned since to today's total. */
    private String scores(Map<String, String> form) {
        User user = user(form);
        if (user != null) {
            user.score = number(form, "score");
            user.abcCourse = number(form, "abccourse");
            user.vocabCourse = number(form, "vocabcourse");
            user.preschool = number(form, "preschool");
        }
        addDaily(user, form);
        Map<Integer, Integer> totals = new HashMap<>();
        users.values().forEach(u -> totals.put(u.userId, u.score));
        return board(totals, user, number(form, "page"));
    }

    private String dailyScores(Map<String, String> form) {
        User user = user(form);
        addDaily(user, form);
        return board(daily.getOrDefault(LocalDate.now(), new HashMap<>()), user, number(form, "page"));
    }

    private void addDaily(User user, Map<String, String> form) {
        if (user == null) {
            return;
        }
        if (form.containsKey("name") && form.get("name").trim().length() >= 3) {
            user.name = form.get("name").trim();
        }
        user.avatar = form.getOrDefault("avatar", user.avatar);
        int points = number(form, "addscore");
        if (points > 0) {
            daily.computeIfAbsent(LocalDate.now(), d -> new HashMap<>()).merge(user.userId, points, Integer::sum);
        }
    }

    /** [[{"rank":r}] or [], [rows of the page, highest score first]] */
    private String board(Map<Integer, Integer> totals, User me, int page) {
        List<Map.Entry<Integer, Integer>> ranked = new ArrayList<>(totals.entrySet());
        ranked.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey() - b.getKey() : b.getValue() - a.getValue());
        StringBuilder rank = new StringBuilder("[");
        StringBuilder rows = new StringBuilder("[");
        for (int i = 0; i < ranked.size(); i++) {
            User user = users.get(ranked.get(i).getKey());
            if (me != null && user.userId == me.userId) {
                rank.append("{\"rank\":").append(i + 1).append("}");
            }
            if (i >= page * PAGE_SIZE && i < (page + 1) * PAGE_SIZE) {
                rows.append(rows.length() > 1 ? "," : "").append("{\"userid\":").append(user.userId)
                        .append(",\"name\":").append(quote(user.name)).append(",\"score\":").append(ranked.get(i).getValue())
                        .append(",\"avatar\":").append(quote(user.avatar)).append("}");
            }
        }
        return "[" + rank + "]," + rows + "]]";
    }

    // dictionary

    /** WordNet 3.1 (extjwnl), loaded at the first lookup and kept for every server of the JVM. */
    private static synchronized Dictionary wordNet() throws JWNLException {
        if (wordNet == null) {
            wordNet = Dictionary.getDefaultResourceInstance();
        }
        return wordNet;
    }

    /** The synsets holding the word, of every part of speech: their meanings, every word of each as a synonym, and their examples. */
    private String lookUpWord(Map<String, String> form) {
        String word = form.getOrDefault("w", "").trim().toLowerCase();
        List<String> meanings = new ArrayList<>();
        List<String> synonyms = new ArrayList<>();
        List<String> samples = new ArrayList<>();
        try {
            for (POS pos : POS.getAllPOS()) {
                IndexWord indexWord = wordNet().getIndexWord(pos, word);
                for (Synset synset : indexWord == null ? List.<Synset>of() : indexWord.getSenses()) {
                    String id = quote(pos.getId() + String.format("%08d", synset.getOffset()));
                    // the gloss: the definition, then its examples in double quotes ("...; \"example\"; \"example\"")
                    String[] gloss = synset.getGloss().split("[;:] (?=\")", 2);
                    meanings.add("{\"synsetid\":" + id + ",\"pos\":" + quote(pos.getKey()) + ",\"definition\":" + quote(gloss[0]) + "}");
                    for (Word member : synset.getWords()) {
                        synonyms.add("{\"synsetid\":" + id + ",\"sensekey\":" + quote(member.getSenseKey()) + "}");
                    }
                    Matcher sample = QUOTED.matcher(gloss.length > 1 ? gloss[1] : "");
                    while (sample.find()) {
                        samples.add("{\"synsetid\":" + id + ",\"sample\":" + quote(sample.group(1)) + "}");
                    }
                }
            }
        } catch (JWNLException e) {
            throw new IllegalStateException(e);
        }
        return "{\"meanings\":" + rows(meanings) + ",\"synonyms\":" + rows(synonyms) + ",\"samples\":" + rows(samples) + "}";
    }

    /** Each row is a JSON object sent as a string: [{"row":"{...}"}, ...] */
    private static String rows(List<String> objects) {
        StringBuilder out = new StringBuilder("[");
        for (String object : objects) {
            out.append(out.length() > 1 ? "," : "").append("{\"row\":").append(quote(object)).append("}");
        }
        return out.append("]").toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
