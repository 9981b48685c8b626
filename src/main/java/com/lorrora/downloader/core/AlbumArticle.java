/*
 * One album entry; the msgid and itemidx of the last entry held form the cursor for requesting the
 * next page.
 */
package com.lorrora.downloader.core;

/** 合集里的一篇文章 */
public class AlbumArticle {
    public String title = "";
    public String url = "";
    public String msgid = "";   // 分页游标，下一页从这里接着要
    public String itemidx = ""; // 分页游标，和 msgid 成对
    /** 合集里的序号；没有就按文章总数倒推 */
    public int order;
    /** 发布时间 */
    public long publishTime;
    public String cover = "";
}
