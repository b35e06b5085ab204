// Stand-in for the app's servers: its REST API, the wiki's api.php and the account (WordPress) API, for tests
// and local runs. The app reaches it only through the JVM proxy settings (http.proxyHost/http.proxyPort).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Receives proxy-style requests (absolute URI, Host header) and routes them by host and path: "local.api." to the
 * app API, "local.wiki-" to the wiki's api.php and browse pages, "local.account." to the account API. The state
 * lives in memory, loaded from the seed JSON files. Licence, premium and free-device checks always refuse, and no
 * seed holds a key that passes.
 */
public class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String WP = "/wp-json/ml/v1/", SESSION = "mlwiki_session";
    private static final String NOT_ELIGIBLE = "This device is not eligible for a free premium code.";
    /**
     * Shown instead of the real asset of a blocked solution.
     */
    private static final String LOCKED = "{\"id\":900,\"name\":\"premium\",\"url\":\"http://local.api.example/asset/locked.html\",\"type\":{\"id\":3,\"name\":\"web\"}}";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File seed;
    private final JsonArray courses, solutions, forum, ads, config, users;
    private final JsonObject wiki, schools, pages;
    private final Map<String, JsonObject> tokens = new HashMap<>(), wikiSessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 10000;

    /**
     * Reports and wiki history entries received, in order, for tests to read.
     */
    public final JsonArray reports = new JsonArray(), history = new JsonArray();

    private StubServer(int port, File seedDir) throws IOException {
        seed = seedDir;
        courses = read("courses.json").getAsJsonArray();
        solutions = read("solutions.json").getAsJsonArray();
        forum = read("forum.json").getAsJsonArray();
        ads = read("ads.json").getAsJsonArray();
        config = read("config.json").getAsJsonArray();
        users = read("users.json").getAsJsonArray();
        wiki = read("wiki.json").getAsJsonObject();
        schools = read("schools.json").getAsJsonObject();
        pages = read("pages.json").getAsJsonObject();
        // Config.data is a JSON string; the seed keeps it as an object for readability.
        for (JsonElement c : config) {
            JsonObject o = c.getAsJsonObject();
            if (o.get("data").isJsonObject()) o.addProperty("data", o.get("data").toString());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts on 127.0.0.1 (port 0 picks a free one) with the seed in stubs/server/seed of the working dir.
     */
    public static StubServer start(int port) {
        return start(port, new File("stubs/server/seed"));
    }

    public static StubServer start(int port, File seedDir) {
        try {
            return new StubServer(port, seedDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "stubs/server/seed"));
        System.out.println("StubServer listening on 127.0.0.1:" + s.port());
    }

    private JsonElement read(String name) throws IOException {
        try (Reader r = new FileReader(new File(seed, name), UTF_8)) {
            // The parser is lenient, so the seed files may start with a // comment.
            return JsonParser.parseReader(r);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = new Req(ex);
            synchronized (this) {
                r = q.host.startsWith("local.api.") ? api(q) : q.host.startsWith("local.wiki-") ? wiki(q)
                        : q.host.startsWith("local.account.") ? account(q) : null;
            }
            if (r == null) r = error(404, "404", "Not found: " + q.method + " " + q.host + q.path);
        } catch (Exception e) {
            r = error(500, "500", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", r.cookie);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        ex.getResponseBody().write(r.body);
        ex.close();
    }

    /***************************************
     * App API
     ***************************************/

    private Reply api(Req q) throws IOException {
        String[] s = q.path.replaceAll("^/+|/+$", "").split("/");
        String route = q.method + " /" + String.join("/", s).replaceAll("(?<=^|/)-?\\d+(?=/|$)", "#");
        if (q.method.equals("GET") && s.length == 2 && s[0].equals("asset")) return asset(s[1]);
        if (route.startsWith("GET /consumer/code/")) return error(404, "1", "The code is not valid.");
        switch (route) {
            case "GET /config/android":
                return json(config);
            case "GET /course": {
                JsonArray a = new JsonArray();
                for (JsonElement c : courses) {
                    JsonObject o = c.getAsJsonObject().deepCopy();
                    o.remove("books");
                    a.add(o);
                }
                return json(a);
            }
            case "GET /course/#": {
                JsonObject c = find(courses, "id", num(s[1]));
                if (c == null) return null;
                JsonObject o = c.deepCopy();
                if (!"courseTrack".equals(q.get("prop"))) {
                    for (JsonElement b : o.getAsJsonArray("books")) b.getAsJsonObject().remove("courseTrack");
                }
                return json(o);
            }
            case "GET /book/#": {
                JsonObject b = book(num(s[1]));
                return b == null ? null : json(b);
            }
            case "GET /ad/campaign": {
                JsonArray a = new JsonArray();
                for (JsonElement c : ads) {
                    if (c.getAsJsonObject().getAsJsonArray("countries").contains(new JsonPrimitive(q.get("country")))) a.add(c);
                }
                return json(a);
            }
            case "GET /solution/#": {
                JsonObject o = find(solutions, "id", num(s[1]));
                return o == null ? null : json(solution(o));
            }
            case "GET /solution/search":
                return json(search(q.num("id"), q.get("name"), "", 50));
            case "GET /solution/search/suggestion":
                return json(search(q.num("bookId"), q.get("name"), q.get("page"), 10));
            case "GET /solution/#/forum":
                return json(threads(p -> num(p, "subjectId") == num(s[1]), true));
            case "GET /task/#/forum/#": {
                JsonObject p = thread(num(s[1]), num(s[3]));
                return p == null ? null : json(post(p, true));
            }
            case "GET /forum/user": {
                String email = q.get("email"), who = q.get("who");
                return json(threads(p -> by(p, email, who) || p.getAsJsonArray("comments").asList().stream()
                        .anyMatch(c -> by(c.getAsJsonObject(), email, who)), false));
            }
            case "GET /forum/books": {
                int bookId = q.num("bookId"), wikiBookId = q.num("wikiBookId");
                return json(threads(p -> {
                    JsonObject b = book(num(find(solutions, "id", num(p, "subjectId")), "bookId"));
                    return b != null && (num(b, "id") == bookId || wikiBookId > 0 && num(b, "wiki_id") == wikiBookId);
                }, true));
            }
            case "POST /solution/#/forum": {
                if (find(solutions, "id", num(s[1])) == null) return null;
                if (q.get("comment").isEmpty()) return error(400, "400", "The comment is empty.");
                JsonObject p = entry(q);
                p.addProperty("subjectId", num(s[1]));
                p.add("comments", new JsonArray());
                forum.add(p);
                return ok("" + num(p, "id"));
            }
            case "POST /task/#/forum/#": {
                JsonObject p = thread(num(s[1]), num(s[3]));
                if (p == null) return null;
                if (q.get("comment").isEmpty()) return error(400, "400", "The comment is empty.");
                JsonObject c = entry(q);
                p.getAsJsonArray("comments").add(c);
                return ok("" + num(c, "id"));
            }
            case "POST /solution/#/report":
            case "POST /article/#/report": {
                if (s[0].equals("solution") && find(solutions, "id", num(s[1])) == null) return null;
                JsonObject r = new JsonObject();
                q.p.forEach(r::addProperty);
                r.addProperty("subject", s[0]);
                r.addProperty("id", num(s[1]));
                reports.add(r);
                return ok(null);
            }
            case "GET /school": {
                JsonArray a = new JsonArray();
                for (JsonElement t : country(q)) {
                    JsonObject o = t.getAsJsonObject().deepCopy();
                    o.addProperty("numberOfSchools", o.getAsJsonArray("schools").size());
                    o.remove("schools");
                    a.add(o);
                }
                return json(a);
            }
            case "GET /school/#": {
                JsonObject t = find(country(q), "id", num(s[1]));
                return json(t == null ? new JsonArray() : t.get("schools"));
            }
            // Licence checks: no key passes here. Code 1 is the first of the activation errors the app maps.
            case "PUT /consumer/activate":
            case "GET /consumer/check":
                return error(403, "1", "The code is not valid.");
            case "PUT /consumer/deactivate":
                return ok(null);
            // Free device code: the check refuses, and a redeem answers 123, which the app stores so it stops
            // offering it. The debug reset has nothing to reset.
            case "GET /consumer/redeem-device":
                return error(403, "121", NOT_ELIGIBLE);
            case "POST /consumer/redeem-device":
                return "debug-reset".equals(q.get("action")) ? ok(null) : error(403, "123", NOT_ELIGIBLE);
            case "GET /product/android":
                return json(new JsonArray());
            case "GET /gplay/license":
            case "GET /gplay/payload":
            case "POST /gplay/payload/#":
            case "POST /gplay/error":
                return error(403, "900", "Purchases are not available.");
            default:
                return null;
        }
    }

    private JsonObject solution(JsonObject s) {
        JsonObject o = s.deepCopy(), b = book(num(s, "bookId"));
        o.add("book", b);
        if (b != null && b.has("courseTrack")) o.add("courseTrack", b.get("courseTrack"));
        // No licence key passes here, so a solution that is not free is blocked and its asset is withheld.
        boolean blocked = !s.get("free").getAsBoolean();
        o.addProperty("blocked", blocked);
        if (blocked) {
            JsonArray a = new JsonArray();
            a.add(JsonParser.parseString(LOCKED));
            o.add("assets", a);
        }
        for (JsonElement a : o.getAsJsonArray("assets")) a.getAsJsonObject().remove("file");
        return o;
    }

    /**
     * Matches the name against the solution's name and its chapter, subchapter and section names, and the page
     * (the US search) against the solution's textbook page; a book id below 1 searches every book.
     */
    private JsonArray search(int bookId, String name, String page, int max) {
        String n = name.trim().toLowerCase(Locale.ROOT), pg = page.trim();
        JsonArray a = new JsonArray();
        if (n.isEmpty() && pg.isEmpty()) return a;
        for (JsonElement e : solutions) {
            JsonObject s = e.getAsJsonObject();
            StringBuilder text = new StringBuilder(s.get("name").getAsString());
            for (String k : new String[]{"chapter", "subchapter", "section"}) {
                if (s.has(k)) text.append('\n').append(s.getAsJsonObject(k).get("name").getAsString());
            }
            if ((bookId < 1 || num(s, "bookId") == bookId) && text.toString().toLowerCase(Locale.ROOT).contains(n)
                    && (pg.isEmpty() || pg.equals(s.get("page").getAsString())) && a.size() < max) {
                a.add(solution(s));
            }
        }
        return a;
    }

    private Reply asset(String name) throws IOException {
        String page = name.replaceFirst("\\.html$", "");
        if (name.endsWith(".html") && pages.has(page)) return new Reply(200, "text/html; charset=utf-8", pages.get(page).getAsString());
        for (JsonElement e : solutions) {
            for (JsonElement a : e.getAsJsonObject().getAsJsonArray("assets")) {
                JsonObject o = a.getAsJsonObject();
                if (!name.equals(num(o, "id") + ".pdf")) continue;
                if (!e.getAsJsonObject().get("free").getAsBoolean()) return error(403, "1", "This solution requires premium.");
                return new Reply(200, "application/pdf", Files.readAllBytes(new File(seed, o.get("file").getAsString()).toPath()));
            }
        }
        return null;
    }

    private JsonObject book(int id) {
        for (JsonElement c : courses) {
            JsonObject b = find(c.getAsJsonObject().getAsJsonArray("books"), "id", id);
            if (b != null) return b.deepCopy();
        }
        return null;
    }

    private JsonArray country(Req q) {
        return schools.has(q.get("country")) ? schools.getAsJsonArray(q.get("country")) : new JsonArray();
    }

    /***************************************
     * Forum
     ***************************************/

    private JsonObject thread(int subjectId, int id) {
        JsonObject p = find(forum, "id", id);
        return p != null && num(p, "subjectId") == subjectId ? p : null;
    }

    private JsonArray threads(Predicate<JsonObject> keep, boolean newestFirst) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : forum) {
            if (keep.test(e.getAsJsonObject())) l.add(e.getAsJsonObject());
        }
        l.sort(Comparator.comparingLong(p -> p.get("time").getAsLong()));
        if (newestFirst) Collections.reverse(l);
        JsonArray a = new JsonArray();
        for (JsonObject p : l) a.add(post(p, false));
        return a;
    }

    /**
     * A post as the app reads it: alias and comment stay URL-encoded as the app sent them; device id and e-mail
     * are left out.
     */
    private JsonObject post(JsonObject p, boolean withComments) {
        JsonObject o = p.deepCopy(), subject = new JsonObject(), solution = find(solutions, "id", num(p, "subjectId"));
        subject.addProperty("id", num(p, "subjectId"));
        subject.addProperty("name", URLEncoder.encode(solution != null ? solution.get("name").getAsString() : "", UTF_8).replace("+", "%20"));
        subject.addProperty("type", "solution");
        o.add("subject", subject);
        o.addProperty("replies", p.getAsJsonArray("comments").size());
        if (!withComments) o.remove("comments");
        for (JsonElement c : withComments ? o.getAsJsonArray("comments") : new JsonArray()) {
            c.getAsJsonObject().remove("who");
            c.getAsJsonObject().remove("email");
        }
        o.remove("who");
        o.remove("email");
        return o;
    }

    private JsonObject entry(Req q) {
        JsonObject p = new JsonObject();
        p.addProperty("id", nextId++);
        for (String k : new String[]{"alias", "comment", "who", "email", "country"}) p.addProperty(k, q.get(k));
        p.addProperty("time", System.currentTimeMillis() / 1000);
        return p;
    }

    private static boolean by(JsonObject o, String email, String who) {
        return !email.isEmpty() && o.has("email") && email.equalsIgnoreCase(o.get("email").getAsString())
                || !who.isEmpty() && o.has("who") && who.equals(o.get("who").getAsString());
    }

    /***************************************
     * Wiki api.php and browse pages
     ***************************************/

    private Reply wiki(Req q) {
        String browse = "http://" + q.host + (q.host.startsWith("local.wiki-us.") ? "/study/" : "/utbildning/");
        if (q.method.equals("GET") && q.path.matches("/(study|utbildning)/.+")) {
            String t = q.path.substring(q.path.indexOf('/', 1) + 1).replace('_', ' ');
            return new Reply(200, "text/html; charset=utf-8", "<html><head><title>" + t + "</title></head><body><h1>" + t + "</h1></body></html>");
        }
        if (!q.path.matches("(/mediawiki)?/api\\.php/?")) return null;
        JsonArray articles = wiki.getAsJsonArray("articles");
        JsonObject found = new JsonObject();
        switch (q.get("action")) {
            case "mlarticle": {
                JsonObject a = q.p.containsKey("mlpageid") ? find(articles, "pageid", q.num("mlpageid")) : null;
                for (JsonElement e : q.p.containsKey("mltitle") ? articles : new JsonArray()) {
                    String t = norm(q.get("mltitle")), o = e.getAsJsonObject().get("title").getAsString();
                    if (!t.isEmpty() && norm(o).equals(t)) a = e.getAsJsonObject();
                }
                // No match gives an empty page map, which the app reports as "no article".
                if (a != null) found.add("" + num(a, "pageid"), article(a, browse, q.get("mlnavorder")));
                return json(query(found));
            }
            case "mlsearchsuggestions": {
                String t = norm(q.get("mlquery"));
                JsonArray a = new JsonArray();
                for (JsonElement e : articles) {
                    JsonObject o = e.getAsJsonObject();
                    String title = norm(o.get("title").getAsString()) + "\n" + (o.has("displayTitle") ? norm(o.get("displayTitle").getAsString()) : "");
                    if (!t.isEmpty() && title.contains(t) && a.size() < 10) a.add(article(o, browse, null));
                }
                JsonObject o = new JsonObject();
                o.add("query", a);
                return json(o);
            }
            case "query": {
                boolean tracks = "tracks".equals(q.get("list"));
                if (!tracks && !"courses".equals(q.get("list"))) return error(400, "badvalue", "Unrecognized value for parameter \"list\".");
                // The app sends either the wiki course's page id or the API course's id as trpageid.
                int course = q.num("trpageid");
                JsonObject c = find(courses, "id", course);
                if (find(wiki.getAsJsonArray("courses"), "pageid", course) == null && c != null) course = num(c, "wiki_id");
                for (JsonElement e : wiki.getAsJsonArray(tracks ? "tracks" : "courses")) {
                    JsonObject o = e.getAsJsonObject();
                    if (!tracks || num(o, "courseId") == course) found.add("" + num(o, "pageid"), article(o, browse, null));
                }
                return json(query(found));
            }
            case "mllogin": {
                boolean byToken = q.p.containsKey("mltoken");
                JsonObject u = byToken ? tokens.get(q.get("mltoken")) : user(q.get("mlusername"));
                if (u == null || num(u, "id") != q.num("mluserid") || !byToken && !password(u, q.get("mlpassword"))) {
                    return error(403, "4300", "The login failed.");
                }
                String sid = newToken();
                wikiSessions.put(sid, u);
                found.add("" + num(u, "id"), publicUser(u));
                Reply r = json(query(found));
                r.cookie = SESSION + "=" + sid + "; Path=/; HttpOnly";
                return r;
            }
            case "mllogout": {
                wikiSessions.remove(sid(q));
                Reply r = ok(null);
                r.cookie = SESSION + "=; Path=/; Max-Age=0";
                return r;
            }
            // Never premium here: no token and success false, which the app reads as 4200.
            case "mlpremium":
            case "mlpremiumcheck":
                return json(result(false, "4200", null, "No premium session."));
            case "mlhistory": {
                JsonObject u = wikiSessions.get(sid(q));
                if (u == null) return error(403, "4310", "Not logged in.");
                JsonObject h = new JsonObject();
                h.addProperty("user", num(u, "id"));
                h.addProperty("identifier", q.get("mlidentifier"));
                h.addProperty("type", q.get("mltype"));
                history.add(h);
                return ok(null);
            }
            default:
                // MediaWiki's api.php reports a bad parameter value with HTTP 200 and an error
                // object of code and info; here it is HTTP 400 in the app's Result shape, as with
                // the list check in the query action.
                return error(400, "badvalue", "Unrecognized value for parameter \"action\".");
        }
    }

    /**
     * An article with its browse url. With a navigation order ("" or "test-first") the navigation ids become
     * articles, exercises first for "test-first"; without one the navigation is left out.
     */
    private JsonObject article(JsonObject a, String browse, String navOrder) {
        JsonObject o = a.deepCopy();
        o.addProperty("url", browse + a.get("title").getAsString());
        o.remove("navigation");
        o.remove("courseId");
        if (navOrder != null && a.has("navigation")) {
            List<JsonObject> nav = new ArrayList<>();
            for (JsonElement id : a.getAsJsonArray("navigation")) {
                JsonObject n = find(wiki.getAsJsonArray("articles"), "pageid", id.getAsInt());
                if (n != null) nav.add(article(n, browse, null));
            }
            if (navOrder.equals("test-first")) nav.sort(Comparator.comparing(n -> !"exercise".equals(n.get("type").getAsString())));
            JsonArray list = new JsonArray();
            nav.forEach(list::add);
            o.add("navigation", list);
        }
        return o;
    }

    private static JsonObject query(JsonObject pages) {
        JsonObject o = new JsonObject(), query = new JsonObject();
        query.add("pages", pages);
        o.add("query", query);
        return o;
    }

    private static String norm(String title) {
        return title.replace('_', ' ').trim().toLowerCase(Locale.ROOT);
    }

    private static String sid(Req q) {
        Matcher m = Pattern.compile(SESSION + "=([0-9a-f]+)").matcher(q.cookie);
        return m.find() ? m.group(1) : "";
    }

    /***************************************
     * Account (WordPress) API
     ***************************************/

    private Reply account(Req q) {
        // For paths outside this namespace and for unknown routes, handle answers 404 in the app's
        // Result shape, whereas the WordPress REST API answers 404 with code rest_no_route.
        if (!q.path.startsWith(WP)) return null;
        JsonObject u = tokens.get(q.get("token")), f;
        String email = q.get("email").trim();
        switch (q.method + " " + q.path.substring(WP.length()).replaceAll("/+$", "")) {
            case "POST register":
                if (email.isEmpty()) return wpError("empty_email", "Please enter an e-mail address.");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return wpError("invalid_email", "The e-mail address is not valid.");
                if (q.get("password").isEmpty()) return wpError("empty_password", "Please enter a password.");
                if (user(email) != null) return wpError("user_exists", "This user account already exists.");
                f = newUser(email);
                f.addProperty("password", q.get("password"));
                return wpUser(f, true, session(f));
            case "POST login":
                f = user(email);
                if (f == null) return wpError("invalid_email", "There is no account with this e-mail address.");
                if (!password(f, q.get("password"))) return wpError("incorrect_password", "The password is incorrect.");
                return wpUser(f, false, session(f));
            case "POST login/social":
                // The provider's token is taken as given; the account is found or made by e-mail.
                if (email.isEmpty()) return wpError("empty_email", "Please enter an e-mail address.");
                if (q.get("token").isEmpty()) return wpError("empty_token", "The sign-in token is missing.");
                f = user(email);
                boolean isNew = f == null;
                f = isNew ? newUser(email) : f;
                return wpUser(f, isNew, session(f));
            case "POST logout":
                tokens.remove(q.get("token"));
                return wpUser(null, false, null);
            case "GET user":
            case "GET referral/credits":
            case "GET referral/invite":
                return u == null ? wpError("invalid_token", "The session has expired.") : wpUser(u, false, q.get("token"));
            // Never premium here: the answer carries no consumer.
            case "GET premium":
                return u == null ? wpError("user_not_found", "No user for this session.") : wpUser(u, false, q.get("token"));
            case "POST password/forgot":
                return user(email) == null ? wpError("invalid_email", "There is no account with this e-mail address.") : wpUser(null, false, null);
            // School codes are licences, and none passes here.
            case "POST school/bind":
                return wpError("invalid_code", "The school code is not valid.");
            // Credits are never earned here, so there is nothing to redeem.
            case "POST referral/redeem":
                return u == null ? wpError("invalid_token", "The session has expired.") : wpError("no_credits", "You have no credits to redeem.");
            default:
                return null;
        }
    }

    private JsonObject user(String emailOrLogin) {
        for (JsonElement e : users) {
            JsonObject o = e.getAsJsonObject();
            if (emailOrLogin.equalsIgnoreCase(o.get("email").getAsString()) || emailOrLogin.equalsIgnoreCase(o.get("login").getAsString())) return o;
        }
        return null;
    }

    private static boolean password(JsonObject u, String password) {
        return u.has("password") && !password.isEmpty() && u.get("password").getAsString().equals(password);
    }

    private JsonObject newUser(String email) {
        JsonObject u = new JsonObject();
        String name = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
        u.addProperty("id", nextId++);
        u.addProperty("email", email);
        u.addProperty("login", email);
        u.addProperty("nickname", name);
        u.addProperty("display_name", name);
        u.addProperty("credits", 0);
        u.add("orders", new JsonArray());
        users.add(u);
        return u;
    }

    private String session(JsonObject u) {
        String token = newToken();
        tokens.put(token, u);
        return token;
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("password");
        return o;
    }

    private static Reply wpUser(JsonObject u, boolean isNew, String token) {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        if (u != null) {
            JsonObject o = publicUser(u);
            o.addProperty("is_new", isNew);
            o.addProperty("token", token);
            r.add("user", o);
        }
        return json(r);
    }

    /**
     * A WordPress error answer: HTTP 200 with success false and the error in data[0].
     */
    private static Reply wpError(String code, String message) {
        JsonObject r = new JsonObject(), e = new JsonObject();
        JsonArray data = new JsonArray();
        e.addProperty("code", code);
        e.addProperty("message", "<p>" + message + "</p>");
        data.add(e);
        r.addProperty("success", false);
        r.add("data", data);
        return json(r);
    }

    /***************************************
     * Helpers
     ***************************************/

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static JsonObject find(JsonArray a, String key, int id) {
        for (JsonElement e : a) {
            if (num(e.getAsJsonObject(), key) == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static int num(JsonObject o, String key) {
        return o != null && o.has(key) ? o.get(key).getAsInt() : -1;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * A Result as the app reads it: {code, success, data, error{message, code}}.
     */
    private static JsonObject result(boolean success, String code, String data, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("success", success);
        r.addProperty("data", data);
        if (!success) {
            JsonObject e = new JsonObject();
            e.addProperty("message", message);
            e.addProperty("code", code);
            r.add("error", e);
        }
        return r;
    }

    private static Reply ok(String data) {
        return json(result(true, "0", data, null));
    }

    private static Reply error(int status, String code, String message) {
        return json(status, result(false, code, null, message));
    }

    private static Reply json(JsonElement e) {
        return json(200, e);
    }

    private static Reply json(int status, JsonElement e) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(e));
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String cookie;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * A request's method, host (from the absolute URI or the Host header), path, cookies and its query and
     * form parameters, decoded.
     */
    private static class Req {
        final String method, host, path, cookie;
        final Map<String, String> p = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            URI u = ex.getRequestURI();
            String h = u.getHost() != null ? u.getHost() : ex.getRequestHeaders().getFirst("Host");
            method = ex.getRequestMethod();
            host = String.valueOf(h).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
            cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            parse(u.getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8), type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body);
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }

        String get(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        int num(String key) {
            return StubServer.num(get(key));
        }
    }
}
