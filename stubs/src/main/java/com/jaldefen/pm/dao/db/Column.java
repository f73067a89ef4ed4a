// Part of the stand-in database (see README): on a bean's or hbean's field, names the column
// that the property of that name reads and writes, where it is not the property name in lower
// case without underscores (with "id" after it for a reference to another entity).
package com.jaldefen.pm.dao.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	String value();
}
