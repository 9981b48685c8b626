/*
 * Runs a single screen that takes an article or collection link, parses it off the main thread,
 * and downloads its media into a storage sink using user-defined file name templates. Parsing goes
 * through ParseTask on the single-thread executor io. Downloads run on a fresh Thread via
 * DownloadTask or AlbumDownloadTask. Worker code never touches views: it posts Messages to the
 * Handler ui, whose callback on the main thread updates the article and album state, the log, the
 * progress bar and the buttons. The busy flag keeps a new job from starting while another runs,
 * and the shared AtomicBoolean cancel carries the Cancel button's request to a running download.
 */
package com.lorrora.downloader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrora.downloader.core.Album;
import com.lorrora.downloader.core.AlbumArticle;
import com.lorrora.downloader.core.AlbumParser;
import com.lorrora.downloader.core.Article;
import com.lorrora.downloader.core.Downloader;
import com.lorrora.downloader.core.FileSink;
import com.lorrora.downloader.core.Http;
import com.lorrora.downloader.core.Media;
import com.lorrora.downloader.core.NameTemplate;
import com.lorrora.downloader.core.SafSink;
import com.lorrora.downloader.core.Sink;
import com.lorrora.downloader.core.WxParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

    // 按钮点击动作
    private static final int ACT_PARSE = 1, ACT_DOWNLOAD = 2, ACT_CANCEL = 3, ACT_DIR = 4;
    // Handler 消息类型
    private static final int MSG_LOG = 1, MSG_PROGRESS = 2, MSG_FINISH = 3;
    /**
     * Message codes understood by the ui callback. For MSG_LOG, arg1 == 1 marks a warning. For
     * MSG_PROGRESS, arg1 and arg2 are done and total. MSG_FINISH carries its counts in a Bundle
     * under the keys ok, skipped, failed and canceled.
     */
    private static final int MSG_PARSE_OK = 4, MSG_PARSE_ERR = 5, MSG_PARSE_END = 6, MSG_ALBUM_OK = 7;
    // 选文件夹请求码
    private static final int REQ_DIR = 1001;

    /**
     * Shared palette: GREEN for the badge and download button, INK for main text, MUTED for hints
     * and labels.
     */
    private static final int GREEN = Color.rgb(7, 193, 96);
    private static final int INK = Color.rgb(22, 48, 43);
    private static final int MUTED = Color.rgb(110, 130, 124);

    // ----- 控件与状态 -----
    private EditText urlInput, tplInput, collTplInput;
    /**
     * Read when a download starts and saved to prefs. coverBox adds the cover image, and forceBox
     * is passed to Downloader as its force flag.
     */
    private CheckBox coverBox, forceBox;
    private TextView dirText, statusText, summaryText, logText;
    private ProgressBar bar;
    private Button parseBtn, downloadBtn, cancelBtn;

    /**
     * A single worker thread, so parse requests run one at a time in submission order; downloads
     * do not use it. onDestroy calls shutdownNow, which interrupts a running parse.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Shared with every Downloader and checked by AlbumDownloadTask between articles. Set by the
     * Cancel button and onDestroy, and cleared only when a download starts.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * Created in onCreate on the main thread, so its callback runs there; every view or state
     * update coming from a worker goes through it.
     */
    private Handler ui;
    /**
     * Touched only on the main thread. It is true from the start of a parse or download until
     * MSG_PARSE_END or onFinish clears it.
     */
    private boolean busy = false;

    // 上次单篇解析结果
    private Article article;
    // 上次合集解析结果（与 article 整篇二选一）
    private Album album;
    /**
     * The current storage target: a SafSink over a granted document tree, otherwise a FileSink in
     * defaultDir. Worker tasks read it when they build a Downloader.
     */
    private Sink sink;

    // ================= 生命周期 =================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Workers post results here instead of touching views, because Android views may only be
        // changed from the main thread.
        ui = new Handler(msg -> {
            switch (msg.what) {
                case MSG_LOG:
                    log(String.valueOf(msg.obj), msg.arg1 == 1);
                    return true;
                case MSG_PROGRESS:
                    onProgress(msg.arg1, msg.arg2);
                    return true;
                case MSG_FINISH: {
                    Bundle b = msg.getData();
                    onFinish(b.getInt("ok"), b.getInt("skipped"),
                            b.getInt("failed"), b.getBoolean("canceled"));
                    return true;
                }
                // A single-article result replaces article but leaves album alone. startParse
                // already cleared album, so only one of the two is set after a successful parse.
                case MSG_PARSE_OK: {
                    Article a = (Article) msg.obj;
                    article = a;
                    summaryText.setText(a.title + "\n" + a.account + "  ·  id " + a.postId
                            + "  ·  " + a.medias.size() + " 项");
                    for (String w : a.warnings)
                        log("! " + w, true);
                    log("解析到 " + a.medias.size() + " 项媒体", false);
                    if (a.medias.isEmpty()) {
                        statusText.setText("没有找到图片");
                    } else {
                        // Previews the name the first media item would get under the current
                        // template, so the rule can be checked before downloading.
                        log("示例文件名：" + NameTemplate.build(
                                a.medias.get(0), tplInput.getText().toString()), false);
                        statusText.setText("解析完成，可以下载");
                    }
                    return true;
                }
                // A collection result clears article, so startDownload takes the album path and
                // the button logic sees only the album.
                case MSG_ALBUM_OK: {
                    Album al = (Album) msg.obj;
                    article = null;
                    album = al;
                    summaryText.setText(al.title + "\n" + al.account
                            + "  ·  合集 id " + al.id + "  ·  " + al.articles.size() + " 篇");
                    for (String w : al.warnings)
                        log("! " + w, true);
                    log("解析到合集文章 " + al.articles.size() + " 篇", false);
                    if (al.articles.isEmpty()) {
                        statusText.setText("合集里没有文章");
                    } else {
                        statusText.setText("合集已就绪，可以批量下载");
                    }
                    return true;
                }
                case MSG_PARSE_ERR:
                    log("解析失败：" + msg.obj, true);
                    statusText.setText("解析失败");
                    return true;
                // Always handled after the OK or ERR message, because ParseTask sends it from
                // finally on the same thread and the Handler delivers in order.
                case MSG_PARSE_END:
                    busy = false;
                    setButtons(true);
                    // setButtons only looks at article, so the download button is re-evaluated
                    // here to also allow a non-empty album.
                    downloadBtn.setEnabled((album != null && !album.articles.isEmpty())
                            || (article != null && !article.medias.isEmpty()));
                    return true;
                default:
                    return false;
            }
        });
        // Order matters: buildUi creates the views that loadPrefs and importShared write into.
        // importShared runs last so that a shared link replaces the saved url.
        buildUi();
        loadPrefs();
        importShared(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the newest intent, since this instance is reused instead
        // of being recreated.
        setIntent(intent);
        importShared(intent);
    }

    /**
     * 「分享到」入口：从分享文本（或打开的链接）里挑出第一个 http(s) 链接填入。
     */
    private void importShared(Intent intent) {
        // Reads EXTRA_TEXT first and falls back to the data URI of a VIEW intent. Text without a
        // link leaves the input untouched.
        if (intent == null)
            return;
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
            text = intent.getData().toString();
        if (text == null)
            return;
        // Takes only the first match of http or https followed by non-whitespace. Punctuation
        // attached directly to the link therefore stays in it.
        Matcher m = Pattern.compile("https?://[^\\s]+").matcher(text);
        if (m.find()) {
            urlInput.setText(m.group());
            log("已从分享导入链接：" + m.group(), false);
        }
    }

    // ================= UI =================

    private int dp(float v) {
        // Converts dp to whole pixels using the display density. For example, at density 2.0,
        // dp(18) gives 36.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    private TextView label(String text, float sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold)
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    /**
     * A fixed-height gap for the vertical root layout; spaceH is the horizontal counterpart used
     * inside rows.
     */
    private View space(int height) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(height)));
        return v;
    }

    private View spaceH(int width) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(width), 1));
        return v;
    }

    /**
     * Builds the whole view tree in code inside one ScrollView. The fields assigned here are used
     * by every later method, so this must run before loadPrefs.
     */
    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(246, 251, 248));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(22), dp(18), dp(28));
        scroll.addView(root);

        // ----- 标题行 -----
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = label("微", 15, Color.WHITE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackgroundColor(GREEN);
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(dp(34), dp(34));
        badgeLp.setMargins(0, 0, dp(10), 0);
        head.addView(badge, badgeLp);
        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.addView(label("公众号图片下载器", 20, INK, true));
        titleBox.addView(label("原图 · 动图 · 自定义目录与重命名", 11, MUTED, false));
        head.addView(titleBox);
        root.addView(head);

        root.addView(space(18));

        // ----- 文章链接 -----
        root.addView(label("文章链接", 12, MUTED, true));
        urlInput = new EditText(this);
        urlInput.setHint("https://mp.weixin.qq.com/s/...");
        urlInput.setTextSize(13);
        urlInput.setSingleLine(false);
        urlInput.setMinLines(2);
        urlInput.setMaxLines(3);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        root.addView(urlInput);

        root.addView(space(12));

        // ----- 保存目录 -----
        LinearLayout dirRow = new LinearLayout(this);
        dirRow.setOrientation(LinearLayout.HORIZONTAL);
        dirRow.setGravity(Gravity.CENTER_VERTICAL);
        dirText = label("", 11, MUTED, false);
        dirText.setSingleLine(true);
        // Width 0 with weight 1 lets the directory text take all the space left beside the button.
        dirRow.addView(dirText, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button dirBtn = new Button(this);
        dirBtn.setText("选择目录");
        dirBtn.setTextSize(11);
        dirBtn.setAllCaps(false);
        // Each button gets a Click bound to its action code, so a single class dispatches all
        // buttons through a switch.
        dirBtn.setOnClickListener(new Click(this, ACT_DIR));
        dirRow.addView(dirBtn, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(38)));
        root.addView(dirRow);

        root.addView(space(14));

        // ----- 重命名规则 -----
        root.addView(label("重命名规则（/ 可创建子文件夹）", 12, MUTED, true));
        tplInput = new EditText(this);
        tplInput.setTextColor(INK);
        tplInput.setTextSize(12);
        tplInput.setTypeface(Typeface.MONOSPACE);
        tplInput.setSingleLine(true);
        tplInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        root.addView(tplInput);
        root.addView(label("<title> <post_id> <order> <ext> <account> <date> … "
                + "也可用中文：<文章标题>/<文章id>-<图片序号>.<扩展名>", 10, MUTED, false));

        root.addView(space(8));

        // ----- 合集重命名规则 -----
        root.addView(label("合集重命名规则（勾选/粘贴合集链接时生效）", 12, MUTED, true));
        collTplInput = new EditText(this);
        collTplInput.setTextColor(INK);
        collTplInput.setTextSize(12);
        collTplInput.setTypeface(Typeface.MONOSPACE);
        collTplInput.setSingleLine(true);
        collTplInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        root.addView(collTplInput);
        root.addView(label("额外变量：<collection_title>/<合集标题>、"
                + "<collection_id>/<合集ID>、<collection_order>/<合集内文章序号>",
                10, MUTED, false));

        // ----- 选项 -----
        LinearLayout optRow = new LinearLayout(this);
        optRow.setOrientation(LinearLayout.HORIZONTAL);
        coverBox = new CheckBox(this);
        coverBox.setText("附带封面");
        coverBox.setTextSize(11);
        forceBox = new CheckBox(this);
        forceBox.setText("覆盖已有");
        forceBox.setTextSize(11);
        optRow.addView(coverBox);
        optRow.addView(spaceH(14));
        optRow.addView(forceBox);
        root.addView(optRow);

        // ----- 按钮 -----
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        parseBtn = new Button(this);
        parseBtn.setText("解析文章");
        parseBtn.setAllCaps(false);
        parseBtn.setTextSize(12);
        parseBtn.setOnClickListener(new Click(this, ACT_PARSE));
        downloadBtn = new Button(this);
        downloadBtn.setText("开始下载");
        downloadBtn.setAllCaps(false);
        downloadBtn.setTextColor(Color.WHITE);
        downloadBtn.setBackgroundColor(GREEN);
        downloadBtn.setTextSize(12);
        // Starts disabled; only a parse result with media or articles enables it.
        downloadBtn.setEnabled(false);
        downloadBtn.setOnClickListener(new Click(this, ACT_DOWNLOAD));
        cancelBtn = new Button(this);
        cancelBtn.setText("取消");
        cancelBtn.setAllCaps(false);
        cancelBtn.setTextSize(12);
        cancelBtn.setEnabled(false);
        cancelBtn.setOnClickListener(new Click(this, ACT_CANCEL));
        // Widths are 0 and split by weights 1 : 1.4 : 0.7, so the download button is widest on any
        // screen size.
        btnRow.addView(parseBtn, new LinearLayout.LayoutParams(0, dp(44), 1));
        btnRow.addView(spaceH(8));
        btnRow.addView(downloadBtn, new LinearLayout.LayoutParams(0, dp(44), 1.4f));
        btnRow.addView(spaceH(8));
        btnRow.addView(cancelBtn, new LinearLayout.LayoutParams(0, dp(44), 0.7f));
        root.addView(space(10));
        root.addView(btnRow);

        // ----- 进度 -----
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The max is replaced by the real total once a download starts.
        bar.setMax(100);
        bar.setProgress(0);
        root.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(6)));
        statusText = label("待解析", 11, MUTED, false);
        root.addView(statusText);

        summaryText = label("", 12, INK, false);
        summaryText.setPadding(0, dp(6), 0, dp(4));
        root.addView(summaryText);

        ScrollView logScroll = new ScrollView(this);
        logText = new TextView(this);
        logText.setTextSize(10.5f);
        logText.setTypeface(Typeface.MONOSPACE);
        logText.setTextColor(Color.rgb(200, 235, 214));
        logText.setTextIsSelectable(true);
        logText.setPadding(dp(9), dp(8), dp(9), dp(8));
        logScroll.setBackgroundColor(Color.rgb(16, 32, 27));
        logScroll.addView(logText);
        // The log has its own fixed-height ScrollView inside the outer one, so a long log scrolls
        // without pushing the rest of the page down.
        root.addView(logScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(190)));

        root.addView(space(8));
        root.addView(label("只下载公开文章内容；遇到“环境异常”请在浏览器中打开一次"
                + "文章后再试。", 10, MUTED, false));

        setContentView(scroll);
    }

    // ================= 偏好 / 目录 =================

    private SharedPreferences prefs() {
        // One private preferences file holds the url, both templates, the two checkboxes and the
        // granted tree URI.
        return getSharedPreferences("wxmp", MODE_PRIVATE);
    }

    /**
     * Uses default templates on first run. A stored tree that fails to become a SafSink is dropped
     * without a message, and the default directory is used instead.
     */
    private void loadPrefs() {
        SharedPreferences p = prefs();
        urlInput.setText(p.getString("url", ""));
        tplInput.setText(p.getString("template", NameTemplate.DEFAULT));
        collTplInput.setText(p.getString("collection_template", NameTemplate.DEFAULT_COLLECTION));
        coverBox.setChecked(p.getBoolean("cover", false));
        forceBox.setChecked(p.getBoolean("force", false));
        String tree = p.getString("tree", "");
        if (!tree.isEmpty()) {
            try {
                sink = new SafSink(this, Uri.parse(tree));
            } catch (Exception ignored) {
                sink = null;
            }
        }
        if (sink == null)
            sink = new FileSink(defaultDir());
        dirText.setText(sink.describe());
    }

    /**
     * The tree URI is not written here; only onActivityResult stores it, after permission is
     * granted.
     */
    private void savePrefs() {
        prefs().edit()
                .putString("url", urlInput.getText().toString().trim())
                .putString("template", tplInput.getText().toString())
                .putString("collection_template", collTplInput.getText().toString())
                .putBoolean("cover", coverBox.isChecked())
                .putBoolean("force", forceBox.isChecked())
                .apply();
    }

    private File defaultDir() {
        // getExternalFilesDir returns null when shared storage is unavailable, and internal
        // storage is used in that case.
        File ext = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (ext == null)
            ext = getFilesDir();
        return new File(ext, "wxmp");
    }

    private void chooseDir() {
        // Asks the system picker for a folder. The persistable flag lets onActivityResult keep
        // access across restarts.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            // Throws when no app handles the tree picker. The user is told files stay in the app
            // directory, and sink is not changed.
            startActivityForResult(i, REQ_DIR);
        } catch (Exception e) {
            toast("系统不支持选择目录，将保存到应用目录");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that returns a URI is handled; cancelling the picker keeps the
        // current sink.
        if (requestCode == REQ_DIR && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            Uri uri = data.getData();
            try {
                // The permission is taken first. If it throws, neither sink nor the stored tree
                // changes, so loadPrefs never reads a URI it cannot access.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                sink = new SafSink(this, uri);
                prefs().edit().putString("tree", uri.toString()).apply();
                dirText.setText(sink.describe());
                log("保存目录已切换", false);
            } catch (Exception e) {
                toast("目录授权失败：" + e.getMessage());
            }
        }
    }

    // ================= 解析 / 下载 =================

    private void startParse() {
        if (busy)
            return;
        String url = urlInput.getText().toString().trim();
        if (url.isEmpty()) {
            toast("请先粘贴文章链接");
            return;
        }
        // Both templates are validated before any network work, so an invalid rule shows up at
        // once as a toast.
        try {
            NameTemplate.validate(tplInput.getText().toString());
            NameTemplate.validate(collTplInput.getText().toString());
        } catch (Exception e) {
            toast(e.getMessage());
            return;
        }
        // 解析本身是一个小 IO，放到后台线程。
        album = null;
        // album was cleared just above but article is not. A failed parse therefore leaves the
        // previous single-article result in place.
        busy = true;
        setButtons(false);
        logText.setText("");
        summaryText.setText("");
        statusText.setText("正在读取文章…");
        log("GET " + url, false);
        // Saving here keeps the url and templates even if the app is killed during the request.
        savePrefs();
        // The worker only posts messages back; MSG_PARSE_END later clears busy and restores the
        // buttons.
        io.execute(new ParseTask(this, url));
    }

    private void startDownload() {
        if (busy)
            return;

        // 合集：批量下载合集里每一篇文章
        if (album != null && !album.articles.isEmpty()) {
            // A loaded album always wins over article. MSG_ALBUM_OK already cleared article, so
            // both are never usable at once.
            startAlbumDownload();
            return;
        }

        if (article == null)
            return;
        // Only the single-article template is checked here; the collection template is checked in
        // startAlbumDownload.
        try {
            NameTemplate.validate(tplInput.getText().toString());
        } catch (Exception e) {
            toast(e.getMessage());
            return;
        }

        // 把勾选状态折进副本：封面放在最前，全部媒体按顺序 1..N 编号。
        Article copy = new Article();
        // The copy gets a fresh media list, so the cover can be inserted without altering
        // article.medias. The Media objects themselves are shared, so the renumbering below also
        // changes their seq inside article.
        copy.title = article.title;
        copy.account = article.account;
        copy.postId = article.postId;
        copy.author = article.author;
        copy.biz = article.biz;
        copy.sn = article.sn;
        copy.mid = article.mid;
        copy.idx = article.idx;
        copy.publishTime = article.publishTime;
        copy.url = article.url;

        List<Media> medias = new ArrayList<>(article.medias);
        // The cover is added only when the box is checked and a non-empty cover URL exists. Its
        // seq 0 is overwritten by the numbering loop.
        if (coverBox.isChecked() && article.coverUrl != null && !article.coverUrl.isEmpty()) {
            Media cover = new Media();
            cover.kind = "image";
            cover.metaFrom(article);
            cover.url = WxParser.originalUrl(article.coverUrl, "jpg");
            cover.ext = "jpg";
            cover.seq = 0;
            cover.source = "cover";
            medias.add(0, cover);
        }
        // Numbers the items 1..N in their final order. For example, with a cover and 3 images, the
        // cover gets 1 and the images get 2, 3 and 4.
        int seq = 1;
        for (Media m : medias) {
            m.seq = seq++;
            copy.medias.add(m);
        }

        busy = true;
        cancel.set(false);
        setButtons(false);
        cancelBtn.setEnabled(true);
        // The max is the media count including the cover. Downloader's progress messages later set
        // it again through onProgress.
        bar.setMax(medias.size());
        bar.setProgress(0);
        savePrefs();
        log("开始下载 " + medias.size() + " 项 → " + sink.describe(), false);

        // Template and force are read on the main thread and handed to the task, so edits made
        // during the download do not affect it.
        String tpl = tplInput.getText().toString();
        boolean force = forceBox.isChecked();
        // Downloader.run() 会一直阻塞到下完，放到子线程。
        new Thread(new DownloadTask(this, copy, tpl, force)).start();
    }

    /** 批量下载合集里的每一篇文章。 */
    private void startAlbumDownload() {
        // This is the only template used for album downloads, so it alone is validated.
        try {
            NameTemplate.validate(collTplInput.getText().toString());
        } catch (Exception e) {
            toast(e.getMessage());
            return;
        }
        busy = true;
        cancel.set(false);
        setButtons(false);
        cancelBtn.setEnabled(true);
        // Progress here counts articles, not media. The worker posts both article-level progress
        // and each article's media progress to the same bar.
        bar.setMax(album.articles.size());
        bar.setProgress(0);
        savePrefs();
        log("开始下载合集《" + album.title + "》共 " + album.articles.size()
                + " 篇 → " + sink.describe(), false);
        new Thread(new AlbumDownloadTask(this, album, collTplInput.getText().toString(),
                forceBox.isChecked())).start();
    }

    // ================= UI 回调 =================

    private void onProgress(int done, int total) {
        // The max is set on every update because album downloads switch between article counts and
        // each article's media count.
        bar.setMax(total);
        bar.setProgress(done);
        statusText.setText("进度 " + done + "/" + total);
    }

    private void onFinish(int ok, int skipped, int failed, boolean canceled) {
        // The download button is re-enabled without checks, because a download can only start from
        // an existing article or album.
        busy = false;
        cancelBtn.setEnabled(false);
        parseBtn.setEnabled(true);
        downloadBtn.setEnabled(true);
        statusText.setText((canceled ? "已取消：" : "完成：") + ok + " 成功 · "
                + skipped + " 跳过 · " + failed + " 失败");
        log("结束：" + ok + " 成功，" + skipped + " 跳过，" + failed + " 失败", failed > 0);
    }

    private void setButtons(boolean enabled) {
        parseBtn.setEnabled(enabled);
        // Only article is considered here, and MSG_PARSE_END fixes the button afterwards for
        // albums. Cancel is turned off when enabling but left alone when disabling, so callers
        // that start a download enable it themselves.
        downloadBtn.setEnabled(enabled && article != null && !article.medias.isEmpty());
        if (enabled)
            cancelBtn.setEnabled(false);
    }

    private void log(String msg, boolean warn) {
        // Warnings get a "! " prefix and other lines a middle dot, one entry per line.
        logText.append((warn ? "! " : "· ") + msg + "\n");
        // getLayout() is null before the first layout pass, so scrolling is skipped until then.
        // The log's own ScrollView follows the new line once the text has been laid out again.
        if (logText.getLayout() != null) {
            ScrollView logScroll = (ScrollView) logText.getParent();
            logScroll.post(() -> logScroll.scrollTo(0, logText.getHeight()));
        }
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        // Saving on pause keeps any input typed since the last parse or download.
        savePrefs();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Sets the flag that every running Downloader and album loop holds. shutdownNow interrupts
        // a running parse; download threads are separate Threads that only see the flag.
        cancel.set(true);
        io.shutdownNow();
        super.onDestroy();
    }

    /** 按钮点击分发。 */
    private static final class Click implements View.OnClickListener {
        private final MainActivity a;
        private final int action;

        Click(MainActivity a, int action) {
            this.a = a;
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            // ACT_CANCEL only sets the shared flag. The running task reports back through
            // MSG_FINISH, which clears busy and resets the buttons.
            switch (action) {
                case ACT_PARSE:
                    a.startParse();
                    break;
                case ACT_DOWNLOAD:
                    a.startDownload();
                    break;
                case ACT_CANCEL:
                    a.cancel.set(true);
                    a.statusText.setText("正在取消…");
                    break;
                case ACT_DIR:
                    a.chooseDir();
                    break;
            }
        }
    }

    /** 解析任务；单篇文章走 WxParser，合集链接走 AlbumParser。 */
    private static final class ParseTask implements Runnable {
        private final MainActivity a;
        private final String url;

        ParseTask(MainActivity a, String url) {
            this.a = a;
            this.url = url;
        }

        @Override
        public void run() {
            try {
                // Album links go straight to AlbumParser. Any other link is fetched as HTML and
                // parsed as a single article together with its url.
                if (AlbumParser.isAlbum(url)) {
                    Album al = AlbumParser.fetch(url);
                    Message.obtain(a.ui, MSG_ALBUM_OK, al).sendToTarget();
                } else {
                    Article art = WxParser.parse(Http.text(Http.get(url)), url);
                    Message.obtain(a.ui, MSG_PARSE_OK, art).sendToTarget();
                }
            } catch (Exception e) {
                // A null exception message is replaced by a generic text, so the log never shows
                // "null".
                Message.obtain(a.ui, MSG_PARSE_ERR,
                        e.getMessage() == null ? "解析失败" : e.getMessage()).sendToTarget();
            } finally {
                // Sent from finally, so busy is cleared and the buttons come back even after an
                // unexpected exception.
                a.ui.sendEmptyMessage(MSG_PARSE_END);
            }
        }
    }

    /** 下载任务：让 Downloader 阻塞跑完，结果走监听器回到主线程。 */
    private static final class DownloadTask implements Runnable {
        private final MainActivity a;
        private final Article copy;
        private final String tpl;
        private final boolean force;

        DownloadTask(MainActivity a, Article copy, String tpl, boolean force) {
            this.a = a;
            this.copy = copy;
            this.tpl = tpl;
            this.force = force;
        }

        @Override
        public void run() {
            // a.sink and a.cancel are read when the task starts. UiListener turns each Downloader
            // callback into a message for the main thread.
            new Downloader(copy, tpl, a.sink, force, a.cancel, new UiListener(a)).run();
        }
    }

    /** 批量下载任务：逐篇走 WxParser + Downloader，把合集信息写进每个媒体。 */
    private static final class AlbumDownloadTask implements Runnable {
        private final MainActivity a;
        private final Album album;
        private final String tpl;
        private final boolean force;

        AlbumDownloadTask(MainActivity a, Album album, String tpl, boolean force) {
            this.a = a;
            this.album = album;
            this.tpl = tpl;
            this.force = force;
        }

        @Override
        public void run() {
            // One listener is reused for every article, so its counters add up across the whole
            // album. Its label gives each Downloader log line an article prefix.
            AlbumListener al = new AlbumListener(a);
            int total = album.articles.size();
            int n = 0;
            for (AlbumArticle art : album.articles) {
                // Checked before each article. An article that is already downloading can be
                // stopped only through the cancel flag passed to its Downloader.
                if (a.cancel.get())
                    break;
                n += 1;
                // For example, the second of 5 articles, with album order 7, gets the label "[2/5]
                // #7" followed by its title.
                al.label = "[" + n + "/" + total + "] #" + art.order + " " + art.title;
                Message.obtain(a.ui, MSG_LOG, 0, 0,
                        "第 " + n + "/" + total + " 篇：" + art.title).sendToTarget();
                // Posts n-1 before the article and n after it. For example, the third of 5 shows
                // 2/5 while it runs and 3/5 when it is done.
                Message.obtain(a.ui, MSG_PROGRESS, n - 1, total).sendToTarget();
                try {
                    Article u = WxParser.parse(Http.text(Http.get(art.url)), art.url);
                    // A publish time of 0 from the page is replaced by the one from the album
                    // listing.
                    if (u.publishTime == 0)
                        u.publishTime = art.publishTime;
                    // Every media item gets the album id, the album title, the article's order
                    // in the album and that publish time, so the collection template can use them.
                    for (Media m : u.medias) {
                        m.collectionId = album.id;
                        m.collectionTitle = album.title;
                        m.collectionOrder = art.order;
                        m.publishTime = u.publishTime;
                        if (m.title.isEmpty())
                            m.title = u.title;
                    }
                    // An article without media counts as one failure, not one per item, and the
                    // loop moves on to the next article.
                    if (u.medias.isEmpty()) {
                        al.failed++;
                        Message.obtain(a.ui, MSG_LOG, 1, 0, art.title + "：没有解析到图片")
                                .sendToTarget();
                        continue;
                    }
                    new Downloader(u, tpl, a.sink, force, a.cancel, al).run();
                } catch (Exception e) {
                    // A parse or download error also counts once per article, and the loop
                    // continues with the next one.
                    al.failed++;
                    Message.obtain(a.ui, MSG_LOG, 1, 0,
                            art.title + "：" + (e.getMessage() == null ? "失败" : e.getMessage()))
                            .sendToTarget();
                }
                Message.obtain(a.ui, MSG_PROGRESS, n, total).sendToTarget();
            }
            Bundle b = new Bundle();
            b.putInt("ok", al.ok);
            b.putInt("skipped", al.skipped);
            b.putInt("failed", al.failed);
            // Reflects the flag at the end of the loop, so a cancel after the last article still
            // reports as canceled.
            b.putBoolean("canceled", a.cancel.get());
            Message m = Message.obtain(a.ui, MSG_FINISH);
            m.setData(b);
            m.sendToTarget();
        }
    }

    /** 监听器实现：把事件转成 Handler 消息。 */
    private static final class UiListener implements Downloader.Listener {
        private final MainActivity a;

        UiListener(MainActivity a) {
            this.a = a;
        }

        @Override
        public void onLog(String msg, boolean warn) {
            // arg1 1 marks a warning, matching the MSG_LOG case.
            Message.obtain(a.ui, MSG_LOG, warn ? 1 : 0, 0, msg).sendToTarget();
        }

        @Override
        public void onProgress(int done, int total) {
            Message.obtain(a.ui, MSG_PROGRESS, done, total).sendToTarget();
        }

        @Override
        public void onFinish(int ok, int skipped, int failed, boolean canceled) {
            // The counts go in a Bundle because a Message has only two int args; the keys must
            // match the MSG_FINISH case.
            Bundle b = new Bundle();
            b.putInt("ok", ok);
            b.putInt("skipped", skipped);
            b.putInt("failed", failed);
            b.putBoolean("canceled", canceled);
            Message m = Message.obtain(a.ui, MSG_FINISH);
            m.setData(b);
            m.sendToTarget();
        }
    }

    /** 批量下载监听器：把每篇文章的结果聚合起来。 */
    private static final class AlbumListener implements Downloader.Listener {
        private final MainActivity a;
        /**
         * Totals over all articles. onFinish adds each Downloader's counts, and AlbumDownloadTask
         * adds the failures it detects itself.
         */
        int ok, skipped, failed;
        /**
         * Set by AlbumDownloadTask before each article and put in front of every log line.
         */
        String label = "";

        AlbumListener(MainActivity a) {
            this.a = a;
        }

        @Override
        public void onLog(String msg, boolean warn) {
            Message.obtain(a.ui, MSG_LOG, warn ? 1 : 0, 0, label + " " + msg).sendToTarget();
        }

        @Override
        public void onProgress(int done, int total) {
            // Forwards each article's media progress unchanged, so between article-level updates
            // the bar shows media counts.
            Message.obtain(a.ui, MSG_PROGRESS, done, total).sendToTarget();
        }

        @Override
        public void onFinish(int ok, int skipped, int failed, boolean canceled) {
            // Adds to the totals instead of posting MSG_FINISH, which AlbumDownloadTask sends once
            // after the loop. The per-article summary goes to the log, marked as a warning when
            // anything failed.
            this.ok += ok;
            this.skipped += skipped;
            this.failed += failed;
            Message.obtain(a.ui, MSG_LOG, failed > 0 ? 1 : 0, 0,
                    label + " 完成：" + ok + " 成功 · " + skipped + " 跳过 · " + failed + " 失败")
                    .sendToTarget();
        }
    }
}
