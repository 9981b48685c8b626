/*
 * 替身：文章站点。真实的 mp.weixin.qq.com（文章页、合集页、合集分页接口）和图片主机 mmbiz.qpic.cn
 * 在这里连不上，于是由这个本机服务器代替，http 走 80 端口，https 走 443 端口。域名经 JVM 的 hosts
 * 文件（-Djdk.net.hosts.file=stubs/hosts）指到 127.0.0.1；https 用构建时 keytool 现做的证书
 * （-Dstub.keystore），JVM 信任它。应用的代码对此一无所知。
 *
 * 站点目录由系统属性 stub.site 给出（默认 stubs/site），每次请求时读取，测试可以换成别的目录：
 * - GET http(s)://HOST/PATH（忽略查询串）答 SITE/HOST/PATH.html，没有就答 SITE/HOST/PATH，
 *   再没有就去掉末尾的数字尺寸段再找，所以 …/KEY/640?wx_fmt=png 和 …/KEY/0 都答 SITE/HOST/…/KEY。
 * - /mp/appmsgalbum?album_id=ID 由数据文件 SITE/HOST/albums/ID.json 算出：不带 action 时答合集页，
 *   页里的 window.cgiData 含标题、公众号、简介、文章总数和前 10 篇；action=getalbum 时从
 *   begin_msgid/begin_itemidx 那篇之后取 count 篇，还有后续时 continue_flag 为 "1"。
 * - 别的请求，或文件不存在：404。
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {

    /**
     * Robolectric 每个沙箱各有一份这个类，所以“已经启动”记在 JVM 全局的系统属性表里。
     */
    private static final String STARTED = "stubs.SiteServer.started";
    private static final int FIRST_PAGE = 10;

    private SiteServer() {
    }

    /** 启动两个端口；已经在跑就什么也不做 */
    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperties().containsKey(STARTED)) {
                return;
            }
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            for (HttpServer s : new HttpServer[]{http, https}) {
                s.createContext("/", SiteServer::handle);
                s.setExecutor(Executors.newCachedThreadPool());
                s.start();
            }
            System.getProperties().put(STARTED, http);
        }
    }

    private static SSLContext tls() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            File site = new File(System.getProperty("stub.site"), host);
            byte[] body;
            if (path.equals("/mp/appmsgalbum")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                File data = new File(site, "albums/" + q.get("album_id") + ".json");
                body = data.isFile() ? album(data, q) : null;
            } else {
                body = file(site, path);
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            // No Content-Type header is sent for pages, images or JSON, unlike the real hosts,
            // which label each response.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static byte[] file(File site, String path) throws IOException {
        for (String p : new String[]{path + ".html", path, path.replaceFirst("/\\d+$", "")}) {
            File f = new File(site, p);
            if (f.isFile()) {
                return Files.readAllBytes(f.toPath());
            }
        }
        return null;
    }

    private static byte[] album(File data, Map<String, String> q) throws Exception {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONArray all = d.getJSONArray("articles");
        if (!"getalbum".equals(q.get("action"))) {
            JSONObject cgi = new JSONObject();
            cgi.put("title", d.optString("title"));
            cgi.put("nick_name", d.optString("nick_name"));
            cgi.put("desc", d.optString("desc"));
            cgi.put("article_count", String.valueOf(all.length()));
            cgi.put("articleList", slice(all, 0, FIRST_PAGE));
            String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>\n"
                    + "<script>\nwindow.cgiData = " + cgi + ";\n</script>\n</body></html>\n";
            return page.getBytes(StandardCharsets.UTF_8);
        }
        // 游标那篇之后接着给；找不到游标就没有后续
        int from = all.length();
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i);
            if (a != null && a.optString("msgid").equals(q.get("begin_msgid"))
                    && a.optString("itemidx").equals(q.get("begin_itemidx"))) {
                from = i + 1;
            }
        }
        int to = from + Integer.parseInt(q.get("count"));
        JSONObject resp = new JSONObject();
        resp.put("article_list", slice(all, from, to));
        resp.put("continue_flag", to < all.length() ? "1" : "0");
        JSONObject root = new JSONObject();
        root.put("base_resp", new JSONObject().put("ret", 0));
        root.put("getalbum_resp", resp);
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONArray slice(JSONArray all, int from, int to) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(to, all.length()); i++) {
            out.put(all.get(i));
        }
        return out;
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }
}
