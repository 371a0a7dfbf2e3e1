/*
 * Stand-in for the app's comments and ratings web service (its server can't be had here): a small
 * HTTP server on this machine that answers the form-encoded POSTs of com.sf.sp.utils.Webservice
 * for comments, votes and position ratings, computing each answer from what it was sent. State is
 * kept in memory. R.string.webServiceMain points at it; start it with: mvn -q compile exec:java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServiceStub {
    public static final int DEFAULT_PORT = 8765;
    /** Comments sent in one page. */
    public static final int PAGE_SIZE = 10;

    private static class Comment {
        int id;
        int posId;
        String text;
        String date;
        String author;
        int rating;
    }

    private final HttpServer server;
    private final List<Comment> comments = new ArrayList<>();
    /** Per position: male sum, male count, female sum, female count. */
    private final Map<Integer, double[]> ratings = new HashMap<>();

    public WebServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new WebServiceStub(port).start();
        System.out.println("Web service stand-in listening on http://localhost:" + port + "/service");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            answer = answer(parseForm(body));
        } catch (JSONException | RuntimeException e) {
            answer = error("Bad request: " + e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private synchronized String answer(Map<String, String> form) throws JSONException {
        String action = String.valueOf(form.get("action"));
        switch (action) {
            case "getCommentsOfPositionLatest":
                return page(form, Comparator.comparingInt((Comment c) -> c.id).reversed());
            case "getCommentsOfPositionSortByVotes":
                return page(form, Comparator.comparingInt((Comment c) -> c.rating).reversed()
                        .thenComparing(Comparator.comparingInt((Comment c) -> c.id).reversed()));
            case "insertComment":
                return insertComment(form);
            case "commentRate":
                return rateComment(form);
            case "positionRate":
                return ratePosition(form);
            case "getRatingsForPosition":
                return positionRatings(Integer.parseInt(form.get("position")));
            default:
                return error("Unknown action: " + action);
        }
    }

    /** One page of a position's comments in the given order, from the lastPosition offset. */
    private String page(Map<String, String> form, Comparator<Comment> order) throws JSONException {
        int posId = Integer.parseInt(form.get("posId"));
        int from = Integer.parseInt(form.get("lastPosition"));
        List<Comment> found = new ArrayList<>();
        for (Comment c : comments) {
            if (c.posId == posId) {
                found.add(c);
            }
        }
        found.sort(order);
        if (from >= found.size()) {
            return new JSONObject().put("response", "norecords").toString();
        }
        JSONObject page = new JSONObject();
        for (int i = from; i < Math.min(found.size(), from + PAGE_SIZE); i++) {
            Comment c = found.get(i);
            page.put("r" + (i - from), new JSONArray().put(c.id).put(c.text).put(c.date).put(c.author).put(c.rating));
        }
        return page.toString();
    }

    private String insertComment(Map<String, String> form) throws JSONException {
        JSONObject data = new JSONObject(form.get("data"));
        String text = data.optString("text", "").trim();
        if (text.isEmpty()) {
            return error("Please write a comment first");
        }
        Comment c = new Comment();
        c.id = comments.size() + 1;
        c.posId = Integer.parseInt(form.get("posId"));
        c.text = text;
        c.author = data.optString("username", "");
        c.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        comments.add(c);
        return ok();
    }

    private String rateComment(Map<String, String> form) throws JSONException {
        int id = Integer.parseInt(form.get("cId"));
        if (id < 1 || id > comments.size()) {
            return error("No such comment");
        }
        comments.get(id - 1).rating += Integer.parseInt(form.get("rating"));
        return ok();
    }

    /** Gender 1 is male, 2 female; the rating is kept to be averaged. */
    private String ratePosition(Map<String, String> form) throws JSONException {
        JSONObject data = new JSONObject(form.get("data"));
        int gender = data.getInt("gender");
        if (gender != 1 && gender != 2) {
            return error("Unknown gender");
        }
        double[] sums = ratings.computeIfAbsent(Integer.parseInt(form.get("posId")), k -> new double[4]);
        int at = (gender == 1) ? 0 : 2;
        sums[at] += data.getDouble("rating");
        sums[at + 1]++;
        return ok();
    }

    /** [male, female, male count, female count], the averages in tenths: 4.5 is sent as 45. */
    private String positionRatings(int posId) {
        double[] sums = ratings.getOrDefault(posId, new double[4]);
        return new JSONArray().put(tenths(sums[0], sums[1])).put(tenths(sums[2], sums[3]))
                .put((int) sums[1]).put((int) sums[3]).toString();
    }

    private static int tenths(double sum, double count) {
        return count == 0 ? 0 : (int) Math.round(sum * 10 / count);
    }

    private static String ok() throws JSONException {
        return new JSONObject().put("response", "ok").toString();
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("response", "error").put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
