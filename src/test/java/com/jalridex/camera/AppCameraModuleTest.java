/*
 * Drives AppCameraModule end to end through TestHost: it opens the album and camera screens, taps
 * and drags on the photo grid, passes results back up, and checks callback answers and global
 * events. Images made with TestHost.image give the grid known content and an order based on age.
 * Camera results reach JavaScript as "cameraResult" global events; notifyJSNotReceived replays a
 * cached result, and notifyJSReceived acknowledges one so it is not replayed.
 */
package com.jalridex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalridex.R;
import com.jalridex.TestHost;
import com.jalridex.TestHost.Answer;
import com.jalridex.util.PrefUtil;
import com.jalridex.view.PermissionsTopTipDialog;

import host.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppCameraModuleTest {
    /**
     * Tests grant this permission to let the album read shared storage; without it, the album
     * answers with an error.
     */
    private static final String STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    private static GridView grid(Activity album, int count) {
        GridView grid = album.findViewById(R.id.id_gridView);
        // Waits until the adapter holds exactly count items and the grid has laid out that many
        // child views, so that getChildAt(i) is valid for every index below count.
        TestHost.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count && grid.getChildCount() == count);
        return grid;
    }

    private static void tap(View view) {
        // Taps the centre of the view, then idles 50 ms so the click handlers and any follow-up
        // posts run before the next step.
        ExampleHost.tap(view, 0.5f, 0.5f);
        TestHost.idle(50);
    }

    private static String confirmLabel(Activity album) {
        return ((TextView) album.findViewById(R.id.btn_confirm)).getText().toString();
    }

    @Test
    public void albumAnswersCopiesOfThePicksAndTheirSources() throws Exception {
        TestHost host = new TestHost();
        host.grant(STORAGE);
        String first = TestHost.image("DCIM/Camera/a.jpg", Color.BLUE);
        TestHost.image("DCIM/Camera/b.jpg", Color.RED);
        TestHost.image("Pictures/Cards/c.jpg", Color.GREEN);
        AppCameraModule module = host.module(AppCameraModule.class);
        Answer answer = new Answer();
        // first is marked as already uploaded; the grid lists newest first, so a.jpg, made first,
        // sits in cell 2 and shows the grey checked icon.
        module.openAlbum(JSON.parseObject("{\"prevSelectedUrls\":[\"" + first + "\"]}"), answer);
        Activity album = TestHost.launch(host.activity);
        GridView grid = grid(album, 3);
        assertEquals("3张", ((TextView) album.findViewById(R.id.id_total_count)).getText().toString());
        ImageView uploaded = grid.getChildAt(2).findViewById(R.id.id_item_select);
        assertEquals(album.getDrawable(R.drawable.app_checkbox_checked_gray).getConstantState(), uploaded.getDrawable().getConstantState());

        // The bottom bar opens the folder list, with "所有图片" (all pictures) in row 0 and the two
        // image folders below it; row 1 filters the grid to Cards, which holds one image.
        tap(album.findViewById(R.id.id_bottom_ly));
        ListView folders = album.findViewById(R.id.id_list_dir);
        TestHost.runUntil(() -> folders.getChildCount() == 3);
        assertEquals("所有图片", ((TextView) folders.getChildAt(0).findViewById(R.id.id_dir_item_name)).getText().toString());
        tap(folders.getChildAt(1));
        grid(album, 1);
        TestHost.runUntil(() -> folders.getVisibility() == View.GONE);
        assertEquals("Cards", ((TextView) album.findViewById(R.id.id_choose_dir)).getText().toString());
        tap(album.findViewById(R.id.id_bottom_ly));
        // Row 0 returns the grid to all three images.
        tap(folders.getChildAt(0));
        grid = grid(album, 3);
        TestHost.runUntil(() -> folders.getVisibility() == View.GONE);

        // Confirming with nothing picked only shows a toast; the callback stays unanswered.
        tap(album.findViewById(R.id.btn_confirm));
        assertEquals("请选择照片", ShadowToast.getTextOfLatestToast());
        assertFalse(answer.isDone());

        // Cells 0 and 1 are c.jpg and b.jpg, neither of them the one already uploaded; the confirm
        // label then ends with the pick count.
        tap(grid.getChildAt(0).findViewById(R.id.id_item_image));
        tap(grid.getChildAt(1).findViewById(R.id.id_item_image));
        assertTrue(confirmLabel(album).endsWith("(2)"));
        tap(album.findViewById(R.id.btn_confirm));
        TestHost.finishTo(album, module);
        JSONObject result = answer.await();
        assertEquals(0, result.getIntValue("code"));
        assertEquals(2, result.getJSONArray("urls").size());
        // Each returned url is a copy on disk with content, not the source path.
        for (Object url : result.getJSONArray("urls")) {
            assertTrue(new File((String) url).length() > 0);
        }
        // originUrls is read through a cast to String[], because the module puts a Java array in
        // the result instead of a JSONArray.
        assertEquals(2, ((String[]) result.get("originUrls")).length);
    }

    @Test
    public void albumInSingleModeAnswersOnTheFirstTapAndWithoutStorageFails() throws Exception {
        TestHost host = new TestHost();
        TestHost.image("DCIM/Camera/a.jpg", Color.BLUE);
        AppCameraModule module = host.module(AppCameraModule.class);
        Answer denied = new Answer();
        // Without the storage permission the album still opens but finishes at once, and the
        // callback answers with the message for error code -1.
        module.openAlbum(new JSONObject(), denied);
        TestHost.finishTo(TestHost.launch(host.activity), module);
        assertEquals("错误码：-1", denied.await().getString("msg"));

        host.grant(STORAGE);
        Answer one = new Answer();
        // In selectOne mode a single tap on a cell finishes the album and answers; no confirm is
        // needed.
        module.openAlbum(JSON.parseObject("{\"selectOne\":true}"), one);
        Activity album = TestHost.launch(host.activity);
        tap(grid(album, 1).getChildAt(0).findViewById(R.id.id_item_image));
        TestHost.finishTo(album, module);
        assertEquals(1, one.await().getJSONArray("urls").size());
    }

    @Test
    public void dragAcrossTheFirstRowSelectsItsCells() throws Exception {
        TestHost host = new TestHost();
        host.grant(STORAGE);
        for (int i = 0; i < 6; i++) {
            // Six images with different colours fill more than the first row, so cells 0 to 3 lie
            // side by side in that row.
            TestHost.image("DCIM/Camera/" + i + ".jpg", Color.rgb(40 * i, 80, 160));
        }
        host.module(AppCameraModule.class).openAlbum(new JSONObject(), new Answer());
        Activity album = TestHost.launch(host.activity);
        GridView grid = grid(album, 6);
        View first = grid.getChildAt(0);
        View fourth = grid.getChildAt(3);
        int[] a = new int[2];
        int[] b = new int[2];
        first.getLocationInWindow(a);
        fourth.getLocationInWindow(b);
        // The drag runs along the vertical middle of the first row, from the centre of cell 0 to
        // the centre of cell 3.
        float y = a[1] + first.getHeight() / 2f;
        float x0 = a[0] + first.getWidth() / 2f;
        float x1 = b[0] + fourth.getWidth() / 2f;
        View root = grid.getRootView();
        long t = android.os.SystemClock.uptimeMillis();
        // The events go to the root view, as real touches would, so the grid's own touch handling
        // decides what the drag selects.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y, 0));
        // Ten moves 16 ms apart: x goes linearly from x0 to x1, reaching halfway at step 5, while
        // y drifts 3 px a step to 30 px; the finger lifts 200 ms after the down at the same
        // offset.
        for (int step = 1; step <= 10; step++) {
            // a finger drifts a little while it moves across
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + step * 16, android.view.MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * step / 10, y + step * 3, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x1, y + 30, 0));
        TestHost.idle(50);

        // The drag alone selects cells 0 to 3, with no taps, and the confirm label follows with
        // (4).
        assertEquals(4, AlbumImportListAdapter.mSelectedImage.size());
        assertTrue(confirmLabel(album).endsWith("(4)"));
    }

    @Test
    public void cameraAnswersThroughTheGlobalEventAndKeepsTheResultForReplay() throws Exception {
        // A back camera is added to the simulated device before the camera screen is built.
        ExampleHost.addBackCamera();
        TestHost host = new TestHost();
        TestHost.image("DCIM/Camera/a.jpg", Color.BLUE);
        TestHost.image("DCIM/Camera/b.jpg", Color.RED);
        AppCameraModule module = host.module(AppCameraModule.class);
        // Without the camera permission, the camera screen shows the permission tip dialog and
        // finishes itself.
        module.openCamera(JSON.parseObject("{\"invokeId\":\"i0\"}"), new Answer());
        Activity refused = TestHost.launch(host.activity);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionsTopTipDialog);
        assertTrue(refused.isFinishing());

        host.grant("android.permission.CAMERA", STORAGE);
        module.openCamera(JSON.parseObject("{\"invokeId\":\"i1\"}"), new Answer());
        Activity camera = TestHost.launch(host.activity);
        // 200 ms lets the camera screen start up before back is pressed.
        TestHost.idle(200);
        ExampleHost.pressBack(camera.getWindow().getDecorView());
        TestHost.finishTo(camera, module);
        // Backing out with no shots still fires the event; "urls" is a JSON string "[]", not an
        // array.
        assertTrue(host.events.contains("cameraResult {\"invokeId\":\"i1\",\"urls\":\"[]\"}"));

        module.openCamera(JSON.parseObject("{\"invokeId\":\"i2\"}"), new Answer());
        camera = TestHost.launch(host.activity);
        // The album button on the camera screen starts the album for a result from the camera
        // screen itself, so launch takes the camera as the starter.
        tap(camera.findViewById(R.id.tv_album));
        Activity album = TestHost.launch(camera);
        GridView grid = grid(album, 2);
        tap(grid.getChildAt(0).findViewById(R.id.id_item_image));
        tap(grid.getChildAt(1).findViewById(R.id.id_item_image));
        tap(album.findViewById(R.id.btn_confirm));
        // The album's result goes to the camera screen first, and only then does the camera's
        // result reach the module.
        TestHost.finishTo(album, camera);
        TestHost.finishTo(camera, module);
        String event = host.events.get(host.events.size() - 1);
        assertTrue(event.startsWith("cameraResult "));
        // "urls" holds a JSON string that is parsed again into an array of pairs, one per picked
        // image, each with a front path.
        JSONArray pairs = JSON.parseArray(JSON.parseObject(event.substring("cameraResult ".length())).getString("urls"));
        assertEquals(2, pairs.size());
        assertNotNull(pairs.getJSONObject(0).getString("front"));

        Answer replay = new Answer();
        // The cached result for i2 is replayed as a final answer marked isLast; asking again gets
        // no answer at all.
        module.notifyJSNotReceived(JSON.parseObject("{\"invokeId\":\"i2\"}"), replay);
        assertTrue(replay.await().getBooleanValue("isLast"));
        assertEquals(pairs, replay.await().getJSONArray("json"));
        Answer again = new Answer();
        module.notifyJSNotReceived(JSON.parseObject("{\"invokeId\":\"i2\"}"), again);
        assertFalse(again.isDone());
        Answer received = new Answer();
        // notifyJSReceived answers the plain string "ok", hence awaitAny; afterwards nothing is
        // replayed for i1.
        module.notifyJSReceived(JSON.parseObject("{\"invokeId\":\"i1\"}"), received);
        assertEquals("ok", received.awaitAny());
        Answer dropped = new Answer();
        module.notifyJSNotReceived(JSON.parseObject("{\"invokeId\":\"i1\"}"), dropped);
        assertFalse(dropped.isDone());
    }

    @Test
    public void autoCutCameraLoadsOpenCvAndTakesOneFromTheAlbum() throws Exception {
        ExampleHost.addBackCamera();
        TestHost host = new TestHost();
        host.grant("android.permission.CAMERA", STORAGE);
        String picked = TestHost.image("DCIM/Camera/a.jpg", Color.BLUE);
        AppCameraModule module = host.module(AppCameraModule.class);
        // autoCut opens the V2 camera screen, and takeOne lets a single album pick end the
        // capture.
        module.openCamera(JSON.parseObject("{\"invokeId\":\"i3\",\"autoCut\":true,\"takeOne\":true}"), new Answer());
        Activity camera = TestHost.launch(host.activity);
        assertTrue(camera instanceof AppCameraActivityV2);
        // isInitOpenCV is private, so it is read through reflection to show that OpenCV was loaded
        // when the screen started.
        java.lang.reflect.Field loaded = AppCameraActivityV2.class.getDeclaredField("isInitOpenCV");
        loaded.setAccessible(true);
        assertTrue((Boolean) loaded.get(camera));

        tap(camera.findViewById(R.id.tv_album));
        Activity album = TestHost.launch(camera);
        tap(grid(album, 1).getChildAt(0).findViewById(R.id.id_item_image));
        TestHost.finishTo(album, camera);
        TestHost.finishTo(camera, module);
        String event = host.events.get(host.events.size() - 1);
        JSONObject pair = JSON.parseArray(JSON.parseObject(event.substring("cameraResult ".length())).getString("urls")).getJSONObject(0);
        // With takeOne, the single pick fills both front and back, and the path differs from the
        // source image, so a new file was written.
        assertEquals(pair.getString("front"), pair.getString("back"));
        assertFalse(picked.equals(pair.getString("front")));
    }

    @Test
    public void notReceivedReplaysInChunksOfTwenty() throws Exception {
        TestHost host = new TestHost();
        JSONArray cached = new JSONArray();
        for (int i = 0; i < 45; i++) {
            cached.add(JSON.parseObject("{\"front\":\"f" + i + "\"}"));
        }
        // 45 cached pairs are stored under "CACHE_" plus the invokeId, where notifyJSNotReceived
        // looks them up for i9.
        PrefUtil.saveString(host.activity, "CACHE_i9", cached.toJSONString());
        Answer answer = new Answer();
        host.module(AppCameraModule.class).notifyJSNotReceived(JSON.parseObject("{\"invokeId\":\"i9\"}"), answer);
        // 45 splits as 20 + 20 + 5: two full chunks arrive as progress with isLast false, and the
        // remaining 5 arrive as the final answer.
        assertEquals(2, answer.progress.size());
        assertEquals(20, ((JSONObject) answer.progress.get(1)).getJSONArray("json").size());
        assertFalse(((JSONObject) answer.progress.get(0)).getBooleanValue("isLast"));
        assertEquals(5, answer.await().getJSONArray("json").size());
        // The chunks keep the cached order, so the last entry of the final chunk is f44.
        assertEquals("f44", answer.await().getJSONArray("json").getJSONObject(4).getString("front"));
    }
}
