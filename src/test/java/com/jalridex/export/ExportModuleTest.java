/*
 * Drives ExportModule's Excel export, encrypted backup and restore against cards and groups seeded
 * into the test database. hostWithCards grants external-storage permission and seeds u1's card e1
 * in groups 5 and 6, plus a group 12 named Friends owned by u2. export and restore wrap
 * startDataExport and startDataImport, and restore always targets u2, so the tests can watch cards
 * move between users and groups be remapped by name. Other tests cover the no-data, failing-query,
 * wrong-password, corrupt and empty-entry paths.
 */
package com.jalridex.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalridex.TestHost;
import com.jalridex.TestHost.Answer;
import com.jalridex.util.ZipUtil;

import net.lingala.zip4j.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ExportModuleTest {

    private static TestHost hostWithCards() throws Exception {
        TestHost host = new TestHost();
        host.grant("android.permission.MANAGE_EXTERNAL_STORAGE");
        // Card e1 packs several values into single columns: mobile as a JSON array of objects with
        // v, company as two names joined by @@@, and groupId with groupName as parallel comma
        // lists; the Excel test checks how each is unpacked.
        host.sql("insert into jalridex_group(groupId, groupName, userId) values(5, 'Friends', 'u1')",
                "insert into jalridex_group(groupId, groupName, userId) values(6, 'Work', 'u1')",
                "insert into jalridex_group(groupId, groupName, userId) values(12, 'Friends', 'u2')",
                "insert into jalridex_card(cardId, userId, name, mobile, company, title, titleEn, email, emailWork, groupId, groupName) "
                        + "values('e1', 'u1', 'Li Lei', '[{\"v\":\"+86 13800138000\"},{\"v\":\"010-123\"}]', 'Acme@@@Globex', "
                        + "'CEO', 'Chief', 'li@acme.com', 'lei@globex.com', '5,6', 'Friends,Work')");
        return host;
    }

    private static JSONObject export(TestHost host, String userId) throws Exception {
        return export(host, userId, "select * from jalridex_card where userId = '" + userId + "'");
    }

    private static JSONObject export(TestHost host, String userId, String sql) throws Exception {
        Answer answer = new Answer();
        // Every backup is named backup and encrypted with password secret; fluentPut adds userId
        // and sql and returns the same object for chaining.
        host.module(ExportModule.class).startDataExport(JSON.parseObject("{\"zipName\":\"backup\",\"password\":\"secret\"}")
                .fluentPut("userId", userId).fluentPut("sql", sql), answer);
        return answer.await();
    }

    private static JSONObject restore(TestHost host, String zip, String password) throws Exception {
        Answer answer = new Answer();
        JSONObject options = new JSONObject();
        options.put("zipUrl", zip);
        options.put("password", password);
        // Restores always go to u2, whichever user the archive's cards came from.
        options.put("userId", "u2");
        host.module(ExportModule.class).startDataImport(options, answer);
        return answer.await();
    }

    @Test
    public void excelExportWritesTheTitlesAndOneRowPerCard() throws Exception {
        TestHost host = hostWithCards();
        Answer answer = new Answer();
        host.module(ExportModule.class).startExcelExport(JSON.parseObject(
                "{\"userId\":\"u1\",\"sql\":\"select * from jalridex_card where userId = 'u1'\",\"hidePrefix\":true}"), answer);
        JSONObject result = answer.await();
        assertEquals(0, result.getIntValue("code"));
        assertTrue(new File(result.getString("zip")).isFile());

        Sheet sheet = Workbook.getWorkbook(new File(result.getString("url"))).getSheet(0);
        // Row 0 holds 21 fixed titles and each card adds one row, so one card gives 2 rows.
        // Multi-part values are joined with commas: Acme@@@Globex becomes Acme,Globex in column 3,
        // and title with titleEn gives CEO,Chief in column 5.
        assertEquals(Arrays.asList("创建日期", "中文姓名", "英文姓名", "公司", "部门", "职称", "手机号", "工作电话", "住宅电话",
                        "其他电话", "工作传真", "邮箱", "地址", "网址", "微信", "QQ", "微博", "其他IM", "备注", "学校", "分组信息"),
                Arrays.stream(sheet.getRow(0)).map(c -> c.getContents()).toList());
        assertEquals(2, sheet.getRows());
        assertEquals("Li Lei", sheet.getCell(1, 1).getContents());
        assertEquals("Acme,Globex", sheet.getCell(3, 1).getContents());
        assertEquals("CEO,Chief", sheet.getCell(5, 1).getContents());
        assertEquals("13800138000,010-123", sheet.getCell(6, 1).getContents());
        assertEquals("li@acme.com,lei@globex.com", sheet.getCell(11, 1).getContents());
    }

    @Test
    public void backupThenRestoreMovesTheCardsToTheUserAndRemapsGroups() throws Exception {
        TestHost host = hostWithCards();
        JSONObject backup = export(host, "u1");
        assertEquals(0, backup.getIntValue("code"));
        // The archive opens only with the export password; entry data-0 holds the cards as a JSON
        // array.
        ZipFile zip = new ZipFile(backup.getString("url"), "secret".toCharArray());
        assertTrue(zip.isEncrypted());
        File out = new File(host.activity.getCacheDir(), "check");
        zip.extractFile("data-0", out.getAbsolutePath());
        assertEquals("Li Lei", JSON.parseArray(new String(Files.readAllBytes(new File(out, "data-0").toPath()),
                StandardCharsets.UTF_8)).getJSONObject(0).getString("name"));

        JSONObject restored = restore(host, backup.getString("url"), "secret");
        assertEquals(0, restored.getIntValue("code"));
        // totalSize counts the restored cards: one.
        assertEquals(1, restored.getIntValue("totalSize"));
        JSONObject card = host.query("select * from jalridex_card where cardId = 'e1'").getJSONArray("data").getJSONObject(0);
        assertEquals("u2", card.getString("userId"));
        // Friends maps onto u2's own group 12; Work is new, after the highest id
        assertEquals("12,13", card.getString("groupId"));
        assertEquals("Friends,Work", card.getString("groupName"));
        JSONArray groups = host.query("select groupId, groupName from jalridex_group where userId = 'u2' order by groupId").getJSONArray("data");
        // A count of 2 shows that no second Friends group was made for u2.
        assertEquals(2, groups.size());
        assertEquals("Work", groups.getJSONObject(1).getString("groupName"));
        assertEquals(13, groups.getJSONObject(1).getIntValue("groupId"));
    }

    @Test
    public void excelExportWithAFailingQueryAnswersMinusOneAndNothingAfter() throws Exception {
        TestHost host = hostWithCards();
        Answer answer = new Answer();
        host.module(ExportModule.class).startExcelExport(JSON.parseObject("{\"sql\":\"select * from no_such_table\",\"hidePrefix\":true}"), answer);
        assertEquals(-1, answer.await().getIntValue("code"));
        // Reading the answer again after a long idle still gives -1, so nothing later replaced the
        // failure.
        TestHost.idle(1000);
        assertEquals(-1, answer.await().getIntValue("code"));
    }

    @Test
    public void failedBackupsAndRestoresAnswerMinusOne() throws Exception {
        TestHost host = hostWithCards();
        // u9 owns no cards, so the export answers -1 with the fixed message below.
        JSONObject none = export(host, "u9");
        assertEquals(-1, none.getIntValue("code"));
        assertEquals("没有需要导出的数据", none.getString("msg"));
        JSONObject badQuery = export(host, "u1", "select * from no_such_table");
        assertEquals(-1, badQuery.getIntValue("code"));
        assertTrue(badQuery.getString("msg").contains("no such table"));

        // A fresh u1 backup restored with the wrong password fails, with the zip library's Wrong
        // Password text in msg.
        JSONObject wrong = restore(host, export(host, "u1").getString("url"), "wrong");
        assertEquals(-1, wrong.getIntValue("code"));
        assertTrue(wrong.getString("msg").contains("Wrong Password"));

        // Builds an archive by hand whose data-0 is not JSON but which uses the right password, so
        // the failure comes from parsing, not decryption.
        File bad = new File(host.activity.getCacheDir(), "data-0");
        Files.write(bad.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        File zip = new File(host.activity.getCacheDir(), "bad.zip");
        ZipUtil.zip(zip, Arrays.asList(bad), "secret");
        assertEquals(-1, restore(host, zip.getAbsolutePath(), "secret").getIntValue("code"));
    }

    @Test
    public void restoreSkipsAnEmptyDataFileAndReadsTheNext() throws Exception {
        TestHost host = new TestHost();
        File dir = new File(host.activity.getCacheDir(), "made");
        dir.mkdirs();
        File empty = new File(dir, "data-0");
        // data-0 is zero bytes; the restore still answers 0, loads the card from data-1 and lists
        // data-0's path in failList.
        Files.write(empty.toPath(), new byte[0]);
        File good = new File(dir, "data-1");
        Files.write(good.toPath(), "[{\"cardId\":\"m1\",\"name\":\"Ma Li\",\"userId\":\"u1\"}]".getBytes(StandardCharsets.UTF_8));
        File zip = new File(dir, "made.zip");
        ZipUtil.zip(zip, Arrays.asList(empty, good), "secret");

        JSONObject restored = restore(host, zip.getAbsolutePath(), "secret");
        assertEquals(0, restored.getIntValue("code"));
        assertEquals(1, restored.getIntValue("totalSize"));
        assertEquals(1, restored.getJSONArray("failList").size());
        assertTrue(restored.getJSONArray("failList").getString(0).endsWith("data-0"));
        // The card's own userId u1 is replaced by the restore target u2.
        assertEquals("u2", host.query("select userId from jalridex_card where cardId = 'm1'")
                .getJSONArray("data").getJSONObject(0).getString("userId"));
    }
}
