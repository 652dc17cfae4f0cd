package kd.ebg.aqap.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormModel;
import kd.bos.form.FormView;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.common.utils.sftp.SftpClientImp;
import kd.ebg.aqap.mservice.biz.BalanceRequest;
import kd.ebg.aqap.proxy.oversea.AbstractBizScheduleJob;

/**
 * Example host: plays the platform for one run. It loads the settings (the platform's data), sets the
 * request context, then makes each call of the calls file in order and prints its result as JSON.
 * <p>
 * Usage: Host settings-dir calls.json
 */
public class Host {

    public static void main(String[] args) throws Exception {
        JSONObject settings = read(new File(args[0], "settings.json"));
        System.setProperty("ebg.sit.tenants", settings.getString("sitTenants"));
        System.setProperty(SftpClientImp.KNOWN_HOSTS, settings.getString("sftpKnownHosts"));
        RequestContext context = new RequestContext();
        context.setTenantId(settings.getString("tenantId"));
        context.setUserId(settings.getString("userId"));
        RequestContext.set(context);
        JSONObject data = read(new File(args[0], "data.json"));
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
                for (Map.Entry<String, Object> field : ((JSONObject) row).entrySet()) {
                    object.set(field.getKey(), field.getValue());
                }
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
        }
        // ${today} in the calls file stands for the current date
        String text = new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8);
        JSONArray calls = JSON.parseArray(text.replace("${today}", LocalDate.now().toString()));
        for (Object item : calls) {
            JSONObject call = (JSONObject) item;
            Object result = call.containsKey("webApi") ? webApi(call) : call.containsKey("schedule") ? schedule(call)
                    : call.containsKey("keptDetails") ? keptDetails(call) : call.containsKey("job") ? job(call) : form(call);
            System.out.println("> " + call.toJSONString());
            System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    /**
     * A web API call: the platform creates the plug-in named in the call and hands it the parameters.
     */
    private static Object webApi(JSONObject call) throws Exception {
        IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName("kd.ebg.aqap.mservice.impl." + call.getString("webApi")).newInstance();
        return plugin.doCustomService(call.getJSONObject("params"));
    }

    /**
     * A scheduled bank service with no web API: the platform's scheduler dispatches it by name. The
     * request is a BalanceRequest unless the call names its class ("requestClass"). A failure is the result.
     */
    private static Object schedule(JSONObject call) throws Exception {
        String service = call.getString("schedule");
        Class<?> requestClass = call.containsKey("requestClass") ? Class.forName(call.getString("requestClass")) : BalanceRequest.class;
        Object request = call.getJSONObject("request").toJavaObject(requestClass);
        try {
            return DispatchServiceHelper.invokeBizService("ebg", "aqap", service, service, request);
        } catch (RuntimeException e) {
            // the scheduler records a failed run and goes on with the next
            return "failed: " + e.getMessage();
        }
    }

    /**
     * A schedule job of an overseas bank, run once as the platform's scheduler runs it. Its handlers run on
     * the oversea thread pool; the host waits until every thread of that pool waits for a task again.
     */
    private static Object job(JSONObject call) throws Exception {
        AbstractBizScheduleJob job = (AbstractBizScheduleJob) Class.forName(call.getString("job")).newInstance();
        job.execute(RequestContext.get(), new HashMap<>());
        for (boolean busy = true; busy; ) {
            Thread.sleep(100);
            busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                busy |= thread.getKey().getName().startsWith("ebg-oversea-") && !Arrays.toString(thread.getValue()).contains("getTask");
            }
        }
        return "done";
    }

    /**
     * The details that background detail queries kept under a request sequence id, read as the finance
     * system reads them once those queries have ended.
     */
    private static Object keptDetails(JSONObject call) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("detailAsync-")) {
                thread.join();
            }
        }
        JSONArray details = new JSONArray();
        for (DynamicObject row : BusinessDataServiceHelper.load("aqap_bank_acnt_detail", "content",
                new QFilter[]{QFilter.of("biz_seq_id=?", call.getString("keptDetails"))})) {
            details.add(JSON.parseObject(row.getString("content")));
        }
        return details;
    }

    /**
     * The bank interface form: a form holding the call's data, then its events in order
     * (afterBindData, click of "check", the save operation). The result is the form's state.
     */
    private static Object form(JSONObject call) throws Exception {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("aqap_bank_interface");
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("aqap_bank_list");
        group.set("number", call.getString("group"));
        entity.set("group", group);
        entity.set("number", call.getString("number"));
        entity.set("class_name", call.getString("class_name"));
        FormView view = new FormView(new FormModel(entity));
        Button check = new Button();
        view.addControl("check", check);
        view.addControl("group", new BasedataEdit());
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName("kd.ebg.aqap.formplugin.plugin.bank." + call.getString("form")).newInstance();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        JSONObject operations = new JSONObject(true);
        for (Object event : call.getJSONArray("events")) {
            if ("check".equals(event)) {
                check.click();
            } else {
                BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate((String) event));
                plugin.beforeDoOperation(args);
                operations.put((String) event, args.isCancel() ? "cancelled" : "done");
            }
        }
        JSONObject state = new JSONObject(true);
        state.put("number", entity.getString("number"));
        state.put("name", entity.getString("name"));
        state.put("bank_code", entity.getString("bank_code"));
        state.put("visible", view.getVisibilitySettings());
        state.put("tips", view.getTipNotifications());
        state.put("success", view.getSuccessNotifications());
        state.put("operations", operations);
        return state;
    }

    private static JSONObject read(File file) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
