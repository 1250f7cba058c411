/*
 * Shared setup for the single-invoice tests. Before each test the DataStore is cleared and
 * reloaded from create-invoice-data.json, and a new FormHost is made. The helpers open
 * sim_create_invoice, read model values, control payloads and notifications, and build the JSON
 * item rows the custom control sends. Each call to open replaces view, so checks after a reopen
 * read the newest form.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CustomControl;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

import org.junit.Before;

/**
 * 单张开票测试：每个用例在测试数据上经控制台宿主打开 sim_create_invoice
 */
public abstract class CreateInvoiceTestBase {

    protected static final String DEVICE = "499000152456";

    protected FormHost host;
    protected FormView view;

    @Before
    public void loadData() throws IOException {
        DataStore.clear();
        // The \A delimiter makes Scanner return the whole resource as one token. OrderedField
        // keeps the JSON key order when loading.
        try (InputStream in = getClass().getResourceAsStream("/create-invoice-data.json")) {
            String json = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            DataStore.load(JSON.parseObject(json, Feature.OrderedField));
        }
        host = new FormHost(1L, 1L);
    }

    /** Opens a new single invoice with custom parameters given as key, value, ... */
    protected FormView open(Object... params) {
        // Params are read in key/value pairs in the order given. An odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        view = host.open("sim_create_invoice", null, null, map);
        return view;
    }

    protected Object value(String field) {
        Object value = view.getModel().getValue(field);
        // Reference fields are reduced to their primary key, so tests compare an org as 1L rather
        // than as an object.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** The last data sent to the custom control with this eventkey. */
    protected JSONObject sent(String eventKey) {
        JSONObject found = null;
        // Scans every payload in send order and keeps the last match, so a later init, for example
        // after a flush, wins. If no payload carried the key, the test fails.
        for (Object data : ((CustomControl) view.getControl("customcontrolap")).getData()) {
            JSONObject json = (JSONObject) JSON.toJSON(data);
            if (eventKey.equals(json.getString("eventkey"))) {
                found = json;
            }
        }
        assertNotNull("nothing sent with eventkey " + eventKey, found);
        return found;
    }

    protected String lastNotification() {
        List<String> notifications = view.getNotifications();
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }

    /** An item row as the custom control sends it: goods code, quantity, unit price, amount, tax. */
    protected static JSONObject row(String goodsCode, String num, String price, String amount, String tax) {
        // The true flag keeps the keys in insertion order in the JSON sent.
        JSONObject row = new JSONObject(true);
        row.put("xmmc", "*信息技术服务*软件开发");
        row.put("spbm", goodsCode);
        row.put("xmsl", num);
        row.put("xmdj", price);
        row.put("xmje", amount);
        row.put("se", tax);
        row.put("sl", "0.06");
        row.put("xmlx", "2");
        // The tax-included amount is amount plus tax, for example 100 + 6 = 106. It is left out
        // when either is null.
        if (amount != null && tax != null) {
            row.put("xmjehs", new java.math.BigDecimal(amount).add(new java.math.BigDecimal(tax)).toPlainString());
        }
        return row;
    }

    protected static String rows(JSONObject... rows) {
        JSONArray array = new JSONArray();
        for (JSONObject row : rows) {
            array.add(row);
        }
        return array.toJSONString();
    }

    /** The user clicks the button, the custom control answers with its item rows. */
    protected void issue(String button, String items) {
        // The callback always uses the openinvoice key, also for btnred and btnsave.
        host.click(button);
        host.custom("customcontrolap", "openinvoice", items);
    }

    /** A valid blue electronic normal invoice on the open form. */
    protected void fillBuyer() {
        host.set("invoicetype", "026");
        host.set("buyername", "示例贸易公司");
        host.set("buyeremail", "a@b.cn");
    }

    /** Stores a copy of the blue invoice 5001 under another id, with fields changed: name, value, ... */
    protected static void storeCopy(long id, String... fields) {
        // The 5001 record read here is saved under the new id after the given fields are set, in
        // name/value pairs.
        DynamicObject copy = DataStore.get("sim_vatinvoice", 5001L);
        copy.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            copy.set(fields[i], fields[i + 1]);
        }
        DataStore.save(copy);
    }

    protected static DynamicObject stored(QFilter filter) {
        // Returns the first match, or null when nothing matches.
        List<DynamicObject> found = DataStore.find("sim_vatinvoice", filter.toArray());
        return found.isEmpty() ? null : found.get(0);
    }
}
