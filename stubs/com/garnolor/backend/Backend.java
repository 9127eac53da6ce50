/*
 * Stand-in for Bolo's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the app's requests (../shared/BACKEND.md) under /api/ and serves pictures under
 * /images/. Its data lives in memory, loaded at start from seed.json beside this file; offer dates
 * there are days from today. Tokens expire after the lifetime the server is started with.
 */
package com.garnolor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class Backend {

    private static final String DATE = "yyyy-MM-dd HH:mm";

    private static class Session {
        int company;
        long expires;
    }

    private final HttpServer server;
    private final long tokenLifetime;
    private final JSONArray categories;
    private final JSONArray users;
    private final Map<Integer, JSONObject> companies = new HashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> offers = new TreeMap<Integer, JSONObject>();
    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    /** Each device's switched-off subcategories. */
    private final Map<Integer, Set<Integer>> disabled = new HashMap<Integer, Set<Integer>>();
    private final Map<String, Session> tokens = new HashMap<String, Session>();
    private final Map<String, Integer> refreshTokens = new HashMap<String, Integer>();
    private int nextDevice = 1;
    private int nextOffer = 1;

    private Backend(int port, long tokenLifetime) throws Exception {
        this.tokenLifetime = tokenLifetime;
        JSONObject seed = new JSONObject(new String(read(Backend.class.getResourceAsStream("seed.json")), "UTF-8"));
        categories = seed.getJSONArray("categories");
        users = seed.getJSONArray("users");
        JSONArray seedCompanies = seed.getJSONArray("companies");
        for (int i = 0; i < seedCompanies.length(); i++) {
            companies.put(seedCompanies.getJSONObject(i).getInt("cod"), seedCompanies.getJSONObject(i));
        }
        JSONArray seedOffers = seed.getJSONArray("offers");
        for (int i = 0; i < seedOffers.length(); i++) {
            JSONObject offer = seedOffers.getJSONObject(i);
            offer.put("desde", day(offer.getInt("desde"), 0, 0));
            offer.put("hasta", day(offer.getInt("hasta"), 23, 59));
            offers.put(offer.getInt("cod"), offer);
            nextOffer = Math.max(nextOffer, offer.getInt("cod") + 1);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                api(exchange);
            }
        });
        server.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                image(exchange);
            }
        });
        server.start();
    }

    /** Starts a server on 127.0.0.1 at this port (0 takes a free one). */
    public static Backend start(int port, long tokenLifetimeMillis) throws Exception {
        return new Backend(port, tokenLifetimeMillis);
    }

    public void stop() {
        server.stop(0);
    }

    /** The app's default_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** The app's default_imgs_path. */
    public String getImagesUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/images/";
    }

    private static String day(int daysFromToday, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysFromToday);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return new SimpleDateFormat(DATE).format(calendar.getTime());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        byte[] picture;
        synchronized (this) {
            picture = pictures.get(name);
        }
        InputStream seeded = picture == null ? Backend.class.getResourceAsStream("images/" + name) : null;
        if (seeded != null) {
            picture = read(seeded);
        }
        if (picture == null) {
            send(exchange, 404, new byte[0], "text/plain");
        } else {
            send(exchange, 200, picture, name.endsWith(".png") ? "image/png" : "image/jpeg");
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String text = new String(read(exchange.getRequestBody()), "UTF-8");
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), path, body, auth == null ? null : auth.replaceFirst("^Bearer ", ""));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            send(exchange, 400, ex.toString().getBytes("UTF-8"), "text/plain");
            return;
        }
        if (answer == null) {
            send(exchange, 404, new byte[0], "text/plain");
        } else {
            send(exchange, 200, answer.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
        }
    }

    /** Answers one request, or null for a path it doesn't serve. */
    private JSONObject route(String method, String[] p, JSONObject body, String token) throws Exception {
        String resource = p[0];
        String last = p[p.length - 1];
        if (method.equals("POST") && resource.equals("devices") && p.length == 1) {
            int id = nextDevice++;
            disabled.put(id, new HashSet<Integer>());
            return new JSONObject().put("id", id);
        }
        if (method.equals("POST") && resource.equals("login")) {
            return login(body);
        }
        if (method.equals("POST") && resource.equals("refresh")) {
            Integer company = refreshTokens.get(body.optString("refresh_token"));
            if (company == null) {
                return new JSONObject().put("error", 1);
            }
            return new JSONObject().put("error", 0).put("token", newToken(company));
        }
        if (resource.equals("categorias") && method.equals("GET")) {
            return p.length == 1 ? new JSONObject().put("categorias", categories) : deviceCategories(Integer.parseInt(p[1]));
        }
        if (resource.equals("categorias") && method.equals("POST")) {
            JSONArray subcategories = category(Integer.parseInt(p[1])).getJSONArray("subcategorias");
            for (int i = 0; i < subcategories.length(); i++) {
                enable(body.getInt("idDevice"), subcategories.getJSONObject(i).getInt("cod"), body.getInt("value") == 1);
            }
            return new JSONObject().put("error", 0);
        }
        if (resource.equals("subcategorias") && method.equals("POST") && p.length == 2) {
            enable(body.getInt("idDevice"), Integer.parseInt(p[1]), body.getInt("value") == 1);
            return new JSONObject().put("error", 0);
        }
        if (resource.equals("subcategorias") && method.equals("POST") && p.length == 3) {
            JSONArray subcategories = category(Integer.parseInt(p[1])).getJSONArray("subcategorias");
            JSONArray list = new JSONArray();
            for (int i = 0; i < subcategories.length(); i++) {
                JSONObject subcategory = subcategories.getJSONObject(i);
                list.put(new JSONObject().put("cod", subcategory.getInt("cod")).put("nombre", subcategory.getString("nombre"))
                        .put("numOfertas", count("idCat", subcategory.getInt("cod"))));
            }
            return new JSONObject().put("categories", list);
        }
        if (resource.equals("ofertas") && method.equals("POST") && p.length == 2) {
            Set<Integer> off = disabled.get(body.optInt("device"));
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject offer : offers.values()) {
                if (current(offer) && off != null && !off.contains(offer.getInt("idCat"))) {
                    found.add(offer);
                }
            }
            return list(found, last);
        }
        if (resource.equals("ofertas-categoria") && method.equals("POST")) {
            return list(select("idCat", Integer.parseInt(p[1])), last);
        }
        if (resource.equals("ultima-oportunidad") && method.equals("POST")) {
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject offer : offers.values()) {
                if (current(offer) && offer.getString("hasta").startsWith(body.getString("date"))) {
                    found.add(offer);
                }
            }
            return list(found, last);
        }
        if (resource.equals("ofertas-empresa") && method.equals("GET")) {
            return list(select("cod_emp", Integer.parseInt(p[1])), last);
        }
        if (resource.equals("empresas") && method.equals("GET")) {
            JSONObject company = companies.get(Integer.parseInt(p[1]));
            if (company == null) {
                return null;
            }
            return new JSONObject(company.toString()).put("num_offers", count("cod_emp", company.getInt("cod")));
        }
        if (resource.equals("ofertas") && method.equals("GET") && p.length == 2) {
            JSONObject offer = offers.get(Integer.parseInt(p[1]));
            if (offer == null) {
                return null;
            }
            if (token != null && error(token) != 0) {
                return new JSONObject().put("error", error(token));
            }
            return new JSONObject().put("error", 0).put("offer", details(offer))
                    .put("offices", companies.get(offer.getInt("cod_emp")).getJSONArray("offices"));
        }
        // The company's own calls, each with its token.
        int error = error(token);
        if (error != 0) {
            return new JSONObject().put("error", error);
        }
        int company = tokens.get(token).company;
        if (resource.equals("mis-ofertas") && method.equals("POST")) {
            List<JSONObject> own = new ArrayList<JSONObject>();
            for (JSONObject offer : offers.values()) {
                if (offer.getInt("cod_emp") == company) {
                    own.add(offer);
                }
            }
            return list(own, last).put("error", 0);
        }
        if (resource.equals("ofertas") && method.equals("POST") && p.length == 1) {
            JSONObject offer = new JSONObject().put("cod", nextOffer++).put("cod_emp", company);
            save(offer, body);
            offers.put(offer.getInt("cod"), offer);
            return new JSONObject().put("error", 0);
        }
        if (resource.equals("ofertas") && p.length == 2 && (method.equals("PUT") || method.equals("DELETE"))) {
            JSONObject offer = offers.get(Integer.parseInt(p[1]));
            if (offer == null || offer.getInt("cod_emp") != company) {
                return new JSONObject().put("error", 1);
            }
            if (method.equals("PUT")) {
                save(offer, body);
            } else {
                offers.remove(offer.getInt("cod"));
            }
            return new JSONObject().put("error", 0);
        }
        return null;
    }

    private JSONObject login(JSONObject body) throws Exception {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equals(body.optString("email")) && user.getString("password").equals(body.optString("password"))) {
                int company = user.getInt("cod_emp");
                String refreshToken = UUID.randomUUID().toString();
                refreshTokens.put(refreshToken, company);
                return new JSONObject().put("error", 0).put("token", newToken(company)).put("refresh_token", refreshToken).put("cod_emp", company);
            }
        }
        return new JSONObject().put("error", 1);
    }

    private String newToken(int company) {
        Session session = new Session();
        session.company = company;
        session.expires = System.currentTimeMillis() + tokenLifetime;
        String token = UUID.randomUUID().toString();
        tokens.put(token, session);
        return token;
    }

    /** 0 for a valid token, 6 for an expired one, 1 for an unknown one. */
    private int error(String token) {
        Session session = token == null ? null : tokens.get(token);
        if (session == null) {
            return 1;
        }
        return session.expires < System.currentTimeMillis() ? 6 : 0;
    }

    /** Copies the fields of a POST or PUT body into the offer. An edit keeps its shop flag; a new one gets 0. */
    private void save(JSONObject offer, JSONObject body) throws Exception {
        boolean promo = body.getString("isPromo").equals("1");
        offer.put("nombre", body.getString("name"));
        offer.put("noticia", body.getString("description"));
        offer.put("idCat", Integer.parseInt(body.getString("category")));
        offer.put("precio", promo ? 0 : Double.parseDouble(body.getString("price")));
        offer.put("oferta", promo ? 0 : Double.parseDouble(body.getString("offerprice")));
        offer.put("desde", body.getString("startdate") + " 00:00");
        offer.put("hasta", body.getString("enddate") + " 23:59");
        offer.put("url", body.getString("url"));
        offer.put("shop", offer.optInt("shop", 0));
        offer.put("domain", body.getString("url").isEmpty() ? 0 : 1);
        String picture = "oferta-" + offer.getInt("cod") + ".jpg";
        pictures.put(picture, Base64.getMimeDecoder().decode(body.getString("image")));
        offer.put("pic", picture);
    }

    private JSONObject category(int cod) throws Exception {
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getInt("cod") == cod) {
                return categories.getJSONObject(i);
            }
        }
        return new JSONObject().put("subcategorias", new JSONArray());
    }

    private void enable(int device, int subcategory, boolean enabled) {
        Set<Integer> off = disabled.get(device);
        if (off == null) {
            return;
        }
        if (enabled) {
            off.remove(subcategory);
        } else {
            off.add(subcategory);
        }
    }

    private JSONObject deviceCategories(int device) throws Exception {
        Set<Integer> off = disabled.containsKey(device) ? disabled.get(device) : Collections.<Integer>emptySet();
        JSONArray list = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            JSONArray subcategories = new JSONArray();
            for (int j = 0; j < category.getJSONArray("subcategorias").length(); j++) {
                JSONObject subcategory = category.getJSONArray("subcategorias").getJSONObject(j);
                subcategories.put(new JSONObject().put("cod", subcategory.getInt("cod")).put("nombre", subcategory.getString("nombre"))
                        .put("enabled", off.contains(subcategory.getInt("cod")) ? 0 : 1));
            }
            list.put(new JSONObject().put("cod", category.getInt("cod")).put("name", category.getString("nombre"))
                    .put("icono_app", category.getString("icono_app")).put("subcategories", subcategories));
        }
        return new JSONObject().put("categories", list);
    }

    /** Started and not yet ended. */
    private static boolean current(JSONObject offer) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(DATE);
        Date now = new Date();
        return !format.parse(offer.getString("desde")).after(now) && !format.parse(offer.getString("hasta")).before(now);
    }

    /** The current offers whose field has this value. */
    private List<JSONObject> select(String field, int value) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject offer : offers.values()) {
            if (offer.getInt(field) == value && current(offer)) {
                found.add(offer);
            }
        }
        return found;
    }

    private int count(String field, int value) throws Exception {
        return select(field, value).size();
    }

    /** {offers:[row]} nearest first, for a path that ends in {lat}&{lng}. */
    private JSONObject list(List<JSONObject> found, String latLng) throws Exception {
        String[] coordinates = latLng.split("&");
        double lat = Double.parseDouble(coordinates[0]);
        double lng = Double.parseDouble(coordinates[1]);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject offer : found) {
            JSONObject office = companies.get(offer.getInt("cod_emp")).getJSONArray("offices").getJSONObject(0);
            double km = distance(lat, lng, Double.parseDouble(office.getString("lat")), Double.parseDouble(office.getString("lng")));
            rows.add(row(offer).put("distancia", Math.round(km * 100) / 100.0));
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(a.optDouble("distancia"), b.optDouble("distancia"));
            }
        });
        return new JSONObject().put("offers", new JSONArray(rows));
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject row(JSONObject offer) throws Exception {
        double price = offer.getDouble("precio");
        Object discount = price == 0 ? JSONObject.NULL : (Object) (int) Math.round((price - offer.getDouble("oferta")) * 100 / price);
        return new JSONObject().put("cod", offer.getInt("cod")).put("nombre", offer.getString("nombre"))
                .put("desde", offer.getString("desde")).put("hasta", offer.getString("hasta"))
                .put("precio", price).put("oferta", offer.getDouble("oferta")).put("descuento", discount)
                .put("comercial", companies.get(offer.getInt("cod_emp")).getString("nombre"))
                .put("pic", offer.getString("pic")).put("cod_emp", offer.getInt("cod_emp"));
    }

    private JSONObject details(JSONObject offer) throws Exception {
        return row(offer).put("noticia", offer.getString("noticia")).put("url", offer.getString("url"))
                .put("shop", offer.getInt("shop")).put("domain", offer.getInt("domain")).put("idCat", offer.getInt("idCat"));
    }
}
