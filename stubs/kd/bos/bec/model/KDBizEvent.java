/* Stand-in for the platform's business event: an event with its id. */
package kd.bos.bec.model;

public class KDBizEvent {

    private final Long eventId;

    public KDBizEvent(Long eventId) {
        this.eventId = eventId;
    }

    public Long getEventId() {
        return eventId;
    }
}
