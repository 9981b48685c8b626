/*
 * 替身：手机。设备上由启动器、分享面板、触摸屏和文件夹选择器来启动、操作 MainActivity；这里由
 * Robolectric 当宿主，这个类照宿主的样子做同样的事，并把屏幕打印出来。README 的启动命令 stubs/phone
 * 经 Maven 把它当作一个测试来跑，参数文件（-Dphone.args，以 \0 分隔）里是一步步的操作：
 *   share TEXT   分享面板发来的 SEND（text/plain）；应用没开就启动它，开着就走 onNewIntent
 *   open URL     用本应用打开链接（VIEW）
 *   type N TEXT  在第 N 个输入框里输入（1 链接，2 重命名规则，3 合集规则）
 *   tap LABEL    点显示 LABEL 的按钮或复选框（不可用的按钮点了没反应）
 *   wait         等应用手上的事做完（解析文章 按钮重新可用），有时限
 *   pick DIR     用文件夹 DIR 回答应用打开的文件夹选择器（经 DocsProvider）
 *   restart      暂停、销毁应用，再从启动器打开
 *   shot FILE    把屏幕存成 PNG
 *   screen       打印屏幕
 * 没有先 share/open 的话从启动器打开。最后等一次、打印屏幕并列出保存目录里的文件。
 * 测试也用它来驱动界面。
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrora.downloader.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    private static final long WAIT_MS = 120_000;

    private ActivityController<MainActivity> app;
    /** 选择器交给应用的文件夹；没选过就是 null */
    private File picked;

    public Phone() throws Exception {
        SiteServer.start();
    }

    /** 按参数文件一步步操作，最后打印屏幕和保存的文件 */
    @Test
    public void run() throws Exception {
        String[] args = new String(Files.readAllBytes(new File(System.getProperty("phone.args")).toPath()),
                StandardCharsets.UTF_8).split("\0");
        for (int i = 0; i < args.length && !args[i].isEmpty(); i++) {
            switch (args[i]) {
                case "share": share(args[++i]); break;
                case "open": open(args[++i]); break;
                case "type": type(Integer.parseInt(args[++i]), args[++i]); break;
                case "tap": tap(args[++i]); break;
                case "wait": await(); break;
                case "pick": pick(new File(args[++i])); break;
                case "restart": restart(); break;
                case "shot": shot(new File(args[++i])); break;
                case "screen": System.out.println(screen()); break;
                default: throw new IllegalArgumentException("不认识的操作: " + args[i]);
            }
        }
        await();
        System.out.println(screen());
        System.out.println("保存目录 " + saveFolder() + "：");
        for (String f : files()) {
            System.out.println("  " + f);
        }
    }

    public MainActivity activity() {
        if (app == null) {
            deliver(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        }
        return app.get();
    }

    /** 宿主把 intent 交给应用：没开就启动，开着就 onNewIntent（singleTop） */
    public void deliver(Intent intent) {
        intent.setClassName("com.lorrora.downloader", MainActivity.class.getName());
        if (app == null) {
            app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        } else {
            app.newIntent(intent);
        }
        idle();
    }

    public void share(String text) {
        deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    public void open(String url) {
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void type(int n, String text) {
        // setText puts the whole string in at once, with no focus change or key events, unlike
        // typing on a keyboard.
        views(EditText.class).get(n - 1).setText(text);
        idle();
    }

    public void tap(String label) {
        Button b = button(label);
        if (b.isEnabled()) {
            // performClick runs the click listener directly, so no touch events reach the view as
            // they would from a touchscreen.
            b.performClick();
        }
        idle();
    }

    /** 解析文章 按钮重新可用时，手上的事就做完了 */
    public void await() throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!button("解析文章").isEnabled()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("应用一直没做完");
            }
            Thread.sleep(10);
            idle();
        }
    }

    /** 用 dir 回答打开着的文件夹选择器 */
    public void pick(File dir) {
        Uri tree = DocsProvider.register(dir);
        picked = dir;
        ShadowActivity shadow = shadowOf((Activity) activity());
        ShadowActivity.IntentForResult req = shadow.getNextStartedActivityForResult();
        if (req == null || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(req.intent.getAction())) {
            throw new IllegalStateException("应用没有打开文件夹选择器");
        }
        shadow.receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle();
    }

    public void restart() {
        activity();
        app.pause().stop().destroy();
        app = null;
        activity();
    }

    public void shot(File png) throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Only the activity's decor view is drawn, so the status bar, toasts and other windows
        // that a phone screenshot would show are absent.
        root.draw(new Canvas(bmp));
        try (OutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** 屏幕上看得见的内容，自上而下 */
    public String screen() {
        StringBuilder b = new StringBuilder();
        print(activity().getWindow().getDecorView(), b);
        // Robolectric keeps the latest toast's text, so it is printed however long ago the toast
        // appeared, whereas on a phone a toast disappears after a few seconds.
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            b.append("toast: ").append(toast).append('\n');
        }
        return b.toString();
    }

    private void print(View v, StringBuilder b) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof CompoundButton) {
            CompoundButton c = (CompoundButton) v;
            b.append(c.isChecked() ? "[x] " : "[ ] ").append(c.getText()).append('\n');
        } else if (v instanceof EditText) {
            b.append("field ").append(views(EditText.class).indexOf(v) + 1).append(": ")
                    .append(((EditText) v).getText()).append('\n');
        } else if (v instanceof Button) {
            b.append('[').append(((Button) v).getText()).append(v.isEnabled() ? "] on\n" : "] off\n");
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) {
                b.append(t).append(t.charAt(t.length() - 1) == '\n' ? "" : "\n");
            }
        } else if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            b.append("progress ").append(p.getProgress()).append('/').append(p.getMax()).append('\n');
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            List<View> kids = new ArrayList<>();
            for (int i = 0; i < g.getChildCount(); i++) {
                kids.add(g.getChildAt(i));
            }
            // 叠放的布局（如标题栏和内容区）按上下位置排；LinearLayout 本来就是界面顺序
            if (!(g instanceof LinearLayout)) {
                kids.sort(Comparator.comparingInt(View::getTop));
            }
            for (View k : kids) {
                print(k, b);
            }
        }
    }

    private Button button(String label) {
        for (Button b : views(Button.class)) {
            if (b.getText().toString().equals(label)) {
                return b;
            }
        }
        throw new IllegalArgumentException("屏幕上没有: " + label);
    }

    /** 内容区里某一类控件，按界面顺序 */
    public <T extends View> List<T> views(Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(activity().findViewById(android.R.id.content), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** 应用当前的保存目录：选过文件夹就是它，否则是屏幕上显示的应用目录 */
    public File saveFolder() {
        // 目录文字和 选择目录 按钮同在一行，排在它前面
        View dirText = ((ViewGroup) button("选择目录").getParent()).getChildAt(0);
        String shown = ((TextView) dirText).getText().toString();
        return shown.startsWith("content:") ? picked : new File(shown);
    }

    /** 保存目录里的文件：相对路径和字节数 */
    public List<String> files() throws Exception {
        List<String> out = new ArrayList<>();
        Path root = saveFolder().toPath();
        if (Files.isDirectory(root)) {
            try (Stream<Path> s = Files.walk(root)) {
                s.filter(Files::isRegularFile).sorted().forEach(p ->
                        out.add(root.relativize(p) + "  " + p.toFile().length() + " B"));
            }
        }
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
