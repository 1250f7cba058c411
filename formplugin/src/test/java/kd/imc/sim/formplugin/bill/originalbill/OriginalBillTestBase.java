/*
 * Base for the sim_original_bill tests: before each case it reloads the sample data into DataStore
 * and builds a fresh FormHost, so no case sees another's writes. Subclasses open the bill with
 * open, which keeps the resulting view for the value, rows and assertion helpers. They change or
 * read the stored record with store and stored, which work through the service helpers and not
 * through the view. Assertions search the view's notification list or what it has shown since the
 * last check.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.Before;

/**
 * 原始单据测试：每个用例在示例数据上经控制台宿主打开 sim_original_bill。示例单据 7001 为含税蓝字单据（商品行 2 台、
 * 含税 11300，其下折扣行 -113），7002 为红字专票单据
 */
public abstract class OriginalBillTestBase {

    protected static final String ENTRY = "sim_original_bill_item";

    protected FormHost host;
    protected FormView view;

    @Before
    public void loadData() throws IOException {
        // Clearing first drops whatever the previous case saved before the sample is loaded again.
        // The path is relative to the working directory, and OrderedField keeps the JSON key order
        // as read.
        DataStore.clear();
        DataStore.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("../stubs/sample-data.json")),
            StandardCharsets.UTF_8), Feature.OrderedField));
        host = new FormHost(1L, 1L);
    }

    protected FormView open(Object pk, OperationStatus status) {
        // Each call replaces view, so the helpers always read the form opened last. A null pk with
        // ADDNEW opens a new bill.
        view = host.open("sim_original_bill", pk, status, new HashMap<>());
        return view;
    }

    /** Changes the stored bill pk, field and value pairs, before the form opens it. */
    protected static void store(long pk, Object... fieldValues) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "sim_original_bill");
        // fieldValues alternates field name and value. An odd count fails with
        // ArrayIndexOutOfBoundsException on the missing value, and nothing is saved.
        for (int i = 0; i < fieldValues.length; i += 2) {
            bill.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    protected static DynamicObject stored(long pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "sim_original_bill");
    }

    protected Object value(String field) {
        Object value = view.getModel().getValue(field);
        // Base data values come back as their pk, so tests compare them with plain ids such as
        // 71L.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    protected Object value(String field, int row) {
        Object value = view.getModel().getValue(field, row);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    protected static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "9900" matches 9900.00. The actual value must be a
        // BigDecimal, or the cast fails.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    protected int rows() {
        return view.getModel().getEntryRowCount(ENTRY);
    }

    protected String lastNotification() {
        List<String> notifications = view.getNotifications();
        // Returns an empty string when nothing has been notified, so a contains check then simply
        // fails.
        return notifications.isEmpty() ? "" : notifications.get(notifications.size() - 1);
    }

    protected void assertNotified(String text) {
        // Searches the whole notification history, not only the newest entry, so a notice from an
        // earlier step also satisfies it.
        assertTrue(view.getNotifications() + " lacks " + text,
            view.getNotifications().stream().anyMatch(notification -> notification.contains(text)));
    }

    /** What the form showed since the last check (values, notifications, message boxes) holds the text. */
    protected void assertShown(String text) {
        List<String> shown = view.takeShown();
        assertTrue(shown + " lacks " + text, shown.stream().anyMatch(line -> line.contains(text)));
    }

    /** The last form or list opened with this id. */
    protected FormShowParameter shown(String formId) {
        FormShowParameter found = null;
        // The loop has no break, so when the same form was opened more than once the last match
        // wins. A list matches on the bill form it shows, and the result is null when nothing
        // matched.
        for (FormShowParameter parameter : view.getShownForms()) {
            if (formId.equals(parameter.getFormId()) || parameter instanceof ListShowParameter
                && formId.equals(((ListShowParameter) parameter).getBillFormId())) {
                found = parameter;
            }
        }
        return found;
    }
}
