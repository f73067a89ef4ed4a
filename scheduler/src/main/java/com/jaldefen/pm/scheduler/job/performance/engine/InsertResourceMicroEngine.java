/*
 * Creates or updates resources from bulk rows, inserting a missing resource family and resource
 * type first. doWork rejects rows without a name, type or family and gives each valid row up to
 * three attemptInsert calls. Only a third failure is recorded, with the text that attemptInsert
 * left in exceptionErrorString. attemptInsert commits after creating a family, after creating a
 * type and after writing the resource, so a retry finds the items an earlier attempt created.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertResourceDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.ResourceDAO;
import com.jaldefen.profilemanager.common.bean.ResourceBean;
import com.jaldefen.profilemanager.common.bean.ResourceFamilyBean;
import com.jaldefen.profilemanager.common.bean.ResourceTypeBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class InsertResourceMicroEngine extends BulkLoadMicroEngine
{
	/**
	 * Message for the step that failed. doWork clears it for each row and reads it after the third
	 * failure. It is not cleared between attempts, so a later failure in a step with no specific
	 * message can report an earlier attempt's text.
	 */
	private String exceptionErrorString;


	@Override
	public ErrorMessages doWork(Properties properties, Packet packet) throws Exception
	{
		BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
		ErrorMessages errorMessages = iuPacket.getErrorMessages();

		String dbUser = (String) properties.get(JobKey.DBUSER.getValue());

		for (int i = 0; i < packet.getSize(); i++)
		{
			BulkRow row = (BulkRow) packet.getElement(i);

			String name = (String) row.get(InsertResourceDispatcher.NAME);
			String type = (String) row.get(InsertResourceDispatcher.TYPE);
			String family = (String) row.get(InsertResourceDispatcher.FAMILY);
			if (isEmpty(name))
			{
				errorMessages.addMessage("Resource name missing.", row.getRowNumber());
			}
			else if (isEmpty(type))
			{
				errorMessages.addMessage("Resource type missing.", row.getRowNumber());
			}
			else if (isEmpty(family))
			{
				errorMessages.addMessage("Resource family missing.", row.getRowNumber());
			}
			else
			{
				// Each attempt runs on a fresh connection. Failures from the first two attempts
				// are dropped without logging.
				exceptionErrorString = null;
				// up to three attempts before the error is reported
				try
				{
					attemptInsert(row, errorMessages, dbUser);
				}
				catch (Exception e)
				{
					try
					{
						attemptInsert(row, errorMessages, dbUser);
					}
					catch (Exception ex)
					{
						try
						{
							attemptInsert(row, errorMessages, dbUser);
						}
						catch (Exception exx)
						{
							logger.error(exx);
							errorMessages.addMessage(exceptionErrorString, row.getRowNumber());
						}
					}
				}
			}
		}
		return errorMessages;
	}


	/**
	 * Resolves the family by name, then the type within that family, creating each if missing,
	 * then updates or inserts the resource. Before rethrowing any failure it sets
	 * exceptionErrorString, keeping a specific step message if one is already set.
	 */
	private void attemptInsert(BulkRow row, ErrorMessages errorMessages, String dbUser) throws Exception
	{
		String name = (String) row.get(InsertResourceDispatcher.NAME);
		String type = (String) row.get(InsertResourceDispatcher.TYPE);
		String family = (String) row.get(InsertResourceDispatcher.FAMILY);
		String attr1 = (String) row.get(InsertResourceDispatcher.ATTR1);
		String attr2 = (String) row.get(InsertResourceDispatcher.ATTR2);

		ResourceDAO dao = new ResourceDAO(this.logger);
		try
		{
			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
			// check resource family, insert if needed
			ResourceFamilyBean resFamilyBean = new ResourceFamilyBean();
			resFamilyBean.setName(family);
			try
			{
				resFamilyBean = (ResourceFamilyBean) dao.checkAB(resFamilyBean, false);
			}
			catch (BackendException e)
			{
				exceptionErrorString = "Resource Family [" + family + "] not unique.";
				throw e;
			}
			// A null or non-positive id means the family does not exist yet; it is committed at
			// once so a later failure keeps it.
			if (resFamilyBean.getId() == null || resFamilyBean.getId() < 1)
			{
				try
				{
					resFamilyBean = dao.insertResourceFamily(resFamilyBean);
					dao.commit();
				}
				catch (Exception e)
				{
					exceptionErrorString = "Error inserting Resource Family [" + family + "].";
					throw e;
				}
			}

			// check resource type, insert if needed
			ResourceTypeBean resTypeBean = new ResourceTypeBean();
			resTypeBean.setName(type);
			// The type is looked up within its family, so the same type name under two families
			// resolves to two types.
			resTypeBean.setResourcefamily_id(resFamilyBean.getId());
			try
			{
				resTypeBean = (ResourceTypeBean) dao.checkAB(resTypeBean, false);
			}
			catch (BackendException e)
			{
				exceptionErrorString = "Resource Type [" + type + "] not unique.";
				throw e;
			}
			if (resTypeBean.getId() == null || resTypeBean.getId() < 1)
			{
				try
				{
					resTypeBean = dao.insertResourceType(resTypeBean);
					dao.commit();
				}
				catch (Exception e)
				{
					exceptionErrorString = "Error inserting Resource Type [" + type + "].";
					throw e;
				}
			}

			// check resource
			ResourceBean resBean = new ResourceBean();
			resBean.setName(name);
			resBean.setResourcefamily_id(resFamilyBean.getId());
			resBean.setResourcefamily_name(resFamilyBean.getName());
			resBean.setResourcetype_id(resTypeBean.getId());
			resBean.setResourcetype_name(resTypeBean.getName());
			try
			{
				resBean = (ResourceBean) dao.checkAB(resBean, false);
			}
			catch (BackendException e)
			{
				exceptionErrorString = "Resource [" + name + "] not unique.";
				throw e;
			}
			// An existing resource is updated with the looked-up bean; ATTR1 and ATTR2 from the
			// row are applied only when a new resource is inserted.
			if (resBean.getId() != null && resBean.getId() >= 1)
			{
				try
				{
					dao.updateResource(resBean);
					dao.commit();
				}
				catch (Exception e)
				{
					exceptionErrorString = "Error updating Resource [" + name + "].";
					throw e;
				}
			}
			else
			{
				resBean.setAttr1(attr1);
				resBean.setAttr2(attr2);
				try
				{
					dao.insertResource(resBean);
					dao.commit();
				}
				catch (Exception e)
				{
					exceptionErrorString = "Error inserting Resource [" + name + "].";
					throw e;
				}
			}

		}
		catch (Exception e)
		{
			// Covers failures outside the labelled steps, such as opening the connection.
			if (exceptionErrorString == null)
			{
				exceptionErrorString = "Error processing Resource [" + name + "].";
			}
			throw e;
		}
		finally
		{
			// Runs on every exit; work committed by the earlier steps stays in place.
			dao.rollback(true);
		}
	}
}
