// Stand-in for the form platform: the grid of an entry, with its selected rows.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;

public class EntryGrid extends Control {
    private final IDataModel model;
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IDataModel model) {
        super(key);
        this.model = model;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    public EntryData getEntryData() {
        return new EntryData(model.getEntryEntity(getKey()).size());
    }
}
