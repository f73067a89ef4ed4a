// Stand-in for the product's LocalizationDAO, which is not to be had (see README): localizations
// and their messages by language.
package com.ibm.localizationservice.backend.dao;

import com.jaldefen.localizationservice.common.bean.I18nMessageBean;
import com.jaldefen.localizationservice.common.bean.LocalizationBean;
import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.toolkit.common.BackendException;

public class LocalizationDAO extends DAO {

	public LocalizationDAO(ILogger logger) {
		super(logger);
	}

	/** The localizations that match the probe (code, application). */
	public BeanList<LocalizationBean> findLocalization(LocalizationBean probe) throws BackendException {
		return find(probe, null);
	}

	/** Stores a new localization with its messages, which get its id. */
	public BeanList<I18nMessageBean> createLocalization(LocalizationBean localization, BeanList<I18nMessageBean> messages)
			throws BackendException {
		return insertI18nMessages(insert(localization), messages);
	}

	/**
	 * Stores the messages under the localization: a message replaces the one of its language and
	 * country there, if any.
	 */
	public BeanList<I18nMessageBean> insertI18nMessages(LocalizationBean localization, BeanList<I18nMessageBean> messages)
			throws BackendException {
		for (I18nMessageBean m : messages) {
			I18nMessageBean probe = new I18nMessageBean();
			probe.setLocalization_id(localization.getId());
			probe.setLanguage_code(m.getLanguage_code());
			probe.setLanguage_country(m.getLanguage_country());
			BeanList<I18nMessageBean> old = find(probe, null);
			m.setLocalization_id(localization.getId());
			m.setId(old.isEmpty() ? null : old.get(0).getId());
			if (m.getId() == null) {
				insert(m);
			} else {
				update(m);
			}
		}
		return messages;
	}
}
