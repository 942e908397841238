/* Stand-in for the platform's entity event: an operation (by its number) run on bills of an entity, with the bills' ids as business keys. */
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {

    private final String entityNumber;
    private final String operation;
    private final List<String> businesskeys;

    public EntityEvent(Long eventId, String entityNumber, String operation, List<String> businesskeys) {
        super(eventId);
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businesskeys = new ArrayList<>(businesskeys);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
