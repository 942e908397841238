/*
 * Resolves inventory type, status, warehouse and location ids and names for one supply row. When
 * the row carries warehouse, stock type and stock status, every value is read from the row.
 * Otherwise the row's bill id is used to reload an im_inv_realbalance record through the
 * CacheDatas service, and values come from that record's referenced objects. Every string field
 * starts empty, so anything not found reads as "". isInvalidInv is false only when that reload
 * yields no usable record.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.integrate.entity.CacheDatas;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

public class InvRealBalanceStruct {
    private String typeId = "";

    private String statusId = "";

    private String wareHouseId = "";

    private String wareHouseName = "";

    private String locationId = "";

    private String locationName = "";

    /**
     * Starts true and is cleared only in the branch where the reloaded record is missing or has an
     * id of zero or less.
     */
    private boolean isInvalidInv = true;


    public InvRealBalanceStruct(IMPSEnvProvider ctx, RowData rowData) {
        init(ctx, rowData);
    }

    private void init(IMPSEnvProvider ctx, RowData rowData){
        // Fetched before the branch, although only the reload path uses it.
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        // All three must be present. If any one is missing, the whole struct is filled from the
        // reloaded record instead.
        if(rowData.getValue(DefaultField.SupplyField.WAREHOUSE.getName()) != null
            && rowData.getValue(DefaultField.SupplyField.STOCKTYPE.getName()) != null
            && rowData.getValue(DefaultField.SupplyField.STOCKSTATUS.getName()) != null) {
            this.typeId = String.valueOf(rowData.getValue(DefaultField.SupplyField.STOCKTYPE.getName()));
            this.statusId = String.valueOf(rowData.getValue(DefaultField.SupplyField.STOCKSTATUS.getName()));
            this.wareHouseId = String.valueOf(rowData.getValue(DefaultField.SupplyField.WAREHOUSE.getName()));
            // locationId is taken only when DynamicObjDataUtil.isNullStringOr0Long rejects the
            // stringified stock lot. Otherwise it stays "".
            if(!DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(rowData.getValue(DefaultField.SupplyField.STOCKLOT.getName())))) {
                this.locationId = String.valueOf(rowData.getValue(DefaultField.SupplyField.STOCKLOT.getName()));
            }
            // Names are optional in the row, and each stays "" when absent.
            if(rowData.getValue(DefaultField.SupplyField.WAREHOUSENAME.getName())!=null) {
                this.wareHouseName = String.valueOf(rowData.getValue(DefaultField.SupplyField.WAREHOUSENAME.getName()));
            }
            if(rowData.getValue(DefaultField.SupplyField.LOCATIONNAME.getName())!=null) {
                this.locationName = String.valueOf(rowData.getValue(DefaultField.SupplyField.LOCATIONNAME.getName()));
            }
        }else {
            Object billId = rowData.getValue(DefaultField.SupplyField.BILLID.getName());
            DynamicObject invacc =  cacheDatas.reloadDataById("im_inv_realbalance", billId);
            // A record with id 0 or below is handled the same as no record.
            if(null != invacc && invacc.getLong("id") > 0) {
                // Each referenced object may be absent, in which case its id is "".
                this.typeId = invacc.getDynamicObject("invtype") == null ? "" : invacc.getDynamicObject("invtype").getString("id");
                this.statusId = invacc.getDynamicObject("invstatus") == null ? "" : invacc.getDynamicObject("invstatus").getString("id");
                DynamicObject wareHouse = invacc.getDynamicObject("warehouse");
                this.wareHouseId = wareHouse == null ? "" : wareHouse.getString("id");
                DynamicObject location = invacc.getDynamicObject("location");
                this.locationId = location == null ? "" : location.getString("id");
                if(wareHouse != null) {
                    this.wareHouseName = wareHouse.getString("name");
                }
                if(location != null) {
                    this.locationName = location.getString("name");
                }
            }else {
                // Every id and name keeps its "" default.
                this.isInvalidInv = false;
                return;
            }
        }
    }

    public String getTypeId() {
        return typeId;
    }

    public String getStatusId() {
        return statusId;
    }

    public String getWareHouseId() {
        return wareHouseId;
    }

    public String getWareHouseName() {
        return wareHouseName;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public boolean isInvalidInv() {
        return isInvalidInv;
    }
}
