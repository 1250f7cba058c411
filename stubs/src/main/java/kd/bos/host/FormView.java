// Stand-in for the form platform: the view of an open form. It creates the plug-ins the form's
// schema registers and raises the platform's events on them, keeps what the form shows (enabled
// and visible state per key and per entry row, notifications, the open message box, the forms and
// lists it opened, data sent to custom controls) and runs operations: save stores the data entity,
// submit and audit move its bill status (A, B, C) and store it, refresh reloads it (or creates it
// anew when it was never saved).
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static int pages;
    private final MainEntityType type;
    private final FormShowParameter showParameter;
    private final FormModel model;
    private final String pageId;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    final Map<String, Control> controls = new LinkedHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    };
    private final Map<String, Boolean> enabled = new HashMap<>();
    /** The cells locked or enabled, per row object, so that the state moves with its row. */
    private final Map<DynamicObject, Map<String, Boolean>> rowEnabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Queue<String> clientCallBacks = new ArrayDeque<>();
    private final List<String> shown = new ArrayList<>();
    private OperationStatus status;
    private String messageBox;
    private ConfirmCallBackListener messageBoxListener;
    private String loading;
    private boolean opened;

    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        this.type = EntityMetadataCache.getDataEntityType(showParameter.getFormId());
        this.model = new FormModel(this, type);
        this.status = showParameter.getStatus();
        synchronized (FormView.class) {
            this.pageId = "page" + ++pages;
        }
    }

    /**
     * Opens the form as the platform does: creates its plug-ins, then registerListener; a new data
     * entity and afterCreateNewData, or the stored object of the parameter's pk, or a copy of the
     * stored object copyFromPk and afterCopyData; then beforeBindData and afterBindData.
     */
    void open(Object copyFromPk) throws ReflectiveOperationException {
        for (String name : type.getPlugins()) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            plugin.setView(this);
            plugins.add(plugin);
        }
        fire(plugin -> plugin.registerListener(new EventObject(this)));
        if (copyFromPk != null) {
            DynamicObject copy = stored(copyFromPk).copy();
            clearIds(copy);
            model.bind(copy);
            fire(plugin -> plugin.afterCopyData(new EventObject(this)));
        } else if (showParameter.getPkId() != null) {
            model.bind(stored(showParameter.getPkId()));
        } else {
            createNewData();
        }
        bindData();
        opened = true;
    }

    private DynamicObject stored(Object pk) {
        DynamicObject object = DataStore.get(type.getName(), pk);
        if (object == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with pk " + pk);
        }
        return object;
    }

    private static void clearIds(DynamicObject object) {
        object.set("id", 0L);
        for (IDataEntityProperty prop : object.getDataEntityType().getProperties()) {
            if (((FieldProp) prop).getItemType() != null) {
                object.getDynamicObjectCollection(prop.getName()).forEach(FormView::clearIds);
            }
        }
    }

    private void createNewData() {
        model.bind(new DynamicObject(type));
        fire(plugin -> plugin.afterCreateNewData(new EventObject(this)));
    }

    private void bindData() {
        fire(plugin -> plugin.beforeBindData(new EventObject(this)));
        fire(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    /** Raises an event on each plug-in of the form, in the order the schema registers them. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** Fields answer by their type; the form's other controls are listed in its schema, a custom
     *  (html) control as "key:custom". */
    private Control newControl(String key) {
        FieldProp field = "id".equals(key) ? null : model.field(key);
        if (field != null) {
            switch (field.getType()) {
                case "entry":
                    return new EntryGrid(key, model);
                case "basedata":
                    return new BasedataEdit(key);
                case "text":
                    return new TextEdit(key);
                case "combo":
                    return new ComboEdit(key) {
                        @Override
                        public void setComboItems(List<ComboItem> comboItems) {
                            super.setComboItems(comboItems);
                            show(key + " items: " + comboItems);
                        }
                    };
                default:
                    return new Control(key);
            }
        }
        if (type.getControls().contains(key)) {
            return new Control(key) {
                @Override
                public void setCaption(String caption) {
                    super.setCaption(caption);
                    show(key + " caption: " + caption);
                }
            };
        }
        if (type.getControls().contains(key + ":custom")) {
            return new CustomControl(key) {
                @Override
                public void setData(Object value) {
                    super.setData(value);
                    show(key + " data: " + JSON.toJSONString(value));
                }
            };
        }
        return null;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            rowEnabled.computeIfAbsent(model.owner(key, row), owner -> new HashMap<>()).put(key, enable);
        }
    }

    /** A field is enabled when it is and the form (its container, keyed by the form id) is. */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true)
                && (model.field(key) == null || enabled.getOrDefault(type.getName(), true));
    }

    /** A cell is enabled when its column and the cell itself are. */
    public boolean isEnabled(String key, int row) {
        return isEnabled(key) && rowEnabled.getOrDefault(model.owner(key, row), new HashMap<>()).getOrDefault(key, true);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public void updateView(String key) {
        String entry = model.entryOf(key);
        if (model.field(key) == null || entry != null) {
            return;
        }
        Object value = model.getValue(key);
        show(key + " = " + (value instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) value).size() + " rows" : text(value)));
    }

    void showValue(String name, int row, Object value) {
        if (opened) {
            show(name + (row < 0 ? "" : "[" + row + "]") + " = " + text(value));
        }
    }

    static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return object.getPkValue() + (object.containsProperty("name") ? " " + object.get("name") : "");
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    private void notify(String kind, String message) {
        notifications.add(kind + ": " + message);
        show(kind + ": " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        notify("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        notify("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    /** The notifications shown, oldest first, each as "tip: ", "success: " or "error: " and its text. */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, new HashMap<>());
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<MessageBoxResult, String> buttonCaptions) {
        messageBox = detail == null ? message : message + "\n" + detail;
        messageBoxListener = listener;
        show("message box " + options + (listener == null ? "" : " [" + listener.getCallBackId() + "]")
                + (buttonCaptions.isEmpty() ? "" : " " + buttonCaptions) + ": " + messageBox);
    }

    /** The text of the open message box, or null. */
    public String getMessageBox() {
        return messageBox;
    }

    /** Closes the open message box and gives its listener (null when it has none). */
    ConfirmCallBackListener closeMessageBox() {
        if (messageBox == null) {
            throw new IllegalStateException("no message box is open");
        }
        messageBox = null;
        return messageBoxListener;
    }

    @Override
    public void showLoading(String message) {
        loading = message;
        show("loading: " + message);
    }

    @Override
    public void hideLoading() {
        loading = null;
        show("loading hidden");
    }

    /** The loading message shown now, or null. */
    public String getLoading() {
        return loading;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        show("open " + parameter);
    }

    /** The forms and lists opened by this form and not closed yet. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    @Override
    public void addClientCallBack(String name, int delay) {
        clientCallBacks.add(name);
    }

    String pollClientCallBack() {
        return clientCallBacks.poll();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        switch (operateKey) {
            case "save":
                save();
                break;
            case "submit":
                moveBillStatus(operateKey, "A", "B");
                break;
            case "audit":
                moveBillStatus(operateKey, "B", "C");
                break;
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                if (Long.valueOf(0L).equals(pk)) {
                    createNewData();
                } else {
                    model.bind(stored(pk));
                }
                bindData();
                break;
            default:
                throw new IllegalArgumentException("unknown operation " + operateKey);
        }
        OperationResult result = new OperationResult(true);
        fire(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(this, operateKey, result)));
        return result;
    }

    /** Stores the data entity; a form opened new shows the stored object from then on, in edit. */
    private void save() {
        SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
        model.setDataChanged(false);
        if (showParameter.getStatus() == OperationStatus.ADDNEW) {
            showParameter.setPkId(model.getDataEntity().getPkValue());
            showParameter.setStatus(OperationStatus.EDIT);
        }
    }

    /** The standard submit and audit: the bill status moves from one step to the next, and is saved. */
    private void moveBillStatus(String operateKey, String from, String to) {
        if (!from.equals(model.getDataEntity().getString("billstatus"))) {
            throw new KDBizException(operateKey + " needs billstatus " + from);
        }
        model.getDataEntity().set("billstatus", to);
        save();
        updateView("billstatus");
    }

    private void show(String line) {
        shown.add(line);
    }

    /** What the form showed since the last call: changed values, notifications, message boxes,
     *  opened forms, data sent to custom controls, drop-down items. */
    public List<String> takeShown() {
        List<String> lines = new ArrayList<>(shown);
        shown.clear();
        return lines;
    }

    /** The form's values: header fields that hold more than their default, and entry rows. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        describe(model.getDataEntity(), "", lines);
        return lines;
    }

    private static void describe(DynamicObject object, String prefix, List<String> lines) {
        for (IDataEntityProperty prop : object.getDataEntityType().getProperties()) {
            Object value = object.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int row = 0; row < rows.size(); row++) {
                    describe(rows.get(row), prop.getName() + "[" + row + "].", lines);
                }
            } else if (value != null && !"".equals(value) && !Boolean.FALSE.equals(value)
                    && !(value instanceof Number && new BigDecimal(value.toString()).signum() == 0)) {
                lines.add(prefix + prop.getName() + " = " + text(value));
            }
        }
    }
}
