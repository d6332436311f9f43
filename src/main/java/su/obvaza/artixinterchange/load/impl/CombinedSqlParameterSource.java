/*
 * Lets a query read named parameters from a bean's properties, while values added with addValue
 * override them. hasValue, getValue and getSqlType check the map first and go to the bean only
 * when the map lacks the name and a bean was given.
 */
package su.obvaza.artixinterchange.load.impl;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Параметры запроса из свойств объекта, поверх которых лежат добавленные значения: добавленное значение важнее свойства.
 */
public class CombinedSqlParameterSource extends MapSqlParameterSource {
    private final BeanPropertySqlParameterSource beanSource;

    public CombinedSqlParameterSource() {
        this(null);
    }

    public CombinedSqlParameterSource(Object bean) {
        // With no bean, the object behaves as a plain MapSqlParameterSource and every lookup goes
        // to the map.
        this.beanSource = bean == null ? null : new BeanPropertySqlParameterSource(bean);
    }

    @Override
    public boolean hasValue(String paramName) {
        return super.hasValue(paramName) || (beanSource != null && beanSource.hasValue(paramName));
    }

    @Override
    public Object getValue(String paramName) {
        // Example: a bean with quant 5 plus addValue("quant", -5) yields -5, and the bean's 5 is
        // never read.
        return super.hasValue(paramName) || beanSource == null ? super.getValue(paramName) : beanSource.getValue(paramName);
    }

    @Override
    public int getSqlType(String paramName) {
        return super.hasValue(paramName) || beanSource == null ? super.getSqlType(paramName) : beanSource.getSqlType(paramName);
    }
}
