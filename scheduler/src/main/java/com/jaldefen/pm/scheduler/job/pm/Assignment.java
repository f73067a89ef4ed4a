/*
 * Loads entitlement assignments from sheet rows and applies each one to an org unit, and to a user
 * where one is named. processRow runs in a fixed order: it checks the row's fields, resolves the
 * user, application, org unit and entitlement through groupEntDAO.checkAB, publishes the
 * entitlement, assigns it to the org unit, and then commits. For rows that name a user,
 * entitlements are collected in usrEntBuffer for one user and OU at a time. The buffer is sent in
 * one addEntitlementGroup call when a later row has a different user or OU, and afterBatch sends
 * whatever is left. beforeBatch must run first because it creates the groupEntDAO that every other
 * step uses.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.internal.UserRoleBuffer;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.group.GroupEntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.person.PersonJRDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.profilemanager.common.util.EntitlementStatusOption;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Assignment extends ABatch {
	
	 public final static String COPYRIGHT = 
		    "Licensed Materials - Property of Example Vendor\n" +
		    "5725-T18\n" + 
		    "(C)Copyright Example Vendor 2014-2016.\n" +
		    "US Government Users Restricted Rights - Use, duplication or\n" +
		    "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
	// columns definition
	private static String MASTER_UID	          = "MASTER_UID";
	/**
	 * Each name is both a template header and the key processRow uses to read that cell from the
	 * row map.
	 */
	public static String GROUP_CODE               = "GROUP_CODE";
	public static String HIERARCHY_NAME           = "HIERARCHY_NAME";
	private static String IN_HIER		          = "IN_HIER";
	private static String DEFAULT		          = "DEFAULT";
	private static String ALIGN_USERS		      = "ALIGN_USERS";
	private static String ENTITLEMENT_NAME        = "ENTITLEMENT_NAME";
	private static String ENTITLEMENT_CODE        = "ENTITLEMENT_CODE";
	private static String ENTITLEMENT_TYPE        = "ENTITLEMENT_TYPE";
	private static String ENTITLEMENT_APPLICATION = "ENTITLEMENT_APPLICATION";
	private static String PERMISSION_TYPE = "PERMISSION_TYPE";
	public static String REFERENCE = "ASSIGNMENT_REF";
	public static String ACCOUNT_CONFIGURATION_NAME = "ACCOUNT_CONFIGURATION_NAME";
	public static String ACCOUNT_ID = "ACCOUNT_ID";

	// entitlements buffered for the current user and OU; the random initial keys match no real user
	private UserRoleBuffer usrEntBuffer = new UserRoleBuffer(UUID.randomUUID().toString(), UUID.randomUUID().toString(), 0);

	
	// the DAO
	private GroupEntitlementDAO groupEntDAO = null;
	
	@Override
	protected String getErrorFileName() {
		return "ASSIGNMENT";
	}
	
	@Override
	protected String getOutputFileName() {
		return "ASSIGNMENT";
	}


	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		switch (sheetNumber) {
			case 1:
				columnName.add(MASTER_UID);
				columnName.add(GROUP_CODE);
				columnName.add(HIERARCHY_NAME);
				columnName.add(IN_HIER);
				columnName.add(DEFAULT);
				columnName.add(ALIGN_USERS);
				columnName.add(ENTITLEMENT_NAME);
				columnName.add(ENTITLEMENT_CODE);
				columnName.add(ENTITLEMENT_TYPE);
				columnName.add(ENTITLEMENT_APPLICATION);
				columnName.add(PERMISSION_TYPE);
				columnName.add(ACCOUNT_ID);
				columnName.add(ACCOUNT_CONFIGURATION_NAME);
				columnName.add(REFERENCE);
				break;
			case 2:
				columnName.add(REFERENCE);
				columnName.add(ACCOUNT_ID);
				columnName.add(ACCOUNT_CONFIGURATION_NAME);
				break;
		}
		return columnName;
	}
	
	/**
	 * The text is looked up as a type name first, and parsed as a number only if that lookup
	 * fails. Text that is neither a known name nor a number returns null, and so do unknown
	 * numbers and a type whose code is 0, so a non-null result is always a real, nonzero code.
	 */
	private Long getExternalType(String entType)	{
		EntitlementType eType = EntitlementType.get(entType);
		if (eType == null) {
			try {
				Long longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		if (eType == null) {
			return null;
		}
		if (eType.getCode() == 0L) {
			return null;
		}
		return eType.getCode();
	}
	

	/*
	 * PERFORM Formal Checks to raised error AS SOON AS POSSIBLE
	 */
	private boolean formalChecks(String entitlementName, String entitlementCode, String application,String entType, String pType, int counterRow) {
		// These checks apply only when ENTITLEMENT_CODE is blank, because a code alone identifies
		// the entitlement. In that case the name and a valid type are required. The application
		// must be blank for a business role and filled for any other type, and the permission type
		// is required only for low type codes.
		if (entitlementCode == null || entitlementCode.equals("")) {
			if (entitlementName == null || entitlementName.equals("")) {
				outWrite("Error.", counterRow);
				errorWrite("Entitlement Name missing.", counterRow);
				return false;
			}

			if (entType == null || entType.equals("")) {
				outWrite("Error.", counterRow);
				errorWrite("Entitlement Type missing.", counterRow);
				return false;
			}

			Long longType = getExternalType(entType);
			if (longType == null) {
				errorWrite("Entitlement type MALFORMED: " + entType + " is not a valid Type." , counterRow);
				return false;
			}
			
			// we have to check if application is filled or not AND IF the Entitlement is compatible
			if (application == null || application.equals("")) {
				// A business role is the only type allowed to have no application.
				if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorWrite("Error. Application missing. Please insert application.", counterRow);
					return false;
				}
			}
			else {
				if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorWrite("Error. Business Role is not assignable to an Application. Leave the Application field blank.", counterRow);
					return false;
				}
			}
			// getExternalType never returns 0, so only codes below 2 (for example 1) reach the
			// permission type check.
			if (longType < 2 && longType != 0) {
				if (pType == null || pType.equals("")) {
					errorWrite("Error. Permission Type field missing.", counterRow);
					return false;
				}
			}
		}
		return true;
	}

	@Override
    protected void processRow(int counterRow, HashMap<String, String> row,  XlsUtil xlsUtil, int iterationNumber) throws BackendException {
    	String ou = row.get(GROUP_CODE);
    	String userCode = row.get(MASTER_UID);
    	String inHier = row.get(IN_HIER);
    	String def = row.get(DEFAULT);
    	String alignUsers = row.get(ALIGN_USERS);
    	String  entitlementName = row.get(ENTITLEMENT_NAME);
    	String  entitlementCode = row.get(ENTITLEMENT_CODE);
    	String application = row.get(ENTITLEMENT_APPLICATION);
    	String entType = row.get(ENTITLEMENT_TYPE);
    	String pType = row.get(PERMISSION_TYPE);
    	// A failed check has already logged its own reason, so this adds a second, general error
    	// line for the same row.
    	if (! formalChecks(entitlementName, entitlementCode, application, entType, pType, counterRow))	{
			errorWrite("Error in Formal Checks!",  counterRow);
    		return;
    	}
    	// userbean
    	UserBean userBean = new UserBean();
    	try {
				// This can be null only when a code is given with a missing or invalid type. The
				// code is then looked up with type 9, which skips the application lookup (9 is not
				// below 3) and the permission type.
				Long typeLong = getExternalType(entType);
				if (typeLong == null) {
					if (entitlementCode == null || entitlementCode.equals ("")) {
						return;
					}
					else {
						// an entitlement given only by its code gets type 9
						typeLong = 9L;
					}
				}
				
				// check that the user exists
				if (userCode == null || userCode.equals("")) {
					// The empty string keeps the later userCode.equals calls free of nulls. A row
					// with no user must name an OU.
					userCode = "";
					// in this case OU CANNOT be null
					if (ou == null || ou.equals("")) {
						outWrite("Error.", counterRow);
						errorWrite("Neither OU nor User provided. Skip.", counterRow);
						return;
					}
				}
				else {
					userBean.setCode(userCode);
					try {
						// On success the bean is replaced by the one checkAB returns. Any
						// BackendException is reported as the user not being found.
						userBean = (UserBean) groupEntDAO.checkAB(userBean, true);
					} catch (BackendException e1) {
						outWrite("Error.", counterRow);
						errorWrite("User [" + userCode + "] not found.", counterRow);
						return;
					}
				}
				
				// check that the application exists there is no applicationID
				if (typeLong < 3 && typeLong != 0) {
					ApplicationBean applBean = new ApplicationBean();
					applBean.setName(application);
					try {
						applBean = (ApplicationBean) groupEntDAO.checkAB(applBean, true);
					} catch(BackendException e) {
						outWrite("Error.", counterRow);
						errorWrite("Application [" + application + "] not found.", counterRow);
						return;
					}
				}

				// check that the OrgUnit exists
				// it peaks 1 because HierID in IDEAS is 1
				GroupBean groupBean = new GroupBean();
				groupBean.setHierarchy_id(1L);
				groupBean.setCode(ou);
				// get from the ou attribute either if this user is defined or NOT
				// if it is not defined we have to get INSTEAD his OU
				if (ou != null && !ou.equals("") && !userCode.equals("")){
					if (userBean.getOrganizationalunit_code() != null 
							&& !userBean.getOrganizationalunit_code().equals(ou)) {
						outWrite("Error.", counterRow);
						errorWrite("User OU and given OU are different. USER_OU: " + userBean.getOrganizationalunit_code() + " - GIVEN_OU: " + ou, counterRow);
						return;
					}
				}
				else {
					if (!userCode.equals("")) {
						if (userBean.getOrganizationalunit_code() == null) {
							outWrite("Error.", counterRow);
							errorWrite("User is not associated and no OU has been provided.", counterRow);
							return;
						}
						else {
							groupBean.setCode(userBean.getOrganizationalunit_code());
						}
					}
				}
				try {
					groupBean = (GroupBean)groupEntDAO.checkAB(groupBean, true);
				}
				catch(BackendException e){
					outWrite("Error.", counterRow);
					errorWrite("OrgUnit [" + ou + "] not found.", counterRow);
					return;
				}
				// say that the Entitlement is "fulfilled"
				EntitlementBean entitlementBean = new EntitlementBean();
				entitlementBean.setFulFilled(true);
				// check that the entitlement exists
				if (entitlementCode != null && !entitlementCode.equals("")) {
					entitlementBean.setCode(entitlementCode);
				}
				else {
					entitlementBean.setName(entitlementName);
					entitlementBean.setType(typeLong);
					if (application != null && !application.equals("")) {
						entitlementBean.setApplication_name(application);
					}
					if (typeLong < 2 && typeLong != 0) {
						entitlementBean.setFunctionalityType_name(pType);
					}
				}
				try {
					entitlementBean = (EntitlementBean)groupEntDAO.checkAB(entitlementBean, true);
				}
				catch(BackendException e) {
					// The message for type 3 leaves out the application.
					String opt = typeLong == 3L ? "" : " on Application [" + application + "]";
					
					outWrite("Error.", counterRow);
					errorWrite("Entitlement [" + entitlementName + "] " + entitlementCode + " with Type [" + entType + "]" + opt + " not found." , counterRow);
					return;
				}

				//publish the role to ou
				outWrite("Publishing role: " + entitlementBean.getName() + "and assigning to ou: " + groupBean.getCode(),  counterRow);
				// The publishing DAO receives groupEntDAO through setDAO. Any failure at this step
				// ends the row before it is assigned to the OU.
				EntitlementDAO pubEntDAO = new EntitlementDAO(logger);
				pubEntDAO.setDAO(groupEntDAO);
				try {
				   pubEntDAO.publishEntitlement (entitlementBean, "BATCH");
				   outWrite("Published role: " + entitlementBean.getName(),  counterRow);
				}
				catch(Exception e) {
				   outWrite("Error.", counterRow);
				   errorWrite("Error publishing Entitlement: " + entitlementName,  counterRow);
				   return;
				}
				// right now the role has been published
				// create the BL
				BeanList <EntitlementBean> bl = new BeanList();
				bl.add(entitlementBean);
				// put in the list the Entitlement
				try {
					EntitlementStatusOption eso = new EntitlementStatusOption();
					// A row with a user is always assigned punctually to the OU, without the
					// default or align flags. DEFAULT, ALIGN_USERS and IN_HIER are read only for
					// rows that name an OU alone.
					if(!(userCode.trim()).equals("")) {
						groupEntDAO.addEntitlement(bl, groupBean, eso, false, false, "1");
						outWrite("assigned to ou: " + groupBean.getCode() + " punctual", counterRow);
					}
					else {
						// DEFAULT: missing or blank means false; otherwise TRUE or FALSE after
						// trimming, in any case. Any other value ends the row before the OU assignment.
						boolean asDefault = false;
						if(def != null && !def.trim().equals("")) {
							def = def.trim();
							if(def.equalsIgnoreCase("TRUE")) {
								asDefault = true;
							}
							else {
								if(def.equalsIgnoreCase("FALSE")) {
									asDefault = false;
								}
								else {
									outWrite("The Default attribute is not formed correctly: " + def + " is not a valid value.", counterRow);
									return;
								}
							}
						}
						// ALIGN_USERS is read only when DEFAULT is true, and a null value leaves
						// it false. A blank value is trimmed to the empty string, which is neither
						// TRUE nor FALSE, so DEFAULT=true with a blank ALIGN_USERS ends the row
						// here.
						boolean align = false;
						if (asDefault) {
							if (alignUsers != null) {
								alignUsers = alignUsers.trim();
								if (alignUsers.equalsIgnoreCase("TRUE")) {
									align = true;
								}
								else {
									if (alignUsers.equalsIgnoreCase("FALSE")) {
										align = false;
									}
									else {
										outWrite("The Align Users attribute is not formed correctly: " + alignUsers + " is not a valid value.", counterRow);
										return;
									}
								}
							}
						}
						
						// for the logger
						eso.setDefaultOption(asDefault);
						String asDefaultLog = "";
						String alignUserLog = "";
						if (asDefault) {
							asDefaultLog = "as default ";
							if (align) {
								alignUserLog = " and align users";
							}
						}
						// IN_HIER is compared without trimming. Only the exact text TRUE, in any
						// case, selects the hierarchical assignment, and everything else is
						// punctual.
						if(inHier != null && inHier.equalsIgnoreCase("TRUE")) {
							groupEntDAO.addEntitlement(bl, groupBean, eso, true, align, "1");
							outWrite("assigned to ou: " + groupBean.getCode() + " in hier " + asDefaultLog + alignUserLog, counterRow);
						}
						else {
							groupEntDAO.addEntitlement(bl, groupBean, eso, false, align, "1");
							outWrite("assigned to ou: " + groupBean.getCode() + " punctual" + asDefaultLog + alignUserLog, counterRow);
						}
					}
				}
				catch (Exception e) {
					outWrite("Error.", counterRow);
					errorWrite("Error assigning Entitlement: " + entitlementName + " to OrgUnit [" + groupBean.getCode() + "].", counterRow);
					return;
				}

				// buffer the entitlement for the user
				if (!userCode.equals("")) {
					// same user and OU as the buffered ones: just add
					if (usrEntBuffer.checkKey(userCode, groupBean.getCode()) ) {
						usrEntBuffer.addEntitlement(entitlementBean);
					}
					else {
						// work the previous bulk
						boolean flushed = true;
						// The previous group is processed as a whole, and its result is reported
						// against the first row of that group.
						if (usrEntBuffer.size() > 0) {
							PersonJRDAO userDAO = new PersonJRDAO(logger);
							userDAO.setDAO(groupEntDAO);
							try {
								userDAO.addEntitlementGroup(usrEntBuffer.getBufferedEntitlements(), usrEntBuffer.getUserBean(), usrEntBuffer.getGroupBean(), false, false, "1");
								outWrite("Processed.", usrEntBuffer.getInitialCurrentRow());
							} catch (BackendException e) {
								outWrite("Error.", usrEntBuffer.getInitialCurrentRow());
								errorWrite("Error assigning " + usrEntBuffer.size() + " Entitlements to User [" + usrEntBuffer.getUserBean().getCode() + "].", usrEntBuffer.getInitialCurrentRow());
								flushed = false;
							}
						}
						// reset the structure, after a failed bulk too, so that later rows do not retry it
						usrEntBuffer = new UserRoleBuffer(userCode, groupBean.getCode(), counterRow);
						usrEntBuffer.setUserBean(userBean);
						usrEntBuffer.setGroupBean(groupBean);
						usrEntBuffer.addEntitlement(entitlementBean);
						// Even when the flush fails, the current entitlement is already in the new
						// buffer. This row then gets neither Row OK nor a commit, and its
						// assignment is left for a later commit or the final rollback.
						if (!flushed) {
							return;
						}
					}
				}
				// at this point the entitlment has been assigned at this user at this OU
				outWrite("Row OK", counterRow);
				// The commit runs once per row and covers both the OU assignment and any flush
				// this row caused.
				groupEntDAO.commit();
				
				// The session is cleared after every 100th row, for example rows 100 and 200. Row
				// 0 is excluded even though 0 % 100 is 0.
				if (counterRow > 0 && (counterRow % 100) == 0) {
					groupEntDAO.getCntSQL().cmdHome.getSession().clear();
				}
		} 
		catch (BackendException e) {
			// Backend errors that were not handled above propagate to the caller and end the row
			// with no output line.
			throw e;
		}
    }
    
    /* (non-Javadoc)
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#beforeBatch(java.lang.Long, java.lang.String, com.jaldefen.security.xlswrapper.reader.XlsUtil)
	 */
	@Override
    protected void beforeBatch (Long operation, String file, XlsUtil xlsUtil) throws Exception {
		// The DAO is opened here, and processRow and afterBatch both depend on it.
		groupEntDAO = new GroupEntitlementDAO(logger);
	    groupEntDAO.setConnection(true, dbUser, "batch", generateCod_Operation(), IdeasApplications.ACCESSGOVERNANCECORE.getName());
		super.beforeBatch(operation, file, xlsUtil);
	}

    /* (non-Javadoc)
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#afterBatch()
	 */
	@Override
    protected void afterBatch () throws BackendException {
		// here we work all previously computed roles
		if (usrEntBuffer.size() > 0) {
			PersonJRDAO userDAO = new PersonJRDAO(logger);
			userDAO.setDAO(groupEntDAO);
			try {
				userDAO.addEntitlementGroup(usrEntBuffer.getBufferedEntitlements(), usrEntBuffer.getUserBean(), usrEntBuffer.getGroupBean(), false, false, "1");
				groupEntDAO.commit();
				outWrite("Processed.", usrEntBuffer.getInitialCurrentRow());
			} catch (BackendException e) {
				outWrite("Error.", usrEntBuffer.getInitialCurrentRow());
				errorWrite("Error assigning " + usrEntBuffer.size() + " Entitlements to User [" + usrEntBuffer.getUserBean().getCode() + "].", usrEntBuffer.getInitialCurrentRow());
				return;
			}
		}
		// Work already committed is not affected. Anything left uncommitted, such as work from
		// rows that ended before their commit, is rolled back.
		groupEntDAO.rollback(true);
		super.afterBatch();
	}
    
    
	/* (non-Javadoc)
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#getTotalIterationNumber()
	 */
	@Override
	protected int getTotalIterationNumber() {
		// One pass over the rows is enough, because users are buffered as the pass goes and
		// flushed in afterBatch.
		return 1;
	}

}
