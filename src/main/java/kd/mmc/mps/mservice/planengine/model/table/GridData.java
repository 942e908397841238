/*
 * Builds one row store for a table and hands it out through the Grid interface, choosing the
 * implementation from a storage-type string. The constructors gather the buffer count, compress
 * ratio and trace flag, either as fixed values or from the environment configuration, and all of
 * them funnel into init. Callers then reach rows only through getDatas.
 */
package kd.mmc.mps.mservice.planengine.model.table;

import java.io.Serializable;
import java.util.List;

import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 * Holds the row storage of a table; the storage implementation is chosen by the storage type.
 */
public class GridData implements Serializable {

    private static final long serialVersionUID = 1L;

    /*
     * The current storage.
     */
    private Grid grid;

    /**
     * Uses fixed settings: 6000 rows per buffer, a compress ratio of 50 and tracing off.
     */
    public GridData(String gridDataType) {
        init(gridDataType, 6000, 50, false);
    }

    /**
     * Takes the storage type, buffer count, compress ratio and trace flag from the environment.
     * The ratio goes through MPSUtil.convert, and the other values are cast directly.
     */
    public GridData(IMPSEnvProvider ctx) {
        String gridDataType = (String) ctx.getCfgValue(EnvCfgItem.MRP_DATA_STORAGE_TYPE);
        Integer cnt = (Integer) ctx.getCfgValue(EnvCfgItem.MEM_DATA_STORE_CNT);
        int compressRatio = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.DATATABLE_COMPRESS_RATIO), 0);
        init(gridDataType, cnt, compressRatio, (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_COMPRESS_STORAGE_TRACE));
    }

    public GridData(String gridDataType, IMPSEnvProvider ctx) {
        Integer cnt = (Integer) ctx.getCfgValue(EnvCfgItem.MEM_DATA_STORE_CNT);
        int compressRatio = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.DATATABLE_COMPRESS_RATIO), 0);
        init(gridDataType, cnt, compressRatio, (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_COMPRESS_STORAGE_TRACE));
    }

    private void init(String gridDataType, Integer cnt, int compressRatio,
        boolean isTraceEnabled) {
        if ("MEM-ONLY".equals(gridDataType)) {
            grid = new MemoryGrid(cnt);
        } else if ("MEM-ROW-COMPRESS".equals(gridDataType)) {
            grid = new ZipMemGrid(cnt, isTraceEnabled);
        } else if ("MEM-COMPRESS".equals(gridDataType)) {
            grid = new DiffZipMemoryGrid(cnt, compressRatio);
        } else {
            // Any other string, including null, ends here, so a table cannot be built without a
            // known storage type.
            throw new IllegalArgumentException("unknown storage type.");
        }
    }

    /**
     * Return current datas
     * 
     * @return rows
     */
    public Grid getDatas() {
        return grid;
    }

    public interface Grid extends Iterable<Object[]> {

        int size();

        void add(Object[] row);

        Object[] get(int rowIdx);

        default Object get(int row, int col) {
            return get(row)[col];
        };

        void addAll(List<Object[]> rows);

        void clear();

        boolean isEmpty();

        void update(int rowIdx, Object[] row);

        /**
         * Changes one slot and then hands the whole array back to update, so an implementation
         * only has to support whole-row replacement. MemoryGrid overrides this and writes into the
         * array in place.
         */
        default void updateValue(int rowIdx, int colIdx, Object colValue) {
            Object[] rowData = get(rowIdx);
            rowData[colIdx] = colValue;
            update(rowIdx, rowData);
        }
    }
}
