// Stand-in for the hosting platform's class kd.bos.form.field.BasedataEdit,
// written for this project (not the platform's code).
package kd.bos.form.field;

import kd.bos.form.control.Control;

/**
 * A field that refers to a basic-data object; its value lives in the view's model.
 */
public class BasedataEdit extends Control {
}
