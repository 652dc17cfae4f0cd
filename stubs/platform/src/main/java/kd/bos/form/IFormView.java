// Stand-in for the hosting platform's interface kd.bos.form.IFormView,
// written for this project (not the platform's code).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * A form as its plug-in sees it: its model, its controls and what it shows.
 */
public interface IFormView {

    IDataModel getModel();

    Control getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void showTipNotification(String message);

    void showSuccessNotification(String message);
}
