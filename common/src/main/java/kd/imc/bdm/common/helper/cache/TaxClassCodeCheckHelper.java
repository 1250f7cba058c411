/*
 * Loads one tax classification code from bdm_taxclasscode by its number, bringing back only id,
 * number, name, simplename and taxrate.
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税收分类编码 bdm_taxclasscode
 */
public class TaxClassCodeCheckHelper {

    /**
     * 按19位编码查找，不存在时为null
     */
    public static DynamicObject geTaxCode(String number) {
        return BusinessDataServiceHelper.loadSingle("bdm_taxclasscode", "id,number,name,simplename,taxrate",
                new QFilter("number", "=", number).toArray());
    }
}
