/* Stand-in for the platform's business-application helper: application ids from the stored bos_devportal_bizapp records. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    /** The id of the application with that number, or null when there is none. */
    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
            new QFilter[] {new QFilter("number", "=", appNumber)});
        return app == null ? null : app.getString("id");
    }
}
