/*
 * Loads account rows from a spreadsheet packet into the account store, one row at a time. doWork
 * checks that each row has an account configuration name and an account code, then calls
 * attemptInsert. attemptInsert resolves the configuration, an optional user and any matching
 * account, creates or updates the account and its account type, stores extra attribute columns,
 * and commits. attemptInsert reports problems by appending to the shared exceptionErrorString
 * field instead of throwing, and doWork records a non-empty buffer as that row's message, so the
 * buffer must be reset before every attempt.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertUserAccountAttributesDispatcher;
import com.jaldefen.pm.scheduler.job.performance.packet.InsertUserPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;
import com.jaldefen.profilemanager.backend.dao.AccountDAO;
import com.jaldefen.profilemanager.backend.dao.AccountTypeDAO;
import com.jaldefen.profilemanager.common.bean.AccountBean;
import com.jaldefen.profilemanager.common.bean.AccountTypeBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.targetattr.PwdCfgAttrKeyBean;
import com.jaldefen.profilemanager.common.bean.targetattr.PwdManagementAttrValBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;
import com.jaldefen.toolkit.utility.SimpleDateFormat;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class InsertUserAccountAttributesMicroEngine extends
		BulkLoadMicroEngine {

	/**
	 * Message buffer for the current attempt. attemptInsert writes errors and newline-terminated
	 * warnings into it, and doWork reads it after the call returns, so one buffer can hold several
	 * warnings followed by an error.
	 */
	private StringBuilder exceptionErrorString;

	public ErrorMessages doWork(Properties properties, Packet packet)
			throws Exception {
		// The packet must be an InsertUserPacket or this cast throws; the error list comes from
		// the packet, so new messages are added to that same object and returned.
		InsertUserPacket iuPacket = (InsertUserPacket) packet;
		ErrorMessages errorMessages = iuPacket.getErrorMessages();
		List<String> headerColumns = iuPacket.getHeaderColumns();
		XLSTemplate xlsTemplate = iuPacket.getXlsTemplate();
		// The database user is read from the job properties and passed to every attemptInsert
		// call, where it opens the connection.
		String dbUser = ((String) properties.get(JobKey.DBUSER.getValue()));

		// Rows are handled independently in packet order, and each successful row commits on its
		// own, so a failing row does not undo earlier ones.
		for (int i = 0; i < packet.getSize(); i++) {
			BulkRow row = (BulkRow) packet.getElement(i);

			String pwdcgf_name = (String) row
					.get(InsertUserAccountAttributesDispatcher.ACCOUNT_CONFIGURATION_NAME);
			String account_code = (String) row
					.get(InsertUserAccountAttributesDispatcher.ACCOUNT_ID);

			// A null or empty configuration name ends the row here with an error, before any
			// database work.
			if (pwdcgf_name == null || pwdcgf_name.equals("")) {
				errorMessages.addMessage("Account configuration name missing.",
						row.getRowNumber());
				continue;
			} else {
				// The name "ideas", in any letter case, is refused for attribute loading;
				// attemptInsert applies a second refusal based on the stored configuration.
				if (pwdcgf_name.equalsIgnoreCase("ideas")) {
					errorMessages
							.addMessage(
									"Cannot valorize account attributes for account configuration "
											+ pwdcgf_name, row.getRowNumber());
					continue;
				}
			}

			if (account_code == null || account_code.equals("")) {
				errorMessages
						.addMessage("Account code missing.", row.getRowNumber());
				continue;
			}

			// A fresh buffer keeps messages from the previous row out of this row's report.
			exceptionErrorString = new StringBuilder();

			// Up to three attempts are made. Each retry first replaces the buffer, so only the
			// messages of the last attempt survive; if the third attempt also throws, the
			// exception is only logged.
			try {
				this.attemptInsert(row, headerColumns, xlsTemplate, dbUser);
			} catch (Exception e) {
				try {
					exceptionErrorString = new StringBuilder();
					this.attemptInsert(row, headerColumns, xlsTemplate, dbUser);
				} catch (Exception ex) {
					try {
						exceptionErrorString = new StringBuilder();
						this.attemptInsert(row, headerColumns, xlsTemplate,
								dbUser);
					} catch (Exception exx) {
						logger.error(exx);
					}
				}
			}
			// Any non-empty buffer is recorded as one message for the row, including warnings from
			// a row that was otherwise stored.
			if (exceptionErrorString.toString() != null
					&& !exceptionErrorString.toString().isEmpty()) {
				errorMessages.addMessage(exceptionErrorString.toString(),
						row.getRowNumber());
			}
		}

		return errorMessages;
	}

	/**
	 * Reads every field of the row again, opens its own DAO connection and performs the whole
	 * lookup-validate-write sequence. Every error path appends a text first and then throws, and
	 * the outer catch swallows the throw and returns normally, so callers learn of failures only
	 * through exceptionErrorString.
	 */
	private void attemptInsert(BulkRow row, List<String> headerColumns,
			XLSTemplate xlsTemplate, String dbUser) throws Exception {
		String pwdcgf_name = (String) row
				.get(InsertUserAccountAttributesDispatcher.ACCOUNT_CONFIGURATION_NAME);
		String user_code = (String) row
				.get(InsertUserAccountAttributesDispatcher.MASTER_UID);
		String account_code = (String) row
				.get(InsertUserAccountAttributesDispatcher.ACCOUNT_ID);

		String account_name = (String) row
				.get(InsertUserAccountAttributesDispatcher.FIRST_NAME);
		String account_surname = (String) row
				.get(InsertUserAccountAttributesDispatcher.LAST_NAME);
		String account_pwd = (String) row
				.get(InsertUserAccountAttributesDispatcher.PASSWORD);
		String isDefault = (String) row
				.get(InsertUserAccountAttributesDispatcher.IS_DEFAULT);

		String accountTypeName = (String) row
				.get(InsertUserAccountAttributesDispatcher.ACCOUNT_TYPE_NAME);
		String accountTypeDescription = (String) row
				.get(InsertUserAccountAttributesDispatcher.ACCOUNT_TYPE_DESCRIPTION);
		String email = (String) row
				.get(InsertUserAccountAttributesDispatcher.EMAIL);
		String account_expiration = (String) row
				.get(InsertUserAccountAttributesDispatcher.EXPIRATION_DATE);
		String display_name = (String) row
				.get(InsertUserAccountAttributesDispatcher.DISPLAY_NAME);
		String dn = (String) row.get(InsertUserAccountAttributesDispatcher.DN);
		String last_login = (String) row
				.get(InsertUserAccountAttributesDispatcher.LAST_LOGIN);
		String last_wrong_login = (String) row
				.get(InsertUserAccountAttributesDispatcher.LAST_LOGIN_ERROR);
		String number_login_error = (String) row
				.get(InsertUserAccountAttributesDispatcher.NUMBER_LOGIN_ERRORS);
		String last_change_password = (String) row
				.get(InsertUserAccountAttributesDispatcher.LAST_PASSWORD_CHANGE);

		AccountDAO dao = new AccountDAO(logger);
		AccountTypeDAO aTDao = new AccountTypeDAO(logger);
		try {

			// Inizializzazione connessione
			dao.setConnection(true, dbUser, "batch", "BATCH",
					IdeasApplications.ACCESSGOVERNANCECORE.getName());

			// Recupera account configuration
			PwdCfgBean pwdCfgBean = new PwdCfgBean();
			pwdCfgBean.setName(pwdcgf_name);
			try {
				// A BackendException from this lookup is reported as configuration not found and
				// ends the attempt.
				pwdCfgBean = (PwdCfgBean) dao.checkAB(pwdCfgBean, true);
			} catch (BackendException e) {
				logger.error(e);
				exceptionErrorString.append("Error. Account configuration ["
						+ pwdcgf_name + "] not found.");
				throw e;
			}
			// Controllo permessi su account configuration
			if (pwdCfgBean != null && pwdCfgBean.getAttr1() != null
					&& pwdCfgBean.getAttr1().trim().length() > 0) {
				exceptionErrorString
						.append("Cannot valorize account attributes for account configuration "
								+ pwdCfgBean.getName());
				throw new Exception();
			}

			// Recupera user
			UserBean userBean = null;
			// The user is optional: with an empty MASTER_UID the account is matched by
			// configuration and code only.
			if (user_code != null && !user_code.equals("")) {
				userBean = new UserBean();
				userBean.setCode(user_code);
				try {
					userBean = (UserBean) dao.checkAB(userBean, true);
				} catch (BackendException e) {
					logger.error(e);
					exceptionErrorString
							.append("Error. User [" + user_code + "] not found.");
					throw e;
				}
			}

			// Recupera account
			AccountBean accountBean = new AccountBean();
			accountBean.setPwdcfg_id(pwdCfgBean.getId());
			if (userBean != null) {
				accountBean.setPerson_id(userBean.getId());
				accountBean.setCode(account_code);
			} else {
				accountBean.setCode(account_code);
			}
			try {
				// This lookup passes false, where the configuration and user lookups pass true,
				// and its BackendException is reported as more than one matching account.
				accountBean = (AccountBean) dao.checkAB(accountBean, false);
			} catch (BackendException e) {
				logger.error(e);
				exceptionErrorString
						.append("Error. Account associated to account configuration "
								+ pwdcgf_name + " , user " + user_code
								+ " , code " + account_code + " not unique.");
				throw e;
			}

			// CASO 1 : UTENTE NULLO (NO STRONG TRUST) && ACCOUNT ESISTENTE ->
			// ERRORE
			if (accountBean.getId() != null && accountBean.getId() > 0
					&& userBean == null) {
				exceptionErrorString
						.append("Error. Cannot update account associated to account configuration "
								+ pwdcgf_name
								+ " with no associated user.");
				throw new Exception();
			}

			// checkOnlyUpdate is true for a matched account whose stored code differs from the
			// row's code, ignoring case. check is true when nothing matched (id null or below 1),
			// meaning a new account.
			boolean checkOnlyUpdate = accountBean.getId() != null
					&& accountBean.getId() > 0
					&& !account_code.equalsIgnoreCase(accountBean.getCode());
			boolean check = accountBean.getId() == null
					|| accountBean.getId() < 1;

			// CASO 2 : CODICE DIVERSO DAI CODICE DELL'ACCOUNT MATCHED ->
			// VERIFICARE UNICITA'
			if (checkOnlyUpdate || check) {
				AccountBean tmpAccountBean = new AccountBean();
				tmpAccountBean.setPwdcfg_id(pwdCfgBean.getId());
			tmpAccountBean.setCode(account_code);
				try {
					tmpAccountBean = (AccountBean) dao.checkAB(tmpAccountBean,
							false);
				} catch (BackendException e) {
					logger.error(e);
					exceptionErrorString
							.append("Error. Account associated to account configuration "
									+ pwdcgf_name
									+ " with code "
									+ account_code
									+ " not unique.");
					throw e;
				}

				if (checkOnlyUpdate
						&& tmpAccountBean.getId() != null
						&& tmpAccountBean.getId() > 0) {
					exceptionErrorString
							.append("Account associated to account configuration "
									+ pwdcgf_name
									+ " with code "
									+ account_code
									+ " already exists. Cannot update code for matched account "
									+ accountBean.getCode() + ".");
					throw new Exception();
				}
			}

			// The account type is matched by name and the first result's id is used. When none
			// exists, one is inserted with the row's description and the session is flushed before
			// its id is set on the account.
			if (accountTypeName != null && !accountTypeName.isEmpty()) {
				aTDao.setDAO(dao);
				AccountTypeBean atBean = new AccountTypeBean();
				atBean.setName(accountTypeName);
				BeanList<AccountTypeBean> atList = aTDao.find(atBean, null);
				if (atList != null && !atList.isEmpty()) {
					accountBean.setAccountType_id(atList.get(0).getId());
				} else {
					atBean.setDescription(accountTypeDescription);
					atBean = aTDao.insert(atBean);
					aTDao.getCntSQL().cmdHome.getSession().flush();
					accountBean.setAccountType_id(atBean.getId());
				}
			}
			
			// The row's values overwrite whatever the matched account held, even when a cell is
			// null.
			accountBean.setCode(account_code);
			accountBean.setName(account_name);
			accountBean.setSurname(account_surname);
			accountBean.setPassword(account_pwd);
			accountBean.setEmail(email);
			try {
				// A missing or non-numeric IS_DEFAULT makes parseLong throw and the catch stores
				// 0. For "0" with a user, if no account of this configuration and person has
				// isDefault 1, the account is promoted to 1 and a warning is added. Any exception
				// from that lookup also leads to 0.
				Long def = Long.parseLong(isDefault);
				accountBean.setIsDefault(def);
				if (userBean != null && def != null
						&& def.equals(new Long(0))) {
					AccountBean defaultCheck = new AccountBean();
					defaultCheck.setPwdcfg_id(pwdCfgBean.getId());
					defaultCheck.setPerson_id(userBean.getId());
					defaultCheck.setIsDefault(1L);
					BeanList<AccountBean> defCheckList = dao.findAccount(
							defaultCheck, new Paging());
					if (defCheckList == null || defCheckList.isEmpty()) {
						accountBean.setIsDefault(new Long(1));
						exceptionErrorString.append("Warning: the user "
								+ userBean.getCode()
								+ " has not a default account for the "
								+ "configuration " + pwdCfgBean.getName()
								+ ". The account " + account_code
								+ " has been set as default.");
						exceptionErrorString.append("\n");
					}
				}
			} catch (Exception e) {
				accountBean.setIsDefault(0L);
			}
			// Each optional date is parsed with the toolkit SimpleDateFormat. A ParseException
			// adds a warning and leaves the field unset, and processing goes on.
			if (account_expiration != null && !account_expiration.equals("")) {
				Date date = null;
				SimpleDateFormat sdF = new SimpleDateFormat();
				try {
					date = sdF.parse(account_expiration);
					accountBean.setExpire(date);
				} catch (ParseException e) {
					exceptionErrorString
							.append("Warning: account expiration date malformed, cannot insert "
									+ account_expiration + ". ");
					exceptionErrorString.append("\n");
				}
			}
			accountBean.setDisplayName(display_name);
			accountBean.setDn(dn);
			if (last_login != null && !last_login.equals("")) {
				Date date = null;
				SimpleDateFormat sdF = new SimpleDateFormat();
				try {
					date = sdF.parse(last_login);
					accountBean.setLastlogin(date);
				} catch (ParseException e) {
					exceptionErrorString
							.append("Warning: last login date malformed, cannot insert "
									+ last_login + ".");
					exceptionErrorString.append("\n");
				}
			}
			if (last_wrong_login != null && !last_wrong_login.equals("")) {
				Date date = null;
				SimpleDateFormat sdF = new SimpleDateFormat();
				try {
					date = sdF.parse(last_wrong_login);
					accountBean.setLastWrongLogin(date);
				} catch (ParseException e) {
					exceptionErrorString
							.append("Warning: last wrong login date malformed, cannot insert "
									+ last_wrong_login + ". ");
					exceptionErrorString.append("\n");
				}
			}
			// A non-numeric login error count such as "3a" adds a warning and leaves the count
			// unset.
			if (number_login_error != null && !number_login_error.equals("")) {
				try {
					accountBean.setNumberLoginError(Long
							.parseLong(number_login_error));
				} catch (NumberFormatException e) {
					exceptionErrorString
							.append("Warning: number login error malformed, cannot insert "
									+ number_login_error + ". ");
					exceptionErrorString.append("\n");
				}

			}
			if (last_change_password != null
					&& !last_change_password.equals("")) {
				Date date = null;
				SimpleDateFormat sdF = new SimpleDateFormat();
				try {
					date = sdF.parse(last_change_password);
					accountBean.setLastChangePwd(date);
				} catch (ParseException e) {
					exceptionErrorString
							.append("Warning: last change password date malformed, cannot insert "
									+ last_change_password + ". ");
					exceptionErrorString.append("\n");
				}
			}
			// A positive id means the account already exists and is updated; otherwise it is
			// added. Either call's BackendException is reported with the account code.
			if (accountBean.getId() != null && accountBean.getId() > 0) {
				try {
					accountBean = dao.updateAccount(accountBean);
				} catch (BackendException e) {
					logger.error(e);
					exceptionErrorString
							.append("Error updating account " + account_code);
					throw e;
				}
			} else {
				try {
					accountBean = dao.addAccount(accountBean, true);
				} catch (BackendException e) {
					logger.error(e);
					exceptionErrorString.append("Error adding account "
							+ account_code);
					throw e;
				}
			}
			// Columns of the template's first sheet are the fixed account fields; every other
			// non-empty header is taken as an attribute name of the configuration.
			XLSTemplate.Sheet sheet = xlsTemplate.get(0);
			List<String> baseColumns = sheet.getAll();

			for (String column : headerColumns) {
				if (column != null && !column.equals("")
						&& !baseColumns.contains(column)) {
					// Inserimento attributi

					PwdCfgAttrKeyBean pwdCfgAttrKeyBean = new PwdCfgAttrKeyBean();
					pwdCfgAttrKeyBean.setName(column);
					pwdCfgAttrKeyBean.setPwdCfg_id(pwdCfgBean.getId());
					try {
						// An attribute name unknown to this configuration adds an error line and
						// skips the column, but the account and later columns are still written.
						pwdCfgAttrKeyBean = (PwdCfgAttrKeyBean) dao.checkAB(
								pwdCfgAttrKeyBean, true);
					} catch (BackendException e) {
						logger.error(e);
						exceptionErrorString
								.append("[ERROR] LINE: "
										+ row.getRowNumber()
										+ "Error. Account attribute "
										+ column
										+ " for account configuration "
										+ pwdcgf_name
										+ " not found. \r\n");
						continue;
					}

					// Empty cells are skipped, so an existing attribute value is left unchanged
					// rather than cleared.
					if (row.get(column) != null
							&& !((String) row.get(column)).equals("")) {
						PwdManagementAttrValBean pwdManagementAttrValBean = new PwdManagementAttrValBean();
						pwdManagementAttrValBean.setPwdManagement_id(accountBean.getId());
						pwdManagementAttrValBean.setPwdCfgAttrKey_id(pwdCfgAttrKeyBean.getId());
						try {
							// The existing value for this account and attribute key, if any, is
							// fetched so that it is overwritten instead of duplicated; more than
							// one match skips the column with an error.
							pwdManagementAttrValBean = (PwdManagementAttrValBean) dao
									.checkAB(pwdManagementAttrValBean, false);
						} catch (BackendException e) {
							logger.error(e);
							exceptionErrorString
									.append("[ERROR] LINE: "
											+ row.getRowNumber()
											+ "Error. Account attribute value associated to account attribute "
											+ column + " and account code "
											+ account_code + " not unique.\r\n");
							continue;
						}
						pwdManagementAttrValBean.setValue((String) row
								.get(column));
                        BeanList<PwdManagementAttrValBean> pwdManagementAttrValBeanList = new BeanList<PwdManagementAttrValBean>();
                        pwdManagementAttrValBeanList.add(pwdManagementAttrValBean);
                        dao.insertAttrValue(pwdManagementAttrValBeanList, pwdCfgAttrKeyBean, accountBean);
					}
				}
			}
			// The commit is reached only if no step above threw.
			dao.commit();
		} catch (Exception e) {
			logger.error(e);
			// A generic text is added only when the failing step wrote none, so the buffer is
			// never empty after a failure.
			if (exceptionErrorString.toString().isEmpty())
				exceptionErrorString.append("Error adding user account attribute.");
			return;
		} finally {
			// rollback(true) runs on every exit from the try, including after a successful commit
			// and after the early return.
			dao.rollback(true);
		}
	}
}
