/* Stand-in for the platform's early-warning object: what a warning watches, here its data source entity. */
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnElement {

    private final String dataSourceId;

    /** dataSourceId: the number of the entity whose rows the warning reads. */
    public EarlyWarnElement(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }
}
