// Part of the stand-in database (see README): names the entity whose rows a bean or hbean
// class reads and writes, where it is not the class name less "Bean".
package com.jaldefen.pm.dao.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	String value();
}
