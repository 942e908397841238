package kd.mmc.mps.mservice.planengine.model.table.res;

import java.util.Collection;
import java.util.List;

import kd.mmc.mps.mservice.planengine.model.table.IRowData;

/**
 *
 * res模型表接口定义
 *
 */
public interface IResModelDataTable {

    /**
     * 根据指定index，返回对应的行对象
     *
     * @param index 行号
     */
    IRowData fetchRow(int index);

    /**
     * 根据指定index集合，返回对应的行对象
     *
     * @param index 行号
     */
    List<? extends IRowData> fetchRow(Collection<Integer> index);

    /**
     * 更新指定单元格的值
     *
     * @param key field key
     * @param index 行号
     * @param value 新的值
     */
    void updateValue(String key, Integer index, Object value);

    /**
     * 获取表的行数
     */
    Integer size();

}
