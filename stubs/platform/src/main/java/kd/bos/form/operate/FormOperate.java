// Stand-in for the hosting platform's class kd.bos.form.operate.FormOperate,
// written for this project (not the platform's code).
package kd.bos.form.operate;

/**
 * An operation run on a form, such as "save".
 */
public class FormOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
