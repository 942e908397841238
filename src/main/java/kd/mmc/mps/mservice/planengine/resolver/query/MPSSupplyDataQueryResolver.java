/*
 * Counts the rows of a supply query and, in finish, writes that count to the MPS cache under a key
 * built from the event message id and model id; no other row data is kept.
 */
package kd.mmc.mps.mservice.planengine.resolver.query;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Set;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;

public class MPSSupplyDataQueryResolver extends AbstractMPSResDataQueryResolver {
    public MPSSupplyDataQueryResolver() {
        prefix = "supply-";
    }

    /**
     * Created on the first call and then reused, so every caller gets the same set, and only the
     * material column is declared as a key column.
     */
    private Set<String> cols;

    @Override
    protected Set<String> getMetaKeyCols(IMPSEnvProvider ctx) {
        if (cols == null) {
            cols = new HashSet<>();
            cols.add("entryentity.material");
            return cols;
        } else {
            return cols;
        }
    }

    @Override
    protected String getMetricsScene() {
        return "supply_data_query";
    }

    /**
     * Incremented once for every visited row; finish serialises it as JSON.
     */
    int rowCount = 0;

    @Override
    protected void visitRow(Object[] row) {
        rowCount++;
    }

    @Override
    protected void finish() {
        MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getRowCountKey(event.getMessageId(), modelId), JSON.toJSONString(rowCount));
    }
}
