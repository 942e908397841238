/* Stand-in for the platform's business event service plugin: the platform calls handleEvent for each event the plugin subscribes to. */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    /** Handles the event; the result goes back to the event service. */
    Object handleEvent(KDBizEvent evt);
}
