/*
 * Example host: plays the part of the host runtime that loads the modules, under Robolectric
 * (which stands for Android). It reads a JSON calls file (-Dcalls=...), creates each module once
 * as the host does, hands it a host instance whose context is a running host Activity, calls the
 * module's @UniJSMethod method with the options and a callback, and prints every callback payload
 * and every global event, one line each. It launches the screens that a module or screen starts
 * for a result and hands their result back to the starter. It plays the user and the device too:
 * see README.md for the entries.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.MediaStoreProvider;
import standin.ObjectStoreServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * createModule tries these packages in this order, so a module name present in two packages
     * resolves to the earlier one.
     */
    private static final String[] MODULE_PACKAGES = {"db", "card", "export", "oss", "common", "camera"};
    /**
     * How long the main looper must stay idle before settle stops waiting; compared with
     * wall-clock milliseconds.
     */
    private static final long QUIET_MS = 1000;

    /**
     * One instance per module name, created on its first call and reused for later calls;
     * insertion order fixes the order in which modules receive onActivityResult in pump.
     */
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    /**
     * Stack of live screens with the host Activity at the bottom; the top one receives view
     * lookups, taps and screenshots, and a size above one means a screen started for a result is
     * still open.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** The latest value of each field of the answers, for ${last.FIELD} in later entries. */
    private final Map<String, String> last = new ConcurrentHashMap<>();
    /**
     * Set once in run before any entry runs; createModule gives this same instance to every
     * module.
     */
    private HostInstance instance;
    /**
     * Started in run and stopped in its finally block, so ${store} and cos.endpoint point at a
     * live server only while entries run.
     */
    private ObjectStoreServer store;
    /**
     * Count of toasts already printed; pump compares it with the shown count so each pump prints
     * at most one line, the latest text, however many toasts appeared.
     */
    private int toasts;
    /**
     * Modification stamp for generated images; each makeImage adds 1000 ms, so three images get
     * start+1000, start+2000 and start+3000 and sort by time in creation order.
     */
    private long fileTime = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "example/calls.json");
        // The storage state, camera and media provider are set up before the host Activity is
        // built and before any module exists, so modules see them from their first call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addBackCamera();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        store = new ObjectStoreServer(Integer.getInteger("store.port", 18080));
        // Published as a system property before any entry runs, so code that reads cos.endpoint
        // reaches the local server.
        System.setProperty("cos.endpoint", store.url());
        // setup drives the Activity through create, start and resume, so modules get a running
        // Activity as their context.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        screens.push(host);
        instance = new HostInstance(host.get());
        try {
            String text = new String(Files.readAllBytes(Paths.get(calls)), StandardCharsets.UTF_8);
            for (Object entry : JSON.parseArray(text)) {
                // Each entry is serialised back to text, substituted and reparsed just before it
                // runs, so tokens at any depth are replaced and ${last.X} sees only the answers of
                // earlier entries.
                step(JSON.parseObject(substitute(JSON.toJSONString(entry))));
            }
        } finally {
            // The server is stopped even when an entry throws and ends the run.
            store.stop();
        }
    }

    /** The device's back camera, as Robolectric's camera shadows offer it. */
    public static void addBackCamera() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        // internal (HAL) formats: BLOB for JPEG, implementation-defined for PRIVATE, YCbCr_420_888
        for (int format : new int[]{0x21, 0x22, 0x23}) {
            // Three sizes per format, listed largest first.
            streams.addOutputSize(format, new android.util.Size(1024, 768));
            streams.addOutputSize(format, new android.util.Size(640, 480));
            streams.addOutputSize(format, new android.util.Size(320, 240));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        // Registered under camera id "0", the only camera this sets up.
        shadowOf(manager).addCamera("0", characteristics);
    }

    /**
     * Plain text replacement with no escaping; a ${last.X} whose field no answer has given yet
     * stays in the text as written.
     */
    private String substitute(String text) {
        text = text.replace("${storage}", Environment.getExternalStorageDirectory().getAbsolutePath())
                .replace("${store}", store.url());
        for (Map.Entry<String, String> e : last.entrySet()) {
            text = text.replace("${last." + e.getKey() + "}", e.getValue());
        }
        return text;
    }

    private void step(JSONObject entry) throws Exception {
        // An absent, zero or negative timeout means 20000 ms.
        long timeout = entry.getLongValue("timeout") > 0 ? entry.getLongValue("timeout") : 20000;
        // Only the first key found, in this order, decides the action; an entry with none of these
        // keys does nothing and prints nothing.
        if (entry.containsKey("module")) {
            call(entry, timeout);
        } else if (entry.containsKey("grant")) {
            print("> grant " + entry.getJSONArray("grant"));
            shadowOf((Application) RuntimeEnvironment.getApplication())
                    .grantPermissions(entry.getJSONArray("grant").toArray(new String[0]));
        } else if (entry.containsKey("file")) {
            File file = storageFile(entry.getString("file"));
            Files.write(file.toPath(), entry.getString("content").getBytes(StandardCharsets.UTF_8));
            print("> file " + file);
        } else if (entry.containsKey("image")) {
            print("> image " + makeImage(entry));
        } else if (entry.containsKey("tap")) {
            print("> tap " + entry.getString("tap"));
            tap(findView(entry.getString("tap")), 0.5f, 0.5f);
            // A null callback lets settle return once the looper has been quiet for QUIET_MS, or
            // at the time-out.
            settle(null, timeout);
        } else if (entry.containsKey("tapItem")) {
            JSONArray item = entry.getJSONArray("tapItem");
            print("> tapItem " + item);
            AdapterView<?> list = (AdapterView<?>) findView(item.getString(0));
            // Child views exist only for visible rows, so the absolute position is shifted by the
            // first visible one: item 7 with row 5 first visible taps child 2.
            tap(list.getChildAt(item.getIntValue(1) - list.getFirstVisiblePosition()), 0.5f, 0.5f);
            settle(null, timeout);
        } else if (entry.containsKey("back")) {
            print("> back");
            // The key goes to the newest showing dialog if there is one, else to the top screen.
            pressBack(topRoot());
            settle(null, timeout);
        } else if (entry.containsKey("screenshot")) {
            print("> screenshot " + screenshot(entry.getString("screenshot")));
        }
    }

    private void call(JSONObject entry, long timeout) throws Exception {
        String name = entry.getString("module");
        UniModule module = modules.get(name);
        if (module == null) {
            module = createModule(name);
            modules.put(name, module);
        }
        String methodName = entry.getString("method");
        Method method = null;
        // If several annotated methods share the name, the last one found is used; it must accept
        // exactly an options object and a callback.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no @UniJSMethod " + name + "." + methodName);
        }
        JSONObject options = entry.getJSONObject("options");
        Callback callback = new Callback(name + "." + methodName);
        // Missing options are passed as an empty object rather than null.
        method.invoke(module, options == null ? new JSONObject() : options, callback);
        // The wait ends on the callback's invoke, not on keep-alive answers.
        settle(callback, timeout);
    }

    private UniModule createModule(String name) throws Exception {
        for (String pkg : MODULE_PACKAGES) {
            try {
                // The class name is the package prefix, one of the packages above and the module
                // name exactly as written in the entry.
                UniModule module = (UniModule) Class.forName("com.jalridex." + pkg + "." + name)
                        .getDeclaredConstructor().newInstance();
                // Both instance fields are set to the same host instance.
                module.mUniSDKInstance = instance;
                module.mWXSDKInstance = instance;
                return module;
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // No package held the class; the exception ends the whole run.
        throw new ClassNotFoundException(name);
    }

    /**
     * Runs the main looper (in step with the clock) until the call's final answer, or until a
     * screen waits for the user (nothing left to run for a while), or the time-out.
     */
    private void settle(Callback callback, long timeout) throws InterruptedException {
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (true) {
            boolean busy = pump();
            long now = System.currentTimeMillis();
            // After the final answer one more pump runs, so work the answer posted, such as a
            // toast, a new screen or a finish, is handled and printed before the next entry.
            if (callback != null && callback.done) {
                pump();
                return;
            }
            if (busy) {
                quietSince = now;
            }
            // With a callback, quiet alone ends the wait only while a started screen is open, that
            // is a screen waiting for the user; otherwise the call waits for its answer or the
            // time-out.
            if ((callback == null || screens.size() > 1) && now - quietSince > QUIET_MS) {
                return;
            }
            if (now - start > timeout) {
                // A time-out is only printed; the run goes on with the next entry.
                print((callback == null ? "" : callback.name + ": ") + "no answer (time-out " + timeout + " ms)");
                return;
            }
            // Sleeping in real time lets background threads progress between pumps.
            Thread.sleep(20);
        }
    }

    private boolean pump() {
        // Measured before running, so tasks queued since the last pump count as activity.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        try {
            // Advances the looper clock by 20 ms, matching the 20 ms sleep in settle, so posted
            // delays elapse at roughly real pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } catch (RuntimeException e) {
            print("uncaught on the main thread: " + e);
        }
        // At most one screen started for a result is taken per pump, and only one started by the
        // current top screen.
        ShadowActivity.IntentForResult next = shadowOf(screens.peek().get()).getNextStartedActivityForResult();
        if (next != null) {
            launch(next.intent);
            busy = true;
        }
        // Unwinds every finishing screen above the host in one pump, top first.
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = screens.pop();
            Activity activity = finished.get();
            int code = shadowOf(activity).getResultCode();
            Intent data = shadowOf(activity).getResultIntent();
            print("screen " + activity.getClass().getSimpleName() + " finished, result " + code);
            finished.pause().stop().destroy();
            // With the host on top again, every module gets the result with request code 0;
            // otherwise the screen below receives it, keyed by the finished screen's own intent.
            if (screens.size() == 1) {
                for (UniModule module : modules.values()) {
                    module.onActivityResult(0, code, data);
                }
            } else {
                shadowOf(screens.peek().get()).receiveResult(activity.getIntent(), code, data);
            }
            busy = true;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            // The intent must name its class explicitly; an intent without a component fails here
            // and is printed as screen failed.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            print("screen " + cls.getSimpleName() + " opened");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // Pushed before setup, so a screen that starts another while being created is already
            // on top when pump looks for new screens.
            screens.push(controller);
            controller.setup();
        } catch (Exception e) {
            print("screen failed: " + e);
        }
    }

    private View topRoot() {
        // Scans from the newest dialog down, skipping dismissed ones.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return screens.peek().get().getWindow().getDecorView();
    }

    private View findView(String idName) {
        Activity top = screens.peek().get();
        // The id is looked up by name in the app package's resources; an unknown name gives 0, no
        // view is found, and the entry throws.
        int id = top.getResources().getIdentifier(idName, "id", "com.jalridex");
        // A showing dialog is searched first, then the top screen's own views.
        View view = topRoot().findViewById(id);
        if (view == null) {
            view = top.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
        }
        return view;
    }

    /** The back key, pressed and released, through the window of root. */
    public static void pressBack(View root) {
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A finger's tap at the given fraction of the view: down, then up, through its window. */
    public static void tap(View view, float fx, float fy) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Coordinates are in window space: a view at (100, 200) sized 300 by 80 tapped at 0.5, 0.5
        // gets (250, 240).
        float x = location[0] + view.getWidth() * fx;
        float y = location[1] + view.getHeight() * fy;
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        // Both events go through the root view so the window's normal dispatch finds the target;
        // the up event is stamped 80 ms after the down.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    private File storageFile(String path) {
        // Absolute paths are used as given, others resolve under external storage; parent folders
        // are created as needed.
        File file = path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        return file;
    }

    /** An image file on shared storage: a solid colour, or dark text lines on white. */
    private File makeImage(JSONObject entry) throws Exception {
        File file = storageFile(entry.getString("image"));
        JSONArray lines = entry.getJSONArray("text");
        int width = entry.getIntValue("width") > 0 ? entry.getIntValue("width") : 800;
        int height = entry.getIntValue("height") > 0 ? entry.getIntValue("height") : 480;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // With text lines the background is white; otherwise it is the entry's color, or #3366CC
        // when none is given.
        canvas.drawColor(lines == null ? Color.parseColor(entry.getString("color") == null ? "#3366CC" : entry.getString("color")) : Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(56);
        for (int i = 0; lines != null && i < lines.size(); i++) {
            canvas.drawText(lines.getString(i), 40, 100 + i * 110, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A .png name gives PNG; any other name gives JPEG at quality 90.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        fileTime += 1000;
        file.setLastModified(fileTime);
        return file;
    }

    private File screenshot(String path) throws Exception {
        // The top screen's window is drawn first, then the newest showing dialog centred over it:
        // a 1080x1920 screen with an 800x600 dialog offsets it by (140, 660).
        View root = screens.peek().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        View top = topRoot();
        if (top != root) {
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // Unlike storageFile, a relative path here resolves against the working directory.
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Synchronized so lines printed from callback threads never interleave; flushing keeps output
     * in call order.
     */
    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /**
     * Falls back to toString when fastjson cannot serialise the payload.
     */
    private static String json(Object data) {
        try {
            return JSON.toJSONString(data);
        } catch (RuntimeException e) {
            return String.valueOf(data);
        }
    }

    private final class Callback implements UniJSCallback {
        final String name;
        /**
         * Volatile because invoke may run on another thread while settle polls this flag.
         */
        volatile boolean done;

        Callback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            // Values are stored before done is set, so the next entry's substitution sees them.
            remember(data);
            print(name + " -> " + json(data));
            done = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Keep-alive answers are printed only: not remembered, and they do not end the wait.
            print(name + " (keep-alive) -> " + json(data));
        }

        /**
         * Keeps only top-level string and number fields of a JSONObject answer; a later answer
         * overwrites a field of the same name, and nested values or other payload types are
         * ignored.
         */
        private void remember(Object data) {
            if (data instanceof JSONObject) {
                for (Map.Entry<String, Object> e : ((JSONObject) data).entrySet()) {
                    if (e.getValue() instanceof String || e.getValue() instanceof Number) {
                        last.put(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
            }
        }
    }

    /**
     * The host instance given to modules: its context is the host Activity, and each global event
     * a module fires becomes one printed line.
     */
    private static final class HostInstance extends AbsSDKInstance {
        HostInstance(Activity activity) {
            super(activity);
        }

        @Override
        public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
            print("event " + eventName + " -> " + json(params));
        }
    }
}
