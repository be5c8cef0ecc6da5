/*
 * Checks DBModule against a real SQLite database under Robolectric: exec and execAll for
 * statements, update for column values, TestHost.query for reading rows as JSON with code, data
 * and totalSize, and the upgrade of a version 1.6.0 database. Failures are expected to answer code
 * -1 with the SQLite message.
 */
package com.jalridex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalridex.TestHost;
import com.jalridex.TestHost.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DBModuleTest {

    @Test
    public void execInsertsAndQueryAnswersRowsWithTotalSize() throws Exception {
        TestHost host = new TestHost();
        DBModule db = host.module(DBModule.class);
        Answer exec = new Answer();
        db.exec(JSON.parseObject("{\"sql\":\"insert into jalridex_card(cardId, userId, name) values('c1', 'u1', 'Li Lei')\"}"), exec);
        assertEquals(0, exec.await().getIntValue("code"));

        JSONObject rows = host.query("select cardId, name, groupName from jalridex_card");
        assertEquals(1, rows.getIntValue("totalSize"));
        JSONObject card = rows.getJSONArray("data").getJSONObject(0);
        assertEquals("c1", card.getString("cardId"));
        assertEquals("Li Lei", card.getString("name"));
        // groupName was not part of the insert, yet it reads back as this value, so something
        // other than the insert supplies it.
        assertEquals("未分组", card.getString("groupName"));
    }

    @Test
    public void execAllRollsTheBatchBackAndAnswersMinusOneWhenAStatementFails() throws Exception {
        TestHost host = new TestHost();
        Answer answer = new Answer();
        // The second of three statements names a missing table; a totalSize of 0 afterwards shows
        // that the first insert, which ran before the failure, is undone as well.
        host.module(DBModule.class).execAll(JSON.parseObject("{\"sqlList\":["
                + "\"insert into jalridex_card(cardId, userId) values('a', 'u1')\","
                + "\"insert into no_such_table values(1)\","
                + "\"insert into jalridex_card(cardId, userId) values('b', 'u1')\"]}"), answer);
        assertEquals(-1, answer.await().getIntValue("code"));
        assertEquals(0, host.query("select * from jalridex_card").getIntValue("totalSize"));
    }

    @Test
    public void updateWritesLongAndDecimalValuesAndOnlyTheColumnsSet() throws Exception {
        TestHost host = new TestHost();
        host.sql("insert into jalridex_card(cardId, userId, name, company) values('c1', 'u1', 'Li Lei', 'Acme')");
        Answer answer = new Answer();
        host.module(DBModule.class).update(JSON.parseObject(
                "{\"tableName\":\"jalridex_card\",\"set\":{\"star\":1,\"updateTime\":1734500000000,\"rotateType\":3.141592653589793},\"where\":\"cardId = 'c1'\"}"), answer);
        assertEquals(1, answer.await().getIntValue("rows"));

        JSONObject card = host.query("select star, updateTime, rotateType, name, company from jalridex_card").getJSONArray("data").getJSONObject(0);
        assertEquals(1, card.getIntValue("star"));
        assertEquals(1734500000000L, card.getLongValue("updateTime"));
        assertEquals(3.141592653589793, card.getDoubleValue("rotateType"), 0);
        // name and company were not in set, so they must keep their inserted values.
        assertEquals("Li Lei", card.getString("name"));
        assertEquals("Acme", card.getString("company"));
    }

    @Test
    public void aDatabaseOfVersion160GetsThe180Columns() throws Exception {
        // Writes the old schema into the file the helper opens before any TestHost exists, so the
        // helper finds version 1.6.0 and upgrades it instead of creating a new one.
        File file = RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table jalridex_card(_id INTEGER PRIMARY KEY, cardId char(64) unique, userId char(64))");
        old.execSQL("create table jalridex_image(imageId char(64) not null, primary key (imageId))");
        old.setVersion(DBHelper.DB_VERSION_1_6_0);
        old.close();

        TestHost host = new TestHost();
        // Each query answers code 0 only if its columns exist, so these prove the upgrade added
        // the four card columns and imageType.
        assertEquals(0, host.query("select picUrl, backPicUrl, star, starTimeStamp from jalridex_card").getIntValue("code"));
        assertEquals(0, host.query("select imageType from jalridex_image").getIntValue("code"));
    }

    @Test
    public void badSqlAnswersMinusOneWithTheMessage() throws Exception {
        TestHost host = new TestHost();
        JSONObject answer = host.query("select * from no_such_table");
        assertEquals(-1, answer.getIntValue("code"));
        assertTrue(answer.getString("msg").contains("no such table"));
        // A failed query still reports totalSize, as 0.
        assertEquals(0, answer.getIntValue("totalSize"));
    }
}
