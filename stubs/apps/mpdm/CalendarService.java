/* Stand-in for the master-data application's calendar service (bd/mpdm/ICalendarService):
 * getCalendarData answers with the organisation's stored work calendar (mpdm_calendar). */
package apps.mpdm;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalendarService {

    private static final String[] REST_FLAGS = {"issatrest", "issunrest", "ismonrest", "istuerest", "iswedrest",
        "isthurest", "isfrirest"};

    /**
     * The organisation's calendar: the default one (isfault) first, else any enabled one. The
     * type arguments and the date range are not narrowed here: every stored day is returned.
     */
    public JSONObject getCalendarData(Long orgId, String calendarType, String dateType, Date from, Date to,
        Object other) {
        JSONObject ret = new JSONObject();
        QFilter byOrg = new QFilter("createorg", "=", orgId);
        DynamicObject head = QueryServiceHelper.queryOne("mpdm_calendar", "id",
            new QFilter[] {byOrg, new QFilter("isfault", "=", Boolean.TRUE)});
        if (head == null) {
            head = QueryServiceHelper.queryOne("mpdm_calendar", "id", new QFilter[] {byOrg});
        }
        if (head == null) {
            ret.put("issuccessful", Boolean.FALSE);
            ret.put("msg", "no work calendar for organisation " + orgId);
            return ret;
        }
        DynamicObject cal = BusinessDataServiceHelper.loadSingle(head.getLong("id"), "mpdm_calendar");
        JSONObject days = new JSONObject(true);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject e : cal.getDynamicObjectCollection("dateentry")) {
            days.put(sdf.format(e.getDate("workdate")), e.getInt("datetype"));
        }
        JSONObject data = new JSONObject();
        data.put("workdateentry", days);
        for (String flag : REST_FLAGS) {
            data.put(flag, cal.getBoolean(flag));
        }
        JSONArray arr = new JSONArray();
        arr.add(data);
        ret.put("issuccessful", Boolean.TRUE);
        ret.put("data", arr);
        return ret;
    }
}
