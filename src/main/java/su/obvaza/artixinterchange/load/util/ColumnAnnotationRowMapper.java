/*
 * Maps result rows to beans the way BeanPropertyRowMapper does. A property whose field carries
 * @Column is matched only to the column named in that annotation; every other property keeps the
 * default matching.
 */
package su.obvaza.artixinterchange.load.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.Set;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.util.ReflectionUtils;

import jakarta.persistence.Column;

/**
 * Как BeanPropertyRowMapper, но поле с аннотацией {@link Column} читается из колонки, названной в аннотации.
 */
public class ColumnAnnotationRowMapper<T> extends BeanPropertyRowMapper<T> {

    public ColumnAnnotationRowMapper(Class<T> mappedClass) {
        super(mappedClass);
    }

    public static <T> ColumnAnnotationRowMapper<T> newInstance(Class<T> mappedClass) {
        return new ColumnAnnotationRowMapper<>(mappedClass);
    }

    @Override
    protected Set<String> mappedNames(PropertyDescriptor pd) {
        // findField also searches superclasses; a property with no field of the same name, or no
        // annotation, keeps the default names.
        Field field = ReflectionUtils.findField(getMappedClass(), pd.getName());
        Column column = field == null ? null : field.getAnnotation(Column.class);
        // Example: ShiftInfo.shift is read from shiftnum and no longer from a column named after
        // the property.
        return column == null ? super.mappedNames(pd) : Set.of(lowerCaseName(column.name()));
    }
}
