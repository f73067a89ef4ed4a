/*
 * Imports account attributes from one spreadsheet sheet, one row at a time, into an existing
 * account configuration, along with translated labels for each attribute. getTemplate names the 23
 * expected columns, and processRow receives each row as a map keyed by those names. A row is
 * checked first. Then one DAO connection looks up the configuration and the attribute key, creates
 * or extends the localization record for the attribute name with 19 language messages, links that
 * record's id to the key, and updates or inserts the key. The localization DAO gets the same DAO
 * through setDAO before any write, and one commit ends a successful row.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.localizationservice.common.bean.I18nMessageBean;
import com.jaldefen.localizationservice.common.bean.LocalizationBean;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.PwdCfgDAO;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.targetattr.PwdCfgAttrKeyBean;
import com.jaldefen.profilemanager.common.enumerations.DataType;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;
import com.ibm.localizationservice.backend.dao.LocalizationDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class InsertAccountAttributes extends ABatch {

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n"
			+ "5725-T18\n"
			+ "(C)Copyright IBM Corp. 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp."
			+ "\n\n";

	/**
	 * Column keys: getTemplate lists these strings, and processRow reads row values by the same
	 * strings, so the template entry and the lookup key must stay equal.
	 */
	private static String ACCOUNT_CONFIGURATION_NAME = "ACCOUNT_CONFIGURATION_NAME"; //$NON-NLS-1$
	private static String ACCOUNT_ATTRIBUTE_NAME = "ACCOUNT_ATTRIBUTE_NAME"; //$NON-NLS-1$
	private static String VISIBLE				= "VISIBLE"; //$NON-NLS-1$
	private static String UI_RENDERING			= "UI_RENDERING"; //$NON-NLS-1$
	private static String ENGLISH				= "ENGLISH"; //$NON-NLS-1$
	private static String ITALIAN				= "ITALIAN"; //$NON-NLS-1$
	private static String GERMAN				= "GERMAN"; //$NON-NLS-1$
	private static String FRENCH				= "FRENCH"; //$NON-NLS-1$
	private static String SPANISH				= "SPANISH"; //$NON-NLS-1$
	private static String PORTUGUESE			= "PORTUGUESE"; //$NON-NLS-1$
	private static String CHINESE				= "CHINESE"; //$NON-NLS-1$
	private static String JAPANESE				= "JAPANESE"; //$NON-NLS-1$
	private static String CHINESE_TAIWAN		= "CHINESE_TAIWAN"; //$NON-NLS-1$
	/**
	 * Unlike the columns above, these language keys are public and not final; reassigning one
	 * would change both the template entry and the row lookup.
	 */
	public static String ARABIC					= "ARABIC"; //$NON-NLS-1$
	public static String CZECH					= "CZECH"; //$NON-NLS-1$
	public static String DUTCH					= "DUTCH"; //$NON-NLS-1$
	public static String HEBREW					= "HEBREW"; //$NON-NLS-1$
	public static String HUNGARIAN				= "HUNGARIAN"; //$NON-NLS-1$
	public static String KOREAN					= "KOREAN"; //$NON-NLS-1$
	public static String POLISH					= "POLISH"; //$NON-NLS-1$
	public static String RUSSIAN				= "RUSSIAN"; //$NON-NLS-1$
	public static String TURKISH				= "TURKISH"; //$NON-NLS-1$
	public static String NORWEGIAN				= "NORWEGIAN"; //$NON-NLS-1$
	
	@Override
	protected String getErrorFileName() {
		return "INSERT_ACCOUNT_ATTRIBUTES"; //$NON-NLS-1$
	}

	@Override
	protected String getOutputFileName() {
		return "INSERT_ACCOUNT_ATTRIBUTES"; //$NON-NLS-1$
	}

	@Override
	protected List<String> getTemplate(int sheetNumber) {

		List<String> columnName = new ArrayList<String>();

		// Only sheet 1 has a template; any other sheet number falls through and gets an empty
		// list.
		switch (sheetNumber) {
		case 1:
			columnName.add(ACCOUNT_CONFIGURATION_NAME);
			columnName.add(ACCOUNT_ATTRIBUTE_NAME);
			columnName.add(VISIBLE);
			columnName.add(UI_RENDERING);
			// The 19 language columns follow the four attribute columns; processRow reads them by
			// key, not by position.
			columnName.add(ENGLISH);
			columnName.add(ITALIAN);
			columnName.add(GERMAN);
			columnName.add(FRENCH);
			columnName.add(SPANISH);
			columnName.add(PORTUGUESE);
			columnName.add(CHINESE);
			columnName.add(JAPANESE);
			columnName.add(CHINESE_TAIWAN);
			columnName.add(ARABIC);
			columnName.add(CZECH);
			columnName.add(DUTCH);
			columnName.add(HEBREW);
			columnName.add(HUNGARIAN);
			columnName.add(KOREAN);
			columnName.add(POLISH);
			columnName.add(RUSSIAN);
			columnName.add(TURKISH);
			columnName.add(NORWEGIAN);
			return columnName;
		}
		return columnName;
	}

	/**
	 * row holds, for each template column name, the value read from the sheet
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void processRow(int counterRow,HashMap<String, String> row ,XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		// retrieve and controls variables
		String pwdcgf_name = row.get(ACCOUNT_CONFIGURATION_NAME);
		String pwdcfg_attr_key = row.get(ACCOUNT_ATTRIBUTE_NAME);
		String is_visible = row.get(VISIBLE);
		String ui_rendering = row.get(UI_RENDERING);

		String english = row.get(ENGLISH);
		String italian = row.get(ITALIAN);
		String german = row.get(GERMAN);
		String french = row.get(FRENCH);
		String spanish = row.get(SPANISH);
		String portuguese = row.get(PORTUGUESE);
		String chinese = row.get(CHINESE);
		String japanese = row.get(JAPANESE);
		String chinese_taiwan = row.get(CHINESE_TAIWAN);
		String arabic = row.get(ARABIC);
		String czech = row.get(CZECH);
		String dutch = row.get(DUTCH);
		String hebrew = row.get(HEBREW);
		String ungarian = row.get(HUNGARIAN);
		String korean = row.get(KOREAN);
		String polish = row.get(POLISH);
		String russian = row.get(RUSSIAN);
		String turkish = row.get(TURKISH);
		String norwegian = row.get(NORWEGIAN);

		// visible defaults to 0, and uiRendering stays null unless the column names a value that
		// DataType.get resolves.
		Long visible = 0L;
		Long uiRendering = null;
		
		// These checks run in order, and each failure writes one error line and skips the row
		// before any database connection is opened.
		if(pwdcgf_name==null||pwdcgf_name.equals("")){ //$NON-NLS-1$
			errorWrite("Account configuration name missing.", counterRow);
			return;
		}	
		
		// Rows aimed at the configuration named ideas, in any letter case, are refused.
		if(pwdcgf_name.equalsIgnoreCase("ideas")){ //$NON-NLS-1$
			errorWrite("Cannot add account attributes to account configuration "
					+ pwdcgf_name, counterRow);
			return;
		}	
		
		if(pwdcfg_attr_key==null||pwdcfg_attr_key.equals("")){ //$NON-NLS-1$
			errorWrite("Account attribute name missing.", counterRow);
			return;
		}	
		
		// Example: TRUE or true gives 1, while yes, 1, a blank cell or an absent column all leave
		// 0.
		if (is_visible != null && is_visible.equalsIgnoreCase("TRUE")) { //$NON-NLS-1$
			visible = 1L;
		}
		if (ui_rendering != null && !ui_rendering.equals("")) { //$NON-NLS-1$
			// When DataType.get yields null for the text, uiRendering stays null, so the key is
			// stored with no rendering type.
			if (DataType.get(ui_rendering) != null) {
				uiRendering = DataType.get(ui_rendering).getValue();
			}
		}	
		
		// **** Fine Controlli colonne
		
		// set connection
		PwdCfgDAO dao = new PwdCfgDAO(logger);
		

		try {
			// Opens the connection used by every DAO call below; the localization DAO later
			// borrows it through setDAO.
			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			PwdCfgBean pwdCfgBean = new  PwdCfgBean();
			pwdCfgBean.setName(pwdcgf_name);
			
			try {
				// The code treats a BackendException from this lookup as the configuration not
				// existing and skips the row.
				pwdCfgBean = (PwdCfgBean) dao.checkAB(pwdCfgBean, true);
			} catch (BackendException e) {
				logger.error(e);
				errorWrite("Error. Account configuration [" + pwdcgf_name + "] not found.", counterRow);
				return;
			}
			
			PwdCfgAttrKeyBean pwdCfgAttrKeyBean = new PwdCfgAttrKeyBean();
			pwdCfgAttrKeyBean.setName(pwdcfg_attr_key);
			// Scopes the key lookup to the configuration found above, using the id that checkAB
			// returned.
			pwdCfgAttrKeyBean.setPwdCfg_id(pwdCfgBean.getId());
			
			
			try {
				// Here a BackendException is reported as a duplicate key; otherwise the returned
				// bean's id decides between update and insert at the end.
				pwdCfgAttrKeyBean = (PwdCfgAttrKeyBean) dao.checkAB(pwdCfgAttrKeyBean, false);
			} catch (BackendException e) {
				logger.error(e);
				errorWrite("Error. Account attribute " + pwdcfg_attr_key
						+ " for account configuration "+ pwdcgf_name +" not unique.", counterRow);
				return;
			}
			
			// Visibility and rendering are overwritten on every import, including for keys that
			// already exist.
			pwdCfgAttrKeyBean.setVisible(visible);
			pwdCfgAttrKeyBean.setUiRendering(uiRendering);
			
			BeanList<I18nMessageBean> localization = new BeanList<I18nMessageBean>();
			
			// Every language gets an entry even when its cell is empty or absent; the message is
			// then whatever the row map returned, possibly null.
			localization.add(setLanguage(pwdcfg_attr_key, "en", "", english));
			
			localization.add(setLanguage(pwdcfg_attr_key, "it", "", italian));
			
			localization.add(setLanguage(pwdcfg_attr_key, "de", "", german));
			
			localization.add(setLanguage(pwdcfg_attr_key, "fr", "", french));
			
			localization.add(setLanguage(pwdcfg_attr_key, "es", "", spanish));
			
			localization.add(setLanguage(pwdcfg_attr_key, "pt", "", portuguese));
			
			localization.add(setLanguage(pwdcfg_attr_key, "zh", "", chinese));
			
			localization.add(setLanguage(pwdcfg_attr_key, "ja", "", japanese));
			
			// The Taiwan column is the only entry with a country part, tw, which sets it apart
			// from the plain zh entry above.
			localization.add(setLanguage(pwdcfg_attr_key, "zh", "tw", chinese_taiwan));
			
			localization.add(setLanguage(pwdcfg_attr_key, "ar", "", arabic));

			localization.add(setLanguage(pwdcfg_attr_key, "cs", "", czech));

			localization.add(setLanguage(pwdcfg_attr_key, "nl", "", dutch));

			localization.add(setLanguage(pwdcfg_attr_key, "iw", "", hebrew));
			
			localization.add(setLanguage(pwdcfg_attr_key, "hu", "", ungarian));
			
			localization.add(setLanguage(pwdcfg_attr_key, "ko", "", korean));
			
			localization.add(setLanguage(pwdcfg_attr_key, "pl", "", polish));
			
			localization.add(setLanguage(pwdcfg_attr_key, "ru", "", russian));
			
			localization.add(setLanguage(pwdcfg_attr_key, "tr", "", turkish));
			
			localization.add(setLanguage(pwdcfg_attr_key, "no", "", norwegian));
			
			LocalizationBean localizationBean = new LocalizationBean();
			// The record is found only by attribute name and application, so attributes with the
			// same name under different configurations share one localization record.
			localizationBean.setCode(pwdcfg_attr_key);
			localizationBean.setIdeasApplication(IdeasApplications.ACCESSGOVERNANCECORE);
			LocalizationDAO locDao = new LocalizationDAO(logger);
			locDao.setDAO(dao);
			
			BeanList<LocalizationBean> messList = locDao
					.findLocalization(localizationBean);
			
			// If a record exists, the first match's id is reused and the messages are added to it;
			// otherwise createLocalization makes the record, and its id comes from the
			// localization_id of the first message returned.
			if (messList != null && !messList.isEmpty()) {
				// Localization has id
				localizationBean.setId(messList.get(0).getId());
				locDao.insertI18nMessages(localizationBean, localization);
				
			} else {
				BeanList<I18nMessageBean> blLocalization = locDao.createLocalization(
						localizationBean, localization);
				I18nMessageBean b = blLocalization.get(0);
				localizationBean.setId(b.getLocalization_id());
			}
			
			// Links the key to the localization id resolved by either branch above.
			pwdCfgAttrKeyBean.setLocalization(localizationBean.getId());			
			
			
			BeanList<PwdCfgAttrKeyBean> bl = new BeanList<PwdCfgAttrKeyBean>();
			bl.add(pwdCfgAttrKeyBean);
			
			// A key that checkAB found has a positive id and is updated; a null or non-positive id
			// means a new key, which is inserted. Either failure skips the row before commit.
			if(pwdCfgAttrKeyBean.getId()!=null && pwdCfgAttrKeyBean.getId()>0){
				try {
					dao.updateAttrKeys(bl, pwdCfgBean);
				} catch (BackendException e) {
					logger.error(e);
					errorWrite("Error updating account attribute " + pwdcfg_attr_key
							+ " for account configuration "+ pwdcgf_name, counterRow);
					return;
				}
			}
			else{
				try {
					dao.insertAttrKeys(bl, pwdCfgBean);
				} catch (BackendException e) {
					logger.error(e);
					errorWrite("Error adding account attribute " + pwdcfg_attr_key
							+ " to account configuration "+ pwdcgf_name, counterRow);
					return;
				}
			}
				
			
			dao.commit();
			
		} catch (BackendException e) {
			// BackendExceptions from connection setup, the localization calls or commit reach the
			// caller unchanged.
			throw e;
		} finally {
			// rollback(true) runs on every exit, including early returns and after commit, so
			// writes made before an early return, such as the localization messages, are not
			// committed.
			dao.rollback(true);
		}
		
	}

	/**
	 * Builds one message for the attribute's localization code; language_country is empty for
	 * every entry except the Taiwan one.
	 */
	private I18nMessageBean setLanguage(final String localization_code,
			final String language_code, final String language_country,
			final String message) {
		I18nMessageBean i18n = new I18nMessageBean();
		i18n.setLocalization_code(localization_code);
		i18n.setLanguage_code(language_code);
		i18n.setLanguage_country(language_country);
		i18n.setMessage(message);
		return i18n;
	}
	
	@Override
	protected int getTotalIterationNumber() {
		// Reports a single iteration; processRow here never reads iterationNumber.
		return 1;
	}
}
