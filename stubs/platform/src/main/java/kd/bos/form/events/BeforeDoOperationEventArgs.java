// Stand-in for the hosting platform's class kd.bos.form.events.BeforeDoOperationEventArgs,
// written for this project (not the platform's code).
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Sent before an operation runs; its source is the operation. A plug-in may cancel it.
 */
public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
