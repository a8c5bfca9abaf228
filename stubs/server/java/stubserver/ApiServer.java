// Stand-in for the shop's API server: serves /api/v1/ on 127.0.0.1 from shop-data.json and the requests it has seen.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The shop's API server for tests and local runs. The catalogue, news, notifications and banner
 * come from the class path resource "/shop-data.json"; users, tokens, profiles, push tokens and
 * orders are kept as requests make them. Every API answer is HTTP 200 with
 * {"error_code":200,"data":...} or {"error_code":<other>,"error_msg":...}; any /img/ path gets one
 * placeholder PNG.
 */
public class ApiServer {
    private static final String API = "/api/v1/";
    private static final int NEWS_PAGE = 50;
    private static final Pattern ITEM_SHOW = Pattern.compile("items/(\\d+)/show");
    private static final Pattern NOTIFY_GET = Pattern.compile("notify/(\\d+)/get");
    private static final Pattern ORDER_LINE = Pattern.compile("item\\[(\\d+)]");
    private static final byte[] PLACEHOLDER_PNG = placeholderPng(32, 0xD6, 0x0A, 0x25);

    /** A category of the data file with its subcategories. */
    private record Category(int id, String name, String desc, String icon, List<Sub> subs) { }

    /** A subcategory and the name of its category. */
    private record Sub(int id, String name, String desc, String icon, String categoryName) { }

    /** A catalogue item: sub is its subcategory id, pct its discount percent (0 = none). */
    private record Item(int id, int sub, String title, String desc, int price, int pct,
                        List<String> images, List<String> videos, boolean featured) { }

    /** A registered customer with his profile and orders (newest first). */
    private static class User {
        final String email, password, token = UUID.randomUUID().toString().replace("-", "");
        String name, phone = "", address = "";
        final List<JSONObject> orders = new ArrayList<>();

        User(String name, String email, String password) {
            this.name = name;
            this.email = email;
            this.password = password;
        }
    }

    /** A refused request: its error_code and error_msg. */
    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String root;

    // From the data file
    private final List<Category> categories = new ArrayList<>();
    private final Map<Integer, Sub> subs = new HashMap<>();
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private final List<JSONObject> news = new ArrayList<>();
    private final Map<Integer, String> notifications = new HashMap<>();
    private final JSONObject banner;

    // Made by requests; guarded by this
    private final List<String> requests = new ArrayList<>();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Set<String> commonPushTokens = new LinkedHashSet<>();
    private final Map<String, String> customerPushTokens = new LinkedHashMap<>();

    private ApiServer(HttpServer http) throws IOException, JSONException {
        this.http = http;
        root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        JSONObject data;
        try (InputStream in = ApiServer.class.getResourceAsStream("/shop-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray cats = data.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            JSONArray cs = c.getJSONArray("subs");
            List<Sub> list = new ArrayList<>();
            for (int k = 0; k < cs.length(); k++) {
                JSONObject s = cs.getJSONObject(k);
                Sub sub = new Sub(s.getInt("id"), s.getString("name"), s.getString("desc"), s.getString("icon"),
                        c.getString("name"));
                list.add(sub);
                subs.put(sub.id(), sub);
            }
            categories.add(new Category(c.getInt("id"), c.getString("name"), c.getString("desc"),
                    c.getString("icon"), list));
        }
        JSONArray its = data.getJSONArray("items");
        for (int i = 0; i < its.length(); i++) {
            JSONObject o = its.getJSONObject(i);
            items.put(o.getInt("id"), new Item(o.getInt("id"), o.getInt("sub"), o.getString("title"),
                    o.optString("desc"), o.getInt("price"), o.optInt("pct"), strings(o.optJSONArray("images")),
                    strings(o.optJSONArray("videos")), o.optBoolean("featured")));
        }
        // A series entry stands for count plain items of one subcategory, numbered from 1
        JSONArray series = data.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONObject s = series.getJSONObject(i);
            for (int n = 1; n <= s.getInt("count"); n++) {
                int id = s.getInt("first_id") + n - 1;
                items.put(id, new Item(id, s.getInt("sub"), String.format(s.getString("title"), n), "",
                        s.getInt("price") + s.getInt("step") * (n - 1), 0, strings(s.optJSONArray("images")),
                        List.of(), false));
            }
        }
        JSONArray ns = data.getJSONArray("news");
        for (int i = 0; i < ns.length(); i++) {
            news.add(ns.getJSONObject(i));
        }
        news.sort(Comparator.comparingInt((JSONObject n) -> n.optInt("id")).reversed());
        JSONArray nts = data.getJSONArray("notifications");
        for (int i = 0; i < nts.length(); i++) {
            notifications.put(nts.getJSONObject(i).getInt("id"), nts.getJSONObject(i).getString("message"));
        }
        banner = data.getJSONObject("banner");
    }

    /** Starts the server on 127.0.0.1 at the given port (0 = a free one). */
    public static ApiServer start(int port) {
        try {
            ApiServer server = new ApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            server.http.createContext("/", server::handle);
            server.http.setExecutor(server.executor);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("shop-data.json", e);
        }
    }

    /** "http://127.0.0.1:<port>/api/v1/", the app's base URL. */
    public String baseUrl() {
        return root + API.substring(1);
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
    }

    /** API requests received so far, as "METHOD path?rawQuery" with the path after /api/v1/. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Push tokens kept by auth/set-common-token. */
    public synchronized Set<String> commonPushTokens() {
        return new LinkedHashSet<>(commonPushTokens);
    }

    /** Login token -> push token, kept by customer/push-token. */
    public synchronized Map<String, String> customerPushTokens() {
        return new LinkedHashMap<>(customerPushTokens);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        if (path.startsWith("/img/")) {
            body = PLACEHOLDER_PNG;
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            // A form body (a POST's params) adds to the query's parameters
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                body = answer(exchange.getRequestMethod(), path, query, form).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String method, String path, String query, String form) throws JSONException {
        try {
            if (!path.startsWith(API)) {
                throw new Refusal(404, "Адрес не найден: " + path);
            }
            String route = path.substring(API.length());
            requests.add(method + " " + route + (query == null ? "" : "?" + query));
            Map<String, List<String>> p = params(query);
            params(form).forEach((name, values) -> p.computeIfAbsent(name, k -> new ArrayList<>()).addAll(values));
            return new JSONObject().put("error_code", 200).put("data", route(method, route, p));
        } catch (Refusal r) {
            return new JSONObject().put("error_code", r.code).put("error_msg", r.getMessage());
        } catch (NumberFormatException e) {
            return new JSONObject().put("error_code", 400).put("error_msg", "Неверное число: " + e.getMessage());
        }
    }

    private Object route(String method, String route, Map<String, List<String>> p) throws JSONException {
        switch (method + " " + route) {
            case "GET categories":
                return categories();
            case "GET items/filter":
                return filter(p);
            case "GET items/scope":
                JSONArray scope = new JSONArray();
                for (String id : p.getOrDefault("item[]", List.of())) {
                    scope.put(itemJson(item(Integer.parseInt(id))));
                }
                return scope;
            case "GET news/list":
                return news(Integer.parseInt(opt(p, "page", "1")));
            case "POST auth/login":
                return login(need(p, "email"), need(p, "password"));
            case "POST auth/register":
                return register(need(p, "name"), need(p, "email"), need(p, "password"), opt(p, "phone", ""),
                        opt(p, "address", ""));
            case "GET customer/profile":
                return profile(p);
            case "POST customer/push-token":
                customerPushTokens.put(user(p).token, need(p, "push_token"));
                return JSONObject.NULL;
            case "POST auth/set-common-token":
                commonPushTokens.add(need(p, "token"));
                return JSONObject.NULL;
            case "GET orders":
                // Only a token lists the orders; any further parameter places one
                return p.size() == 1 ? new JSONArray(user(p).orders) : placeOrder(p);
            case "GET splash":
                // The app keeps the banner as text and parses it later
                return new JSONObject(banner.toString()).put("image", address(banner.getString("image"))).toString();
            default:
                break;
        }
        Matcher m = ITEM_SHOW.matcher(route);
        if (method.equals("GET") && m.matches()) {
            return itemJson(item(Integer.parseInt(m.group(1))));
        }
        m = NOTIFY_GET.matcher(route);
        if (method.equals("GET") && m.matches()) {
            user(p);
            String message = notifications.get(Integer.parseInt(m.group(1)));
            if (message == null) {
                throw new Refusal(404, "Уведомление не найдено");
            }
            return new JSONObject().put("message", message);
        }
        throw new Refusal(404, "Адрес не найден: " + method + " " + route);
    }

    private JSONArray categories() throws JSONException {
        JSONArray out = new JSONArray();
        for (Category c : categories) {
            JSONArray children = new JSONArray();
            int total = 0;
            for (Sub s : c.subs()) {
                int count = (int) items.values().stream().filter(it -> it.sub() == s.id()).count();
                total += count;
                children.put(new JSONObject().put("id", s.id()).put("name", s.name()).put("desc", s.desc())
                        .put("items_total", count).put("icon_url", address(s.icon())));
            }
            out.put(new JSONObject().put("id", c.id()).put("name", c.name()).put("desc", c.desc())
                    .put("icon_url", address(c.icon())).put("items_total", total).put("child_categories", children));
        }
        return out;
    }

    private JSONArray filter(Map<String, List<String>> p) throws JSONException {
        int limit = Integer.parseInt(need(p, "limit"));
        int offset = Integer.parseInt(need(p, "offset"));
        boolean featured = opt(p, "featured", "0").equals("1");
        String sub = opt(p, "subcategory_id", null);
        Integer subId = sub == null ? null : Integer.valueOf(sub);
        JSONArray out = new JSONArray();
        for (Item it : items.values().stream().filter(it -> (!featured || it.featured())
                && (subId == null || it.sub() == subId)).skip(offset).limit(limit).toList()) {
            out.put(itemJson(it));
        }
        return out;
    }

    private JSONObject news(int page) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject n : news.subList(Math.min((page - 1) * NEWS_PAGE, news.size()),
                Math.min(page * NEWS_PAGE, news.size()))) {
            out.put(new JSONObject().put("id", n.getInt("id")).put("title", n.getString("title"))
                    .put("content", n.getString("content")).put("created_at_formatted", n.getString("date"))
                    .put("image", address(n.optString("image"))));
        }
        return new JSONObject().put("data", out)
                .put("next_page_url", page * NEWS_PAGE < news.size() ? "news/list?page=" + (page + 1) : JSONObject.NULL);
    }

    private JSONObject login(String email, String password) throws JSONException {
        User u = usersByEmail.get(email);
        if (u == null || !u.password.equals(password)) {
            throw new Refusal(401, "Неверный e-mail или пароль");
        }
        return new JSONObject().put("token", u.token).put("name", u.name).put("phone", u.phone)
                .put("address", u.address);
    }

    private JSONObject register(String name, String email, String password, String phone, String address)
            throws JSONException {
        if (usersByEmail.containsKey(email)) {
            throw new Refusal(409, "Пользователь с таким e-mail уже зарегистрирован");
        }
        User u = new User(name, email, password);
        u.phone = phone;
        u.address = address;
        usersByEmail.put(email, u);
        usersByToken.put(u.token, u);
        return new JSONObject().put("name", u.name).put("email", u.email).put("token", u.token);
    }

    private JSONObject profile(Map<String, List<String>> p) throws JSONException {
        User u = user(p);
        if (p.containsKey("name") || p.containsKey("phone") || p.containsKey("address")) {
            String name = need(p, "name"), phone = need(p, "phone"), address = need(p, "address");
            u.name = name;
            u.phone = phone;
            u.address = address;
        }
        return new JSONObject().put("name", u.name).put("phone", u.phone).put("address", u.address);
    }

    /** Makes an order with status new from item[<id>]=<qty> at the catalogue's prices and discounts. */
    private JSONObject placeOrder(Map<String, List<String>> p) throws JSONException {
        User u = user(p);
        need(p, "name");
        need(p, "phone");
        need(p, "address");
        JSONArray lines = new JSONArray();
        int total = 0;
        for (Map.Entry<String, List<String>> e : p.entrySet()) {
            Matcher m = ORDER_LINE.matcher(e.getKey());
            if (m.matches()) {
                Item it = item(Integer.parseInt(m.group(1)));
                int qty = Integer.parseInt(e.getValue().get(0));
                int price = qty * it.price();
                // Each unit at its discount price, as the cart sums the order
                total += qty * (it.price() - it.price() * it.pct() / 100);
                lines.put(new JSONObject().put("title", it.title()).put("qty", qty).put("price", price)
                        .put("discont", it.pct()));
            }
        }
        if (lines.length() == 0) {
            throw new Refusal(400, "В заказе нет товаров");
        }
        JSONObject order = new JSONObject().put("hash", UUID.randomUUID().toString().substring(0, 8))
                .put("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")))
                .put("total", total).put("status", "new").put("items", lines);
        u.orders.add(0, order);
        return order;
    }

    private JSONObject itemJson(Item it) throws JSONException {
        Sub s = subs.get(it.sub());
        JSONArray images = new JSONArray();
        for (String image : it.images()) {
            images.put(address(image));
        }
        JSONArray videos = new JSONArray();
        for (String video : it.videos()) {
            videos.put(new JSONObject().put("video_id", video));
        }
        return new JSONObject().put("id", it.id()).put("title", it.title()).put("desc", it.desc())
                .put("category_name", s.categoryName()).put("subcategory_id", s.id())
                .put("subcategory_name", s.name()).put("price", it.price()).put("corp_discount_percent", it.pct())
                .put("discount_price", it.pct() == 0 ? 0 : it.price() - it.price() * it.pct() / 100)
                .put("images", images).put("videos", videos);
    }

    private Item item(int id) {
        Item it = items.get(id);
        if (it == null) {
            throw new Refusal(404, "Товар не найден: " + id);
        }
        return it;
    }

    /** The user of the request's token. */
    private User user(Map<String, List<String>> p) {
        User u = usersByToken.get(need(p, "token"));
        if (u == null) {
            throw new Refusal(401, "Неизвестный токен, войдите снова");
        }
        return u;
    }

    /** An absolute address on this server for a relative one from the data file; "" stays "". */
    private String address(String relative) {
        return relative.isEmpty() ? "" : root + relative;
    }

    private static String need(Map<String, List<String>> p, String name) {
        String value = opt(p, name, "");
        if (value.isEmpty()) {
            throw new Refusal(400, "Не заполнено поле «" + name + "»");
        }
        return value;
    }

    private static String opt(Map<String, List<String>> p, String name, String fallback) {
        return p.containsKey(name) ? p.get(name).get(0) : fallback;
    }

    /** Query (or form body) parameters by decoded name, each with its values in order. */
    private static Map<String, List<String>> params(String rawQuery) {
        Map<String, List<String>> p = new LinkedHashMap<>();
        if (rawQuery == null) {
            return p;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue; // "items/scope?&item[]=5" starts with an empty one
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.computeIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** A size x size PNG of one RGB colour: signature, IHDR, one zlib IDAT, IEND. */
    private static byte[] placeholderPng(int size, int r, int g, int b) {
        byte[] raw = new byte[size * (1 + 3 * size)]; // each row: filter byte 0, then RGB pixels
        for (int row = 0; row < size; row++) {
            for (int x = 0; x < size; x++) {
                int at = row * (1 + 3 * size) + 1 + 3 * x;
                raw[at] = (byte) r;
                raw[at + 1] = (byte) g;
                raw[at + 2] = (byte) b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] packed = new byte[raw.length + 64];
        int packedLength = deflater.deflate(packed);
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size)
                .put(new byte[] {8, 2, 0, 0, 0}).array()); // 8-bit RGB, no interlace
        chunk(png, "IDAT", Arrays.copyOf(packed, packedLength));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(name);
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
