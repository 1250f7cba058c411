/*
 * Runtime field annotation, read by reflection when an entity is turned into a bean.
 */
package kd.imc.bdm.common.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体转Bean时属性对应的实体字段，按顺序取实体上第一个存在的字段，可写"引用.字段"；
 * 未标注的属性按同名字段（不区分大小写）取值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EntityField {

    /**
     * Candidate entity field names, tried in order, e.g. {"goodsname", "name"}.
     */
    String[] value();

    /**
     * 数值0转为空文本，表示未填写
     */
    boolean zeroAsBlank() default false;
}
