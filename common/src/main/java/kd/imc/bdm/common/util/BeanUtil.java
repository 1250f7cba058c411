/*
 * Thin wrapper over DynamicObjectUtil.dynamicObject2Bean that takes its arguments in
 * object-then-class order.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class BeanUtil {

    /**
     * 分录行转Bean，规则同 DynamicObjectUtil.dynamicObject2Bean
     */
    public static <T> T dynamicObject2SimpleBean(DynamicObject dynamicObject, Class<T> clazz) {
        // Null input yields null.
        return DynamicObjectUtil.dynamicObject2Bean(clazz, dynamicObject);
    }
}
