// Stand-in for the hosting platform's interface kd.bos.form.control.events.ClickListener,
// written for this project (not the platform's code).
package kd.bos.form.control.events;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Told when a control is clicked; the event's source is the control.
 */
public interface ClickListener extends EventListener {

    void click(EventObject event);
}
