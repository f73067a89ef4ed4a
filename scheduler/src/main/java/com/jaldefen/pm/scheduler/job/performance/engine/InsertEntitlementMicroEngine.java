/*
 * Loads entitlement rows from a bulk spreadsheet packet into the database in one of two passes. A
 * normal packet validates each row and then updates the entitlement when it already exists, or
 * inserts it, storing non-positive types as external roles; a dependency packet links each row's
 * entitlement under the parent entitlement named in the same row. Each attempt opens one DAO
 * connection that all helper DAOs share, commits on success and rolls back in a finally on every
 * exit. A row is retried up to three times when an attempt throws. Row problems go into the
 * packet's ErrorMessages with the row number, and doWork returns that object.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.dao.db.Global;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.application.ApplicationDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementI18nDAO;
import com.jaldefen.profilemanager.backend.dao.external.ExternalRoleDAO;
import com.jaldefen.profilemanager.backend.hbean.Person;
import com.jaldefen.profilemanager.backend.hbean.entitlement.EntitlementFamily;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.FunctionalityTypeBean;
import com.jaldefen.profilemanager.common.bean.I18nEntityBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.DBMSException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;
import com.jaldefen.toolkit.common.enums.IdeasLanguage;

import java.util.Properties;

/**
 * Bulk-load engine whose doWork picks one of the two passes for a whole packet; the two fields
 * below are per-call state written by doWork and by each attempt.
 */
public class InsertEntitlementMicroEngine extends BulkLoadMicroEngine {

	/**
	 * Database user read from the job properties in doWork; used both to open each attempt's
	 * connection and to read the active-language list.
	 */
	private String dbUser;
	/**
	 * Failure text set by an attempt just before it rethrows; the retry loops reset it for each
	 * row and report it only after the third failed attempt.
	 */
	private String exceptionErrorString;

	@Override
	public ErrorMessages doWork(Properties props, Packet packet) throws Exception {
		// The packet must be a BulkLoadPacket; messages are collected in the packet's own
		// ErrorMessages, and that same object is what doWork returns.
		BulkLoadPacket blPacket = (BulkLoadPacket) packet;
		ErrorMessages messages = blPacket.getErrorMessages();
		BulkRow row;
		dbUser = (String) props.get(JobKey.DBUSER.getValue());
		// Only the presence of the key matters, not its value, so any value, even false, selects
		// the parent-linking pass for every row of the packet.
		boolean isDependencyPacket = props.containsKey(JobKey.IS_DEPENDENCY_PACKET.getValue());

		// Exceptions from an attempt are caught inside firstLoop and secondLoop, so one failing
		// row does not stop the rows after it.
		for (int i = 0; i < packet.getSize(); i++) {
			row = (BulkRow) packet.getElement(i);
			if (!isDependencyPacket)
				firstLoop(row, messages);
			else
				secondLoop(row, messages);
		}
		return messages;
	}

	/**
	 * Validates the child columns with reporting on (iNumber 1), then runs attemptFirstLoop up to
	 * three times. An attempt that returns normally ends the row, even one that returned early
	 * after adding its own message; only a thrown exception causes a retry, and the text from the
	 * third failure is the one recorded.
	 */
	private void firstLoop(BulkRow row, ErrorMessages messages) throws BackendException {
		String name = (String) row.get(InsertEntitlementDispatcher.NAME);
		String code = (String) row.get(InsertEntitlementDispatcher.CODE);
		String type = (String) row.get(InsertEntitlementDispatcher.TYPE);
		String application = (String) row.get(InsertEntitlementDispatcher.APPLICATION);

		// Rows that fail here never open a connection; attemptFirstLoop runs the same check again
		// on each try.
		if (!formalChecks("Child", name, code, type, application, messages, row, 1))
			return;

		// Cleared so that failure text left over from the previous row cannot be reported for this
		// one.
		exceptionErrorString = null;
		// Each retry builds a fresh DAO and connection, because the failed attempt's finally has
		// already rolled back its work.
		try {
			attemptFirstLoop(row, messages, dbUser);
		} catch (Exception e00) {
			try {
				attemptFirstLoop(row, messages, dbUser);
			} catch (Exception e01) {
				try {
					attemptFirstLoop(row, messages, dbUser);
				} catch (Exception e02) {
					messages.addMessage(exceptionErrorString, row.getRowNumber());
				}
			}
		}

	}

	/**
	 * Runs one insert-or-update of an entitlement row on its own connection. A case-insensitive
	 * TRUE in ADMINISTRATIVE makes the row administrative, and this flag must agree with any
	 * stored application or entitlement flag. Type 1 and negative types need a permission type. An
	 * existing entitlement is updated with the row's text and committed. Otherwise the code must
	 * be free, the permission type is found or created, and the entitlement is inserted. Row
	 * errors add a message and return; exceptions set exceptionErrorString and propagate so the
	 * caller retries.
	 */
	private void attemptFirstLoop(BulkRow row, ErrorMessages messages, String userName) throws Exception {

		String name = (String) row.get(InsertEntitlementDispatcher.NAME);
		String code = (String) row.get(InsertEntitlementDispatcher.CODE);
		String description = (String) row.get(InsertEntitlementDispatcher.DESCRIPTION);
		String type = (String) row.get(InsertEntitlementDispatcher.TYPE);
		String permission_type = (String) row.get(InsertEntitlementDispatcher.PERMISSION_TYPE);
		String application = (String) row.get(InsertEntitlementDispatcher.APPLICATION);
		String administrative = (String) row.get(InsertEntitlementDispatcher.ADMINISTRATIVE);
		String language = (String) row.get(InsertEntitlementDispatcher.LANGUAGE);
		String owner_code = (String) row.get(InsertEntitlementDispatcher.OWNER_CODE);
		String scope_type = (String) row.get(InsertEntitlementDispatcher.SCOPE_TYPE);
		String ent_family = (String) row.get(InsertEntitlementDispatcher.ENTITLEMENT_FAMILY);
		String business_name = (String) row.get(InsertEntitlementDispatcher.BUSINESS_NAME);
		String business_policy = (String) row.get(InsertEntitlementDispatcher.BUSINESS_POLICY);
		// Defaults to 0; any ADMINISTRATIVE value other than TRUE in any case, including FALSE,
		// blank or missing, leaves it 0.
		Long isAdmin = 0L;

		if (!formalChecks("Child", name, code, type, application, messages, row, 1))
			return;

		if (administrative != null && !administrative.equals("")) {
			if (administrative.equalsIgnoreCase("TRUE")) {
				isAdmin = 1L;
			}
		}

		// Created before the try so the finally can roll it back even when opening the connection
		// fails.
		EntitlementDAO eDAO = new EntitlementDAO(logger);

		try {
			// formalChecks has already rejected unresolvable types, so this null branch is only a
			// guard. getExternalType never returns 0, so the test below selects type 1 and the
			// negative types.
			Long typeLong = getExternalType(type);
			if (typeLong == null)
				return;
			if (typeLong < 2L && typeLong != 0L) {
				if (permission_type == null || permission_type.equals("")) {
					messages.addMessage("Error. Permission_Type field empty. Entitlement [" + name + "] " + code + " needs the Permission_Type.",
							row.getRowNumber());
					return;
				}
			}

			// Every DAO used later in this attempt is attached to this one through setDAO, so a
			// single commit, or the rollback in finally, covers all their writes.
			eDAO.setConnection(true, userName, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			ApplicationBean applB = new ApplicationBean();
			EntitlementBean entB = new EntitlementBean();

			// A type 3 row skips the application lookup and leaves entB without an application
			// name.
			if (typeLong != 3L) {
				applB.setName(application);
				try {
					// The code reads a BackendException from checkAB as "not unique", and a
					// returned bean with no id, or an id below 1, as "not found".
					applB = (ApplicationBean) eDAO.checkAB(applB, false);
				} catch (BackendException bEx) {
					messages.addMessage("Error. Application [" + application + "] not unique.", row.getRowNumber());
					return;
				}

				if (applB.getId() == null || applB.getId() < 1) {
					messages.addMessage("Error. Application [" + application + "] not found. Entitlement [" + name + "] " + code + " needs a valid application.",
							row.getRowNumber());
					applB = null;
					return;
				} else {
					if (applB.getAdministrative() != null) {
						// When the application carries an administrative flag it must equal the
						// row's; for example, stored flag 1 with a blank ADMINISTRATIVE cell
						// (isAdmin 0) rejects the row.
						if (applB.getAdministrative().longValue() != isAdmin.longValue()) {
							messages.addMessage("Error. Administrative column value is incoherent for Application  [" + application + "].", row.getRowNumber());
							return;
						}
					}
				}
				entB.setApplication_name(applB.getName());
			}

			// ENTITLEMENT
			if (typeLong < 2L && typeLong != 0L) {
				entB.setFunctionalityType_name(permission_type);
			}

			// The lookup key is the code when given, otherwise the name; a language update needs
			// the code, so a name-only row with a language is refused.
			if (code == null || code.equals("")) {
				if (language != null && !language.equals("")) {
					messages.addMessage("Error. Entitlement code is mandatory to update language", row.getRowNumber());
					return;
				}
				entB.setName(name);
			} else {
				entB.setCode(code);
			}

			entB.setType(typeLong);
			try {
				// The returned bean replaces entB; an id above 0 on it decides later between the
				// update path and the insert path.
				entB = (EntitlementBean) eDAO.checkAB(entB, false);
			} catch (Exception e) {
				logger.error(e);
				messages.addMessage("Error. Entitlement [" + name + "] " + code + " not unique.", row.getRowNumber());
				return;
			}
			// Name and description are set after the lookup so they overwrite the stored values; a
			// description of NULL in any case clears it to an empty string, and an empty cell
			// keeps the stored text.
			entB.setNameI18n(name);

			if (description != null) {
				if (description.equalsIgnoreCase("NULL"))
					entB.setDescriptionI18n("");
				else if (!description.equals(""))
					entB.setDescriptionI18n(description);
			}

			// A false result means a lookup hit a DBMSException and the message is already added;
			// warnings from that method still return true.
			if (!fillOptionalInfo(eDAO, entB, owner_code, scope_type, ent_family, null, messages, row)) {
				return;
			}
			fillBusinessInfo(entB, business_name, business_policy);

			if (language != null && !language.equals("")) {

				// A language that resolves to the UNUSED code is accepted only when the cell
				// literally holds that code; any other text that resolves there is reported as not
				// existing.
				if (IdeasLanguage.get(language).getCode().equalsIgnoreCase(IdeasLanguage.UNUSED.getCode())) {
					if (!language.equalsIgnoreCase(IdeasLanguage.UNUSED.getCode())) {
						messages.addMessage("Error. Language code does not exists. ", row.getRowNumber());
						return;
					}
				}

				try {
					// The active-language list is read on each attempt for dbUser; if it is null,
					// isActive stays false and only the UNUSED code gets through.
					BeanList<IdeasLanguage> languageBL = (BeanList<IdeasLanguage>) Global.getRealmElement("ActiveLanguages", dbUser);
					boolean isActive = false;
					if (languageBL != null) {
						for (IdeasLanguage iL : languageBL) {
							if (IdeasLanguage.get(language).getCode().equalsIgnoreCase(iL.getCode())) {
								isActive = true;
								break;
							}
						}
					}

					if (!isActive) {
						if (!language.equalsIgnoreCase(IdeasLanguage.UNUSED.getCode())) {
							messages.addMessage("Error. Language code is not active. ", row.getRowNumber());
							return;
						}
					}

				} catch (Exception e) {
					// A failure while reading the list becomes a row error rather than a retry,
					// because this branch returns instead of rethrowing.
					logger.error(e);
					messages.addMessage("Error finding Active Language: " + language + " " + e, row.getRowNumber());
					return;
				}
			}

			// An id above 0 means the entitlement already exists, so the row becomes an update and
			// the insert path below is skipped.
			if (entB.getId() != null && entB.getId() > 0) {
				if (entB.getAdministrative() != null) {
					if (entB.getAdministrative().longValue() != isAdmin.longValue()) {
						messages.addMessage("Error. Administrative column value for existing Entitlement  [" + name + "] [" + code + "] is incoherent.", row.getRowNumber());
						return;
					}
				}

				if (typeLong < 2L && typeLong != 0L) {
					// Type 1 and negative entitlements are fulfilled before the update if they are
					// not fulfilled yet; the flag is set only after fulfillEntitlement succeeds on
					// the shared connection.
					if (entB.isFulFilled() == null || (!entB.isFulFilled())) {
						try {
							// ENTITLEMENTBEAN FULFILL
							BeanList<EntitlementBean> list2FulFill = new BeanList<EntitlementBean>();
							list2FulFill.add(entB);
							ApplicationDAO appDao = new ApplicationDAO(logger);
							appDao.setDAO(eDAO);
							appDao.fulfillEntitlement(list2FulFill);
							entB.setFulFilled(true);
						} catch (Exception e) {
							messages.addMessage("Error fulfilling Entitlement [" + name + "] Type [" + type + "] . " + e, row.getRowNumber());
							return;
						}
					}
				}

				// ENTITLEMENT UPDATE
				entB.setModified(1);
				// The update is sent as a one-element i18n list tagged with the row's language,
				// together with entB, and committed on the shared connection.
				I18nEntityBean<EntitlementBean> eI18nB = new I18nEntityBean<EntitlementBean>(entB, IdeasLanguage.get(language));
				BeanList<I18nEntityBean<EntitlementBean>> eI18nBL = new BeanList<I18nEntityBean<EntitlementBean>>();
				eI18nBL.add(eI18nB);

				try {
					EntitlementI18nDAO eI18nDAO = new EntitlementI18nDAO(logger);
					eI18nDAO.setDAO(eDAO);
					eI18nDAO.updateEntitlementI18n(eI18nBL, entB);
					eDAO.commit();
				} catch (BackendException bEx) {
					throw bEx;
				}
				return;
			}

			// This lookup sets only the code, without the type or name used above, so a code held
			// by any other entitlement blocks the insert.
			if (code != null && !code.equals("")) {
				EntitlementBean entCheck = new EntitlementBean();
				entCheck.setCode(code);
				try {
					entCheck = (EntitlementBean) eDAO.checkAB(entCheck, false);
				} catch (Exception e) {
					logger.error(e);
					messages.addMessage("Entitlement [" + code + "] not unique.", row.getRowNumber());
					return;
				}
				if (entCheck.getId() != null && entCheck.getId() > 0) {
					messages.addMessage("Another Entitlement with code " + code + " already in use.", row.getRowNumber());
					return;
				}
			}

			FunctionalityTypeBean fTypeBean = null;
			// Only type 1 and negative types carry a permission type; checkProfileType may insert
			// a new one, which is kept only if the entitlement insert below commits.
			if (typeLong < 2L && typeLong != 0L) {
				if (permission_type != null && !permission_type.equals("")) {
					try {
						fTypeBean = checkProfileType(permission_type, application, eDAO, messages, row);
					} catch (BackendException bEx) {
						// checkProfileType has already added its own message before throwing, so
						// the row gets this second, more general one as well.
						messages.addMessage("Error checking Profile Type for Entitlement [" + name + "] " + code + " Type [" + type + "] .", row.getRowNumber());
						return;
					}
					if (fTypeBean != null) {
						entB.setFunctionalityType_id(fTypeBean.getId());
					}
				}
			}

			// INSERT ENTITLEMENT
			try {
				// Positive types go to insertEntitlement with the administrative flag. Other types
				// are stored as external roles, which may not be administrative and are marked
				// fulfilled before insertion.
				if (typeLong > 0) {
					entB.setAdministrative(isAdmin);
					eDAO.insertEntitlement(entB);
				} else {
					if (isAdmin == 1L) {
						messages.addMessage("Error. Administrative column value for External Role  [" + name + "] cannot be true.", row.getRowNumber());
						return;
					}
					entB.setFulFilled(true);
					ExternalRoleDAO eDAO2 = new ExternalRoleDAO(logger);
					eDAO2.setDAO(eDAO);
					eDAO2.insertExternalRole(entB);
				}
				eDAO.commit();
			} catch (BackendException bEx) {
				throw bEx;
			}
		} catch (Exception e) {
			// Any exception, including runtime ones from the DAOs, records this row's failure text
			// and is rethrown so that firstLoop retries.
			logger.error(e);
			exceptionErrorString = "Error inserting Entitlement [" + name + "] " + code + " Type [" + type + "] .";
			throw e;
		} finally {
			// Runs on every exit path: after an early return or an exception, writes not yet
			// committed, such as a newly inserted permission type, are discarded.
			eDAO.rollback(true);
		}
	}

	/**
	 * Handles the dependency pass by linking a child entitlement under its parent. Rows with
	 * neither a parent name nor a parent code are skipped without a message. Child checks run
	 * silently (iNumber 2) because the first pass reports them, while parent checks report.
	 * Retries work as in firstLoop.
	 */
	private void secondLoop(BulkRow row, ErrorMessages messages) throws BackendException {

		String name = (String) row.get(InsertEntitlementDispatcher.NAME);
		String code = (String) row.get(InsertEntitlementDispatcher.CODE);
		String type = (String) row.get(InsertEntitlementDispatcher.TYPE);
		String application = (String) row.get(InsertEntitlementDispatcher.APPLICATION);

		String parent_name = (String) row.get(InsertEntitlementDispatcher.PARENT_NAME);
		String parent_code = (String) row.get(InsertEntitlementDispatcher.PARENT_CODE);
		String parent_type = (String) row.get(InsertEntitlementDispatcher.PARENT_TYPE);
		String parent_application = (String) row.get(InsertEntitlementDispatcher.PARENT_APPLICATION);

		// For example, a row with PARENT_NAME and PARENT_CODE both blank is skipped; if either one
		// is filled, the row is processed.
		if (!(parent_name != null && !parent_name.equals("")) && !(parent_code != null && !parent_code.equals("")))
			return;

		if (!formalChecks("Child", name, code, type, application, messages, row, 2))
			return;
		if (!formalChecks("Parent", parent_name, parent_code, parent_type, parent_application, messages, row, 1))
			return;

		exceptionErrorString = null;
		try {
			attemptSecondLoop(row, messages, dbUser);
		} catch (Exception e00) {
			try {
				attemptSecondLoop(row, messages, dbUser);
			} catch (Exception e01) {
				try {
					attemptSecondLoop(row, messages, dbUser);
				} catch (Exception e02) {
					messages.addMessage(exceptionErrorString, row.getRowNumber());
				}
			}
		}

	}

	/**
	 * Makes one attempt to add the row's entitlement as a child of its parent on a fresh
	 * connection. Several child-side failures return without a message: a missing permission type,
	 * an unknown application, or an administrative mismatch. Parent-side failures and linking
	 * failures add messages. Neither entitlement is created here; both must already exist.
	 */
	private void attemptSecondLoop(BulkRow row, ErrorMessages messages, String userName) throws Exception {

		String name = (String) row.get(InsertEntitlementDispatcher.NAME);
		String code = (String) row.get(InsertEntitlementDispatcher.CODE);
		String type = (String) row.get(InsertEntitlementDispatcher.TYPE);
		String application = (String) row.get(InsertEntitlementDispatcher.APPLICATION);
		String administrative = (String) row.get(InsertEntitlementDispatcher.ADMINISTRATIVE);
		String permission_type = (String) row.get(InsertEntitlementDispatcher.PERMISSION_TYPE);

		String parent_name = (String) row.get(InsertEntitlementDispatcher.PARENT_NAME);
		String parent_code = (String) row.get(InsertEntitlementDispatcher.PARENT_CODE);
		String parent_type = (String) row.get(InsertEntitlementDispatcher.PARENT_TYPE);
		String parent_application = (String) row.get(InsertEntitlementDispatcher.PARENT_APPLICATION);

		Long isAdmin = 0L;

		if (!(parent_name != null && !parent_name.equals("")) && !(parent_code != null && !parent_code.equals("")))
			return;

		if (!formalChecks("Child", name, code, type, application, messages, row, 2))
			return;
		if (!formalChecks("Parent", parent_name, parent_code, parent_type, parent_application, messages, row, 1))
			return;

		if (administrative != null && !administrative.equals("")) {
			if (administrative.equalsIgnoreCase("TRUE")) {
				isAdmin = 1L;
			}
		}

		EntitlementDAO eDAO = new EntitlementDAO(logger);

		Long typeLong = getExternalType(type);
		if (typeLong == null)
			return;
		if (typeLong < 2L && typeLong != 0L) {
			if (permission_type == null || permission_type.equals("")) {
				return;
			}
		}

		Long typeParentLong = getExternalType(parent_type);
		if (typeParentLong == null)
			return;

		// CONTROLLO INTEGRITA
		if (typeParentLong == 1L) {
			messages.addMessage("Entitlement [" + parent_name + "] " + parent_code + " is a Permission and cannot have heirs.", row.getRowNumber());
			return;
		}

		// A child's type may not exceed its parent's: parent 2 with child 3 is refused, while
		// parent 3 with child 2 passes. The one allowed exception is parent -4 with child 1.
		if (typeParentLong < typeLong) {
			boolean isExternalRolePermissionHier = false;
			if (typeParentLong == -4L && typeLong == 1L)
				isExternalRolePermissionHier = true;
			if (!isExternalRolePermissionHier) {
				messages.addMessage("Error. [" + name + "] Entitlement Type is higher than its Parent Entitlement Type.", row.getRowNumber());
				return;
			}
		}

		try {
			eDAO.setConnection(true, userName, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			// APPLICATION
			ApplicationBean applB = new ApplicationBean();
			// For a type 3 child, applB keeps a null id, so the child lookup below runs with a
			// null application id.
			if (typeLong != 3L) {
				applB.setName(application);
				try {
					applB = (ApplicationBean) eDAO.checkAB(applB, false);
				} catch (BackendException bEx) {
					messages.addMessage("Application [" + application + "] not unique.", row.getRowNumber());
					return;
				}

				if (applB.getId() == null || applB.getId() < 1) {
					applB = null;
					return;
				} else {
					if (applB.getAdministrative() != null) {
						if (applB.getAdministrative().longValue() != isAdmin.longValue()) {
							applB = null;
							return;
						}
					}
				}
			}

			// ENTITLEMENT
			EntitlementBean entB = new EntitlementBean();
			// Unlike the first pass, only type 1 sets the permission type name here; negative
			// types do not.
			if (typeLong == 1L) {
				entB.setFunctionalityType_name(permission_type);
			}
			entB.setType(typeLong);
			if (code != null && !code.equals(""))
				entB.setCode(code);
			else
				entB.setName(name);

			// The child is looked up by code or name, plus type and application id.
			entB.setApplication_id(applB.getId());
			try {
				entB = (EntitlementBean) eDAO.checkAB(entB, false);
			} catch (BackendException bEx) {
				messages.addMessage("Error. Entitlement [" + name + "] " + code + " not unique.", row.getRowNumber());
				return;
			}
			if (entB.getId() == null || entB.getId() < 1) {
				messages.addMessage("Error. Entitlement [" + name + "] " + code + " Type [" + type + "]  not found.", row.getRowNumber());
				return;
			}
			// A mismatch with the child's stored administrative flag ends the attempt without a
			// message.
			if (entB.getAdministrative() != null) {
				if (entB.getAdministrative().longValue() != isAdmin.longValue()) {
					return;

				}
			}

			// PARENT APPLICATION (the parent entitlement could belong to a different application
			// than the child entitlement)
			ApplicationBean applParentB = new ApplicationBean();
			// The parent's application is resolved separately from the child's; a type 3 parent
			// keeps a null application id.
			if (typeParentLong != 3L) {
				applParentB.setName(parent_application);
				try {
					applParentB = (ApplicationBean) eDAO.checkAB(applParentB, false);
				} catch (BackendException bEx) {
					messages.addMessage("Error. Parent Application [" + parent_application + "] not unique.", row.getRowNumber());
					return;
				}

				if (applParentB.getId() == null || applParentB.getId() < 1) {
					messages.addMessage("Error. Parent Application [" + parent_application + "] not found. Entitlement [" + parent_name + "] " + parent_code
							+ " needs a valid application.", row.getRowNumber());
					applParentB = null;
					return;
				}
			}

			// PARENT ENTITLEMENT
			EntitlementBean entParentB = new EntitlementBean();
			entParentB.setType(typeParentLong);
			if (parent_code != null && !parent_code.equals(""))
				entParentB.setCode(parent_code);
			else
				entParentB.setName(parent_name);

			entParentB.setApplication_id(applParentB.getId());
			try {
				entParentB = (EntitlementBean) eDAO.checkAB(entParentB, false);
			} catch (BackendException bEx) {
				messages.addMessage("Error. Parent Entitlement [" + parent_name + "] " + parent_code + " not unique.", row.getRowNumber());
				return;
			}
			if (entParentB.getId() == null || entParentB.getId() < 1) {
				messages.addMessage("Error. Parent Entitlement [" + parent_name + "] " + parent_code + " Type [" + parent_type + "] not found.", row.getRowNumber());
				return;
			}
			// The parent's stored flag is compared with the row's ADMINISTRATIVE value, not with
			// the child's stored flag.
			if (entParentB.getAdministrative() != null) {
				if (entParentB.getAdministrative().longValue() != isAdmin.longValue()) {
					messages.addMessage("Error. Administrative column value for Entitlement Child [" + name + "] [" + code
							+ "] is different from Parent administrative value.", row.getRowNumber());
					return;
				}
			}

			// INSERT CHILD
			BeanList<EntitlementBean> listChild = new BeanList<EntitlementBean>();
			listChild.add(entB);

			// Ids are compared after both lookups, so a self-link is caught even when the child is
			// given by code and the parent by name.
			if (entB.getId().equals(entParentB.getId())) {
				messages.addMessage("Error. An Entitlement cannot be added as child of itself.", row.getRowNumber());
				return;
			}

			try {
				// The child goes in as a one-element list, and the link is committed on the shared
				// connection.
				eDAO.addEntitlementChild(listChild, entParentB);
				eDAO.commit();
			} catch (BackendException bEx) {
				throw bEx;
			}
		} catch (Exception e) {
			logger.error(e);
			exceptionErrorString = "Error adding [" + name + "] as child of [" + parent_name + "].";
			throw e;
		} finally {
			eDAO.rollback(true);
		}
	}

	/**
	 * Turns a type cell into its numeric code. It first tries EntitlementType.get with the text
	 * itself; if that finds nothing, it parses the text as a long and looks the number up. It
	 * returns null for text that neither matches nor parses, for a number with no type, and for
	 * the type whose code is 0, so callers never receive 0. For example, "abc" with no text match
	 * throws NumberFormatException and gives null.
	 */
	private Long getExternalType(String entType) {
		EntitlementType eType = EntitlementType.get(entType);
		if (eType == null) {
			try {
				Long longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		if (eType == null)
			return null;
		if (eType.getCode() == 0L)
			return null;

		return eType.getCode();

	}

	/**
	 * Finds the permission type by name within the application name. When it is not found, the
	 * type is inserted through ApplicationDAO on the caller's connection, so it survives only if
	 * the caller commits. A not-unique lookup or a failed insert adds a message and rethrows the
	 * BackendException.
	 */
	private FunctionalityTypeBean checkProfileType(String permissionType, String application, EntitlementDAO eDAO, ErrorMessages messages, BulkRow row)
			throws BackendException {

		FunctionalityTypeBean fTypeBean = new FunctionalityTypeBean();
		fTypeBean.setName(permissionType);
		fTypeBean.setApplication_name(application);
		try {
			fTypeBean = (FunctionalityTypeBean) eDAO.checkAB(fTypeBean, false);
		} catch (BackendException bEx) {
			messages.addMessage("Permission Type " + permissionType + " [" + application + "] not unique.", row.getRowNumber());
			throw bEx;
		}
		if (fTypeBean.getId() == null || fTypeBean.getId() < 1) {
			try {
				ApplicationDAO appDAO = new ApplicationDAO(logger);
				appDAO.setDAO(eDAO);
				fTypeBean = appDAO.insertFunctionalityType(fTypeBean);
			} catch (BackendException bEx1) {
				messages.addMessage("Error inserting Permission [" + permissionType + "].", row.getRowNumber());
				throw bEx1;
			}
		}
		return fTypeBean;
	}

	/**
	 * Pre-checks a row's name, type and application columns without touching the database. refer
	 * prefixes the messages and chooses the name rule; iNumber 1 adds messages, while any other
	 * value only returns false. A child needs a name and a parent needs a name or a code. The type
	 * must resolve through getExternalType. The application is required except for BUSINESS_ROLE,
	 * which must have none.
	 */
	private boolean formalChecks(String refer, String entName, String entCode, String entType, String application, ErrorMessages messages, BulkRow row, int iNumber) {

		// ENTITLEMENT NAME OR CODE
		if (entName == null || entName.equals("")) {
			if (refer.equalsIgnoreCase("Child")) {
				if (iNumber == 1)
					messages.addMessage(refer + " Error. Entitlement Name missing.", row.getRowNumber());
				return false;
			} else {
				// A parent with no name passes this step when a code is present.
				if (entCode == null || entCode.equals("")) {
					return false;
				}
			}
		}

		// ENTITLEMENT TYPE
		if (entType == null || entType.equals("")) {
			if (iNumber == 1)
				messages.addMessage(refer + " Error. Entitlement Type missing.", row.getRowNumber());
			return false;
		} else {
			Long longType = getExternalType(entType);
			if (longType == null) {
				if (iNumber == 1)
					messages.addMessage(refer + " Entitlement type MALFORMED: " + entType + " is not a valid Type.", row.getRowNumber());
				return false;
			}

			// For example, BUSINESS_ROLE with a blank application passes and with any application
			// fails; any other type with a blank application fails.
			if (application == null || application.equals("")) {
				if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					if (iNumber == 1)
						messages.addMessage("Error. Application missing. Please insert application.", row.getRowNumber());
					return false;
				}
			} else {
				if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					if (iNumber == 1)
						messages.addMessage("Error. Business Role is not assignable to an Application. Leave the " + refer + " Application field blank.",
								row.getRowNumber());
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Applies the optional owner, scope and family columns to eBean. For owner and family, a null
	 * or empty cell leaves the bean as is, NULL in any case clears it, and other text sets it
	 * after a lookup. Unknown owners or families and bad scopes only add a warning and keep the
	 * result true. False, which stops the row, comes only from a DBMSException during a lookup.
	 */
	private boolean fillOptionalInfo(EntitlementDAO eDAO, EntitlementBean eBean, String owner_code, String scope_type, String ent_family, String expiration,
			ErrorMessages messages, BulkRow row) throws DBMSException {

		if (owner_code != null) {
			if (owner_code.equalsIgnoreCase("NULL")) {
				eBean.setPerson_id(null);
				eBean.setPerson_name(null);
				eBean.setPerson_code(null);
				eBean.setPerson_surname(null);
				eBean.setPerson_email(null);
			} else if (!owner_code.equals("")) {
				Person person = new Person();
				Person p;
				person.setCode(owner_code);
				try {
					// A Person found by code has a non-null key; only then are the owner code and
					// id copied onto the entitlement.
					p = (Person) eDAO.getCntSQL().cmdHome.checkID(person, false);
					if (p.getKey() != null) {
						eBean.setPerson_code(p.getCode());
						eBean.setPerson_id(p.getId());
					} else {
						messages.addMessage("Warning. Owner with code " + owner_code + " does not exist.", row.getRowNumber());
					}
				} catch (DBMSException e) {
					messages.addMessage("Error inserting owner code.", row.getRowNumber());
					logger.error(e);
					return false;
				}
			}
		}

		if (scope_type != null) {
			// For example, "1" gives 1; "NULL" or "" gives visibility 0 and the marker -2, so
			// neither later branch fires; "5" stays -1, so visibility falls back to 0 with a
			// warning.
			long scope = -1L; // invalid unless matched below
			if (scope_type.equals("0"))
				scope = 0L;
			if (scope_type.equals("1"))
				scope = 1L;
			if (scope_type.equals("2"))
				scope = 2L;
			if (scope_type.equalsIgnoreCase("NULL") || scope_type.equals("")) {
				eBean.setScopeVisibility(0L);
				scope = -2L;
			}
			if (scope == -1L) {
				eBean.setScopeVisibility(0L); // default
				messages.addMessage("Warning. Invalid scope type.", row.getRowNumber());
			}
			if (scope > -1L) {
				eBean.setScopeVisibility(scope);
			}
		}

		if (ent_family != null && !ent_family.equals("")) {
			// Families are refused for type 1 with a warning and the bean is left unchanged; other
			// types clear the family on NULL or look it up by name.
			if (eBean.getType() != 1L) {
				if (ent_family.equalsIgnoreCase("NULL")) {
					eBean.setEntitlementFamily_id(null);
					eBean.setEntitlementFamily_name(null);
					eBean.setEntitlementFamily_description(null);
				} else {
					EntitlementFamily ef = new EntitlementFamily();
					EntitlementFamily ef2;
					ef.setName(ent_family);
					try {
						ef2 = (EntitlementFamily) eDAO.getCntSQL().cmdHome.checkID(ef, false);
						if (ef2.getKey() != null) {
							eBean.setEntitlementFamily_id(ef2.getId());
							eBean.setEntitlementFamily_name(ef2.getName());
						} else {
							messages.addMessage("Warning. Entitlement family " + ent_family + " does not exist.", row.getRowNumber());
						}
					} catch (DBMSException e) {
						messages.addMessage("Error inserting entitlement family.", row.getRowNumber());
						logger.error(e);
						return false;
					}
				}
			} else {
				messages.addMessage("Warning. Cannot insert entitlement family for profile.", row.getRowNumber());
			}
		}

		return true;

	}

	/**
	 * Follows the same convention as the description: NULL in any case clears the field to an
	 * empty string, an empty cell leaves it, and other text replaces it; null cells are ignored.
	 */
	private void fillBusinessInfo(EntitlementBean eBean, String business_name, String business_policy) {

		if (business_name != null) {
			if (business_name.equalsIgnoreCase("NULL"))
				eBean.setBusinessName("");
			else if (!business_name.equals(""))
				eBean.setBusinessName(business_name);
		}
		if (business_policy != null) {
			if (business_policy.equalsIgnoreCase("NULL"))
				eBean.setBusinessPolicy("");
			else if (!business_policy.equals(""))
				eBean.setBusinessPolicy(business_policy);
		}
	}

}
