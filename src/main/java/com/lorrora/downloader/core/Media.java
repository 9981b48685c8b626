/*
 * Holds one downloadable item with its source article's metadata; the defaults describe a jpg
 * image taken from article content, and NameTemplate reads these fields to build file names.
 */
package com.lorrora.downloader.core;

public class Media {
    public String kind = "image";
    public String url = "";
    public String previewUrl = "";
    public String ext = "jpg";
    public String fileId = "";
    public String source = "content";
    /**
     * Zero means the item is not in a collection, and the collection_order variable then renders
     * as empty.
     */
    public int collectionOrder = 0;
    public int seq;
    public boolean gif;
    public int width;
    public int height;

    public String title = "";
    public String postId = "";
    public String account = "";
    public String author = "";
    public String biz = "";
    public String sn = "";
    public String mid = "";
    public String idx = "";
    /**
     * Read by NameTemplate as seconds since the epoch; zero or less falls back to the current
     * time.
     */
    public long publishTime;
    public String articleUrl = "";
    public String collectionId = "";
    public String collectionTitle = "";

    /**
     * Copies only article-level fields; media and collection fields stay as set.
     */
    public void metaFrom(Article a) {
        this.title = a.title;
        this.postId = a.postId;
        this.account = a.account;
        this.author = a.author;
        this.biz = a.biz;
        this.sn = a.sn;
        this.mid = a.mid;
        this.idx = a.idx;
        this.publishTime = a.publishTime;
        this.articleUrl = a.url;
    }
}
