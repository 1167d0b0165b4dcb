// Stand-in for the host platform's entity event: which data of which entity an operation touched.
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {

    private final String entityNumber;
    private final String operation;
    private final List<String> businesskeys;
    private final String source;

    /**
     * @param businesskeys the pks of the touched data, as text
     * @param source       the touched data as a JSON array
     */
    public EntityEvent(Long eventId, String entityNumber, String operation, List<String> businesskeys, String source) {
        super(eventId);
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businesskeys = new ArrayList<>(businesskeys);
        this.source = source;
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

    public String getSource() {
        return source;
    }
}
