/*
 * Updates existing records, skipping the save call when the array is empty; a null array throws.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存已存在的数据
 */
public class ImcSaveServiceHelper {

    public static void update(DynamicObject[] objects) {
        if (objects.length > 0) {
            SaveServiceHelper.update(objects);
        }
    }
}
