/*
 * Holds one parsed album: the metadata read from its page, the articles collected across all pages
 * in order, and warnings about partial results.
 */
package com.lorrora.downloader.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 公众号合集（图文列表）的一次解析结果。
 *
 * 只含合集本身和它下面的文章列表，不涉及媒体。
 */
public class Album {
    public String url = "";
    public String id = "";
    public String title = "";
    public String account = "";
    public String description = "";
    public int articleCount;
    public final List<AlbumArticle> articles = new ArrayList<>();
    public final List<String> warnings = new ArrayList<>();
}
