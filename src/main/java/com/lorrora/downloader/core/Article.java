/*
 * Result of parsing a single article: its identifying fields, account, author and publish time,
 * the media list that Downloader iterates over, and warnings for anything partial.
 */
package com.lorrora.downloader.core;

import java.util.ArrayList;
import java.util.List;

/** 解析文章的结果：公众号名 + 媒体列表 */
public class Article {
    public String url = "";
    public String title = "";
    public String account = "";
    public String author = "";
    public String postId = "";
    public String biz = "";
    public String sn = "";
    public String mid = "";
    public String idx = "";
    public String coverUrl = "";
    public final List<Media> medias = new ArrayList<>();
    public final List<String> warnings = new ArrayList<>();
    public long publishTime;
}
