/*
 * Implements IOrderCleaner with a clean method whose body is empty, so the passed orders are
 * neither read nor changed.
 */
package kd.mmc.mps.mservice.orderpool.cleaner.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.mservice.api.orderpool.cleaner.IOrderCleaner;

/**
 * 订单清洗
 */
public class OrderCleaner implements IOrderCleaner {

    @Override
    public void clean(List<DynamicObject> orders) {
    }
}
