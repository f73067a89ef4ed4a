/*
 * Loads property values from bulk rows onto entitlements or applications. doWork validates each
 * row and reads its TRUE/false flags, then routes it by entity type: "E" goes to
 * insertEntitlementProperty, "A" goes to insertApplicationProperty, and "OU" or any other type
 * writes nothing. Each insert method opens its own DAO connection and resolves the target with
 * checkAB. It then either strips one value (action "delete") or ensures the key through checkKey
 * and writes a merged value list, and commits only at the end. Failures are recorded in the
 * packet's ErrorMessages against the row number; only the application path also rethrows.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertPropertyDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.PropertyKeyDAO;
import com.jaldefen.profilemanager.backend.dao.application.ApplicationPropertyDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementPropertyDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.PropertyBean;
import com.jaldefen.profilemanager.common.bean.PropertyKeyBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class InsertPropertyMicroEngine extends BulkLoadMicroEngine
{
	/**
	 * Walks every row of the packet and returns the packet's own ErrorMessages with one or more
	 * messages added for each rejected or failed row.
	 */
	@Override
	public ErrorMessages doWork(Properties properties, Packet packet) throws Exception
	{
		BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
		ErrorMessages errorMessages = iuPacket.getErrorMessages();

		String dbUser = (String) properties.get(JobKey.DBUSER.getValue());

		for (int i = 0; i < packet.getSize(); i++)
		{
			BulkRow row = (BulkRow) packet.getElement(i);

			String entityType = (String) row.get(InsertPropertyDispatcher.ENTITY_TYPE);
			String k1 = (String) row.get(InsertPropertyDispatcher.K1);
			String k2 = (String) row.get(InsertPropertyDispatcher.K2);
			String k3 = (String) row.get(InsertPropertyDispatcher.K3);
			String name = (String) row.get(InsertPropertyDispatcher.NAME);
			String value = (String) row.get(InsertPropertyDispatcher.VALUE);
			String multivalue = (String) row.get(InsertPropertyDispatcher.MULTIVALUE);
			String inheritable = (String) row.get(InsertPropertyDispatcher.INHERITABLE);
			String action = (String) row.get(InsertPropertyDispatcher.ACTION);
			String entitlementCode = (String) row.get(InsertPropertyDispatcher.ENTITLEMENT_CODE);
			String externalRole = (String) row.get(InsertPropertyDispatcher.EXTERNAL_ROLE);
			// Each flag is true only when its cell is "TRUE" in any case; empty, missing or any
			// other text leaves it false.
			Boolean mv = false, inher = false, isExternalRole=false;

			// Checks run in order and the first failure skips the row. A key failure leaves two
			// messages: checkLogicKey's specific one, then "SKIP record".
			if (entityType == null || entityType.equals(""))
			{
				errorMessages.addMessage("ENTITY_TYPE missing.", row.getRowNumber());
				continue;

			}
			else if (!checkLogicKey(errorMessages, row, k1, k2, k3, entitlementCode))
			{
				errorMessages.addMessage("SKIP record", row.getRowNumber());
				continue;
			}
			else if (name == null || name.equals(""))
			{
				errorMessages.addMessage("Error Property NAME missing.", row.getRowNumber());
				continue;
			}
			else if (value == null || value.equals(""))
			{
				errorMessages.addMessage("Error Property VALUE missing.", row.getRowNumber());
				continue;
			}

			if (multivalue != null && !multivalue.equals(""))
			{
				if (multivalue.equalsIgnoreCase("TRUE"))
					mv = true;
			}

			if (inheritable != null && !inheritable.equals(""))
			{
				if (inheritable.equalsIgnoreCase("TRUE"))
					inher = true;
			}
			
			if (externalRole != null && !externalRole.equals(""))
			{
				if (externalRole.equalsIgnoreCase("TRUE"))
					isExternalRole = true;
					
			}

			// Type matching ignores case. checkLogicKey lets unknown types through, so a row whose
			// type is not E or A is dropped without any message.
			if (entityType.equalsIgnoreCase("E"))
				insertEntitlementProperty(dbUser, errorMessages, row, k1, k2, k3, name, value, mv, inher, action, entitlementCode, isExternalRole);

			if (entityType.equalsIgnoreCase("A"))
				insertApplicationProperty(dbUser, errorMessages, row, k1, k2, k3, name, value, mv, action);

			if (entityType.equalsIgnoreCase("OU"))
				;// organizational unit properties are not handled
		}
		return errorMessages;
	}

	/**
	 * Works in a single transaction. Any early return skips the commit, so the finally block rolls
	 * back everything done for this row, including a key created by checkKey.
	 */
	private void insertEntitlementProperty(String dbUser, ErrorMessages errorMessages, BulkRow row, String k1, String k2, String k3, String name, String value, Boolean mv, Boolean inher, String action, String entitlementCode, Boolean isExternalRole) throws BackendException
	{
		boolean k2Full = !(k2 == null || k2.equalsIgnoreCase(""));
		boolean k3Full = !(k3 == null || k3.equalsIgnoreCase(""));
		EntitlementDAO dao = new EntitlementDAO(this.logger);
		try
		{
			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			EntitlementBean e = new EntitlementBean();
			e.setFulFilled(true);
			// With no entitlement code, the kind comes from which keys are filled. If K3 is set,
			// it is a permission or external role in application K2 with functionality K3. If only
			// K2 is set, it is an IT role in application K2; otherwise it is a business role. For
			// example, K1="X", K2="App", K3="" looks up IT role X in App. With a code given, only
			// the code is used and K1 to K3 are ignored.
			if (entitlementCode == null || entitlementCode.equals(""))
			{
				e.setName(k1);
				if (k3Full)
				{
					if (isExternalRole)
						e.setType(EntitlementType.EXTERNAL_ROLE.getCode());
					else
						e.setType(EntitlementType.PERMISSION.getCode());
					e.setApplication_name(k2);
					e.setFunctionalityType_name(k3);
				}
				else if (k2Full)
				{
					e.setType(EntitlementType.ITROLE.getCode());
					e.setApplication_name(k2);
				}
				else
					e.setType(EntitlementType.BUSINESS_ROLE.getCode());
			}
			else
			{
				e.setCode(entitlementCode);
			}
			try
			{
				// An exception from this lookup is reported as a non-unique match.
				e = (EntitlementBean) dao.checkAB(e, false);
			}
			catch (BackendException ex)
			{
				errorMessages.addMessage("Entitlement [" + k1 + "] [" + entitlementCode + "] not unique.", row.getRowNumber());
				return;
			}
			// A null or non-positive id means no entitlement matched.
			if (e.getId() == null || e.getId() < 1)
			{
				errorMessages.addMessage("Entitlement [" + k1 + "] [" + entitlementCode + "] not found.", row.getRowNumber());
				e = null;
				return;
			}
			EntitlementPropertyDAO ePropDAO = new EntitlementPropertyDAO(this.logger);
			ePropDAO.setDAO(dao);

			// Only "delete" in any case removes a value. A null or any other action inserts or
			// updates.
			if (action != null && action.equalsIgnoreCase("delete"))
			{
				// A false result already left a message, or found nothing to delete; returning
				// here skips the commit.
				if (!this.deleteEntitlementPropertyValue(errorMessages, row, k1, name, e, value, ePropDAO))
					return;
			}
			else
			{
				PropertyKeyBean pkBean = null;
				try
				{
					// May insert the key, or switch it to multi-value, on this same connection, so
					// that change is committed or rolled back together with the property.
					pkBean = this.checkKey(name, mv, ePropDAO);
				}
				catch (BackendException ex)
				{
					errorMessages.addMessage("Error checking property key: " + name + " " + ex, row.getRowNumber());
					return;
				}
				PropertyBean p = new PropertyBean();
				p.setPropertyKey_id(pkBean.getId());
				p.setLocal(true);
				BeanList<PropertyBean> propList = null;
				try
				{
					propList = ePropDAO.findProperties(p, e, new Paging());
				}
				catch (BackendException ex)
				{
					errorMessages.addMessage("Error finding Property: " + name + " for Entitlement " + k1 + " " + entitlementCode + " " + ex, row.getRowNumber());
					return;
				}
				PropertyBean entitlementProperty = null;
				// For an existing property, the new value goes first and the old values are
				// appended only if the property is multi-value; a single-value property is simply
				// replaced. For example, multi-value [a,b] plus c becomes [c,a,b], while
				// single-value [a] plus c becomes [c]. The old values are copied before setValues
				// clears the list.
				if (propList != null && propList.size() > 0)
				{
					entitlementProperty = (PropertyBean) propList.get(0);
					List<String> oldValues = new ArrayList<String>();
					for (String propValue : entitlementProperty.getMultiValue())
						oldValues.add(propValue);
					
					entitlementProperty.setValues(new ArrayList<String>());
					entitlementProperty.addValue(value);
					if (entitlementProperty.isMultiValue())
					{
						for (String oldValue : oldValues)
							entitlementProperty.addValue(oldValue);
					}
					// The inheritable flag is rewritten on each update from the row, so a row
					// without TRUE resets it to 0.
					entitlementProperty.setInheritable(inher ? 1L : 0L);
				}
				else
				{
					// No local property with this key yet; the new one takes its multiplicity from
					// the key, which checkKey has just aligned with the row.
					entitlementProperty = new PropertyBean();
					entitlementProperty.setLocal(true);
					entitlementProperty.setPropertyKey_id(pkBean.getId());
					entitlementProperty.setPropertyKey_multiple(pkBean.getMultiple() == 1);

					entitlementProperty.addValue(value);
					entitlementProperty.setInheritable(inher ? 1L : 0L);
				}
				BeanList<PropertyBean> bl = new BeanList<PropertyBean>();
				bl.add(entitlementProperty);

				try
				{
					ePropDAO.addProperties(bl, e);
				}
				catch (BackendException ex)
				{
					errorMessages.addMessage("Error adding Property: " + ex, row.getRowNumber());
					return;
				}
			}
			// Reached only when every step succeeded; every error path above returns before this.
			dao.commit();
		}
		catch (BackendException ex)
		{
			// Not rethrown, so a failure here costs only this row and doWork moves on to the next.
			logger.error(ex);
			errorMessages.addMessage("Error inserting/deleting Property: " + name + " for Entitlement " + k1 + " " + entitlementCode + ": " + ex, row.getRowNumber());
			return;
		}
		finally
		{
			// Runs on every exit, after the commit as well, so anything left uncommitted by an
			// early return is discarded.
			dao.rollback(true);
		}

	}

	/**
	 * Returns true only after the reduced value list has been written. False means an error was
	 * recorded, or no local property exists, and then the caller skips the commit.
	 */
	private boolean deleteEntitlementPropertyValue(ErrorMessages errorMessages, BulkRow row, String k1, String keyName, EntitlementBean e, String value, EntitlementPropertyDAO dao) throws BackendException
	{
		PropertyKeyDAO pkDao = new PropertyKeyDAO(this.logger);
		pkDao.setDAO(dao);
		PropertyKeyBean pkBean = new PropertyKeyBean();
		// Uses the same entity value as checkKey so both paths look up the same property key by
		// name.
		pkBean.setEntity(new Long(1));
		pkBean.setName(keyName);
		try
		{
			// Here an exception from checkAB is reported as a missing key; no key is created on
			// delete.
			pkBean = (PropertyKeyBean) pkDao.checkAB(pkBean, true);
		}
		catch (BackendException ex)
		{
			errorMessages.addMessage("Error: Property Key " + keyName + " does not exist.", row.getRowNumber());
			return false;
		}
		PropertyBean p = new PropertyBean();
		p.setPropertyKey_id(pkBean.getId());
		p.setLocal(true);
		BeanList<PropertyBean> propList = null;
		try
		{
			propList = dao.findProperties(p, e, new Paging());
		}
		catch (BackendException ex)
		{
			errorMessages.addMessage("Error finding Property " + keyName + " for Entitlement " + k1 + " " + ex, row.getRowNumber());
			return false;
		}
		// No local property to delete from: this returns false without any message, so the row
		// fails silently.
		if (propList == null || propList.size() < 1)
			return false;
		else
		{
			PropertyBean prop = (PropertyBean) propList.get(0);
			ArrayList<String> valToKeep = new ArrayList<String>();
			// modifico la prop togliendo il valore
			for (String val : prop.getValues())
			{
				if (!val.equals(value))
					valToKeep.add(val);
			}
			prop.setValues(valToKeep);

			BeanList<PropertyBean> bl = new BeanList<PropertyBean>();
			bl.add(prop);

			try
			{
				dao.addProperties(bl, e);
				return true;

			}
			catch (BackendException ex)
			{
				errorMessages.addMessage("Error deleting Property. " + ex, row.getRowNumber());
				return false;
			}
		}

	}

	/**
	 * Finds the property key by name, or inserts it with multiplicity taken from mv. An existing
	 * single-value key is switched to multi-value when mv is true, but an existing multi-value key
	 * is never switched back. Lookup and write exceptions propagate to the caller, which reports
	 * them.
	 */
	private PropertyKeyBean checkKey(String keyName, boolean mv, DAO dao) throws BackendException
	{
		PropertyKeyDAO pkDao = new PropertyKeyDAO(this.logger);
		pkDao.setDAO(dao);
		PropertyKeyBean pkBean = new PropertyKeyBean();
		pkBean.setEntity(new Long(1));
		pkBean.setName(keyName);

		pkBean = (PropertyKeyBean) pkDao.checkAB(pkBean, false);
		if (pkBean.getId() == null || pkBean.getId() <= 0)
		{
			pkBean.setMultiple(mv ? 1L : 0L);
			pkBean = pkDao.insert(pkBean);

		}
		else
		{
			if (mv && pkBean.getMultiple() != 1)
			{
				pkBean.setMultiple(mv ? 1L : 0L);
				pkDao.update(pkBean);
			}
		}
		return pkBean;
	}

	/**
	 * Follows the same flow as insertEntitlementProperty, but the application is found by name K1
	 * alone, K2 and K3 are ignored, and no inheritable flag is set.
	 */
	private void insertApplicationProperty(String dbUser, ErrorMessages errorMessages, BulkRow row, String k1, String k2, String k3, String name, String value, Boolean mv, String action) throws BackendException
	{
		ApplicationPropertyDAO dao = new ApplicationPropertyDAO(this.logger);
		try
		{
			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			ApplicationBean a = new ApplicationBean();
			a.setName(k1);
			try
			{
				a = (ApplicationBean) dao.checkAB(a, false);
			}
			catch (BackendException e)
			{
				errorMessages.addMessage("Application [" + k1 + "] not unique.", row.getRowNumber());
				return;
			}
			// A null or non-positive id means no application has that name.
			if (a.getId() == null || a.getId() < 1)
			{
				errorMessages.addMessage("Application [" + k1 + "] not found.", row.getRowNumber());
				a = null;
				return;
			}

			// Only "delete" in any case removes a value; any other or null action inserts or
			// updates.
			if (action != null && action.equalsIgnoreCase("delete"))
			{
				if (!this.deleteApplicationPropertyValue(errorMessages, row, k1, name, a, value, dao))
					return;
			}
			else
			{
				PropertyKeyBean pkBean = null;
				try
				{
					pkBean = this.checkKey(name, mv, dao);
				}
				catch (BackendException ex)
				{
					errorMessages.addMessage("Error checking property key: " + ex, row.getRowNumber());
					return;
				}
				PropertyBean p = new PropertyBean();
				p.setPropertyKey_id(pkBean.getId());
				p.setLocal(true);
				BeanList<PropertyBean> propList = null;
				try
				{
					propList = dao.findProperties(p, a, new Paging());
				}
				catch (BackendException ex)
				{
					errorMessages.addMessage("Error finding Properties: " + ex, row.getRowNumber());
					return;
				}
				PropertyBean applicationProperty = null;
				// Same merge as for entitlements: the new value goes first, and the old values are
				// kept only for a multi-value property.
				if (propList != null && propList.size() > 0)
				{
					applicationProperty = (PropertyBean) propList.get(0);
					List<String> oldValues = new ArrayList<String>();
					for (String propValue : applicationProperty.getMultiValue())
						oldValues.add(propValue);
					
					applicationProperty.setValues(new ArrayList<String>());
					applicationProperty.addValue(value);
					if (applicationProperty.isMultiValue())
					{
						for (String oldValue : oldValues)
							applicationProperty.addValue(oldValue);
					}
				}
				else
				{
					applicationProperty = new PropertyBean();
					applicationProperty.setLocal(true);
					applicationProperty.setPropertyKey_id(pkBean.getId());
					applicationProperty.setPropertyKey_multiple(pkBean.getMultiple() == 1);
					applicationProperty.addValue(value);
				}
				BeanList<PropertyBean> bl = new BeanList<PropertyBean>();
				bl.add(applicationProperty);
				try
				{
					dao.addProperties(bl, a);
				}
				catch (BackendException ex)
				{
					errorMessages.addMessage("Error adding Property: " + ex, row.getRowNumber());
					return;
				}
			}
			// Reached only if no step above returned early.
			dao.commit();
		}
		catch (Exception ex)
		{
			errorMessages.addMessage("Error inserting/deleting Property " + name + " for Application " + k1 + ": " + ex, row.getRowNumber());
			throw ex;
		}
		finally
		{
			dao.rollback(true);
		}

	}

	/**
	 * Mirrors deleteEntitlementPropertyValue for an application, but any exception from the key
	 * lookup, not only BackendException, counts as a missing key.
	 */
	private boolean deleteApplicationPropertyValue(ErrorMessages errorMessages, BulkRow row, String k1, String keyName, ApplicationBean a, String value, ApplicationPropertyDAO dao) throws BackendException
	{
		PropertyKeyDAO pkDao = new PropertyKeyDAO(this.logger);
		pkDao.setDAO(dao);
		PropertyKeyBean pkBean = new PropertyKeyBean();
		pkBean.setEntity(new Long(1));
		pkBean.setName(keyName);
		try
		{
			pkBean = (PropertyKeyBean) pkDao.checkAB(pkBean, true);
		}
		catch (Exception ex)
		{
			errorMessages.addMessage("Error: Property Key does not exist.", row.getRowNumber());
			return false;
		}
		PropertyBean p = new PropertyBean();
		p.setPropertyKey_id(pkBean.getId());
		p.setLocal(true);
		BeanList<PropertyBean> propList = null;
		try
		{
			propList = dao.findProperties(p, a, new Paging());
		}
		catch (BackendException ex)
		{
			errorMessages.addMessage("Error finding properties. " + ex, row.getRowNumber());
			return false;
		}
		// No local property found: returns false with no message.
		if (propList == null || propList.size() < 1)
			return false;
		else
		{
			PropertyBean prop = (PropertyBean) propList.get(0);
			ArrayList<String> valToKeep = new ArrayList<String>();
			// modifico la prop togliendo il valore
			for (String val : prop.getValues())
			{
				if (!val.equals(value))
					valToKeep.add(val);
			}
			prop.setValues(valToKeep);

			BeanList<PropertyBean> bl = new BeanList<PropertyBean>();
			bl.add(prop);

			try
			{
				dao.addProperties(bl, a);
				return true;

			}
			catch (BackendException ex)
			{
				errorMessages.addMessage("Error deleting properties. " + ex, row.getRowNumber());
				return false;
			}
		}

	}

	/**
	 * Checks only the key columns for the row's entity type. Unknown types always pass, and this
	 * adds the specific message that doWork follows with "SKIP record".
	 */
	private boolean checkLogicKey(ErrorMessages errorMessages, BulkRow row, String k1, String k2, String k3, String entitlementCode)
	{
		boolean k1Empty = k1 == null || k1.equalsIgnoreCase("");
		boolean k2Empty = k2 == null || k2.equalsIgnoreCase("");
		boolean k3Empty = k3 == null || k3.equalsIgnoreCase("");

		// The type is read straight from the row; doWork has already rejected a null or empty type
		// before calling this.
		if (row.get(InsertPropertyDispatcher.ENTITY_TYPE).equalsIgnoreCase("E"))
		{
			// For E, an empty K1 is allowed only when an entitlement code is given, and then K2
			// and K3 are not checked. A filled K1 with K3 set also needs K2, since a permission is
			// tied to an application.
			if (k1Empty)
			{
				if (entitlementCode == null || entitlementCode.equals(""))
				{
					errorMessages.addMessage("Error. Entitlement Name missing in column K1", row.getRowNumber());
					return false;
				}
			}
			else if (k2Empty && !k3Empty)
			{
				errorMessages.addMessage("Error. Permission Application missing in column K2", row.getRowNumber());
				return false;
			}

		}
		else if (row.get(InsertPropertyDispatcher.ENTITY_TYPE).equalsIgnoreCase("OU"))
		{
			if (k1Empty)
			{
				errorMessages.addMessage("Error. Organizational Unit Code missing in column K1", row.getRowNumber());
				return false;
			}
		}
		else if (row.get(InsertPropertyDispatcher.ENTITY_TYPE).equalsIgnoreCase("A"))
		{
			if (k1Empty)
			{
				errorMessages.addMessage("Error. Application Name missing in column K1", row.getRowNumber());
				return false;
			}
		}
		return true;
	}

}
