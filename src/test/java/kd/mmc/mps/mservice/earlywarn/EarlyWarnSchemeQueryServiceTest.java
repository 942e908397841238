package kd.mmc.mps.mservice.earlywarn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.DataLoader;

/**
 * The today-focus cards and their click-through, on earlywarn-apps.json: five pool orders, app
 * ewt_app with three schedules in two groups, ewt_empty with none, ewt_rules for the naming rules,
 * ewt_mixed with one group on the order pool and the batch order pool.
 */
class EarlyWarnSchemeQueryServiceTest {

    private final EarlyWarnSchemeQueryService service = new EarlyWarnSchemeQueryService();

    @BeforeAll
    static void load() throws Exception {
        DataLoader.load("src/test/resources/earlywarn/earlywarn-apps.json");
    }

    private static String json(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue).replace('"', '\'');
    }

    @Test
    void focusCardsCountTheOrdersEachScheduleMatches() {
        assertEquals("{'headerTitle':'今日关注','headerColor':'#ff7d00','cards':["
            + "{'key':'overdue','title':'逾期订单','icon':'overdue','iconColor':'#f53f3f','type':'donut',"
            + "'donutValue':3,'donutTotal':9,'donutColor':'#f53f3f','legends':["
            + "{'label':'生产订单','value':1,'dotColor':'#f53f3f'},{'label':'采购订单','value':2,'dotColor':'#ff8f8f'}]},"
            + "{'key':'timeout','title':'订单超时','icon':'timeout','iconColor':'#3370ff','type':'timeout',"
            + "'timeoutGroups':[{'title':'超期3天内','rows':[{'label':'PO批量订单','value':1}]}]}]}",
            json(service.queryTodayFocusData("ewt_app")));

        // an app without schedules, and an unknown app number, give the header and no cards
        String empty = "{'headerTitle':'今日关注','headerColor':'#ff7d00','cards':[]}";
        assertEquals(empty, json(service.queryTodayFocusData("ewt_empty")));
        assertEquals(empty, json(service.queryTodayFocusData("ewt_none")));
    }

    @Test
    void clickedCardGivesTheIdsOfTheOrdersBehindIt() {
        Map<String, Object> all = service.queryMatchedDocIdsByScheme("ewt_app", "逾期订单", null, null);
        assertEquals(Arrays.asList(874001L, 874003L, 874004L), all.get("ids"));
        assertEquals("mps_orderpoolmodel", all.get("dataSourceId"));

        assertEquals(Arrays.asList(874003L, 874004L),
            service.queryMatchedDocIdsByScheme("ewt_app", "逾期订单", null, "采购订单").get("ids"));
        assertEquals(Collections.singletonList(874003L),
            service.queryMatchedDocIdsByScheme("ewt_app", "订单超时", "超期3天内", "PO批量订单").get("ids"));
        // the row 其他 / 其他 of ewt_rules' timeout card, from the schedule "订单超时-其他"
        assertEquals(Collections.singletonList(874004L),
            service.queryMatchedDocIdsByScheme("ewt_rules", "订单超时", "其他", "其他").get("ids"));
        // no schedule of that composed name
        assertEquals(Collections.emptyList(),
            service.queryMatchedDocIdsByScheme("ewt_app", "订单超时", "超期3天内", "MO单到工序").get("ids"));

        assertEquals("{'ids':[],'dataSourceId':null}",
            json(service.queryMatchedDocIdsByScheme("ewt_empty", "逾期订单", null, null)));
        // a group on two entities gives the ids of the entity it reports, the first scheme's
        assertEquals("{'ids':[874001],'dataSourceId':'mps_orderpoolmodel'}",
            json(service.queryMatchedDocIdsByScheme("ewt_mixed", "逾期订单", null, null)));
    }

    @Test
    void namesGroupTheCardsAndGiveTheirKeysAndLayouts() {
        // grouped by the text before the first dash, trimmed; "NoDash" and "-Lead" have no group;
        // 异常挂起 is dropped (one schedule reads bd_material, the other has no warning object);
        // known groups first in their preset order, then the others with a camel-case key;
        // one name with two dashes makes its group a timeout card, where "订单超时-其他" is a group
        // of its own; a schedule without a condition counts every order
        assertEquals("["
            + "{'key':'timeout','title':'订单超时','icon':'timeout','iconColor':'#3370ff','type':'timeout',"
            + "'timeoutGroups':[{'title':'其他','rows':[{'label':'其他','value':1}]},"
            + "{'title':'超期3天内','rows':[{'label':'MO单到工序','value':1}]}]},"
            + "{'key':'change','title':'变更待处理','icon':'change','iconColor':'#ff7d00','type':'donut',"
            + "'donutValue':5,'donutTotal':15,'donutColor':'#faad14','legends':[{'label':'全部','value':5,'dotColor':'#faad14'}]},"
            + "{'key':'myLateOrder','title':'my_late order','icon':'myLateOrder','iconColor':'#3370ff','type':'donut',"
            + "'donutValue':2,'donutTotal':6,'donutColor':'#3370ff','legends':[{'label':'MO','value':2,'dotColor':'#3370ff'}]}]",
            json(service.queryTodayFocusData("ewt_rules").get("cards")));
    }
}
