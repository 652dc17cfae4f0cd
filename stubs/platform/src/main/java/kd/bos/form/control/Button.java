// Stand-in for the hosting platform's class kd.bos.form.control.Button,
// written for this project (not the platform's code).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

/**
 * A button. The host presses it with {@link #click()}, which tells every listener.
 */
public class Button extends Control {

    private final List<ClickListener> clickListeners = new ArrayList<ClickListener>();

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Calls each listener, in the order added, with an event whose source is this button. */
    public void click() {
        EventObject event = new EventObject(this);
        for (ClickListener listener : new ArrayList<ClickListener>(clickListeners)) {
            listener.click(event);
        }
    }
}
