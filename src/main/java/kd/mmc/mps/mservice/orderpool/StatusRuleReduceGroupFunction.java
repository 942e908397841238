/*
 * Collapses each group of rows into one output row with the same fields and types as the source
 * rows. megreMap sets how each field merges: 1 keeps the first non-null value, 2 sums BigDecimal
 * values, 3 keeps the smallest and 4 the largest BigDecimal or Date. Fields not in the map take
 * the last row's value, and fields mapped to any other code stay null.
 */
package kd.mmc.mps.mservice.orderpool;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class StatusRuleReduceGroupFunction extends ReduceGroupFunctionWithCollector {
  private final RowMeta rowMeta;
  private final RowMeta srcRowMeta;
  /**
   * Keys are field names of the source row meta; values are the merge codes 1 to 4, as strings.
   */
  private final Map<String, String> megreMap;

  public StatusRuleReduceGroupFunction(RowMeta srcRowMeta,
      Map<String, String> megreMap) {
    this.srcRowMeta = srcRowMeta;
    this.megreMap = megreMap;
    // Must run after srcRowMeta is assigned, because the result meta copies its field names and
    // data types.
    this.rowMeta = buildRowMeta();
  }

  private RowMeta buildRowMeta() {
    return new RowMeta(srcRowMeta.getFieldNames(), srcRowMeta.getDataTypes());
  }

  @Override public RowMeta getResultRowMeta() {
    return rowMeta;
  }

  @Override public void reduce(Iterator<Row> iterator, Collector collector) {
    // Starts all null, so an empty group still emits one row of nulls, and null means no value yet
    // for every merge mode.
    Object[] newRowData = new Object[rowMeta.getFieldCount()];
    while (iterator.hasNext()) {
      Row row = iterator.next();
      for (String fieldName : rowMeta.getFieldNames()) {
        if (megreMap.containsKey( fieldName )) {
          switch (megreMap.get(fieldName)){
            case "1":
              // 文本 取第一个
              if (newRowData[rowMeta.getFieldIndex(fieldName)] == null) {
                newRowData[rowMeta.getFieldIndex(fieldName)] = row.get(fieldName);
              }
              break;
            case "2":
              // 数字 求和
              if (newRowData[rowMeta.getFieldIndex(fieldName)] == null) {
                newRowData[rowMeta.getFieldIndex(fieldName)] = row.get(fieldName);
              } else {
                // Adding only happens when the kept value is a BigDecimal, so a first value of
                // another type stays unchanged for the rest of the group.
                if (newRowData[rowMeta.getFieldIndex(fieldName)] instanceof BigDecimal && row.get(fieldName) != null) {
                  newRowData[rowMeta.getFieldIndex(fieldName)] =
                      row.getBigDecimal(fieldName).add((BigDecimal) newRowData[rowMeta.getFieldIndex(fieldName)]);
                }
              }
              break;
            case "3":
              // 取最小值（数字或时间）
              if (newRowData[rowMeta.getFieldIndex(fieldName)] == null) {
                newRowData[rowMeta.getFieldIndex(fieldName)] = row.get(fieldName);
              } else {
                // Rows 5, 2, 7 keep 2; for Date values, an earlier date replaces a later kept one,
                // and a kept value of another type stays as first seen.
                if (newRowData[rowMeta.getFieldIndex(fieldName)] instanceof BigDecimal && row.get(fieldName) != null) {
                  if (row.getBigDecimal(fieldName).compareTo(
                      (BigDecimal) newRowData[rowMeta.getFieldIndex(fieldName)]) < 0) {
                    newRowData[rowMeta.getFieldIndex(fieldName)] = row.get(fieldName);
                  }
                } else if (newRowData[rowMeta.getFieldIndex(fieldName)] instanceof java.util.Date && row.get(fieldName) != null) {
                  if (newRowData[rowMeta.getFieldIndex(fieldName)] == null) {
                    newRowData[rowMeta.getFieldIndex(fieldName)] = row.get(fieldName);
                  } else {
                    if (newRowData[rowMeta.getFieldIndex(fieldName)] instanceof Date
                        && ((Date) newRowData[rowMeta.getFieldIndex(fieldName)]).compareTo(row.getDate(fieldName)) > 0) {
                      newRowData[rowMeta.getFieldIndex(fieldName)] = row.get(fieldName);
                    }
                  }
                }
              }
              break;
            case "4":
              // 取最大值（数字或时间）
              if (newRowData[rowMeta.getFieldIndex(fieldName)] == null) {
                newRowData[rowMeta.getFieldIndex(fieldName)] = row.get(fieldName);
              } else {
                // Maximum mirrors the minimum case with the comparisons reversed, so rows 5, 2, 7
                // keep 7.
                if (newRowData[rowMeta.getFieldIndex(fieldName)] instanceof BigDecimal && row.get(fieldName) != null) {
                  if (row.getBigDecimal(fieldName).compareTo(
                      (BigDecimal) newRowData[rowMeta.getFieldIndex(fieldName)]) > 0) {
                    newRowData[rowMeta.getFieldIndex(fieldName)] = row.get(fieldName);
                  }
                } else if (newRowData[rowMeta.getFieldIndex(fieldName)] instanceof java.util.Date && row.get(fieldName) != null) {
                  if (newRowData[rowMeta.getFieldIndex(fieldName)] == null) {
                    newRowData[rowMeta.getFieldIndex(fieldName)] = row.get(fieldName);
                  } else {
                    if (newRowData[rowMeta.getFieldIndex(fieldName)] instanceof Date
                        && ((Date) newRowData[rowMeta.getFieldIndex(fieldName)]).compareTo(row.getDate(fieldName)) < 0) {
                      newRowData[rowMeta.getFieldIndex(fieldName)] = row.get(fieldName);
                    }
                  }
                }
              }
              break;
            default:
                break;
          }
        } else {
          // Unmapped fields are overwritten on every row, so the last row's value wins, even when
          // it is null.
          newRowData[rowMeta.getFieldIndex(fieldName)] = row.get(fieldName);
        }
      }
    }
    // Exactly one row is collected per group, after all of its rows are read.
    collector.collect( newRowData );
  }
}
