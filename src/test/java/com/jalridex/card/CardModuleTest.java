/*
 * Tests CardModule's merging of duplicate rows in jalridex_card, seeded through TestHost.sql and
 * read back with TestHost.query. Cards of one user with the same name and mobile are merged into
 * one row: mergeAll handles every such group and skips ids in excludeMergeIdList, while mergeOne
 * handles one group. The merged rows pin the rules per column: "@@@"-joined strings, comma-joined
 * group fields with the "未分组" placeholder, JSON lists of {"v": ...} entries, and trimmed string
 * comparison.
 */
package com.jalridex.card;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalridex.TestHost;
import com.jalridex.TestHost.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardModuleTest {

    private static String card(String id, String name, String mobile, String columns, String values) {
        // Every card belongs to user u1 with cardType 0 and sync 0, and its mobile is a JSON list
        // holding one {"v": ...} entry; columns and values each start with ", " to add extra
        // columns, or are empty.
        return "insert into jalridex_card(cardId, userId, name, mobile, cardType, sync" + columns + ") values('"
                + id + "', 'u1', '" + name + "', '[{\"v\":\"" + mobile + "\"}]', 0, 0" + values + ")";
    }

    private static JSONArray rows(TestHost host, String name) throws Exception {
        // Rows are ordered by cardId so indices stay stable; for example, the merged Han Mei row
        // sorts before hm3.
        return host.query("select * from jalridex_card where name = '" + name + "' order by cardId").getJSONArray("data");
    }

    @Test
    public void mergeAllMergesEachGroupAndHonoursTheExcludeList() throws Exception {
        TestHost host = new TestHost();
        // Three groups: Li Lei with three cards in different groups, Han Mei with three cards of
        // which hm3 is excluded, and Lucy with two cards whose nameEn differs.
        host.sql(card("ll1", "Li Lei", "13800138000", ", company, groupId, groupName", ", 'Acme', '1', '未分组'"),
                card("ll2", "Li Lei", "13800138000", ", company, groupId, groupName", ", 'Globex', '5', 'Friends'"),
                card("ll3", "Li Lei", "13800138000", ", company, groupId, groupName", ", 'Initech', '6', 'Work'"),
                card("hm1", "Han Mei", "13900139000", ", company", ", 'Umbrella'"),
                card("hm2", "Han Mei", "13900139000", ", company", ", 'Hooli'"),
                card("hm3", "Han Mei", "13900139000", ", company", ", 'Stark'"),
                card("lu1", "Lucy", "13700137000", ", nameEn", ", 'Lucy'"),
                card("lu2", "Lucy", "13700137000", ", nameEn", ", 'Lucie'"));
        Answer answer = new Answer();
        host.module(CardModule.class).mergeAll(JSON.parseObject("{\"userId\":\"u1\",\"excludeMergeIdList\":[\"hm3\"]}"), answer);
        JSONObject result = answer.await();

        // There is one progress entry per group, three here. successCount 5 counts the three Li
        // Lei cards plus the two merged Han Mei cards, afterMergeCount 2 counts the rows they
        // became, and failCount 2 counts the Lucy cards that stayed apart.
        assertEquals(3, answer.progress.size());
        assertEquals(5, result.getIntValue("successCount"));
        assertEquals(2, result.getIntValue("afterMergeCount"));
        assertEquals(2, result.getIntValue("failCount"));

        JSONArray liLei = rows(host, "Li Lei");
        assertEquals(1, liLei.size());
        // Companies are joined with "@@@", newest card first; the groups keep 6 and 5, and the
        // placeholder 1/"未分组" is dropped because real groups exist.
        assertEquals("Initech@@@Globex@@@Acme", liLei.getJSONObject(0).getString("company"));
        assertEquals("6,5", liLei.getJSONObject(0).getString("groupId"));
        assertEquals("Work,Friends", liLei.getJSONObject(0).getString("groupName"));
        // The equal mobiles stay a single entry instead of being repeated.
        assertEquals("[{\"v\":\"13800138000\"}]", liLei.getJSONObject(0).getString("mobile"));

        JSONArray hanMei = rows(host, "Han Mei");
        assertEquals(2, hanMei.size());
        assertEquals("Hooli@@@Umbrella", hanMei.getJSONObject(0).getString("company"));
        assertEquals("hm3", hanMei.getJSONObject(1).getString("cardId"));
        // The excluded hm3 stays untouched as its own row with its own company.
        assertEquals("Stark", hanMei.getJSONObject(1).getString("company"));

        JSONArray lucy = rows(host, "Lucy");
        assertEquals(2, lucy.size());
        // The differing nameEn values leave both Lucy cards in place, lu1 with "Lucy" and lu2 with
        // "Lucie".
        assertEquals("Lucie", lucy.getJSONObject(1).getString("nameEn"));
    }

    @Test
    public void mergeOneKeepsOneCardAndFailsOnASingleCard() throws Exception {
        TestHost host = new TestHost();
        host.sql(card("t1", "Tom", "136", "", ""), card("t2", "Tom", "136", "", ""), card("s1", "Solo", "135", "", ""));
        CardModule module = host.module(CardModule.class);
        Answer pair = new Answer();
        // The mobile is passed as the same JSON string stored in the rows, so it selects the Tom
        // pair and keeps one of the two rows.
        module.mergeOne(JSON.parseObject("{\"userId\":\"u1\",\"name\":\"Tom\",\"mobile\":\"[{\\\"v\\\":\\\"136\\\"}]\"}"), pair);
        assertEquals(0, pair.await().getIntValue("code"));
        assertEquals(1, rows(host, "Tom").size());

        Answer single = new Answer();
        module.mergeOne(JSON.parseObject("{\"userId\":\"u1\",\"name\":\"Solo\",\"mobile\":\"[{\\\"v\\\":\\\"135\\\"}]\"}"), single);
        // A group of a single card cannot be merged and answers -1.
        assertEquals(-1, single.await().getIntValue("code"));
    }

    @Test
    public void mergeRulesForStringsListsAndJsonKeyValues() throws Exception {
        TestHost host = new TestHost();
        // The two Ann cards differ in firstName, in city only by spaces, in overlapping
        // phoneCompany lists (a2 adds an empty entry), and in email, where a2's value already
        // contains a1's.
        host.sql(card("a1", "Ann", "131", ", firstName, city, phoneCompany, email, groupId, groupName",
                        ", 'Li', ' Paris ', '[{\"v\":\"a\"},{\"v\":\"b\"}]', 'x@a.com', '1', '未分组'"),
                card("a2", "Ann", "131", ", firstName, city, phoneCompany, email, groupId, groupName",
                        ", 'Lee', 'Paris', '[{\"v\":\"b\"},{\"v\":\"c\"},{\"v\":\"\"}]', 'x@a.com@@@y@a.com', '1', '未分组'"));
        Answer answer = new Answer();
        host.module(CardModule.class).mergeOne(JSON.parseObject("{\"userId\":\"u1\",\"name\":\"Ann\",\"mobile\":\"[{\\\"v\\\":\\\"131\\\"}]\"}"), answer);
        assertEquals(0, answer.await().getIntValue("code"));

        JSONObject ann = rows(host, "Ann").getJSONObject(0);
        // ignoreConflict takes the merging value; values equal once trimmed do not conflict
        assertEquals("Lee", ann.getString("firstName"));
        // " Paris " and "Paris" match once trimmed, and the merged row keeps the trimmed form.
        assertEquals("Paris", ann.getString("city"));
        // base entries keep their order, new non-empty ones are appended
        assertEquals("[{\"v\":\"a\"},{\"v\":\"b\"},{\"v\":\"c\"}]", ann.getString("phoneCompany"));
        assertEquals("x@a.com@@@y@a.com", ann.getString("email"));
        // a lone placeholder survives
        assertEquals("1", ann.getString("groupId"));
        // Both cards carry only the placeholder, so it is kept instead of leaving the group fields
        // empty.
        assertEquals("未分组", ann.getString("groupName"));
    }
}
