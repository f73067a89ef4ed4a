// Stand-in for the product's I18nEntityBean, which is not to be had (see README): an entity with
// the language in which its localized fields are given.
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;
import com.jaldefen.toolkit.common.enums.IdeasLanguage;

public class I18nEntityBean<T extends AbstractBean> extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private final T entity;
	private final IdeasLanguage language;

	public I18nEntityBean(T entity, IdeasLanguage language) {
		this.entity = entity;
		this.language = language;
	}

	public T getEntity() {
		return entity;
	}

	public IdeasLanguage getLanguage() {
		return language;
	}
}
