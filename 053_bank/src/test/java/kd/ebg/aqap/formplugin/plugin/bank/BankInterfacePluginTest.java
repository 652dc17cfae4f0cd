/*
 * Drives BankInterfacePlugin the way the platform does. Each case builds a form view over a new
 * aqap_bank_interface entity whose group number is V2, gives the view to the plugin, and fires
 * registerListener and afterBindData. It then clicks the check button or calls beforeDoOperation.
 * Results are read back from the model values and from the view's tip and success notifications.
 * Two empty classes in the kd.ebg.receipt and kd.ebg.note packages serve only as targets for the
 * check.
 */
package kd.ebg.aqap.formplugin.plugin.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.EventObject;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormModel;
import kd.bos.form.FormView;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.aqap.common.framework.atomic.IBankServiceDesc;

/**
 * The bank interface form, driven through its events as the platform drives it.
 */
public class BankInterfacePluginTest {

    /** A standard business implementation class of this application. */
    public static class SampleService implements IBankServiceDesc {
        public String getDeveloper() {
            return "dev";
        }

        /**
         * The check copies this value into bank_code and getBizDesc's value into name.
         */
        public String getBizCode() {
            return "BALANCE";
        }

        public String getBizDesc() {
            return "Balance";
        }
    }

    private FormView view;
    private Button check;
    private BankInterfacePlugin plugin;

    /**
     * EBSITListPlugin reads ebg.sit.tenants only once, when the class initializes, so the property
     * must be set before any test loads that class; SIT1 is then the only listed tenant.
     */
    @BeforeClass
    public static void sitTenants() {
        System.setProperty("ebg.sit.tenants", "SIT1");
    }

    /**
     * Each call replaces view, check and plugin, so later assertions see only the latest form. The
     * tenant is set on the request context before the plugin is created, the plugin gets the view
     * before either event is fired, and only the check and group controls are registered.
     */
    private void open(String tenant, String number, String className) {
        RequestContext context = new RequestContext();
        context.setTenantId(tenant);
        RequestContext.set(context);
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("aqap_bank_list");
        group.set("number", "V2");
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("aqap_bank_interface");
        entity.set("group", group);
        entity.set("number", number);
        entity.set("class_name", className);
        view = new FormView(new FormModel(entity));
        check = new Button();
        view.addControl("check", check);
        view.addControl("group", new BasedataEdit());
        plugin = new BankInterfacePlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
    }

    /**
     * Opens a fresh SIT1 form with number N1 and the given implementation class, clicks check, and
     * returns the first tip, or null when the check raised none.
     */
    private String clickCheck(String className) {
        open("SIT1", "N1", className);
        check.click();
        return view.getTipNotifications().isEmpty() ? null : view.getTipNotifications().get(0);
    }

    @Test
    public void newRecordGetsGroupNumberAndIdAndFilledNumberIsKept() {
        open("SIT1", null, null);
        String number = (String) view.getModel().getValue("number");
        // A blank number is generated from the group number V2, an underscore and digits.
        assertTrue(number, number.matches("V2_\\d+"));
        open("SIT1", "KEEP", null);
        assertEquals("KEEP", view.getModel().getValue("number"));
    }

    @Test
    public void toolbarAndCheckShowOnlyForSitTenants() {
        open("SIT1", "N1", null);
        for (String key : new String[]{"bar_save", "bar_submit", "bar_audit", "check"}) {
            assertTrue(key, view.isVisible(key));
        }
        // OTHER is not in ebg.sit.tenants, so the save, submit and audit buttons and the check
        // button are all hidden.
        open("OTHER", "N1", null);
        for (String key : new String[]{"bar_save", "bar_submit", "bar_audit", "check"}) {
            assertFalse(key, view.isVisible(key));
        }
    }

    @Test
    public void checkFillsNameAndBankCodeOfAStandardClass() {
        assertEquals(null, clickCheck(SampleService.class.getName()));
        assertEquals("Balance", view.getModel().getValue("name"));
        assertEquals("BALANCE", view.getModel().getValue("bank_code"));
        assertEquals(Collections.singletonList("检测通过"), view.getSuccessNotifications());
    }

    @Test
    public void checkGivesATipForEachOtherKindOfClass() {
        // Each kind of class gets its own tip: a class that cannot be found, a class of the
        // receipt application, a class of the note application, a class outside the application,
        // and an application class that does not implement IBankServiceDesc.
        assertEquals("kd.ebg.aqap.Missing不存在，请检查【接口实现类名】参数值", clickCheck("kd.ebg.aqap.Missing"));
        assertEquals("回单应用的类暂不支持检测", clickCheck("kd.ebg.receipt.ReceiptService"));
        assertEquals("电票应用的类暂不支持检测", clickCheck("kd.ebg.note.NoteService"));
        assertEquals("java.lang.String输入有误，不属于银企云应用", clickCheck("java.lang.String"));
        assertEquals("当前类不是标准业务接口实现类", clickCheck("kd.ebg.aqap.formplugin.util.StringUtil"));
        // clickCheck reopens the form each time, so these two assertions cover only the last case,
        // the StringUtil class.
        assertTrue(view.getSuccessNotifications().isEmpty());
        assertEquals(null, view.getModel().getValue("name"));
    }

    @Test
    public void saveWithAMissingClassIsCancelled() {
        // A class that cannot be found cancels the save and shows the same tip as the check does,
        // while a resolvable class lets the save go through.
        open("SIT1", "N1", "kd.ebg.aqap.Missing");
        BeforeDoOperationEventArgs save = new BeforeDoOperationEventArgs(new FormOperate("save"));
        plugin.beforeDoOperation(save);
        assertTrue(save.isCancel());
        assertEquals("kd.ebg.aqap.Missing不存在，请检查【接口实现类名】参数值", view.getTipNotifications().get(0));

        open("SIT1", "N1", SampleService.class.getName());
        save = new BeforeDoOperationEventArgs(new FormOperate("save"));
        plugin.beforeDoOperation(save);
        assertFalse(save.isCancel());
    }
}
