// Part of the stand-in database (see README): turns beans and hbeans into rows and back. A
// property is a public getter with its setter; its column is the property name in lower case
// without underscores, or the one that @Column names. A property whose type is a bean or an hbean
// is a reference: its column holds the other row's id and is the property's column plus "id".
// Lists, maps and arrays (but byte[]) are not columns.
package com.jaldefen.pm.dao.db;

import com.jaldefen.pm.entity.BackendBean;
import com.jaldefen.pm.web.bean.AbstractBean;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

public final class Rows {

	/** One mapped property of a class. */
	static final class Prop {
		String column;
		Method get;
		Method set;
		Class<?> type;
		boolean reference;
	}

	private static final Map<Class<?>, List<Prop>> PROPS = new ConcurrentHashMap<>();

	private Rows() {
	}

	public static boolean isEntity(Class<?> c) {
		return AbstractBean.class.isAssignableFrom(c) || BackendBean.class.isAssignableFrom(c);
	}

	/** The entity of a class: its @Table, or its simple name less "Bean", in lower case. */
	public static String entity(Class<?> c) {
		Table t = c.getAnnotation(Table.class);
		if (t != null) {
			return t.value();
		}
		String n = c.getSimpleName();
		if (n.endsWith("Bean") && n.length() > 4) {
			n = n.substring(0, n.length() - 4);
		}
		return n.toLowerCase();
	}

	static String norm(String name) {
		return name.toLowerCase().replace("_", "");
	}

	static List<Prop> props(Class<?> c) {
		return PROPS.computeIfAbsent(c, Rows::scan);
	}

	private static List<Prop> scan(Class<?> c) {
		Map<String, Method> getters = new LinkedHashMap<>();
		Map<String, List<Method>> setters = new HashMap<>();
		for (Method m : c.getMethods()) {
			if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
				continue;
			}
			String n = m.getName();
			if (m.getParameterCount() == 0 && m.getReturnType() != void.class) {
				if (n.startsWith("get") && n.length() > 3 && !n.equals("getClass")) {
					getters.put(n.substring(3), m);
				} else if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
					getters.putIfAbsent(n.substring(2), m);
				}
			} else if (m.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3) {
				setters.computeIfAbsent(n.substring(3), k -> new ArrayList<>()).add(m);
			}
		}
		List<Prop> props = new ArrayList<>();
		for (Map.Entry<String, Method> g : getters.entrySet()) {
			List<Method> sets = setters.get(g.getKey());
			Class<?> type = g.getValue().getReturnType();
			if (sets == null || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)
					|| (type.isArray() && type != byte[].class)) {
				continue;
			}
			Method set = sets.get(0);
			for (Method s : sets) {
				if (s.getParameterTypes()[0] == type) {
					set = s;
				}
			}
			Prop p = new Prop();
			p.get = g.getValue();
			p.set = set;
			p.type = set.getParameterTypes()[0];
			p.reference = isEntity(p.type);
			Column col = column(c, g.getKey());
			p.column = col != null ? col.value() : norm(g.getKey()) + (p.reference ? "id" : "");
			props.add(p);
		}
		return props;
	}

	private static Column column(Class<?> c, String property) {
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (norm(f.getName()).equals(norm(property)) && f.getAnnotation(Column.class) != null) {
					return f.getAnnotation(Column.class);
				}
			}
		}
		return null;
	}

	/**
	 * The row of a bean: each column with its value; with skipUnset, the columns that the bean
	 * leaves null (or at 0 or false in a primitive) are left out, as in a query by example.
	 */
	public static Map<String, Object> columns(Object bean, boolean skipUnset) {
		Map<String, Object> row = new HashMap<>();
		for (Prop p : props(bean.getClass())) {
			Object v;
			try {
				v = p.get.invoke(bean);
			} catch (ReflectiveOperationException | RuntimeException e) {
				continue;
			}
			if (p.reference) {
				v = v == null ? null : idOf(v);
			} else {
				v = plain(v);
			}
			if (skipUnset && (v == null || (p.type.isPrimitive() && unset(v)))) {
				continue;
			}
			if (!row.containsKey(p.column) || v != null) {
				row.put(p.column, v);
			}
		}
		return row;
	}

	private static boolean unset(Object v) {
		return Boolean.FALSE.equals(v) || (v instanceof Number && ((Number) v).doubleValue() == 0);
	}

	/**
	 * Sets the bean's properties from the row; a reference gets what refs gives for its type and
	 * id (null when the column is null).
	 */
	public static <T> T fill(T bean, Map<String, Object> row, BiFunction<Class<?>, Long, Object> refs) {
		for (Prop p : props(bean.getClass())) {
			if (!row.containsKey(p.column)) {
				continue;
			}
			Object v = row.get(p.column);
			try {
				if (p.reference) {
					Long id = toLong(v);
					p.set.invoke(bean, id == null ? null : refs.apply(p.type, id));
				} else {
					p.set.invoke(bean, convert(v, p.type));
				}
			} catch (ReflectiveOperationException | RuntimeException e) {
				// a value of another type than the property's stays unset
			}
		}
		return bean;
	}

	/** A new object of the class, from its no-argument constructor. */
	public static <T> T create(Class<T> type) {
		try {
			java.lang.reflect.Constructor<T> c = type.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + type.getName(), e);
		}
	}

	/** A bean of the class from the row, its references holding only their id. */
	public static <T> T bean(Class<T> type, Map<String, Object> row) {
		return fill(create(type), row, (t, id) -> fill(create(t), Map.of("id", id), null));
	}

	public static Long idOf(Object entity) {
		if (entity instanceof AbstractBean) {
			return ((AbstractBean) entity).getId();
		}
		if (entity instanceof BackendBean) {
			return ((BackendBean) entity).getId();
		}
		return null;
	}

	/** The stored form of a value: whole numbers as Long, enums as their value or name. */
	public static Object plain(Object v) {
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return ((Number) v).longValue();
		}
		if (v instanceof Character) {
			return v.toString();
		}
		if (v instanceof Enum) {
			try {
				Method m = v.getClass().getMethod("getValue");
				Object value = m.invoke(v);
				if (value != null && !(value instanceof Enum)) {
					return plain(value);
				}
			} catch (ReflectiveOperationException e) {
				// an enum without a value is stored by name
			}
			return ((Enum<?>) v).name();
		}
		return v;
	}

	public static Long toLong(Object v) {
		v = plain(v);
		if (v == null) {
			return null;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1L : 0L;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : Long.valueOf(s);
	}

	/** The value as the given type. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object convert(Object v, Class<?> type) {
		if (v == null) {
			if (type == boolean.class) {
				return false;
			}
			if (type == char.class) {
				return (char) 0;
			}
			return type.isPrimitive() ? convert(0L, type) : null;
		}
		if (!type.isPrimitive() && type.isInstance(v)) {
			return v;
		}
		if (type == Long.class || type == long.class) {
			return toLong(v);
		}
		if (type == Integer.class || type == int.class) {
			return toLong(v).intValue();
		}
		if (type == Short.class || type == short.class) {
			return toLong(v).shortValue();
		}
		if (type == Double.class || type == double.class) {
			return Double.valueOf(plain(v).toString());
		}
		if (type == Float.class || type == float.class) {
			return Float.valueOf(plain(v).toString());
		}
		if (type == BigDecimal.class) {
			return new BigDecimal(plain(v).toString());
		}
		if (type == Boolean.class || type == boolean.class) {
			Object p = plain(v);
			if (p instanceof Number) {
				return ((Number) p).doubleValue() != 0;
			}
			String s = p.toString().trim();
			return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("y");
		}
		if (type == String.class) {
			return plain(v).toString();
		}
		if (type.isEnum()) {
			for (Object c : type.getEnumConstants()) {
				if (Store.same(plain(c), v) || ((Enum) c).name().equalsIgnoreCase(v.toString())) {
					return c;
				}
			}
			return null;
		}
		if (type == Date.class && v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		if (type == Date.class) {
			for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
				try {
					return new java.text.SimpleDateFormat(f).parse(v.toString());
				} catch (java.text.ParseException e) {
					// try the next form
				}
			}
		}
		return v;
	}
}
