// Stand-in for the hosting platform's class kd.bos.form.control.Control,
// written for this project (not the platform's code).
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * A control on a form, known by its key; it belongs to one view.
 */
public class Control {

    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The model of the control's view. */
    public IDataModel getModel() {
        return view.getModel();
    }
}
