// Stand-in for the form platform: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final MainEntityType rowType;

    /**
     * Unlike the platform's collection, this one keeps no parent object.
     */
    public DynamicObjectCollection(MainEntityType rowType) {
        this.rowType = rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    public int getRowCount() {
        return size();
    }

    public MainEntityType getRowType() {
        return rowType;
    }
}
