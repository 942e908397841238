/*
 * Builds an in-memory resource table for the plan engine: rows are stored as Object[] in a
 * GridData, and each indexed column has a ColumnDatas that maps cell values to row positions. The
 * batch fill maps source columns onto the table layout through fieldsMap and colIdx. Each row then
 * passes subclass hooks for default values, non-null checks, validity and the optional data source
 * resolver, and may be split before every piece is indexed and appended. updateValue and
 * applyColValues change stored cells after loading. Row filters are kept in
 * MultiThreadCacheManager under filterKeyName and are applied to cloned columns handed out by
 * getCol.
 */
package kd.mmc.mps.mservice.planengine.model.table.res;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSDataSourceResolver;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.integrate.entity.CacheDatas;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.manager.MultiThreadCacheManager;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.model.table.GridData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 * 引擎资源表抽象（为不同资源只能继承这个表）
 */
public abstract class AbstractResModelDataTable implements Serializable, IResModelDataTable {

  private static final Log logger = LogFactory.getLog(AbstractResModelDataTable.class);

  private static final long serialVersionUID = 1L;

  // 原始数据集合
  protected GridData srcDatas;
  // 索引存放
  protected Map<String, ColumnDatas> index;
  // 列名与列序号的映射
  protected Map<String, Integer> colIdx = new HashMap<>();

  /** 单据体字段与实体字段名列表*/
  private Map<String, List<String>> fieldsMap = new HashMap<>();

  /**
   * Maps a column label to the class isNull uses to decide emptiness: Long columns are empty when
   * the value is zero or below, String columns when blank, and any other class only when the value
   * is null.
   */
  private Map<String, Class<?>> notNullableColMap = new HashMap<>();

  private Set<String> srcDataKeys = new HashSet<>();

  /**
   * Java serialization skips transient fields, so this is null after deserialization until it is
   * assigned again.
   */
  protected transient IMPSEnvProvider runParam;

  /**
   * Key under which setFilter stores the row filter and getCol reads it back; a subclass can
   * replace it so that it keeps its own filter.
   */
  protected MultiThreadCacheKey filterKeyName = MultiThreadCacheKey.KEY_COMMON_FILTER;

  /**
   * 构造方法，为传入的索引列建立空索引
   */
  protected AbstractResModelDataTable(IMPSEnvProvider runParam, Set<String> indexCols) {
    // Index keys are upper-cased here so they match the upper-cased labels used elsewhere. colIdx
    // starts empty and must be populated before any fill, because rows are sized and addressed by
    // it.
    srcDatas = new GridData(runParam);
    index = new HashMap<String, ColumnDatas>(indexCols.size());
    for (String colLabel : indexCols) {
      index.put(colLabel.toUpperCase(Locale.ENGLISH), new ColumnDatas());
    }
    this.runParam = runParam;
  }

  public GridData getSrcDatas() {
    return srcDatas;
  }

  public void setSrcDatas(GridData srcDatas) {
    this.srcDatas = srcDatas;
  }

  public Map<String, Integer> getColIdx() {
    return colIdx;
  }

  public void setColIdx(Map<String, Integer> colIdx) {
    this.colIdx = colIdx;
  }

  public Map<String, List<String>> getFieldsMap() {
    return fieldsMap;
  }

  public void setFieldsMap(Map<String, List<String>> fieldsMap) {
    this.fieldsMap = fieldsMap;
  }

  public Map<String, Class<?>> getNotNullableColMap() {
    return notNullableColMap;
  }

  public void setNotNullableColMap(Map<String, Class<?>> notNullableColMap) {
    this.notNullableColMap = notNullableColMap;
  }

  public Set<String> getSrcDataKeys() {
    return srcDataKeys;
  }

  public void setSrcDataKeys(Set<String> srcDataKeys) {
    this.srcDataKeys = srcDataKeys;
  }

  /**
   * Override point applied to every cell value in mapColumnsToRow before it is stored; this
   * default returns the value unchanged.
   */
  public <T> T useBufferData(T data) {
    return data;
  }

  public StringBuilder fill(List<String> cols, List<Object[]> rows, String modelId,
      String resDataId, String resDataName, String modelName) {

    // rowIdx starts at the current row count, so each index entry points at the position the row
    // will occupy once it is appended.
    int rowIdx = this.srcDatas.getDatas().size();
    StringBuilder message = new StringBuilder();
    // A null or empty batch leaves the table unchanged and returns an empty message.
    if (rows == null || rows.isEmpty()) {// 没有数据，直接返回
      return message;
    }
    Iterator<Object[]> iter = rows.iterator();

    while (iter.hasNext()) {
      Object[] next = iter.next();

      Object[] row = mapColumnsToRow(cols, next, modelName);

      // 所有原始实体数据，经过它到模型的转换之后，需要统一模型中列模板中配置的默认值（系统运算对默认值是有依赖的）
      boolean isValidDate = setDefaultData(row);
      if (!isValidDate) {
        // 仅在开启详细日志时输出异常数据
        if ("1".equals(runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
          logger.warn(String.format("ctxid: %s, " + "mpsrunner-AbstractResModelDataTable-fill-data-error,"
              + "message:%s", this.runParam.getMPSContextId(), row));
        }
        continue;
      }

      // Missing non-null columns are written to message, which is returned to the caller, and the
      // row is dropped.
      isValidDate = validateNotNullColumns(row, message, isValidDate);

      if (!isValidDate) {
        continue;
      }
      if (!isValidDate(runParam, row, modelId, resDataId)) {
        continue;
      }

      if (!validateByDataSourceResolver(row, modelId, resDataId)) {
        continue;
      }

      // afterFillRow runs once on the whole row and again on each split piece. With the default
      // splitRow, the same array goes through the hook twice.
      afterFillRow(row, modelId, resDataName, resDataId);

      Object[][] splits = splitRow(row);
      for (int j = 0; j < splits.length; j++) {
        row = splits[j];
        afterFillRow(row, modelId, resDataName, resDataId);

        // Index entries whose column is absent from colIdx are skipped. Values that are not
        // Comparable are indexed by their toString. For example, a row appended at position 5 adds
        // put(value, 5) to every indexed column.
        for (Map.Entry<String, ColumnDatas> entry : this.index.entrySet()) {
          Integer idx = this.colIdx.get(entry.getKey());
          if (idx == null) {
            continue;
          }
          Object value = row[idx];
          if ((value != null) && (!(value instanceof Comparable))) {
            value = value.toString();
          }
          ColumnDatas columnDatas = entry.getValue();
          columnDatas.put((Comparable) value, rowIdx);
        } // 填充索引的
        rowIdx++;
        this.srcDatas.getDatas().add(row);
      }

    }

    // validateNotNullColumns stops appending once the message reaches 20000 characters, and "..."
    // marks that the message was cut short.
    if (message.length() >= 20000) {
      message.append("...");
    }
    return message;
  }

  /**
   * 映射列值 ，列名，index
   */
  private Object[] mapColumnsToRow(List<String> cols, Object[] next, String modelName) {
    // The row array is as long as colIdx, so every position in colIdx must lie below its size.
    // Table columns that no source column maps to stay null.
    Object[] row = new Object[this.colIdx.size()];
    for (int i = 0; i < cols.size(); i++) {
      String colName = cols.get(i).toUpperCase();
      java.util.List<String> colLabels = this.fieldsMap.get(colName);
      Object cellValue;
      // If the source row is shorter than cols, reading the value fails; the failure is logged in
      // detail and only that column is skipped.
      try {
        cellValue = next[i];
      } catch (Throwable e) {
        // 记录异常数据的详细日志后跳过该列
        logDataError(cols, colName, next, e);
        continue;
      }

      // A source column with no fieldsMap entry is copied directly when colIdx knows its name, and
      // is ignored otherwise.
      if (colLabels == null) {
        if (this.colIdx.get(colName) == null) {
          continue;
        }
        colLabels = new ArrayList<>();
        colLabels.add(colName);
      }
      // One source value can fill several table columns. For example, fieldsMap {"QTY" ->
      // ["QTY","BASEQTY"]} writes the same value into both columns.
      for (String colLabel : colLabels) {
        // A configured target column missing from colIdx produces a warning and is left empty; the
        // row is still kept.
        if (this.colIdx.get(colLabel) == null) {

          String name = getAlias4Name(colLabel);
          String msg = String.format(ResManager.loadKDString(
              "由于实体字段%1$s被调整或者删除，请重新维护实体字段映射“%2$s”数据中字段映射信息配置的字段标识为%3$s的数据。",
              "AbstractResModelDataTable_0", "mmc-mps-mservice", new Object[0]), name, modelName,
              colLabel);
          logger.warn(String.format("ctxid: %s, mpsrunner-AbstractResModelDataTable-fill-error,"
              + "message:%s", this.runParam.getMPSContextId(), msg));
          continue;
        }
        row[this.colIdx.get(colLabel).intValue()] = useBufferData(cellValue);
      }
    }
    return row;
  }

  /**
   * Writes three error entries for the same exception: the source column list with the failing
   * column, the colIdx mapping with that column's position, and the raw row contents.
   */
  private void logDataError(List<String> cols, String colName, Object[] next, Throwable e) {
    StringBuilder sb = new StringBuilder("mpsrunner-error-data, cols: [");
    for (String col : cols) {
      sb.append(col).append(",");
    }
    sb.append("] col :").append(colName);
    logger.error(sb.toString(), e);

    sb.setLength(0);
    sb.append("mpsrunner-error-data, idx: [");
    for (java.util.Map.Entry<String, Integer> entry : colIdx.entrySet()) {
      sb.append("(").append(entry.getKey()).append(",").append(entry.getValue()).append(")");
    }
    sb.append("] colId:").append(colIdx.get(colName));
    logger.error(sb.toString(), e);

    sb.setLength(0);
    sb.append("mpsrunner-error-data,content: [");
    for (Object obj : next) {
      sb.append(String.valueOf(obj)).append(",");
    }
    sb.append("]");
    logger.error(sb.toString(), e);
  }

  /**
   * 检查非空字段
   */
  private boolean validateNotNullColumns(Object[] row, StringBuilder message,
      boolean isValidDate) {
    // A column counts as missing when it is absent from colIdx, or when isNull reports it empty
    // and isIgnoreNullValue does not excuse it.
    for (Map.Entry<String, Class<?>> entry : notNullableColMap.entrySet()) {
      String notNullCol = entry.getKey();
      Class<?> colClass = entry.getValue();
      Integer idx = colIdx.get(notNullCol);
      if (idx != null && (isNull(row[idx], colClass) == false || isIgnoreNullValue(notNullCol, row))) {
        continue;
      }
      if (message.length() < 20000) {
        String logo = getLogo(row);
        // The logo is written only before the first missing column of a row, because isValidDate
        // turns false after it. Two missing columns A and B give "logo[A]\r\n[B]\r\n".
        if (isValidDate && logo != null) {
          message.append(logo);
        }
        String name = getAlias4Name(notNullCol);
        message.append('[').append(name).append(']').append("\r\n");
      }
      isValidDate = false;
    }
    return isValidDate;
  }

  /**
   * 数据源解析器过滤掉数据
   */
  private boolean validateByDataSourceResolver(Object[] row, String modelId, String resDataId) {
    // Without a resolver every row passes this step. getDataSourceType tells the resolver which
    // kind of table is asking, and is -1 by default.
    IMPSDataSourceResolver dataSourceResolver = this.runParam.getDataSourceResolver();
    if (dataSourceResolver != null) {
      int type = getDataSourceType();
      if (!dataSourceResolver.isValidDate(runParam, getColIdx(), row, modelId, resDataId, type)) {
        return false;
      }
    }
    return true;
  }

  protected int getDataSourceType() {
    return -1;
  }

  protected boolean isIgnoreNullValue(String notNullCol, Object[] row) {
    return false;
  }

  /**
   * Hook that fills default values in place. Returning false drops the row, which is logged only
   * when detailed logging is switched on.
   */
  protected boolean setDefaultData(Object[] rowData) {
    return true;
  }

  /**
   * Prefix that identifies the row in the non-null message; returning null leaves the prefix out.
   */
  public abstract String getLogo(Object[] rowData);

  /**
   * Display name for a column label, used in the non-null message and in mapping warnings.
   */
  public abstract String getAlias4Name(String colLabel);


  private boolean isNull(Object cellValue, Class<?> colClass) {

    if (cellValue == null) {
      return true;
    }
    if (colClass == Long.class) {
      // MPSUtil.convert is given a default of 0, so both 0 and -3 count as empty.
      Long longValue = MPSUtil.convert(cellValue, Long.valueOf(0));
      if (longValue <= 0) {
        return true;
      }
    } else if (colClass == String.class) {
      String str = MPSUtil.convert(cellValue, "");
      if (str.trim().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * colVals is keyed by row position, and each value maps column labels to new values. Only cells
   * that are null or numeric zero are overwritten; intValue truncates, so an old value of 0.5
   * counts as zero, while 5 or a non-numeric value is kept.
   */
  public void applyColValues(Map<Integer, Map<String, Object>> colVals) {
    for (int i = 0; i < size().intValue(); i++) {
      Map<String, Object> extValues = colVals.get(Integer.valueOf(i));
      if (extValues != null) {
        for (java.util.Map.Entry<String, Object> entry : extValues.entrySet()) {
          Integer col = this.colIdx.get(entry.getKey());
          if (col == null) {
            continue;
          }
          // The index is looked up by the column label.
          ColumnDatas columnDatas = this.index.get(entry.getKey());
          Object value = extValues.get(entry.getKey());
          // 仅当原值为空或为0时才覆盖
          Object oldVal = this.srcDatas.getDatas().get(i, col.intValue());
          if (oldVal != null && (!(oldVal instanceof Number) || ((Number) oldVal).intValue() != 0)) {
            continue;
          }

          if (value != null) {
            this.srcDatas.getDatas().updateValue(i, col, value);
          }
          if (columnDatas != null && value != null) {
            columnDatas.remove(oldVal, i);
            columnDatas.put((Comparable) value, i);
          }
        }
      }
    }
  }

  public int fill(RowData data) {
    Object[] row = data.getValues();
    return fill(row);
  }

  /**
   * Expects a row already laid out in table order. No mapping, hooks or validation run; every
   * indexed column known to colIdx is indexed, and the new row's position is returned.
   */
  public int fill(Object[] row) {
    int rowIdx = this.srcDatas.getDatas().size();
    for (Map.Entry<String, Integer> entry : this.colIdx.entrySet()) {
      if (this.index.containsKey(entry.getKey())) {
        Object value = row[this.colIdx.get(entry.getKey()).intValue()];
        if ((value != null) && (!(value instanceof Comparable))) {
          value = value.toString();
        }
        this.index.get(entry.getKey()).put((Comparable) value, rowIdx);
      }
    }
    this.srcDatas.getDatas().add(row);
    return this.srcDatas.getDatas().size() - 1;
  }

  /**
   * Appends without touching any index, so columns returned by getCol never list this row.
   */
  public int fillNoIndex(RowData data) {

    Object[] row = data.getValues();
    this.srcDatas.getDatas().add(row);

    return this.srcDatas.getDatas().size() - 1;
  }

  /**
   * A null array yields an empty result; otherwise the returned positions follow the order of the
   * input.
   */
  public int[] fill(RowData[] datas) {
    if (datas == null) {
      return new int[0];
    }
    int[] ret = new int[datas.length];
    for (int i = 0; i < datas.length; i++) {
      ret[i] = fill(datas[i]);
    }
    return ret;
  }

  /**
   * Clear an index.
   */
  public void clearIndex(String colLabel) {
    // Replaces or creates the index with an empty one. The label is used as given, without
    // upper-casing.
    this.index.put(colLabel, new ColumnDatas());
  }



  /**
   * Fills the flexmetric id cell only when both the id and value cells are blank and the plan
   * model has iscombiznationdim set with a non-null combiznationdim. If isdepentreqFeild is given,
   * that cell is set to true before the id is built.
   */
  protected void setDefDlexmetric(Object[] rowData, String flexmetricIdFeild,
      String flexmetricValueFeild, String isdepentreqFeild) {
    int flexmetricIdIndex = this.getColIdx().get(flexmetricIdFeild);
    int flexmetricValueIndex = this.getColIdx().get(flexmetricValueFeild);

    if (StringUtils.isNotBlank(MPSUtil.convert(rowData[flexmetricIdIndex], "")))
      return;

    if (StringUtils.isNotBlank(MPSUtil.convert(rowData[flexmetricValueIndex], "")))
      return;

    // get the plan model
    PlanModel planModel = this.runParam.getService(PlanModel.class);
    // check if the flag combiznationdim is checked
    Boolean iscombiznationdim =
        MPSUtil.convert(planModel.getPlanDataByParam("iscombiznationdim"), false);
    // get the combiznationdim
    Object combiznationdim = planModel.getPlanDataByParam("combiznationdim");
    if (!iscombiznationdim || combiznationdim == null)
      return;

    // set default depen
    if (StringUtils.isNotBlank(isdepentreqFeild)) {
      int isdepentreqIndex = this.getColIdx().get(isdepentreqFeild);
      rowData[isdepentreqIndex] = true;
    }

    StringBuilder flexmetricIdValue = new StringBuilder();
    // For any other type of combiznationdim, the id cell stays unchanged even though the
    // isdepentreq cell may already be set.
    if (combiznationdim instanceof DynamicObjectCollection) {
      CacheDatas cacheDatas = this.runParam.getService(CacheDatas.class);
      String selectField = "id,demandbillfield";
      DynamicObjectCollection combiznations = (DynamicObjectCollection) combiznationdim;
      if (combiznations.isEmpty())
        return;
      for (int index = 0; index < combiznations.size(); index++) {
        DynamicObject combiznation = combiznations.get(index);
        // Each dimension's base data id is used to reload its msplan_flexmetricdefine record; that
        // record's demandbillfield names the row column whose Long value, 0 by default, is added
        // to the id.
        DynamicObject dynamicObject = combiznation.getDynamicObject("fbasedataid");
        Long id = dynamicObject.getLong("id");
        DynamicObject flexmetricdefine =
            cacheDatas.reloadDataById("msplan_flexmetricdefine", id, selectField);
        String demandbillfield = flexmetricdefine.getString("demandbillfield");
        int integer = this.getColIdx().get(demandbillfield);
        Long convert = MPSUtil.convert(rowData[integer], 0l);
        // One part per dimension, in dimension order, as flexMetricMatch splits it: values 101,
        // 202, 101 give "101-202-101".
        if (StringUtils.isNotBlank(flexmetricIdValue)) {
          flexmetricIdValue.append('-');
        }
        flexmetricIdValue.append(convert);
      }

      String flexmetricIdValueStr = flexmetricIdValue.toString();
      if (flexmetricIdValueStr.endsWith("-")) {
        flexmetricIdValueStr = flexmetricIdValueStr.substring(0, flexmetricIdValueStr.length() - 1);
      }

      rowData[flexmetricIdIndex] = flexmetricIdValueStr;
      return;
    }
  }

  @Override
  public void updateValue(String colLabel, Integer rowIdx, Object newVal) {
    Integer col = this.colIdx.get(colLabel);
    Object old = this.srcDatas.getDatas().get(rowIdx.intValue(), col.intValue());

    if (Objects.equals(old, newVal)) {
      return;
    }
    this.srcDatas.getDatas().updateValue(rowIdx, col, newVal);
    updateIndexValue(colLabel, rowIdx, old);
  }

  /**
   * Expects the cell to hold the new value already. It removes the (old, row) entry and puts the
   * current cell value; columns without an index are ignored.
   */
  public void updateIndexValue(String colLabel, Integer rowIdx, Object old) {
    Integer col = this.colIdx.get(colLabel);
    ColumnDatas column = this.index.get(colLabel);
    if (column != null) {
      column.remove(old, rowIdx);
      column.put((Comparable) this.srcDatas.getDatas().get(rowIdx.intValue(), col.intValue()), rowIdx);
    }
  }


  protected abstract void afterFillRow(Object[] rowData, String modelId, String resDataName,
      String resDataId);

  /**
   * Hook for turning one source row into several stored rows; by default it returns the row as a
   * single piece.
   */
  protected Object[][] splitRow(Object[] row) {
    return new Object[][] {row};
  }


  /**
   * Hook for rejecting rows during fill. This overload passes empty model and resource ids, and
   * the default implementation accepts every row.
   */
  protected boolean isValidDate(IMPSEnvProvider runParam, Object[] rowData) {
    return isValidDate(runParam, rowData, "", "");
  }

  protected boolean isValidDate(IMPSEnvProvider runParam, Object[] rowData, String modelId,
      String resDataId) {
    return true;
  }

  @Override
  public abstract RowData fetchRow(int rowIdx);

  @Override
  public abstract List<? extends RowData> fetchRow(Collection<Integer> rowIndexes);


  /**
   * Returns null for an unknown label instead of failing.
   */
  public Object getValue(String colLabel, int rowIdx) {
    Integer idx = this.colIdx.get(colLabel);
    if (idx == null) {
      return null;
    }

    return srcDatas.getDatas().get(rowIdx, idx);
  }

  @Override
  public Integer size() {
    return this.srcDatas.getDatas().size();
  }

  /**
   * Stores the filter in MultiThreadCacheManager under filterKeyName, holding this table's lock
   * while doing so.
   */
  public synchronized void setFilter(Set<Integer> filter) {
    // 这是一个多线程共享的对象，所以需要注意线程安全
    MultiThreadCacheManager.setCacheData(this.filterKeyName, filter);
  }

  public ColumnDatas getCol(String colLabel) {
    ColumnDatas col = this.index.get(colLabel.toUpperCase());
    // The index is cloned so that setting the filter on the result leaves the shared index
    // untouched. The filter is read at call time, and the label is upper-cased to match the index
    // keys.
    ColumnDatas ret = col.clone();
    // 这是一个多线程共享的对象，所以需要注意线程安全
    Set<Integer> filter = (Set<Integer>) MultiThreadCacheManager.getCacheData(this.filterKeyName);
    ret.setFilter(filter);
    return ret;
  }

  /**
   * Clear the src datas and all indexes.
   */
  public void clear() {
    // Keeps the same set of indexed columns but empties each one. colIdx and fieldsMap are left
    // unchanged.
    this.srcDatas.getDatas().clear();
    // Set up new column index.
    for (String key : this.index.keySet()) {
      this.index.put(key, new ColumnDatas());
    }
  }

  /**
   * Add an empty index for the column.
   */
  public void addIndexCol(String colLabel) {
    // Replaces any existing index for the column. Rows already stored are not added to the new
    // index.
    this.index.put(colLabel.toUpperCase(), new ColumnDatas());
  }
}
