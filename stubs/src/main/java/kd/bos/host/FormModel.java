// Stand-in for the form platform: the data model of an open form. A value set is converted to the
// field's type; when it changes, propertyChanged is raised on the form's plug-ins at once (nothing
// is raised between beginInit and endInit). Entry fields without a row index use the entry's
// current row: its first selected row, else its last row. Created rows become the selected row.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.EntryGrid;

public class FormModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private boolean init;
    private boolean dataChanged;

    FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    void bind(DynamicObject data) {
        this.data = data;
        this.dataChanged = false;
    }

    /** The entry holding the field, or null for a header field. */
    String entryOf(String name) {
        FieldProp entry = type.getProperty(name) == null ? type.findEntryOf(name) : null;
        return entry == null ? null : entry.getName();
    }

    /** The field of the form or of one of its entries, or null. */
    FieldProp field(String name) {
        String entry = entryOf(name);
        return entry == null ? type.getProperty(name) : type.getProperty(entry).getItemType().getProperty(name);
    }

    /** The object holding the field: the form's data, or the entry row. */
    DynamicObject owner(String name, int row) {
        String entry = entryOf(name);
        return entry == null ? data : getEntryEntity(entry).get(row);
    }

    private int currentRow(String name) {
        String entry = entryOf(name);
        return entry == null ? -1 : getEntryCurrentRowIndex(entry);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, currentRow(name));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        // A row past the end of its entry has no value.
        return entry != null && row >= getEntryEntity(entry).size() ? null : owner(name, row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, currentRow(name));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        row = entryOf(name) == null ? -1 : row;
        DynamicObject owner = owner(name, row);
        Object oldValue = owner.get(name);
        owner.set(name, value);
        Object newValue = owner.get(name);
        if (same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        if (!init) {
            view.showValue(name, row, newValue);
            ChangeData change = new ChangeData(owner, oldValue, newValue);
            PropertyChangedArgs args = new PropertyChangedArgs(field(name), new ChangeData[] {change});
            view.fire(plugin -> plugin.propertyChanged(args));
        }
    }

    private static boolean same(Object one, Object other) {
        if (one instanceof DynamicObject && other instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) one).getPkValue(), ((DynamicObject) other).getPkValue());
        }
        if (one instanceof BigDecimal && other instanceof BigDecimal) {
            return ((BigDecimal) one).compareTo((BigDecimal) other) == 0;
        }
        return Objects.equals(one, other);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    /** The entry's current row: its first selected row, else its last row. */
    int getEntryCurrentRowIndex(String entry) {
        int[] selected = ((EntryGrid) view.getControl(entry)).getSelectRows();
        return selected.length > 0 ? selected[0] : getEntryRowCount(entry) - 1;
    }

    @Override
    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, getEntryRowCount(entry));
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.add(row, new DynamicObject(rows.getRowType()));
        rowsAdded(entry, row);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = getEntryEntity(entry).size();
            getEntryEntity(entry).addNew();
        }
        if (count > 0) {
            rowsAdded(entry, created[count - 1]);
        }
        return created;
    }

    private void rowsAdded(String entry, int focusRow) {
        dataChanged = true;
        ((EntryGrid) view.getControl(entry)).selectRows(new int[] {focusRow});
        if (!init) {
            view.updateView(entry);
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(type.getProperty(entry));
            view.fire(plugin -> plugin.afterAddRow(args));
        }
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            getEntryEntity(entry).remove(sorted[i]);
        }
        rowsDeleted(entry);
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        rowsDeleted(entry);
    }

    private void rowsDeleted(String entry) {
        dataChanged = true;
        ((EntryGrid) view.getControl(entry)).selectRows(new int[0]);
        if (!init) {
            view.updateView(entry);
        }
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
