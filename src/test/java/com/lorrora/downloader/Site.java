/*
 * A JUnit rule that copies the site directory named by the stub.site system property into a new
 * temporary directory. For the length of the test it points the property at the copy, then puts
 * the original value back. Tests change the copy through file() and album(). album() writes n
 * one-image article pages plus the album's JSON list and returns a link that can be paged.
 */
package com.lorrora.downloader;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * 每个测试一份示例站点（stubs/site）的副本，站点替身在测试期间从这里出内容，测试可以增删其中的文件。
 */
public class Site extends ExternalResource {

    /**
     * ARTICLE is the single-article link and ALBUM the album link. ALBUM carries both __biz and
     * album_id.
     */
    public static final String ARTICLE = "https://mp.weixin.qq.com/s/SampleArticle01";
    public static final String ALBUM =
            "https://mp.weixin.qq.com/mp/appmsgalbum?__biz=MzkxMDAwMDAwMQ==&album_id=3000000001";

    /**
     * Root of this test's copy. Paths below it start with the host name.
     */
    public File dir;
    /**
     * The property value from before the test, so after() can restore it.
     */
    private String before;

    @Override
    protected void before() throws Throwable {
        // stub.site must already be set, otherwise Paths.get receives null and throws.
        before = System.getProperty("stub.site");
        Path from = Paths.get(before);
        dir = Files.createTempDirectory("site").toFile();
        try (Stream<Path> s = Files.walk(from)) {
            // Files.walk visits each directory before its entries, so directories exist before
            // files are copied into them. The walk starts with the root, whose relative path is
            // empty and resolves to dir itself.
            for (Path p : (Iterable<Path>) s::iterator) {
                Path to = dir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    // Plain Files.copy refuses an existing target, which is never an issue here
                    // because the copy starts empty.
                    Files.copy(p, to);
                }
            }
        }
        // From here on, anything that reads stub.site sees the copy, so deletions and additions
        // affect only this test.
        System.setProperty("stub.site", dir.getPath());
    }

    @Override
    protected void after() {
        // Restoring the property means the next test copies from the original site again.
        System.setProperty("stub.site", before);
    }

    /** 站点上的文件 */
    public File file(String path) {
        return new File(dir, path);
    }

    /** 一个 n 篇的合集（数据文件 + 每篇一张图的文章页），返回合集链接 */
    public String album(String id, int n) throws Exception {
        // Article i gets page Gen{id}p{i}.html with one image and msg_title "第 i 篇". Its list
        // entry has an http url, msgid 5000+i, itemidx 1 and pos_num i. For i = 3 that is page
        // Gen{id}p3.html with msgid 5003.
        StringBuilder list = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            String page = "<div id=\"js_content\"><img data-src=\"https://mmbiz.qpic.cn/mmbiz_jpg/AlbumImg01/640\">"
                    + "</div><script>var msg_title = '第 " + i + " 篇';</script>";
            Files.write(file("mp.weixin.qq.com/s/Gen" + id + "p" + i + ".html").toPath(),
                    page.getBytes(StandardCharsets.UTF_8));
            // A comma goes before every entry except the first.
            list.append(i == 1 ? "" : ",").append("{\"title\": \"第 ").append(i)
                    .append(" 篇\", \"url\": \"http://mp.weixin.qq.com/s/Gen").append(id).append('p').append(i)
                    .append("\", \"msgid\": \"").append(5000 + i).append("\", \"itemidx\": \"1\", \"pos_num\": \"")
                    .append(i).append("\"}");
        }
        String data = "{\"title\": \"长合集\", \"nick_name\": \"示例公众号\", \"articles\": [" + list + "]}";
        Files.write(file("mp.weixin.qq.com/albums/" + id + ".json").toPath(), data.getBytes(StandardCharsets.UTF_8));
        // The returned link keeps __biz, which paging needs.
        return "https://mp.weixin.qq.com/mp/appmsgalbum?__biz=MzkxMDAwMDAwMQ==&album_id=" + id;
    }
}
