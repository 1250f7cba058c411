// Stand-in for the form platform: the host that opens a form and relays each user action to it as
// the platform's event; after each action it raises the client callbacks the action queued. A
// business error (KDBizException) thrown by a plug-in is shown as an error notification, as the
// platform shows it. main() is the console start: it loads a data file, opens a form and reads one
// command a line from standard input, printing what the form showed after each.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class FormHost {
    private FormView view;

    /** Signs the one user in, working in the given org. */
    public FormHost(long userId, long orgId) {
        RequestContext.signIn(userId, orgId);
    }

    /** Opens a form: new when pk is null, else the stored object in the given status. */
    public FormView open(String formId, Object pk, OperationStatus status, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : status);
        parameter.setCustomParams(params);
        return open(parameter, null);
    }

    /** Opens a new form holding a copy of the stored object pk. */
    public FormView copy(String formId, Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, pk);
    }

    private FormView open(FormShowParameter parameter, Object copyFromPk) {
        view = new FormView(parameter);
        act(() -> {
            try {
                view.open(copyFromPk);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create a plug-in of " + parameter.getFormId(), e);
            }
        });
        return view;
    }

    public FormView getView() {
        return view;
    }

    /** Runs one user action, then the client callbacks it queued, each as a request of its own. */
    private void act(Runnable action) {
        request(action);
        String name;
        while ((name = view.pollClientCallBack()) != null) {
            ClientCallBackEvent event = new ClientCallBackEvent(view, name);
            request(() -> view.fire(plugin -> plugin.clientCallBack(event)));
        }
    }

    /** One request; the platform builds the model afresh for each, so an init left open ends with it. */
    private void request(Runnable action) {
        RequestContext.newRequest();
        try {
            action.run();
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
        } finally {
            view.getModel().endInit();
        }
    }

    /** A user action on a field or control is refused when the form or the key is locked or hidden. */
    private void requireEditable(String key, int row) {
        if (view.getStatus() == OperationStatus.VIEW && view.getModel().field(key) != null
                || !(row < 0 ? view.isEnabled(key) : view.isEnabled(key, row)) || !view.isVisible(key)) {
            throw new IllegalStateException(key + " is locked");
        }
    }

    /** The user focuses a row of the field's entry (row -1: the current row). */
    private void focus(String field, int row) {
        if (row >= 0) {
            ((EntryGrid) view.getControl(view.getModel().entryOf(field))).selectRows(new int[] {row});
        }
    }

    /** The user types a value into a field (of the header, or of the current entry row). */
    public void set(String field, Object value) {
        set(field, value, -1);
    }

    /** The user types a value into a field of an entry row. */
    public void set(String field, Object value, int row) {
        requireEditable(field, row);
        act(() -> {
            focus(field, row);
            view.getModel().setValue(field, value);
        });
    }

    /** The user selects rows of an entry grid. */
    public void select(String entry, int... rows) {
        act(() -> ((EntryGrid) view.getControl(entry)).selectRows(rows));
    }

    /**
     * The user clicks a control: a button or a field's button raises click on its click
     * listeners; any other key is a toolbar item, raising beforeItemClick and then itemClick on the
     * item-click listeners of the toolbars.
     */
    public void click(String key) {
        requireEditable(key, -1);
        Control control = view.getControl(key);
        act(() -> {
            if (control != null && !control.getClickListeners().isEmpty()) {
                for (ClickListener listener : control.getClickListeners()) {
                    listener.click(new EventObject(control));
                }
                return;
            }
            Map<ItemClickListener, Control> listeners = new LinkedHashMap<>();
            for (Control toolbar : view.controls.values()) {
                toolbar.getItemClickListeners().forEach(listener -> listeners.putIfAbsent(listener, toolbar));
            }
            if (listeners.isEmpty()) {
                throw new IllegalArgumentException("nothing listens to a click on " + key);
            }
            listeners.forEach((listener, toolbar) -> listener.beforeItemClick(new BeforeItemClickEvent(toolbar, key)));
            listeners.forEach((listener, toolbar) -> listener.itemClick(new ItemClickEvent(toolbar, key)));
        });
    }

    /**
     * The user picks base data on a field (F7): beforeF7Select sets the filters of the list, each
     * pk picked must be one the filtered list offers, the first becomes the value, then
     * afterF7Select.
     */
    public void pick(String field, int row, Object... pks) {
        requireEditable(field, row);
        BasedataEdit edit = view.getControl(field);
        act(() -> {
            focus(field, row);
            BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit);
            for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
                listener.beforeF7Select(before);
            }
            ListSelectedRowCollection picked = new ListSelectedRowCollection();
            for (Object pk : pks) {
                Object object = view.getModel().field(field).convert(pk);
                if (!(object instanceof DynamicObject)
                        || !QFilter.testAll(before.getCustomQFilters().toArray(new QFilter[0]), (DynamicObject) object)) {
                    throw new IllegalArgumentException(pk + " is not offered on " + field);
                }
                picked.add(new ListSelectedRow(pk));
            }
            view.getModel().setValue(field, pks[0]);
            for (AfterF7SelectListener listener : edit.getAfterF7SelectListeners()) {
                listener.afterF7Select(new AfterF7SelectEvent(edit, picked));
            }
        });
    }

    /** The user answers the open message box. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = view.closeMessageBox();
        act(() -> {
            if (listener != null) {
                listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(view, listener.getCallBackId(), result));
            }
        });
    }

    /** The last form opened with this id (a list by its billFormId) and not closed yet. */
    private FormShowParameter shownForm(String formId) {
        FormShowParameter form = null;
        for (FormShowParameter parameter : view.getShownForms()) {
            if (formId.equals(parameter.getFormId()) || parameter instanceof ListShowParameter
                    && formId.equals(((ListShowParameter) parameter).getBillFormId())) {
                form = parameter;
            }
        }
        if (form == null) {
            throw new IllegalArgumentException(formId + " is not open");
        }
        return form;
    }

    /** The last form opened with this id (or the last list of this id) closes with its return data. */
    public void close(String formId, Object returnData) {
        FormShowParameter form = shownForm(formId);
        view.getShownForms().remove(form);
        CloseCallBack callBack = form.getCloseCallBack();
        act(() -> {
            if (callBack != null) {
                callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
            }
        });
    }

    /** The last list (or dialog) of this id closes with the rows of these pks picked. */
    public void closeList(String formId, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        close(formId, rows);
    }

    /** A custom (html) control sends an event with its arguments. */
    public void custom(String key, String eventName, String eventArgs) {
        Control control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("the form has no control " + key);
        }
        act(() -> view.fire(plugin -> plugin.customEvent(new CustomEventArgs(control, key, eventName, eventArgs))));
    }

    /** The user runs an operation of the form (save, submit, audit, refresh). */
    public void operate(String operateKey) {
        act(() -> view.invokeOperation(operateKey));
    }

    /** The user closes the page. */
    public void release() {
        act(() -> view.fire(plugin -> plugin.pageRelease(new EventObject(view))));
    }

    /**
     * Console start: FormHost &lt;data file&gt; &lt;form id&gt; [pk [view|edit|copy]] [key=value ...].
     * The user is 1, working in the first org (bos_org) of the data file. Custom parameter values
     * are JSON where they parse as JSON, else text.
     */
    public static void main(String[] args) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                Feature.OrderedField);
        DataStore.load(data);
        List<DynamicObject> orgs = DataStore.find("bos_org", null);
        FormHost host = new FormHost(1L, orgs.isEmpty() ? 0L : orgs.get(0).getLong("id"));
        Map<String, Object> params = new LinkedHashMap<>();
        String pk = null;
        String status = "edit";
        for (int i = 2; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            if (equals > 0) {
                params.put(args[i].substring(0, equals), parse(args[i].substring(equals + 1)));
            } else if (pk == null) {
                pk = args[i];
            } else {
                status = args[i];
            }
        }
        FormView view = "copy".equals(status) ? host.copy(args[1], pk)
                : host.open(args[1], pk, OperationStatus.valueOf(status.toUpperCase()), params);
        host.printForm();
        view.takeShown().forEach(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !"quit".equals(line.trim())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                host.command(line.trim());
            } catch (RuntimeException e) {
                System.out.println("refused: " + e);
            }
            view.takeShown().forEach(System.out::println);
        }
        host.release();
    }

    /** Prints the form as it is drawn: its id, status and values. */
    private void printForm() {
        System.out.println("form " + view.getFormShowParameter().getFormId() + " (" + view.getStatus() + ")");
        view.describe().forEach(System.out::println);
    }

    private static Object parse(String text) {
        try {
            return JSON.parse(text, Feature.OrderedField);
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static int rowOf(String[] words, int index) {
        return words.length > index ? Integer.parseInt(words[index]) : -1;
    }

    /** Relays one console command to the form. */
    private void command(String line) {
        String[] words = line.split("\\s+", 4);
        switch (words[0]) {
            case "set":
                set(words[1], "null".equals(words[2]) ? null : words[2], rowOf(words, 3));
                break;
            case "select":
                String[] rows = words.length > 2 ? words[2].split(",") : new String[0];
                int[] indexes = new int[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    indexes[i] = Integer.parseInt(rows[i]);
                }
                select(words[1], indexes);
                break;
            case "click":
                click(words[1]);
                break;
            case "f7":
                pick(words[1], rowOf(words, 3), (Object[]) words[2].split(","));
                break;
            case "answer":
                answer(MessageBoxResult.valueOf(words[1]));
                break;
            case "close":
                words = line.split("\\s+", 3);
                Object returnData = words.length > 2 ? parse(words[2]) : null;
                // A list, or a dialog given plain values, returns the rows of those pks picked.
                if (returnData instanceof JSONArray && (shownForm(words[1]) instanceof ListShowParameter
                        || ((JSONArray) returnData).stream().noneMatch(JSONObject.class::isInstance))) {
                    closeList(words[1], ((JSONArray) returnData).toArray());
                } else {
                    close(words[1], returnData);
                }
                break;
            case "custom":
                custom(words[1], words[2], words.length > 3 ? words[3] : null);
                break;
            case "op":
                operate(words[1]);
                if ("refresh".equals(words[1])) {
                    printForm();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]
                        + " (set, select, click, f7, answer, close, custom, op, quit)");
        }
    }
}
