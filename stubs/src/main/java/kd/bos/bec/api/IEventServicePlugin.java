// Stand-in for the host platform's business-event subscriber: the one method a subscribed plug-in implements.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    /** Handles one delivered event; the return value goes back to the event service. */
    Object handleEvent(KDBizEvent evt);
}
