/*
 * Stand-in for the program's cloud API (not served; MAP 5.1), for tests only. A small JSON-over-HTTP
 * server on 127.0.0.1 (free port) on the JDK's com.sun.net.httpserver. The program reaches it through
 * the "server_url" preference that overrides AppSettings.getServerUrl().
 * - Registration and licence endpoints ("registration", "license/...") always REFUSE: HTTP 403 with
 *   {"message":"error","license_valid":false,"error_message":...}; no licence is ever granted.
 * - Devices are known to it as a registration would have left them (device(...)): Basic auth device
 *   uid/code, the device's API key checks the X-Poskok-Signature of signed requests and opens its backups.
 * - Per site it keeps what devices upload (synchronize rows by their uid, numbered by generation),
 *   hands it back in the form the program's download readers take, flags as JSON booleans
 *   (synchronize?generation=N / bootstrap / restore, synchronize/country), keeps the
 *   sync status, backups, the fiscal certificate, document scans and user PINs; it issues support and
 *   session ids and usersite accounts. Other endpoints the start flow calls answer from the request:
 *   support/passwordreset, info/server_time, lead/postlead and error_report ("ok").
 * - Anything else: HTTP 404 with an error_message. Every request is kept in requests() as "METHOD endpoint body".
 */
package eu.ralsaren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CloudStandIn implements Closeable {

    /** The uid column of each table the devices upload (the row key the cloud stores by). */
    private static final Map<String, String> UID_KEYS = new HashMap<>();

    static {
        String[] keys = {"crm_partner", "partner_uid", "ref_company_unit", "company_unit_uid", "sec_user", "user_uid",
                "bil_payment_type", "payment_type_uid", "am_measure", "measure_uid", "bil_tax", "tax_uid",
                "bil_tax_group", "tax_group_uid", "am_product_category", "product_category_uid", "am_product", "product_uid",
                "com_picture", "picture_uid", "com_print_text", "print_text_uid", "tRA_SetCountry", "acCountryUid",
                "tRA_SetCurrency", "acCurrencyUid", "tRA_SetDocType", "acDocTypeUid", "tRA_SetPostCode", "acPostUid",
                "tRA_SetSubjUser", "clerk_uid", "tRA_SetRSItemData", "rs_item_data_uid", "tRA_RSMoveData", "rs_move_data_uid",
                "bil_journal", "journal_uid", "tRA_RefPosDeviceEnu", "enu_device_uid", "tRA_FiscalWorkPlaceCash", "cash_deposit_uid",
                "bil_invoice", "invoice_uid", "bil_invoice_item", "invoice_item_uid", "bil_invoice_tax", "invoice_tax_uid",
                "tRA_Stock", "warehouse_item_uid", "tRA_ComConfiguration", "name", "bil_invoice_change", "invoice_change_uid",
                "tRA_Order", "order_uid", "tRA_OrderItem", "order_item_uid",
                "tRA_LinkMoveItemOrderItem", "link_move_item_order_item_uid", "tRA_MoveVetInsurance", "move_vet_insurance_uid"};
        for (int i = 0; i < keys.length; i += 2) UID_KEYS.put(keys[i], keys[i + 1]);
    }

    /**
     * Columns that the program's download readers take as JSON booleans, by table. Devices upload some flags in
     * their database form "Y"/"N" (products); the cloud answers every flag as a boolean. Dates and amounts go up
     * in the form the readers take.
     */
    private static final Map<String, List<String>> FLAGS = new HashMap<>();

    static {
        String[][] flags = {
                {"am_product", "is_track_warehouse", "is_whole", "is_composite", "is_for_sale", "is_active", "is_scale", "is_visible"},
                {"crm_partner", "is_vat", "is_active", "acBuyer", "acSupplier", "acWarehouse", "acDept", "right_to_forget"},
                {"ref_company_unit", "is_active", "has_pending_requests"}, {"tRA_RefPosDeviceEnu", "is_active", "has_pending_requests"},
                {"com_print_text", "is_active"}, {"bil_tax_group", "is_active"}, {"am_product_category", "is_visible"},
                {"tRA_FiscalWorkPlaceCash", "is_registered"}, {"sec_user", "is_active", "is_gdpr"},
                {"bil_invoice", "is_in_pdv", "is_paid", "is_delivered", "is_warehouse_updated", "is_canceled", "is_printed"},
                {"tRA_Order", "is_in_pdv"}, {"tRA_ComSite", "company_vat"}};
        for (String[] table : flags) FLAGS.put(table[0], Arrays.asList(table).subList(1, table.length));
    }

    /** Invoice parts the devices send inside an invoice and the cloud keeps as tables of their own. */
    private static final String[][] INVOICE_PARTS = {{"invoice_items", "bil_invoice_item"}, {"invoice_taxes", "bil_invoice_tax"}};

    private static class Device {
        String uid, code, site, companyUnitUid;
        KeyPair keys;
        JSONObject syncStatus;
    }

    private static class Row {
        JSONObject data;
        int generation;
        String device;
    }

    private static class Backup {
        byte[] zip;
        String secret;
        Date time;
    }

    private static class SiteData {
        int generation;
        final Map<String, Map<String, Row>> tables = new LinkedHashMap<>();
        final Map<String, Backup> backups = new HashMap<>();
        final List<JSONObject> documents = new ArrayList<>();
        JSONObject comSite;
        JSONObject certificate;
    }

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, SiteData> sites = new HashMap<>();
    private final Map<String, JSONObject> usersiteAccounts = new LinkedHashMap<>();
    private final Map<String, String> supportSessions = new HashMap<>();
    private int lastId;

    public CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base address for the "server_url" preference (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A device of a site as its registration left it in the cloud: credentials, the API key pair it was given, its company unit. */
    public synchronized void device(String siteRef, String uid, String code, KeyPair keys, String companyUnitUid) {
        Device d = new Device();
        d.uid = uid;
        d.code = code;
        d.site = siteRef;
        d.keys = keys;
        d.companyUnitUid = companyUnitUid;
        devices.put(uid, d);
        sites.computeIfAbsent(siteRef, s -> new SiteData());
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** "/api/1.1/license/activate" and "/api/license/activate" (also "/api/api/..." of ME) give "license/activate". */
    static String endpoint(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        while (p.startsWith("api/")) p = p.substring(4);
        if (p.startsWith("1.1/")) p = p.substring(4);
        return p;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8);
        String endpoint = endpoint(ex.getRequestURI().getPath());
        String method = ex.getRequestMethod();
        requests.add(method + " " + endpoint + " " + (raw.length > 0 && raw[0] != '{' ? raw.length + " bytes" : body));
        JSONObject reply = new JSONObject();
        int status = 200;
        byte[] out = null;
        try {
            if (endpoint.equals("registration") || endpoint.startsWith("license/")) {
                status = 403;
                reply.put("message", "error").put("license_valid", false)
                        .put("error_message", "Refused by the cloud stand-in: " + endpoint);
            } else if (endpoint.equals("support/passwordreset")) {
                JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Basic ")) {
                    status = 401;
                    reply.put("message", "error").put("error_message", "Device not authorised");
                } else if (in.optString("user_name").isEmpty() || !in.optString("email").contains("@")) {
                    status = 400;
                    reply.put("message", "error").put("error_message", "user_name and email required");
                } else {
                    reply.put("message", "ok").put("email", in.getString("email"));
                }
            } else if (endpoint.equals("info/server_time")) {
                reply.put("message", "ok").put("server_datetime",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(new Date()));
            } else if (endpoint.equals("lead/postlead") || endpoint.startsWith("error_report")) {
                reply.put("message", "ok");
            } else {
                Device device = device(ex);
                String signature = ex.getRequestHeaders().getFirst("X-Poskok-Signature");
                if (device == null) {
                    status = 401;
                    reply.put("message", "error").put("error_message", "Device not authorised");
                } else if (signature != null && !signedBy(device, raw, signature)) {
                    status = 403;
                    reply.put("message", "error").put("error_message", "Bad signature");
                } else {
                    synchronized (this) {
                        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                        if ("GET".equals(method) && endpoint.equals("backup") && !query.containsKey("status")) {
                            Backup backup = sites.get(device.site).backups.get(device.uid);
                            if (backup != null) out = restorable(backup, device.keys.getPrivate());
                            else {
                                status = 404;
                                reply.put("message", "error").put("error_message", "Ne postoji backup");
                            }
                        } else {
                            status = answer(device, method, endpoint, query, raw, body, ex, reply, signature != null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            status = 400;
            out = ("{\"message\":\"error\",\"error_message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            reply = null;
        }
        if (out == null || reply == null) {
            if (out == null) out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/x-zip-compressed");
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Endpoints of a known device; returns the HTTP status, fills reply. */
    private int answer(Device device, String method, String endpoint, Map<String, String> query, byte[] raw, String body,
                       HttpExchange ex, JSONObject reply, boolean signed) throws Exception {
        SiteData site = sites.get(device.site);
        boolean post = "POST".equals(method);
        if (endpoint.equals("synchronize") && post) {
            if (!signed) return error(reply, 403, "Unsigned upload");
            JSONObject dataset = new JSONObject(body).getJSONObject("dataset");
            JSONObject changed = new JSONObject();
            site.generation++;
            for (Iterator<String> it = dataset.keys(); it.hasNext(); ) {
                String table = it.next();
                JSONArray rows = dataset.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (table.equals("com_site")) {
                        site.comSite = row;
                    } else if (table.equals("crm_partner")) {
                        store(site, device, table, samePartner(site, row, changed));
                    } else {
                        store(site, device, table, row);
                    }
                }
            }
            reply.put("message", "ok").put("generation", site.generation);
            if (changed.length() > 0) reply.put("changed_uids", new JSONObject().put("crm_partner", changed));
        } else if (endpoint.equals("synchronize") && !post) {
            boolean all = query.containsKey("bootstrap") || query.containsKey("restore");
            int from = all ? 0 : parseInt(query.get("generation"));
            JSONObject dataset = new JSONObject();
            for (Map.Entry<String, Map<String, Row>> table : site.tables.entrySet()) {
                JSONArray rows = new JSONArray();
                for (Row row : table.getValue().values()) {
                    // a device already holds what it sent itself, except when it asks to be restored
                    if (all || (row.generation >= from && !row.device.equals(device.uid))) rows.put(answered(table.getKey(), row.data));
                }
                if (rows.length() > 0) dataset.put(table.getKey(), rows);
            }
            if (site.comSite != null) dataset.put("tRA_ComSite", new JSONArray().put(answered("tRA_ComSite", site.comSite).put("site_ref", device.site)));
            dataset.put("company_unit_uid", device.companyUnitUid);
            reply.put("message", "ok").put("next_generation", String.valueOf(site.generation + 1)).put("dataset", dataset);
        } else if (endpoint.equals("synchronize/country")) {
            JSONArray rows = new JSONArray();
            Map<String, Row> countries = site.tables.get("tRA_SetCountry");
            if (countries != null) for (Row row : countries.values()) rows.put(row.data);
            reply.put("message", "ok").put("dataset", new JSONObject().put("tRA_SetCountry", rows));
        } else if (endpoint.equals("synchronization_status")) {
            JSONObject in = new JSONObject(body);
            if (in.has("success")) {
                device.syncStatus = in;
                reply.put("message", "ok");
            } else if (device.syncStatus == null) {
                reply.put("message", "Nema sinkronizacije s ovog uredaja");
            } else if (device.syncStatus.getBoolean("success")) {
                reply.put("message", "Sve je sinkronizirano");
            } else {
                reply.put("message", "Zadnja sinkronizacija nije uspjela: " + device.syncStatus.optString("error_message"));
            }
        } else if (endpoint.equals("backup") && post) {
            if (raw.length < 4 || raw[0] != 'P' || raw[1] != 'K') return error(reply, 400, "Backup is not a zip file");
            Backup backup = new Backup();
            backup.zip = raw;
            backup.secret = ex.getRequestHeaders().getFirst("X-PanthonRA-Secret");
            backup.time = new Date();
            site.backups.put(device.uid, backup);
            reply.put("message", "Backup je uspješno napravljen").put("size", raw.length);
        } else if (endpoint.equals("backup")) {
            Backup backup = site.backups.get(device.uid);
            reply.put("is_ready", backup != null)
                    .put("backup_uts", backup == null ? JSONObject.NULL : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(backup.time))
                    .put("message", backup == null ? "Ne postoji backup" : "Procedura oporavka je spremna.");
        } else if (endpoint.equals("backup/check_server_certificate")) {
            reply.put("Status", site.certificate != null ? "Ok" : "Missing");
        } else if (endpoint.equals("backup/send_server_certificate")) {
            JSONObject in = new JSONObject(body);
            if (in.optString("file").isEmpty()) return error(reply, 400, "No certificate file");
            site.certificate = in;
            reply.put("Status", "Ok");
        } else if (endpoint.equals("user/change_pin")) {
            JSONObject in = new JSONObject(body);
            Map<String, Row> users = site.tables.get("sec_user");
            Row user = users == null ? null : users.get(in.optString("user_uid"));
            if (user == null) return error(reply, 404, "Unknown user " + in.optString("user_uid"));
            if (!in.optString("pin").matches("\\d{4,}")) return error(reply, 400, "PIN must have at least 4 digits");
            // kept as the devices keep PINs ("sha1$salt$hex"); the reply's message is that stored form
            String salt = Long.toHexString(System.nanoTime());
            StringBuilder hex = new StringBuilder("sha1$" + salt + "$");
            for (byte b : MessageDigest.getInstance("SHA-1").digest((salt + in.getString("pin")).getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            user.data.put("pin", hex.toString());
            user.generation = ++site.generation;
            user.device = "";
            reply.put("status", "ok").put("message", hex.toString());
        } else if (endpoint.equals("documentscan/upload") && post) {
            JSONObject document = multipart(ex.getRequestHeaders().getFirst("Content-Type"), raw);
            document.put("document_id", ++lastId);
            site.documents.add(document);
            reply.put("message", "ok").put("document_id", lastId);
        } else if (endpoint.equals("support/getsupportid")) {
            if (query.getOrDefault("user_uid", "").isEmpty()) return error(reply, 400, "user_uid required");
            String supportId = "S" + (++lastId);
            supportSessions.put(supportId, null);
            reply.put("message", "ok").put("supportId", supportId);
        } else if (endpoint.equals("support/getsessionid")) {
            String supportId = query.getOrDefault("supportUserId", "");
            if (!supportSessions.containsKey(supportId)) return error(reply, 404, "Unknown support id " + supportId);
            // the first ask opens the session at the support desk, the next one gets its id
            if (supportSessions.get(supportId) == null) {
                supportSessions.put(supportId, String.valueOf(100000 + (++lastId)));
                reply.put("message", "wait");
            } else {
                reply.put("message", "ok").put("sessionId", supportSessions.get(supportId));
            }
        } else if (endpoint.equals("usersite/register")) {
            JSONObject in = new JSONObject(body);
            String name = in.optString("user_name");
            if (name.isEmpty() || in.optString("password").isEmpty() || !in.optString("email").contains("@"))
                return error(reply, 400, "user_name, password and email required");
            if (usersiteAccounts.containsKey(name)) {
                String free = name;
                for (int i = 2; usersiteAccounts.containsKey(free); i++) free = name + i;
                reply.put("message", "ok").put("user", new JSONObject().put("user_name", name).put("alternate_user_name", free));
            } else {
                in.put("user_id", ++lastId);
                usersiteAccounts.put(name, in);
                reply.put("message", "ok").put("user", usersiteUser(in));
            }
        } else if (endpoint.equals("usersite/login")) {
            JSONObject in = new JSONObject(body);
            JSONObject account = usersiteAccounts.get(in.optString("user_name"));
            if (account == null || !account.getString("password").equals(in.optString("password")))
                return error(reply, 401, "Wrong user name or password");
            reply.put("message", "ok").put("user", usersiteUser(account));
        } else {
            return error(reply, 404, "No such endpoint: " + endpoint);
        }
        return 200;
    }

    /**
     * The backup as a restore takes it: a database the device encrypted with a key it sent wrapped in its
     * public key (X-PanthonRA-Secret) is decrypted here (IV and AES/CBC data), the wrapped key left out.
     */
    private static byte[] restorable(Backup backup, PrivateKey key) throws Exception {
        if (backup.secret == null || backup.secret.isEmpty()) return backup.zip;
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(backup.secret));
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(backup.zip));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(buf)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals("secret")) continue;
                byte[] data = readAll(in);
                if (entry.getName().equals("database")) {
                    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(data, 0, 16));
                    data = aes.doFinal(data, 16, data.length - 16);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
        return buf.toByteArray();
    }

    private static int error(JSONObject reply, int status, String message) throws Exception {
        reply.put("message", "error").put("status", "error").put("error_message", message);
        return status;
    }

    private static JSONObject usersiteUser(JSONObject account) throws Exception {
        return new JSONObject().put("user_id", account.getLong("user_id")).put("user_name", account.getString("user_name"))
                .put("email", account.optString("email")).put("name", account.optString("name"));
    }

    private void store(SiteData site, Device device, String table, JSONObject row) throws Exception {
        for (String[] part : INVOICE_PARTS) {
            JSONArray items = table.equals("bil_invoice") ? row.optJSONArray(part[0]) : null;
            for (int i = 0; items != null && i < items.length(); i++) store(site, device, part[1], items.getJSONObject(i));
        }
        String uidKey = UID_KEYS.get(table);
        String uid = uidKey != null ? row.optString(uidKey) : "";
        Map<String, Row> rows = site.tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
        if (uid.isEmpty()) uid = table + "#" + (rows.size() + 1);
        Row stored = new Row();
        stored.data = row;
        stored.generation = site.generation;
        stored.device = device.uid;
        rows.put(uid, stored);
    }

    /** A kept row as the program's download reader takes it (a copy): its flags as JSON booleans. */
    private static JSONObject answered(String table, JSONObject row) throws Exception {
        JSONObject answer = new JSONObject(row.toString());
        for (String flag : FLAGS.getOrDefault(table, Collections.emptyList())) {
            if (answer.opt(flag) instanceof String) answer.put(flag, "Y".equals(answer.getString(flag)));
        }
        return answer;
    }

    /** A partner with the tax id of one the site already has keeps that one's uid (told back in changed_uids). */
    private static JSONObject samePartner(SiteData site, JSONObject row, JSONObject changed) throws Exception {
        Map<String, Row> partners = site.tables.get("crm_partner");
        String oib = row.isNull("oib") ? "" : row.optString("oib");
        if (partners == null || oib.isEmpty() || partners.containsKey(row.optString("partner_uid"))) return row;
        for (Map.Entry<String, Row> p : partners.entrySet()) {
            if (!p.getValue().data.isNull("oib") && oib.equals(p.getValue().data.optString("oib"))) {
                changed.put(row.getString("partner_uid"), p.getKey());
                row.put("partner_uid", p.getKey());
            }
        }
        return row;
    }

    private Device device(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        synchronized (this) {
            Device d = devices.get(pair[0]);
            return d != null && pair.length == 2 && d.code.equals(pair[1]) ? d : null;
        }
    }

    /** The signature is the SHA-256 of the body, encrypted with the device's private key. */
    private static boolean signedBy(Device device, byte[] body, String signature) {
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, device.keys.getPublic());
            byte[] digest = cipher.doFinal(Base64.getDecoder().decode(signature));
            return Arrays.equals(digest, MessageDigest.getInstance("SHA-256").digest(body));
        } catch (Exception e) {
            return false;
        }
    }

    /** The form of a multipart upload: the "jsonData" part as JSON, the names and sizes of the files. */
    private static JSONObject multipart(String contentType, byte[] raw) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        JSONObject document = new JSONObject();
        JSONArray files = new JSONArray();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            if (headers.contains("name=\"jsonData\"")) {
                document.put("jsonData", new JSONObject(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
            } else if (headers.contains("filename=\"")) {
                int at = headers.indexOf("filename=\"") + 10;
                files.put(new JSONObject().put("name", headers.substring(at, headers.indexOf('"', at))).put("size", content.length()));
            }
        }
        if (!document.has("jsonData")) throw new IOException("No jsonData part");
        return document.put("files", files);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }
}
