/*
 * Loads account attributes from a packet of spreadsheet rows, one attribute per row. Each row
 * carries an account configuration name, an attribute name, a visibility flag, a UI rendering type
 * and translations in nineteen language columns. For each valid row it opens its own DAO
 * connection and looks up the configuration and the attribute. It then creates or extends a
 * localization record with the translations, updates or inserts the attribute, and commits.
 * Failures are recorded against the row number in the packet's ErrorMessages, which is returned,
 * and a failing row does not stop later rows.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.localizationservice.common.bean.I18nMessageBean;
import com.jaldefen.localizationservice.common.bean.LocalizationBean;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertAccountAttributesDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.PwdCfgDAO;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.targetattr.PwdCfgAttrKeyBean;
import com.jaldefen.profilemanager.common.enumerations.DataType;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;
import com.ibm.localizationservice.backend.dao.LocalizationDAO;

import java.util.Properties;

public class InsertAccountAttributesMicroEngine extends BulkLoadMicroEngine{

	@Override
	public ErrorMessages doWork(Properties properties, Packet p) throws Exception {
		BulkLoadPacket iuPacket = (BulkLoadPacket) p;
		// Messages are added to the packet's own ErrorMessages object, so the value returned at
		// the end is that same object, holding any messages it already had.
		ErrorMessages errorMessages = iuPacket.getErrorMessages();
		// The job's database user is read once and reused to open a fresh connection for every
		// row.
		String dbUser = (String) properties.get(JobKey.DBUSER.getValue());
		
		for (int i = 0; i < p.getSize(); i++) {
			BulkRow bulkRow = (BulkRow) p.getElement(i);
		
			final String pwdcgf_name = (String) bulkRow.get(InsertAccountAttributesDispatcher.ACCOUNT_CONFIGURATION_NAME);
			final String pwdcfg_attr_key = (String) bulkRow.get(InsertAccountAttributesDispatcher.ACCOUNT_ATTRIBUTE_NAME);
			final String is_visible = (String) bulkRow.get(InsertAccountAttributesDispatcher.VISIBLE);
			final String ui_rendering= (String) bulkRow.get(InsertAccountAttributesDispatcher.UI_RENDERING);
			final String english= (String) bulkRow.get(InsertAccountAttributesDispatcher.ENGLISH);
			final String italian= (String) bulkRow.get(InsertAccountAttributesDispatcher.ITALIAN);
			final String german = (String) bulkRow.get(InsertAccountAttributesDispatcher.GERMAN);
			final String french = (String) bulkRow.get(InsertAccountAttributesDispatcher.FRENCH);
			final String spanish = (String) bulkRow.get(InsertAccountAttributesDispatcher.SPANISH);
			final String portuguese = (String) bulkRow.get(InsertAccountAttributesDispatcher.PORTUGUESE);
			final String chinese = (String) bulkRow.get(InsertAccountAttributesDispatcher.CHINESE);
			final String japanese = (String) bulkRow.get(InsertAccountAttributesDispatcher.JAPANESE);
			final String chinese_taiwan = (String) bulkRow.get(InsertAccountAttributesDispatcher.CHINESE_TAIWAN);
			final String arabic = (String) bulkRow.get(InsertAccountAttributesDispatcher.ARABIC);
			final String czech = (String) bulkRow.get(InsertAccountAttributesDispatcher.CZECH);
			final String dutch = (String) bulkRow.get(InsertAccountAttributesDispatcher.DUTCH);
			final String hebrew = (String) bulkRow.get(InsertAccountAttributesDispatcher.HEBREW);
			final String ungarian = (String) bulkRow.get(InsertAccountAttributesDispatcher.HUNGARIAN);
			final String korean = (String) bulkRow.get(InsertAccountAttributesDispatcher.KOREAN);
			final String polish = (String) bulkRow.get(InsertAccountAttributesDispatcher.POLISH);
			final String russian = (String) bulkRow.get(InsertAccountAttributesDispatcher.RUSSIAN);
			final String turkish = (String) bulkRow.get(InsertAccountAttributesDispatcher.TURKISH);
			final String norwegian = (String) bulkRow.get(InsertAccountAttributesDispatcher.NORWEGIAN);
			
			
			// Visibility defaults to 0 and becomes 1 only for the text "TRUE" in any case. UI
			// rendering stays null unless the cell names a type that DataType.get recognises.
			Long visible = 0L;
			Long uiRendering = null;
			
			BeanList<I18nMessageBean> localization;
			
			if(!(pwdcgf_name == null || pwdcgf_name.equals(""))) {
				// A configuration named "ideas", compared ignoring case, is refused before any
				// database work.
				if(pwdcgf_name.equalsIgnoreCase("ideas")){
					errorMessages.addMessage("Cannot add account attributes to account configuration " + pwdcgf_name,
							bulkRow.getRowNumber());
				}else{
					if(pwdcfg_attr_key == null || pwdcfg_attr_key.equals(""))
					{
						errorMessages.addMessage("Account attribute name missing.",
								bulkRow.getRowNumber());
						
					}else{
						
						if(is_visible != null && is_visible.equalsIgnoreCase("TRUE"))
							visible = 1L;
						
						// An empty or unrecognised rendering text leaves uiRendering null, so the
						// saved attribute gets a null rendering rather than an error.
						if(ui_rendering != null && !ui_rendering.equals("") && DataType.get(ui_rendering) != null)
							uiRendering = DataType.get(ui_rendering).getValue();
						
						// Each row gets its own DAO and therefore its own connection and
						// transaction, so one row's failure cannot undo another row's committed
						// work.
						PwdCfgDAO dao = new PwdCfgDAO(logger);
						
						try {
							dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
							
							PwdCfgBean pwdCfgBean = new PwdCfgBean();
							pwdCfgBean.setName(pwdcgf_name);
							
							try {
								// A BackendException here is reported as "not found". The continue
								// skips the row, and the finally block still rolls the connection
								// back.
								pwdCfgBean = (PwdCfgBean) dao.checkAB(pwdCfgBean, true);
							} catch (BackendException e) {
								logger.error(e);
								errorMessages.addMessage("Error. Account configuration [" + pwdcgf_name + "] not found.",
										bulkRow.getRowNumber());
								continue;
							}
							
							PwdCfgAttrKeyBean pwdCfgAttrKeyBean = new PwdCfgAttrKeyBean();
							pwdCfgAttrKeyBean.setName(pwdcfg_attr_key);
							pwdCfgAttrKeyBean.setPwdCfg_id(pwdCfgBean.getId());
							
							try {
								// The attribute is looked up by name within the configuration's
								// id. The returned bean's id decides at the end whether the row
								// updates or inserts. A BackendException is reported as a
								// non-unique attribute.
								pwdCfgAttrKeyBean = (PwdCfgAttrKeyBean) dao.checkAB(pwdCfgAttrKeyBean, false);
							} catch (BackendException e) {
								logger.error(e);
								errorMessages.addMessage("Error. Account attribute " + pwdcfg_attr_key + " for account configuration "
										+ pwdcgf_name + " not unique.",
										bulkRow.getRowNumber());
								continue;
							}
							
							pwdCfgAttrKeyBean.setVisible(visible);
							pwdCfgAttrKeyBean.setUiRendering(uiRendering);
							
							// Nineteen messages are built in a fixed order. Each has an empty
							// country except Chinese for Taiwan ("zh", "tw"). Hebrew uses "iw",
							// the code Java's Locale has long used for that language. An empty or
							// missing cell is still added, with its value as the message.
							localization = new BeanList<I18nMessageBean>();
							
							localization.add(setLanguage(pwdcfg_attr_key,"en","",english));
							localization.add(setLanguage(pwdcfg_attr_key,"it","",italian));
							localization.add(setLanguage(pwdcfg_attr_key,"de","",german));
							localization.add(setLanguage(pwdcfg_attr_key,"fr","",french));
							localization.add(setLanguage(pwdcfg_attr_key,"es","",spanish));
							localization.add(setLanguage(pwdcfg_attr_key,"pt","",portuguese));
							localization.add(setLanguage(pwdcfg_attr_key,"zh","",chinese));
							localization.add(setLanguage(pwdcfg_attr_key,"ja","",japanese));
							localization.add(setLanguage(pwdcfg_attr_key,"zh","tw",chinese_taiwan));
							localization.add(setLanguage(pwdcfg_attr_key,"ar","",arabic));
							localization.add(setLanguage(pwdcfg_attr_key,"cs","",czech));
							localization.add(setLanguage(pwdcfg_attr_key,"nl","",dutch));
							localization.add(setLanguage(pwdcfg_attr_key,"iw","",hebrew));
							localization.add(setLanguage(pwdcfg_attr_key,"hu","",ungarian));
							localization.add(setLanguage(pwdcfg_attr_key,"ko","",korean));
							localization.add(setLanguage(pwdcfg_attr_key,"pl","",polish));
							localization.add(setLanguage(pwdcfg_attr_key,"ru","",russian));
							localization.add(setLanguage(pwdcfg_attr_key,"tr","",turkish));
							localization.add(setLanguage(pwdcfg_attr_key,"no","",norwegian));
							
							// The localization code is the attribute name itself, scoped to the
							// access governance application.
							LocalizationBean localizationBean = new LocalizationBean();
							localizationBean.setCode(pwdcfg_attr_key);
							localizationBean.setIdeasApplication(IdeasApplications.ACCESSGOVERNANCECORE);
							LocalizationDAO locDao=new LocalizationDAO(logger);
							locDao.setDAO(dao);
							// If a localization with this code already exists, its first match's
							// id is reused and the messages are added to it. Otherwise a new one
							// is created, and its id is taken from the first returned message's
							// localization id.
							BeanList<LocalizationBean> messList= locDao.findLocalization(localizationBean);
							if(messList!=null && !messList.isEmpty()){
								localizationBean.setId(messList.get(0).getId());
								locDao.insertI18nMessages(localizationBean, localization);
								
							}
							else{
								BeanList<I18nMessageBean> blLocalization=locDao.createLocalization(localizationBean, localization);
								I18nMessageBean b=blLocalization.get(0);
								localizationBean.setId(b.getLocalization_id());
							}
							
							// The attribute is linked to the localization id found or created
							// above before it is written.
							pwdCfgAttrKeyBean.setLocalization(localizationBean.getId());
							
							BeanList<PwdCfgAttrKeyBean> bl = new BeanList<PwdCfgAttrKeyBean>();
							bl.add(pwdCfgAttrKeyBean);

							// A positive id means checkAB found an existing attribute, which is
							// updated. A null or zero id means a new attribute is inserted.
							if(pwdCfgAttrKeyBean.getId() != null && pwdCfgAttrKeyBean.getId() > 0){
								try {
									dao.updateAttrKeys(bl, pwdCfgBean);
								} catch (BackendException e) {
									logger.error(e);
									errorMessages.addMessage("Error updating account attribute " + pwdcfg_attr_key + " for account configuration "
											+ pwdcgf_name,
											bulkRow.getRowNumber());
									// Continuing from inside the try still runs the finally
									// rollback. So the localization changes made above on this DAO
									// are not committed for a failed row.
									continue;
								}
							}
							else{
								try {
									dao.insertAttrKeys(bl, pwdCfgBean);
								} catch (BackendException e) {
									logger.error(e);
									errorMessages.addMessage("Error adding account attribute " + pwdcfg_attr_key + " to account configuration "
											+ pwdcgf_name,
											bulkRow.getRowNumber());
									continue;
								}
							}
							
							// Commit is reached only when the lookups, the localization step and
							// the attribute write have all succeeded for this row.
							dao.commit();
							
						} catch (Exception e) {
							// Any other failure, such as a connection or localization error, ends
							// up here with a generic message. The cause is only logged.
							logger.error(e);
							errorMessages.addMessage("Error adding account attribute.",
									bulkRow.getRowNumber());
						}
						finally{
							// Rollback runs on every exit from the try: after a commit, after a
							// caught exception and on each continue.
							dao.rollback(true);
						}
					}
				}
			}else {
				// A row without a configuration name is reported and skipped without opening a
				// connection.
				errorMessages.addMessage("Account configuration name missing.",
						bulkRow.getRowNumber());
			}
		}
		return errorMessages;
	}
	
	/**
	 * Builds one translation entry from its four values as given, with no checking of any of them.
	 */
	private I18nMessageBean setLanguage(String localization_code, String language_code, String language_country, String message)
	{
		I18nMessageBean i18n = new I18nMessageBean();
		i18n.setLocalization_code(localization_code);
		i18n.setLanguage_code(language_code);
		i18n.setLanguage_country(language_country);
		i18n.setMessage(message);
		return i18n;
	}
}
