/*
 * Form plugin for a bank interface record. After data is bound, it fills an empty number from the
 * group's number plus a generated id, and shows the save, submit, audit and check items only for
 * tenants in EBSITListPlugin.TENANT_LIST. On save, it loads the class named in class_name and
 * cancels the save if that fails. The check button, wired up in registerListener, loads the same
 * class; for names under kd.ebg.aqap it builds an instance and copies its business code and
 * description into the form.
 */
package kd.ebg.aqap.formplugin.plugin.bank;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.ebg.aqap.common.framework.atomic.IBankServiceDesc;
import kd.ebg.aqap.formplugin.plugin.common.EBSITListPlugin;
import kd.ebg.aqap.formplugin.util.StringUtil;
import kd.ebg.aqap.formplugin.util.StringUtils;

public class BankInterfacePlugin extends AbstractFormPlugin implements ClickListener {
    @Override
    public void afterBindData(EventObject e) {
        // Runs before the visibility step and only writes a number when none is stored, so
        // reopening an existing record keeps its number.
        updateNumber();

        String tenantID = RequestContext.get().getTenantId();
        boolean isHide = EBSITListPlugin.TENANT_LIST.contains(tenantID);

        // The flag is passed as the visibility value, so these items are visible only when the
        // current tenant is in the list.
        getView().setVisible(isHide, "bar_save", "bar_submit", "bar_audit", "check");

    }

    @Override
    public void registerListener(EventObject e) {
        // The form must have a control keyed check that is a Button, or the cast fails when
        // listeners are registered.
        Button btn = (Button) this.getControl("check");
        btn.addClickListener(this);
    }


    private void updateNumber() {
        if (StringUtils.isEmpty((String) this.getModel().getValue("number"))) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl("group");
            // For a group whose number is G1, the result is G1 followed by an underscore and a
            // freshly generated id.
            String bankVersion = basedataEdit.getModel().getDataEntity().getString("group.number");
            String number = bankVersion + "_" + ID.genStringId();
            this.getModel().setValue("number", number);
            this.getView().updateView("number");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();

        String operateKey = formOperate.getOperateKey();
        if ("save".equalsIgnoreCase(operateKey)) {
            // 点击保存时，检查接口实现类是否存在，不存在进行提示
            String className = (String) this.getModel().getValue("class_name");
            try {
                Class.forName(className);
            } catch (ClassNotFoundException e) {
                LocaleString localeString = new LocaleString(String.format(ResManager.loadKDString("%s不存在，请检查【接口实现类名】参数值",
                        "BankInterfacePlugin_6", "ebg-aqap-formplugin", new Object[0]), className));
                getView().showTipNotification(localeString.getLocaleValue());
                // Cancelling here stops the save, so a record cannot be stored with a class name
                // that fails to load.
                args.setCancel(true);
            }
        }
    }


    @Override
    public void click(EventObject event) {
        String className = (String) this.getModel().getValue("class_name");
        try {
            Class bankServiceDesc = Class.forName(className);
            // The prefix is only examined after the class loads, so an unloadable name always gets
            // the not-exist message whatever its package.
            if (className.startsWith("kd.ebg.aqap")) {
                check4AQAP(bankServiceDesc);
            } else if (className.startsWith("kd.ebg.receipt")) {
                getView().showTipNotification(new LocaleString(ResManager.loadKDString("回单应用的类暂不支持检测",
                        "BankInterfacePlugin_1", "ebg-aqap-formplugin", new Object[0])).getLocaleValue());
            } else if (className.startsWith("kd.ebg.note")) {
                getView().showTipNotification(new LocaleString(ResManager.loadKDString("电票应用的类暂不支持检测",
                        "BankInterfacePlugin_2", "ebg-aqap-formplugin", new Object[0])).getLocaleValue());
            } else {
                LocaleString localeString = new LocaleString(String.format(
                        ResManager.loadKDString("%s输入有误，不属于银企云应用",
                        "BankInterfacePlugin_7", "ebg-aqap-formplugin", new Object[0]), className));
                getView().showTipNotification(localeString.getLocaleValue());
            }
        } catch (ClassNotFoundException e) {
            LocaleString localeString = new LocaleString(String.format(
                    ResManager.loadKDString("%s不存在，请检查【接口实现类名】参数值",
                            "BankInterfacePlugin_6", "ebg-aqap-formplugin", new Object[0]), className));
            getView().showTipNotification(localeString.getLocaleValue());
        }
    }

    private void check4AQAP(Class bankServiceDesc) {
        try {
            // Needs an accessible no-argument constructor; a class that is not an IBankServiceDesc
            // fails the cast and is reported by the ClassCastException branch.
            IBankServiceDesc bankService = (IBankServiceDesc) bankServiceDesc.newInstance();
            String bankCode = bankService.getBizCode();
            String name = bankService.getBizDesc();
            // The form fields are filled before the success message, so a user sees the copied
            // code and name together with the pass notice.
            updateView(name, bankCode);
            getView().showSuccessNotification(new LocaleString(
                    ResManager.loadKDString("检测通过",
                    "BankInterfacePlugin_4", "ebg-aqap-formplugin", new Object[0])).getLocaleValue());
        } catch (IllegalAccessException | InstantiationException e) {
            // instantiation failures are silently ignored
        } catch (ClassCastException e) {
            getView().showTipNotification(new LocaleString(
                    ResManager.loadKDString("当前类不是标准业务接口实现类",
                    "BankInterfacePlugin_5", "ebg-aqap-formplugin", new Object[0])).getLocaleValue());
        }
    }

    private void updateView(String name, String bankCode) {
        // Each field is written only when StringUtil.isNotNil accepts the value, so an empty
        // description or code leaves the existing field content untouched.
        if (StringUtil.isNotNil(name)) {
            this.getModel().setValue("name", name);
            this.getView().updateView("name");
        }
        if (StringUtil.isNotNil(bankCode)) {
            this.getModel().setValue("bank_code", bankCode);
            this.getView().updateView("bank_code");
        }
    }
}
