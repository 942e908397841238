/*
 * Implements the receiver contract with no data: both methods return an empty list without
 * querying or saving anything.
 */
package kd.mmc.mps.mservice.orderpool.receiver.impl;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.mservice.api.orderpool.receiver.IOrderReceiver;

public class TrdOrderReceiver implements IOrderReceiver {

    @Override
    public List<DynamicObject> receive(Set<Long> dataSourceIds) {
        return Collections.emptyList();
    }

    @Override
    public List<DynamicObject> receiveAll() {
        return Collections.emptyList();
    }

}
