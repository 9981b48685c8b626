/*
 * Picks a save folder through the system picker and then downloads through the document provider
 * into it. The picked tree URI stays on screen after a restart. When no activity can handle the
 * picker, a toast appears and the earlier choice is kept.
 */
package com.lorrora.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import stubs.Phone;

/** 任务 8：选择保存目录，经存储提供方写进选中的文件夹，重启后还在 */
@RunWith(RobolectricTestRunner.class)
public class SaveFolderTest {

    /**
     * The tree URI shown on screen once a folder is picked. The assertions look for it as a whole
     * line.
     */
    private static final String TREE =
            "content://com.android.externalstorage.documents/tree/root/document/root";

    @Rule
    public Site site = new Site();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savesIntoThePickedFolderAndKeepsIt() throws Exception {
        Phone phone = new Phone();
        // The picked folder has a non-ASCII name, which exercises name handling through the
        // provider.
        File folder = tmp.newFolder("相册");
        phone.tap("选择目录");
        phone.pick(folder);
        // The picker button stays enabled after a pick, so the folder can be changed again.
        assertTrue(phone.screen().contains("\n" + TREE + "\n[选择目录] on\n"));

        phone.type(2, "<文章标题>/<图片序号>.<扩展名>");
        // Without the cover option the items are numbered 1 to 3, so the image DownloadTest saves
        // as 4.jpg is 3.jpg here.
        String status = DownloadTest.download(phone, Site.ARTICLE);
        assertTrue(status, status.contains("\n完成：3 成功 · 0 跳过 · 0 失败\n"));
        assertEquals(folder, phone.saveFolder());
        assertEquals(Arrays.asList("春日花园随拍/1.png  210 B", "春日花园随拍/2.gif  161 B",
                "春日花园随拍/3.jpg  725 B"), phone.files());
        DownloadTest.assertSaved(phone, "春日花园随拍/3.jpg", site.file("mmbiz.qpic.cn/mmbiz_png/SampleJpg01"));

        // A second run skips all three files, so the existence check works through the provider as
        // well as for plain files.
        phone.tap("开始下载");
        phone.await();
        assertTrue(phone.screen().contains("完成：0 成功 · 3 跳过 · 0 失败\n"));

        phone.restart();
        assertTrue(phone.screen().contains("\n" + TREE + "\n"));

        // With activity checking on, Robolectric fails a startActivity that no activity resolves.
        // The picker therefore cannot open: a toast appears and the earlier tree URI stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        phone.tap("选择目录");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("toast: 系统不支持选择目录，将保存到应用目录"));
        assertTrue(screen, screen.contains("\n" + TREE + "\n"));
    }
}
