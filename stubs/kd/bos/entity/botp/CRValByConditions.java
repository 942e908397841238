/* Stand-in for the platform's conditional value of a conversion rule, read from JSON: {"items": [<CRValByCondition>, ...]}, tried in order. */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {

    private List<CRValByCondition> items = new ArrayList<>();

    public List<CRValByCondition> getItems() {
        return items;
    }

    public void setItems(List<CRValByCondition> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }
}
