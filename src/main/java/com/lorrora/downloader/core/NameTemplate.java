package com.lorrora.downloader.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NameTemplate {

    public static final String DEFAULT = "<title>-<post_id>-<order>.<ext>";
    public static final String DEFAULT_COLLECTION =
            "<collection_title>/<collection_order>-<title>/<post_id>-<order>.<ext>";

    private static final Pattern VAR = Pattern.compile("<([^<>]+)>");
    private static final Map<String, String> ALIAS = new HashMap<>();

    static {
        ALIAS.put("文章标题", "<title>");
        ALIAS.put("文章id", "<post_id>");
        ALIAS.put("文章ID", "<post_id>");
        ALIAS.put("图片序号", "<order>");
        ALIAS.put("扩展名", "<ext>");
        ALIAS.put("公众号", "<account>");
        ALIAS.put("作者", "<author>");
        ALIAS.put("日期", "<date>");
        ALIAS.put("年", "<year>");
        ALIAS.put("月", "<month>");
        ALIAS.put("日", "<day>");
        ALIAS.put("类型", "<kind>");
        ALIAS.put("宽度", "<width>");
        ALIAS.put("高度", "<height>");
        ALIAS.put("合集标题", "<collection_title>");
        ALIAS.put("合集ID", "<collection_id>");
        ALIAS.put("合集id", "<collection_id>");
        ALIAS.put("合集内文章序号", "<collection_order>");
        ALIAS.put("合集序号", "<collection_order>");
    }

    private NameTemplate() {
    }

    public static String canonical(String raw) {
        String v = raw.trim();
        if (v.startsWith("<") && v.endsWith(">")) v = v.substring(1, v.length() - 1);
        String wrapped = "<" + v + ">";
        String aliased = ALIAS.get(v);
        if (aliased != null) return aliased;
        switch (wrapped) {
            case "<title>":
            case "<post_id>":
            case "<account>":
            case "<author>":
            case "<biz>":
            case "<mid>":
            case "<sn>":
            case "<idx>":
            case "<year>":
            case "<month>":
            case "<day>":
            case "<date>":
            case "<order>":
            case "<order2>":
            case "<ext>":
            case "<kind>":
            case "<width>":
            case "<height>":
            case "<file_id>":
            case "<collection_title>":
            case "<collection_id>":
            case "<collection_order>":
                return wrapped;
            default:
                return "";
        }
    }

    public static void validate(String rule) throws IllegalArgumentException {
        String r = rule == null ? "" : rule.trim();
        if (r.isEmpty()) throw new IllegalArgumentException("命名规则不能为空");
        Matcher m = VAR.matcher(r);
        boolean any = false;
        while (m.find()) {
            any = true;
            if (canonical(m.group(1)).isEmpty())
                throw new IllegalArgumentException("未知变量 <" + m.group(1) + ">");
        }
        if (!any) throw new IllegalArgumentException("命名规则里至少需要一个变量");
    }

    public static String build(Media m, String rule) {
        String tpl = rule == null || rule.trim().isEmpty() ? DEFAULT : rule.trim();
        String[] parts = tpl.split("[/\\\\]+");
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            String rendered = render(part, m);
            rendered = rendered.replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]", "_").trim();
            if (!rendered.isEmpty()) {
                if (path.length() > 0) path.append('/');
                path.append(rendered);
            }
        }
        if (path.length() == 0) path.append(sanitize(m.title.isEmpty() ? "未命名" : m.title));
        if (!hasExt(tpl)) path.append('.').append(WxParser.normalizeExt(m.ext));
        return path.toString();
    }

    private static boolean hasExt(String tpl) {
        Matcher m = VAR.matcher(tpl);
        while (m.find()) {
            if ("<ext>".equals(canonical(m.group(1)))) return true;
        }
        return false;
    }

    private static String render(String part, Media m) {
        Matcher matcher = VAR.matcher(part);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String var = canonical(matcher.group(1));
            String value = var.isEmpty() ? "" : value(var, m);
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String value(String canonical, Media m) {
        switch (canonical) {
            case "<title>":
                return m.title;
            case "<post_id>":
                return m.postId;
            case "<account>":
                return m.account;
            case "<author>":
                return m.author;
            case "<biz>":
                return m.biz;
            case "<sn>":
                return m.sn;
            case "<mid>":
                return m.mid;
            case "<idx>":
                return m.idx;
            case "<year>":
                return date(m.publishTime, "yyyy");
            case "<month>":
                return date(m.publishTime, "MM");
            case "<day>":
                return date(m.publishTime, "dd");
            case "<date>":
                return date(m.publishTime, "yyyy-MM-dd");
            case "<order>":
                return String.valueOf(m.seq);
            case "<order2>":
                return String.format(Locale.ROOT, "%02d", m.seq);
            case "<ext>":
                return WxParser.normalizeExt(m.ext);
            case "<kind>":
                return m.kind;
            case "<width>":
                return String.valueOf(m.width);
            case "<height>":
                return String.valueOf(m.height);
            case "<collection_title>":
                return m.collectionTitle;
            case "<collection_id>":
                return m.collectionId;
            case "<collection_order>":
                return m.collectionOrder > 0 ? String.valueOf(m.collectionOrder) : "";
            case "<file_id>":
                return m.fileId;
            default:
                return "";
        }
    }

    private static String date(long publishTimeSeconds, String pattern) {
        Date d = publishTimeSeconds > 0 ? new Date(publishTimeSeconds * 1000L) : new Date();
        return new SimpleDateFormat(pattern, Locale.CHINA).format(d);
    }

    public static String sanitize(String name) {
        String n = name == null ? "" : name;
        n = n.replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]", "_");
        n = n.replaceAll("\\s+", " ").trim();
        while (n.endsWith(".") || n.endsWith(" ")) n = n.substring(0, n.length() - 1);
        if (n.isEmpty() || n.equals(".") || n.equals("..")) n = "_";
        if (n.matches("(?i)con|prn|aux|nul|com[1-9]|lpt[1-9]")) n = "_" + n;
        if (n.length() > 100) n = n.substring(0, 100);
        return n;
    }
}
