/*
 * Stand-in for the planning framework's data fetch query: the source entity (mt), the select
 * string that names each column after its destination field (oql), the filters, the
 * destination fields in mapping order, and the constant text of those that take one.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FetchDataQueryModule {

    private final String mt;
    private String oql;
    private QFilter[] qFilters;
    private final List<String> destFields;
    private final Map<String, String> constants;

    public FetchDataQueryModule(String mt, String oql, QFilter[] qFilters, List<String> destFields,
            Map<String, String> constants) {
        this.mt = mt;
        this.oql = oql;
        this.qFilters = qFilters;
        this.destFields = destFields;
        this.constants = constants;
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

    /** The destination fields that take a constant, with their text. */
    public Map<String, String> getConstants() {
        return constants;
    }
}
