/*
 * Lets a client upload a batch file and then register it as a scheduled job. initUpload picks the
 * target directory from the operation code through BatchUtil and opens the inherited output
 * session, and writeAndClose writes the bytes and ends it. initJob then finds the same file again
 * from that operation's directory and the file name, so it must follow the upload with the same
 * two values. It builds a JobBean whose job class is chosen by the operation code, inserts it
 * through the job service, and attaches the uploaded file as the job's input blob.
 * getAllOperationCode lists, from the configuration properties, the operation codes available to a
 * given application.
 */
package com.jaldefen.pm.scheduler.ejb.business;

import com.jaldefen.job.backend.dao.db.JobAbstractDAO;
import com.jaldefen.job.backend.utility.JobBlobType;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.job.common.bean.PropertyBean;
import com.jaldefen.job.common.interfaces.IJobDirect;
import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.Global;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.scheduler.batch.common.BatchUtil;
import com.jaldefen.pm.scheduler.ejb.interfaces.local.BatchLocal;
import com.jaldefen.pm.scheduler.ejb.interfaces.remote.BatchRemote;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.AddEntitlement2ActivityDispatcher;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.AddPermission2DomainDispatcher;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.BusinessActivityMappingBLDispatcher;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.InsertActivityDispatcher;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.RemediationRiskDispatcher;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.RemoveEntitlementFromActivityDispatcher;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.RemoveRiskDispatcher;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.RiskDefinitionDispatcher;
import com.jaldefen.pm.scheduler.job.arcs.dispatcher.AddRiskEntitlement2ActivityDispatcher;
import com.jaldefen.pm.scheduler.job.arcs.dispatcher.InsertRiskEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.arcs.dispatcher.RemoveRiskEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.arcs.dispatcher.RemoveRiskEntitlementFromActivityDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.AddIntResAuth2UserEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.AddResource2OUDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.AddResource2UserEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.AssignmentDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertAccountAttributesDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertApplicationAccessDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertApplicationDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertOrganizationUnitDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertPropertyDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertResourceDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertRightValuesDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertRightsLookupDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertUserAccountAttributesDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertUserDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveAccountAttributesDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveApplicationAccessDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveApplicationDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveAssignmentDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveEntitlementFromOUDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveIntResAuthFromUserEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveResourceDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveResourceFromOUDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveRightValuesDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveUserAccountAttributesDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveUserDispatcher;
import com.jaldefen.pm.scheduler.job.pm.EnableAttributePermMapping;
import com.jaldefen.pm.scheduler.job.pm.InsertAttributePermMapping;
import com.jaldefen.pm.scheduler.job.pm.RemoveAttributePermMapping;
import com.jaldefen.pm.scheduler.job.pm.RemoveOU;
import com.jaldefen.pm.scheduler.job.pm.RemoveResourceFromUserEntitlement;
import com.jaldefen.pm.scheduler.job.rpd.RemoveActivity;
import com.jaldefen.pm.scheduler.job.rpd.profilegroup.ImportProfileGroup;
import com.jaldefen.security.token.ReadToken;
import com.jaldefen.toolkit.business.OutputStreamSession;
import com.jaldefen.toolkit.business.interceptors.AuthorizedApplicationsBy;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.Log;
import com.jaldefen.toolkit.common.enums.IdeasApplications;
import com.jaldefen.toolkit.utility.ExceptionChecker;

import common.direct.DirectFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeMap;

import javax.ejb.Stateful;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

/**
 * <p>
 * Business EJB per la gestione delle operazioni del batch
 * </p>
 *
 */
@Stateful(name = "batch.BatchEJB")
@AuthorizedApplicationsBy(applications = {IdeasApplications.ACCESSGOVERNANCECORE, IdeasApplications.JOB,
		IdeasApplications.ACCESSCERTIFIER, IdeasApplications.ACCESSRISKCONTROLS, IdeasApplications.ACCESSRISKCONTROLS4SAP})
@TransactionManagement(TransactionManagementType.BEAN)
public class BatchEJB extends OutputStreamSession implements BatchLocal, BatchRemote {
	
	// Looked up once per bean instance, when the field is initialised, under the name
	// "job.JobEJB". It is shared by the insert, find and insertBlob calls in initJob.
	private IJobDirect jobDirect = (IJobDirect) DirectFactory.getDirectInterface("job.JobEJB");
	
	protected OutputStream outputStream = null;
	
	
	@Override
	public void initUpload(String fileName, int operation) throws Exception
	{
		// The operation code alone picks the directory, so initJob must later be given the same
		// operation to find the file under that directory.
		BatchUtil util = BatchUtil.getInstance();
		String dirPath = util.getPathDir(operation);
		init(dirPath, fileName);
	}
	
	
	@Override
	public void writeAndClose(byte[] b, int off, int len) throws Exception
	{
		// The session is flushed and closed after this single chunk, so each initUpload takes the
		// whole file in one call.
		write(b, off, len);
		flush();
		close();
	}
	
	
	@Override
	public JobBean initJob(String fileName, int operation, String token, String realm) throws Exception
	{
		// These values are defaults that the switch below may override. The application set here
		// is replaced later by the one read from the token.
		JobBean jobBean = new JobBean();
		jobBean.setOperation(new Long(operation));
		jobBean.setApplication("ACCESSGOVERNANCECORE");
		// The format is the text after the last dot, for example "users.csv" gives "csv" and
		// "README" gives "".
		jobBean.setFileFormat(getFileFormat(fileName));
		// default to BULKLOAD
		jobBean.setAttr5("bulk");
		// Dispatcher 1 is kept by every case except 26, 46, 50, 55, 56, 109 and 120. Those cases
		// set it to 0 and name job classes from the pm and rpd packages instead of a dispatcher
		// class.
		jobBean.setDispatcher(new Long(1));
		
		BatchUtil util = BatchUtil.getInstance();
		// This is the same directory initUpload wrote to; it is used to build the blob path below.
		String filePath = util.getPathDir(operation);
		
		// Each case sets the job name from BatchUtil's mapping for the code and the job class to
		// run. An operation code with no case keeps only the defaults above and is still inserted.
		// Case order does not matter to a switch, which is why 212 sits among the 10x codes.
		switch (operation) {
			case 2:
				jobBean.setName(util.getMappaJobName(operation));
				jobBean.setClassName(InsertApplicationDispatcher.class.getName());
				break;
			case 3:
				jobBean.setName(util.getMappaJobName(operation));
				jobBean.setClassName(InsertResourceDispatcher.class.getName());
				break;
			case 4:
				jobBean.setName(util.getMappaJobName(operation));
				jobBean.setClassName(InsertEntitlementDispatcher.class.getName());
				break;
			case 5:
				jobBean.setName(util.getMappaJobName(operation));
				jobBean.setClassName(InsertOrganizationUnitDispatcher.class.getName());
				break;
			case 6:
				jobBean.setName(util.getMappaJobName(operation));
				jobBean.setClassName(InsertUserDispatcher.class.getName());
				break;
			case 7:
				jobBean.setName(util.getMappaJobName(operation));
				jobBean.setClassName(AssignmentDispatcher.class.getName());
				break;
			case 25:
				jobBean.setName(util.getMappaJobName(operation));
				jobBean.setClassName(RemoveUserDispatcher.class.getName());
				break;
			case 26:
				jobBean.setName(util.getMappaJobName(operation));
				jobBean.setDispatcher(0L);
				jobBean.setClassName(RemoveOU.class.getName());
				break;
			case 27:
				jobBean.setName(util.getMappaJobName(operation));
				jobBean.setClassName(RemoveEntitlementDispatcher.class.getName());
				break;
			case 28:
				jobBean.setName(util.getMappaJobName(operation));
				jobBean.setClassName(RemoveApplicationDispatcher.class.getName());
				break;
			case 29:
				jobBean.setName(util.getMappaJobName(operation));
				jobBean.setClassName(RemoveAssignmentDispatcher.class.getName());
				break;
			case 30:
			    jobBean.setName(util.getMappaJobName(operation));
			    jobBean.setClassName(RemoveEntitlementFromOUDispatcher.class.getName());
			    break;
			case 31:
			    jobBean.setName(util.getMappaJobName(operation));
			    jobBean.setClassName(RemoveResourceDispatcher.class.getName());
				break;
			case 40:
			    jobBean.setName(util.getMappaJobName(operation));
			    jobBean.setClassName(InsertPropertyDispatcher.class.getName());
				break;
			case 41:
			    jobBean.setName(util.getMappaJobName(operation));
			    jobBean.setClassName(InsertRightsLookupDispatcher.class.getName());
				break;
			case 42:
			    jobBean.setName(util.getMappaJobName(operation));
			    jobBean.setClassName(AddResource2OUDispatcher.class.getName());
				break;
			case 43:
			    jobBean.setName(util.getMappaJobName(operation));
			    jobBean.setClassName(AddResource2UserEntitlementDispatcher.class.getName());
				break;	
			case 44:
			    jobBean.setName(util.getMappaJobName(operation));
			    jobBean.setClassName(AddIntResAuth2UserEntitlementDispatcher.class.getName());
				break;
            case 45:
                jobBean.setName(util.getMappaJobName(operation));
                jobBean.setClassName(RemoveResourceFromOUDispatcher.class.getName());
                break;
            case 46:
                jobBean.setName(util.getMappaJobName(operation));
                jobBean.setDispatcher(0L);
                jobBean.setClassName(RemoveResourceFromUserEntitlement.class.getName());
                break;
            case 47:
                jobBean.setName(util.getMappaJobName(operation));
                jobBean.setClassName(RemoveIntResAuthFromUserEntitlementDispatcher.class.getName());
                break;
            case 48:
                jobBean.setName(util.getMappaJobName(operation));
                jobBean.setClassName(InsertApplicationAccessDispatcher.class.getName());
                break;
            case 49:
                jobBean.setName(util.getMappaJobName(operation));
                jobBean.setClassName(RemoveApplicationAccessDispatcher.class.getName());
                break;
            case 50:
                jobBean.setDispatcher(0L);
                jobBean.setName(util.getMappaJobName(operation));
                jobBean.setClassName(InsertAttributePermMapping.class.getName());
                break;
            case 51:
                jobBean.setName(util.getMappaJobName(operation));
                jobBean.setClassName(InsertAccountAttributesDispatcher.class.getName());
                break;
            case 52:
                jobBean.setName(util.getMappaJobName(operation));
                jobBean.setClassName(RemoveAccountAttributesDispatcher.class.getName());
                break;
            case 53:
                jobBean.setName(util.getMappaJobName(operation));
                jobBean.setClassName(InsertUserAccountAttributesDispatcher.class.getName());
                break;
            case 54:
                jobBean.setName(util.getMappaJobName(operation));
                jobBean.setClassName(RemoveUserAccountAttributesDispatcher.class.getName());
                break;
            case 55:
                jobBean.setDispatcher(0L);
                jobBean.setName(util.getMappaJobName(operation));
                jobBean.setClassName(EnableAttributePermMapping.class.getName());
                break;
            case 56:
                jobBean.setDispatcher(0L);
                jobBean.setName(util.getMappaJobName(operation));
                jobBean.setClassName(RemoveAttributePermMapping.class.getName());
                break;
				case 61:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(InsertRightValuesDispatcher.class.getName());
					break;
				case 62:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(RemoveRightValuesDispatcher.class.getName());
					break;
				case 101:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(AddEntitlement2ActivityDispatcher.class.getName());
					break;
				case 102:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(AddPermission2DomainDispatcher.class.getName());
					break;
				case 103:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(RemoveEntitlementFromActivityDispatcher.class.getName());
					break;
				case 212:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(RemoveRiskEntitlementFromActivityDispatcher.class.getName());
					break;
				case 105:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(InsertActivityDispatcher.class.getName());
					break;
			case 106:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(RiskDefinitionDispatcher.class.getName());
					break;
			case 107:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(RemediationRiskDispatcher.class.getName());
					break;
		case 108:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(RemoveRiskDispatcher.class.getName());
					break;
				case 109:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setDispatcher(0L);
					jobBean.setClassName(RemoveActivity.class.getName());
					break;
				case 120:
					jobBean.setDispatcher(0L);
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(ImportProfileGroup.class.getName());
					break;
				case 121:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(BusinessActivityMappingBLDispatcher.class.getName());
					break;
			case 201:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(AddRiskEntitlement2ActivityDispatcher.class.getName());
					break;
			case 210:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(InsertRiskEntitlementDispatcher.class.getName());
					break;
			case 211:
					jobBean.setName(util.getMappaJobName(operation));
					jobBean.setClassName(RemoveRiskEntitlementDispatcher.class.getName());
					break;
			}
		
		
		
		// The uploaded file name travels with the job as the property BATCH_FILE, with an empty
		// description.
		PropertyBean propBean = new PropertyBean();
		propBean.setName("BATCH_FILE");
		propBean.setValue(fileName);
		propBean.setDescription("");
		BeanList<PropertyBean> propList = new BeanList();
		propList.add(propBean);
		
		// This is the operation tag given to the connection, for example operation 6 gives
		// "COD_OP_6".
		String cod_operation = "COD_OP_" + operation;
		
		JobAbstractDAO dao = null;
		// The database user comes from the mapped application returned by getApplication, so an
		// ACCESSRISKCONTROLS token uses the ACCESSGOVERNANCECORE user. It is computed before the
		// try so that the catch block can build its logger from it.
		String dbUser = Global.getDBUser(getApplication(token), realm);
		try
		{
			ILogger logger = Log.getLog(dbUser, IdeasApplications.get(getApplication(token)));
			dao = new JobAbstractDAO(logger);
			// One connection is opened here, and the three jobDirect calls below all run on this
			// dao.
			dao.setConnection(true, dbUser, "batch_ejb", cod_operation,
					getApplication(token));
			
			// Here the raw token is read again, without the mapping in getApplication, so the job
			// keeps the caller's own application. For example, an ACCESSRISKCONTROLS caller gets a
			// job tagged ACCESSRISKCONTROLS, even though it runs under the ACCESSGOVERNANCECORE
			// database user.
			ReadToken rt = new ReadToken(token,true, logger);
			jobBean.setApplication(rt.getCurrentApplication());
			
			// The bean returned by insert replaces the local one. The later calls and the method's
			// result use that returned bean.
			jobBean = jobDirect.insert(jobBean, propList, IdeasApplications.get(rt.getCurrentApplication()), dao);
			
			// The query uses a one-row page and is keyed on the bean just inserted.
			Paging paging = new Paging(1);
			jobDirect.find(jobBean, paging, IdeasApplications.get(rt.getCurrentApplication()), dao);
			
			// The stored file is read from the operation's directory joined with "/" and the file
			// name, and is attached as the job's INPUT blob.
			jobDirect.insertBlob(jobBean, fileName, JobBlobType.INPUT, filePath + "/" + fileName, dao);
			
			// The connection is closed only on success. On failure the dao is handed to
			// ExceptionChecker.check instead.
			dao.closeConnection();
		}
		catch (Exception ex)
		{
			ExceptionChecker.check(ex, dao, Log.getLog(dbUser, IdeasApplications.get(getApplication(token))));
			// Whatever failed, the caller receives only BackendException with code 0. The original
			// exception reaches only ExceptionChecker and the logger.
			throw new BackendException(0);
		}
		return jobBean;
	}
	
	// This resolves the token's current application, with two substitutions. A missing application
	// becomes ACCESSGOVERNANCECORE, and ACCESSRISKCONTROLS is also mapped to ACCESSGOVERNANCECORE,
	// while every other name passes through unchanged. Any failure while reading the token returns
	// null instead of throwing. initJob feeds this result to Global.getDBUser and
	// IdeasApplications.get.
	public String getApplication(String token)
	{
		String currentApplication = null;
		
		try
		{
			// Unlike in initJob, no logger is passed here.
			ReadToken rt = new ReadToken(token,true, null);
			currentApplication = rt.getCurrentApplication();
			
			if (currentApplication == null)
				currentApplication = IdeasApplications.ACCESSGOVERNANCECORE.getName();
			
			if (currentApplication.equalsIgnoreCase(IdeasApplications.ACCESSRISKCONTROLS.getName()))
				currentApplication = IdeasApplications.ACCESSGOVERNANCECORE.getName();
			
			
		}
		catch (Exception e)
		{
			return null;
		}
		
		return currentApplication;
	}
	
	
	@Override
	public ArrayList<Integer> getAllOperationCode(String application)
	{
		BatchUtil util = BatchUtil.getInstance();
		Properties prop = util.getCfgProperties();
		// The order in which Properties enumerates keys is not defined, so the codes are sorted
		// afterwards.
		Enumeration enumKey = prop.keys();
		HashMap<Integer, Integer> bulkLoadListMap = new HashMap<Integer, Integer>();
		ArrayList<Integer> codes = new ArrayList<Integer>();
		boolean isBulkLoad = false;
		while (enumKey.hasMoreElements())
		{
			String key = (String) enumKey.nextElement();
			// Only keys starting with "APP_" count. An application other than the three named
			// below gets an empty list.
			if (key.startsWith("APP_"))
			{
				// PM
				if ("ACCESSGOVERNANCECORE".equalsIgnoreCase(application)  && key.startsWith("APP_PM"))
				{
					// For ACCESSGOVERNANCECORE, everything after the first seven characters of the
					// key is parsed as a sort position and the value as the operation code. For
					// example, "APP_PM_3=4" maps position 3 to code 4. A non-numeric suffix or
					// value throws NumberFormatException out of the method. Two keys whose
					// suffixes parse to the same number keep only the one enumerated last.
					bulkLoadListMap.put(new Integer(key.substring(7)), new Integer(prop.getProperty(key)));
					isBulkLoad = true;
				}
				// RPD
				else if ("ACCESSRISKCONTROLS".equalsIgnoreCase(application)  && key.startsWith("APP_RPD"))
				{
					// For ACCESSRISKCONTROLS and ACCESSRISKCONTROLS4SAP, the property value is
					// taken directly as the code, with no ordering key.
					codes.add(new Integer((String) prop.get(key)));
				}
				else if ("ACCESSRISKCONTROLS4SAP".equalsIgnoreCase(application)  && key.startsWith("APP_CCS"))
				{
					codes.add(new Integer((String) prop.get(key)));
				}
			}
		}
		
		// isBulkLoad is set only on the ACCESSGOVERNANCECORE branch. That list follows the key
		// suffixes through the TreeMap, for example entries 2→40 and 1→6 give [6, 40]. The other
		// applications are sorted by code value instead.
		if (isBulkLoad)
		{
			TreeMap<Integer, Integer> sortedMap = new TreeMap<Integer, Integer>();
			sortedMap.putAll(bulkLoadListMap);
			codes.addAll(sortedMap.values());
		}
		else
		{
			Collections.sort(codes);
		}
		
		return codes;
	}
	
	
	// This returns the last dot-separated segment only when the name contains a dot that has text
	// after it. "a.b.csv" gives "csv" and ".csv" gives "csv". "file." gives "", because split
	// drops trailing empty strings and so leaves one element. A null name throws
	// NullPointerException.
	private String getFileFormat(String fileName)
	{
		String[] fileSplit = fileName.split("\\.");
		
		String format = "";
		if (fileSplit.length > 1)
			for (String string : fileSplit)
			{
				format = string;
			}
		
		return format;
		
	}
	
}
