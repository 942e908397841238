/*
 * Stand-in for the planning framework's data fetch query: the source entity (mt), the select
 * string that names each column after its destination field (oql), the filters, and the
 * destination fields in mapping order.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class FetchDataQueryModule {

    private final String mt;
    private String oql;
    private QFilter[] qFilters;
    private final List<String> destFields;

    public FetchDataQueryModule(String mt, String oql, QFilter[] qFilters, List<String> destFields) {
        this.mt = mt;
        this.oql = oql;
        this.qFilters = qFilters;
        this.destFields = destFields;
    }

    public String getMt() {
        return mt;
    }

    public String getOql() {
        return oql;
    }

    public void setOql(String oql) {
        this.oql = oql;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    /** The destination fields of the data source's field transfer, in mapping order. */
    public List<String> getDestFields() {
        return destFields;
    }
}
