// Stand-in for the hosting platform's form view, written for this project (not the platform's
// code). The host (a test or the example program) creates it and reads back what it showed.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * An in-memory form view. It holds the model and the controls registered by key, and records the
 * visibility set per key, the keys refreshed and the notifications shown.
 */
public class FormView implements IFormView {

    private final IDataModel model;
    private final Map<String, Control> controls = new HashMap<String, Control>();
    private final Map<String, Boolean> visibility = new LinkedHashMap<String, Boolean>();
    private final List<String> updatedKeys = new ArrayList<String>();
    private final List<String> tipNotifications = new ArrayList<String>();
    private final List<String> successNotifications = new ArrayList<String>();

    public FormView(IDataModel model) {
        this.model = model;
    }

    /** Registers the control under the key; the control then belongs to this view. */
    public void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The control registered under the key, or null. */
    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, Boolean.TRUE.equals(visible));
        }
    }

    /** The last visibility set for the key; true when none was set. */
    public boolean isVisible(String key) {
        Boolean visible = visibility.get(key);
        return visible == null || visible;
    }

    /** Every key whose visibility was set, with the last value set. */
    public Map<String, Boolean> getVisibilitySettings() {
        return Collections.unmodifiableMap(visibility);
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    /** The keys passed to updateView, in order. */
    public List<String> getUpdatedKeys() {
        return Collections.unmodifiableList(updatedKeys);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    public List<String> getTipNotifications() {
        return Collections.unmodifiableList(tipNotifications);
    }

    public List<String> getSuccessNotifications() {
        return Collections.unmodifiableList(successNotifications);
    }
}
