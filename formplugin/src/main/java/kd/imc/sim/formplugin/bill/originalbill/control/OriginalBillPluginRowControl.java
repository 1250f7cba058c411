/*
 * Adds, copies and fills detail rows of sim_original_bill_item, where rowtype "2" is an ordinary
 * goods row and "1" is a discount row kept directly below its goods row. addRow appends a goods
 * row, and addDiscountRow inserts a discount row under one selected goods row. copyRow gathers the
 * selected rows together with their pair partners and hands them to warpRow. warpRow appends rows
 * by copying same-named properties while fillCopyInfo is set in the page cache, and it locks
 * discount rows through disableZKItem.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 明细行的增加、复制、折扣行和按行数据生成明细
 */
public class OriginalBillPluginRowControl {

    private static final String ENTRY = "sim_original_bill_item";

    /**
     * 折扣行从其商品行带出的字段
     */
    private static final String[] ZK_COPY_FIELDS = {"goodsid", "goodsname", "taxratecodeid", "taxrate",
        "policylogo", "policycontants", "materielfield", "expenseitem"};

    /**
     * 在第 rowCount 行（末尾）新增一行商品行
     */
    public static void addRow(IFormView view, int rowCount) {
        // 新增行写入行类型时不做折扣行位置校验
        view.getPageCache().put("original_bill_add_row", "1");
        // Inserting at rowCount, the current row count, places the row at the end.
        int row = view.getModel().insertEntryRow(ENTRY, rowCount);
        view.getModel().setValue("rowtype", "2", row);
        // The flag is removed right after the rowtype write, so later rowtype edits on this row
        // are checked as usual.
        view.getPageCache().remove("original_bill_add_row");
    }

    /**
     * 在选中的普通商品行下方插入折扣行，一个商品行只能有一个折扣行，赠品行不能折扣
     */
    public static void addDiscountRow(AbstractFormPlugin plugin, IFormView view) {
        EntryGrid grid = view.getControl(ENTRY);
        int[] rows = grid.getSelectRows();
        // Exactly one row is required; both no selection and a multiple selection are rejected.
        if (rows.length != 1) {
            view.showTipNotification("请选择一行商品行添加折扣行");
            return;
        }
        int index = rows[0];
        IDataModel model = view.getModel();
        DynamicObjectCollection items = model.getEntryEntity(ENTRY);
        DynamicObject goods = items.get(index);
        // Because && binds tighter than ||, the rejected cases are: not a goods row, a gift row,
        // or a goods row whose next row is already a discount row.
        if (!"2".equals(goods.getString("rowtype")) || goods.getBoolean("gift")
            || index + 1 < items.size() && "1".equals(items.get(index + 1).getString("rowtype"))) {
            view.showTipNotification("只能对没有折扣行的普通商品行添加折扣行");
            return;
        }
        // Inserted at index + 1 so the discount row sits directly beneath its goods row, which is
        // where the pair checks look for it.
        int row = model.insertEntryRow(ENTRY, index + 1);
        for (String field : ZK_COPY_FIELDS) {
            model.setValue(field, goods.get(field), row);
        }
        model.setValue("rowtype", "1", row);
        disableZKItem(view, row);
    }

    /**
     * 复制选中行到末尾，折扣行与其商品行一起复制
     */
    public static void copyRow(AbstractFormPlugin plugin, IFormView view) {
        EntryGrid grid = view.getControl(ENTRY);
        int[] rows = grid.getSelectRows();
        if (rows.length == 0) {
            view.showTipNotification("请选择要复制的行");
            return;
        }
        DynamicObjectCollection items = view.getModel().getEntryEntity(ENTRY);
        // The TreeSet removes duplicates and sorts, so a pair is copied once and in its original
        // order. For example, selecting goods row 3 and its discount row 4 yields {3, 4}, not {3,
        // 4, 4, 3}.
        TreeSet<Integer> rowSet = new TreeSet<>();
        for (int row : rows) {
            rowSet.add(row);
            if ("1".equals(items.get(row).getString("rowtype"))) {
                rowSet.add(row - 1);
            } else if (row + 1 < items.size() && "1".equals(items.get(row + 1).getString("rowtype"))) {
                rowSet.add(row + 1);
            }
        }
        // The new collection has the entry's row type and holds the existing row objects; warpRow
        // only reads values from them.
        DynamicObjectCollection copyRows = new DynamicObjectCollection(items.getRowType());
        for (int row : rowSet) {
            copyRows.add(items.get(row));
        }
        // Copies go to the end of the entry, after all existing rows.
        warpRow(copyRows, plugin, view);
    }

    /**
     * 折扣行只能改金额，其余明细字段锁定
     */
    public static void disableZKItem(IFormView view, int row) {
        // Amount fields are left editable; gift is locked too, so a discount row cannot become a
        // gift row.
        view.setEnable(Boolean.FALSE, row, "num", "unitprice", "taxunitprice", "taxrate", "goodsid", "taxratecodeid",
            "materielfield", "expenseitem", "policylogo", "policycontants", "gift");
    }

    /**
     * 按给定行在末尾生成明细，取两边同名的字段；写入期间不触发值改变处理
     */
    public static void warpRow(DynamicObjectCollection rows, AbstractFormPlugin plugin, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection items = model.getEntryEntity(ENTRY);
        // The flag covers every write in the loop, and the finally block clears it even if a write
        // throws.
        plugin.getPageCache().put("fillCopyInfo", "1");
        try {
            for (DynamicObject row : rows) {
                // createNewEntryRow returns the new row's index, and the row is then read back
                // from the entry collection fetched above.
                int index = model.createNewEntryRow(ENTRY);
                DynamicObject item = items.get(index);
                for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                    String name = property.getName();
                    // id and seq are skipped so each new row keeps its own identity and sequence.
                    // Only properties that the target row also has are copied, so source rows of
                    // another entity type, such as converted invoice items, can be used.
                    if (!"id".equals(name) && !"seq".equals(name) && item.containsProperty(name)) {
                        model.setValue(name, row.get(name), index);
                    }
                }
                // rowtype is checked after copying, so a copied discount row ends up locked just
                // like one added by addDiscountRow.
                if ("1".equals(item.getString("rowtype"))) {
                    disableZKItem(view, index);
                }
            }
        } finally {
            plugin.getPageCache().remove("fillCopyInfo");
        }
    }
}
