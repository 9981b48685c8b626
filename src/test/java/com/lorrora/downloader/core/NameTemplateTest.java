/*
 * Checks NameTemplate's rule validation, the building of relative paths from a Media's fields, and
 * per-segment name cleaning.
 */
package com.lorrora.downloader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NameTemplateTest {

    /**
     * The title holds ":" and "/" so that cleaning inside a value can be seen.
     */
    private static Media media() {
        Media m = new Media();
        m.title = "标题: A/B";
        m.postId = "Abc123";
        m.seq = 3;
        m.ext = "png";
        m.collectionTitle = "合集";
        return m;
    }

    private static void invalid(String rule, String message) {
        try {
            NameTemplate.validate(rule);
            fail(rule);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void validateNamesTheMistake() {
        // The three rejected rules are a blank rule, an unknown variable and a rule with no
        // variable. Chinese aliases count as known variables.
        invalid("  ", "命名规则不能为空");
        invalid("<title>-<nope>", "未知变量 <nope>");
        invalid("plain.jpg", "命名规则里至少需要一个变量");
        NameTemplate.validate("<文章标题>/<合集序号>");
    }

    @Test
    public void buildsSubFoldersFromAliasesAndCleansEachPart() {
        Media m = media();
        // A "/" inside the title becomes "_" and adds no folder, whereas a "/" in the rule does
        // start a folder.
        assertEquals("标题_ A_B/3.png", NameTemplate.build(m, "<文章标题>/<图片序号>.<扩展名>"));
        // Leading backslashes and doubled slashes collapse, and order2 pads 3 to 03.
        assertEquals("Abc123/03.png", NameTemplate.build(m, "\\\\<post_id>//<order2>.<ext>"));
        // 规则里没有 <ext> 时补上扩展名
        assertEquals("Abc123-3.png", NameTemplate.build(m, "<post_id>-<order>"));
        // 合集序号为 0 时是空的，空出来的一段不建文件夹
        assertEquals("合集/-3.png", NameTemplate.build(m, "<collection_title>/<collection_order>/-<order>.<ext>"));
        // A nonzero collection order fills the middle segment, so 2 becomes its own folder.
        m.collectionOrder = 2;
        assertEquals("合集/2/-3.png", NameTemplate.build(m, "<collection_title>/<collection_order>/-<order>.<ext>"));
    }

    @Test
    public void sanitizeAvoidsReservedAndOverlongNames() {
        // Reserved device names get a "_" prefix whatever their case. Trailing dots and spaces are
        // trimmed, ":" becomes "_", ".." becomes "_", and 150 characters are cut to 100.
        assertEquals("_con", NameTemplate.sanitize("con"));
        assertEquals("_LPT1", NameTemplate.sanitize("LPT1"));
        assertEquals("a_b", NameTemplate.sanitize("a:b. . "));
        assertEquals("_", NameTemplate.sanitize(".."));
        assertEquals(100, NameTemplate.sanitize(new String(new char[150]).replace('\0', 'x')).length());
    }
}
