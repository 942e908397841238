/*
 * Provides an IOrderAllocation implementation whose allocate method receives the order list and
 * returns without reading or changing it.
 */
package kd.mmc.mps.mservice.orderpool.allocation.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.mservice.api.orderpool.allocation.IOrderAllocation;

public class OrderFactoryAllocation implements IOrderAllocation {
    @Override
    public void allocate(List<DynamicObject> orders) {
    }
}
