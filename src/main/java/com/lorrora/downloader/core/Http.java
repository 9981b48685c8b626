/*
 * Fetches whole response bodies over HttpURLConnection, the way the article page's own browser
 * would: a mobile User-Agent and the site as Referer. Anything outside 2xx becomes an IOException
 * whose message names the status, which callers show in the log.
 */
package com.lorrora.downloader.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Http {

    /** 手机浏览器的 UA，按页面自己取图的方式请求 */
    private static final String UA = "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    private static final String REFERER = "https://mp.weixin.qq.com/";

    private Http() {
    }

    /** GET 整个响应体；非 2xx 抛 IOException，消息里带状态码 */
    public static byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Referer", REFERER);
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    /** 响应体按 UTF-8 转文本 */
    public static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }
}
