/*
 * Plays the app host in Robolectric tests and resets state shared between tests before each one.
 * The constructor empties shared storage, clears the static album selection, registers a
 * media-store provider and drops the database helper singleton. It then builds an Activity and an
 * SDK instance that records each global event as a line of text. module() wires that instance into
 * any module, and the static helpers run the main looper, create images with rising timestamps and
 * carry results between screens. Answer captures what a module sends back through its callback,
 * both progress and the final result.
 */
package com.jalridex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalridex.camera.AlbumImportListAdapter;
import com.jalridex.db.DBHelper;
import com.jalridex.db.DBModule;
import com.jalridex.util.CommonUtil;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.MediaStoreProvider;

/**
 * Plays the host for the tests: a running host Activity, the SDK instance the modules get, the
 * callbacks and the main looper.
 */
public class TestHost {
    public final Activity activity;
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final AbsSDKInstance instance;

    public TestHost() throws Exception {
        // Storage must read as mounted before it is wiped here and before any module checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CommonUtil.deleteDir(Environment.getExternalStorageDirectory(), false);
        // the album's selection is static; a screen a test leaves open does not clear it
        AlbumImportListAdapter.mSelectedImage.clear();
        // Registers MediaStoreProvider under the MediaStore authority, so media queries made by
        // the code under test resolve to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Setting DBHelper's private static INSTANCE to null through reflection drops any helper a
        // previous test left behind.
        Field helper = DBHelper.class.getDeclaredField("INSTANCE");
        helper.setAccessible(true);
        helper.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new AbsSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                // Each event is stored as its name, a space and the params as JSON; tests match
                // this exact string, e.g. "cameraResult {...}", or strip the name prefix and parse
                // the rest.
                events.add(eventName + " " + JSON.toJSONString(params));
            }
        };
    }

    public <T extends UniModule> T module(Class<T> cls) throws Exception {
        // The module is built through its no-argument constructor, and both instance fields point
        // at the same recording SDK instance.
        T module = cls.getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = instance;
        module.mWXSDKInstance = instance;
        return module;
    }

    public void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    public void sql(String... statements) throws Exception {
        JSONObject options = new JSONObject();
        // The statements go in as an array under "sqlList"; await below blocks until execAll
        // invokes the callback, but the answer itself is not checked.
        options.put("sqlList", statements);
        Answer answer = new Answer();
        module(DBModule.class).execAll(options, answer);
        answer.await();
    }

    public JSONObject query(String sql) throws Exception {
        Answer answer = new Answer();
        module(DBModule.class).query(JSON.parseObject("{}").fluentPut("sql", sql), answer);
        // await casts the final result to JSONObject, so the query must answer with an object;
        // callers read its "data" array.
        return answer.await();
    }

    /** A solid JPEG on shared storage, each newer than the last. */
    public static String image(String path, int color) throws Exception {
        // The path is relative to shared storage, and missing folders are created so that paths
        // such as "DCIM/Camera/a.jpg" work on a freshly wiped storage.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Each call sets the last-modified time one more second past now, so later images sort as
        // newer: the first call gives now + 0 s, the second now + 1 s.
        file.setLastModified(System.currentTimeMillis() + 1000L * imageCount++);
        return file.getAbsolutePath();
    }

    /**
     * The counter is static and only grows across all tests in the run; only the increasing order
     * matters, not the actual values.
     */
    private static int imageCount;

    /** Runs the main looper, in step with the clock, until the condition holds (20 s at most). */
    public static void runUntil(BooleanSupplier condition) {
        // The deadline is 20 s of wall-clock time; once it passes with the condition still false,
        // the assertion fails the test with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the looper clock 20 ms and also sleeps 20 ms, so both posted
            // tasks and real background threads get time before the next check.
            idle(20);
        }
    }

    public static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that become due; the real
        // sleep that follows lets threads outside the looper make progress too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            // An interruption is rethrown unchecked, so the helpers can be called from lambdas
            // that declare no exceptions.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the screen that starter started for a result. */
    public static Activity launch(Activity starter) {
        // Takes the next intent the starter launched for a result, loads the class named by its
        // component, and builds that Activity through its full lifecycle with the same intent.
        ShadowActivity.IntentForResult next = shadowOf(starter).getNextStartedActivityForResult();
        try {
            // The cast is unchecked because the class comes from a name; a component naming a
            // class that is not an Activity only fails later, when Robolectric builds it.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next.intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the screen to finish and hands its result to the module, as the host does. */
    public static void finishTo(Activity screen, UniModule module) {
        // The module always gets request code 0, whatever code the screen was started with.
        runUntil(screen::isFinishing);
        module.onActivityResult(0, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Waits for the screen to finish and hands its result to the screen that started it. */
    public static void finishTo(Activity screen, Activity starter) {
        runUntil(screen::isFinishing);
        Intent data = shadowOf(screen).getResultIntent();
        // The result is delivered to the starter matched by the finished screen's own intent, the
        // same intent that launch() built it with.
        shadowOf(starter).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), data);
    }

    /**
     * Collects a module's answers: invoke stores the final result and marks it done, and
     * invokeAndKeepAlive appends intermediate values to progress. The fields are volatile because
     * callbacks may arrive on other threads while runUntil polls from the test thread.
     */
    public static class Answer implements UniJSCallback {
        public final List<Object> progress = Collections.synchronizedList(new ArrayList<>());
        private volatile Object result;
        private volatile boolean done;

        @Override
        public void invoke(Object data) {
            // result is written before the volatile done flag, so a reader that sees done as true
            // also sees the result.
            result = data;
            done = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            progress.add(data);
        }

        public boolean isDone() {
            return done;
        }

        /**
         * Returns the raw result for answers that are not objects, such as the string "ok"; await
         * casts and would throw ClassCastException on such a value.
         */
        public Object awaitAny() {
            runUntil(() -> done);
            return result;
        }

        public JSONObject await() {
            return (JSONObject) awaitAny();
        }
    }
}
