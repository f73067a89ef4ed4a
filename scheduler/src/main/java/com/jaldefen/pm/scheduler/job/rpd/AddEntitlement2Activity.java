/*
 * Links permissions to activities from a two-sheet spreadsheet. beforeBatch checks the sheet 2
 * header and loads its rows once into a map keyed by ACTIVITY_REF. processRow handles each sheet 1
 * row: it follows the row's reference into that map for the activity, code and environment, then
 * resolves environment, permission and activity in that order. executeLastAction adds the
 * permission to the activity and marks it LINKED. Each row runs on its own connection, committed
 * only after a successful link and rolled back in a finally block on every exit.
 */
package com.jaldefen.pm.scheduler.job.rpd;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.StopProcess;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.profilemanager.common.enumerations.PermissionStatus;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.backend.dao.TaskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class AddEntitlement2Activity extends ABatch {

	public static final String COPYRIGHT =
		"Licensed Materials - Property of Example Vendor\n" +
			"5725-T18\n" +
			"(C)Copyright Example Vendor 2014-2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
	
	/**
	 * Column header keys. A sheet 1 row reaches its sheet 2 activity row through the shared
	 * REFERENCE key, whose header is ACTIVITY_REF.
	 */
	protected static String APPLICATION = "APPLICATION";
	protected static String PERMISSION_TYPE = "PERMISSION_TYPE";
	protected static String ENTITLEMENT = "PERMISSION";
	protected static String ENTITLEMENT_CODE = "PERMISSION_CODE";
	protected static String REFERENCE = "ACTIVITY_REF";
	
	protected static String CODE = "CODE";
	protected static String ACTIVITY_NAME = "ACTIVITY";
	protected static String ENVIRONMENT = "ENVIRONMENT";

    @Override
    protected String getErrorFileName () {
        return "ENTITLEMENT_2_ACTIVITY";
    }

    @Override
    protected String getOutputFileName () {
        return "ENTITLEMENT_2_ACTIVITY";
    }

    /**
     * Sheet 1 holds the permission side and sheet 2 the activity side, and any other sheet number
     * yields an empty list. The sheet 2 columns are the same ones beforeBatch checks.
     */
    @Override
    protected List<String> getTemplate ( int sheetNumber ) {

        List<String> columnName = new ArrayList<String>();
        switch (sheetNumber) {
        case 1:



        	columnName.add(APPLICATION); 
        	columnName.add(PERMISSION_TYPE);   
        	columnName.add(ENTITLEMENT);          //ProfileManager
        	columnName.add(ENTITLEMENT_CODE);          //ProfileManager
        	columnName.add(REFERENCE);
            break;
        case 2:
        	columnName.add(REFERENCE); 
 			columnName.add(CODE);     //rpd
 			columnName.add(ACTIVITY_NAME);     //rpd
        	columnName.add(ENVIRONMENT);
        	break;
        }
        return columnName;
    }

    public void testProcessRow() {
    	System.setProperty("JALDEFEN_HOME", "E:\\devel\\JBoss\\jboss-5.0.1.GA@5.2.5\\IDEASPlatformEnv\\properties");
    	this.dbUser = "realm";
    	this.realm = "enel";
    	Properties schedulerProperties = new Properties();
    	schedulerProperties.put("realm", this.realm);
    	schedulerProperties.put("dbuser", this.dbUser);
    	List<JobProperty> jobProperties = new ArrayList<JobProperty>();
    	JobProperty oper = new JobProperty();
    	oper.setName("JOB_OPERATION");
    	oper.setValue("101");
    	JobProperty file = new JobProperty();
    	file.setName("BATCH_FILE");
    	file.setValue("AUTH_TASK_PROFILE.xls");
    	jobProperties.add(oper);
    	jobProperties.add(file);
    	try {
    		this.setJobProperties(jobProperties);
    		this.execute(schedulerProperties, new StopProcess());
    	} catch (Exception e) {
    		logger.error(e);
    	}
    }
    
    @Override
    protected void processRow ( int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber )
    		throws BackendException {
       String app = row.get( APPLICATION );
       String fType = row.get( PERMISSION_TYPE );
       String entitlement = row.get( ENTITLEMENT );
       String entitlementCode = row.get( ENTITLEMENT_CODE );
       String reference = row.get( REFERENCE );


       // Name, application and type are required only when no permission code is given, because a
       // code alone is used as the lookup key further down.
       if (entitlementCode == null || entitlementCode.equals("")){
	       if(entitlement == null || entitlement.equals("")) {
	    	   errorWrite("Error. Permission name missing.",counterRow);
	    	   return;
	       }
	       if(app == null || app.equals("")) {
	    	   errorWrite("Error. Application element missing.",counterRow);
	    	   return;
	       }
	       if(fType == null || fType.equals("")){
	    	   errorWrite("Error. Permission type element missing.",counterRow);
	    	   return;
	       }
        }

       
       // A reference of "0" is treated the same as a missing one.
       if(reference == null || reference.equals("") || reference.equals("0")) {
    	   outWrite("Error.",counterRow);
    	   errorWrite("Error. Activity reference not present.",counterRow);
    	   return;
       }	       

       
       
	   
       // Relies on beforeBatch having filled secondSheetValue; while that field is null, this
       // lookup throws a NullPointerException.
       HashMap<String,String> mappaTask = secondSheetValue.get(reference);
       
       if (mappaTask== null) {
    	   	outWrite("Error.",counterRow);
	       	errorWrite("ACTIVITY_REF not found. '" + reference + "'" , counterRow);
	       	return;
       }
       
       
       	String activity =   	null;
       	String code =     		null;
      	String environment=     null;
      
    
    
    
       activity =  mappaTask.get(ACTIVITY_NAME);
	    // A row whose activity cell is empty skips all database work and goes to the final else
	    // branch.
	    if( !(activity ==null || activity.equals(""))) {

	      	environment = mappaTask.get( ENVIRONMENT );
	       	code = mappaTask.get( CODE );
	       	
	       	if(code == null || code.equals("")) {
	       		outWrite("Error.",counterRow);
	 	       	errorWrite("Code field missing.", counterRow);
	 	       	return;
	       	}
		   	
	       	// Every return below this point still passes through the finally block, so nothing is
	       	// kept unless commit is reached.
	       	EntitlementDAO dao = new EntitlementDAO(logger);
	       	try {
   				dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

	       		EnvironmentDAO envDao = new EnvironmentDAO(logger);
		       	envDao.setDAO(dao);
		       	EnvironmentBean envBean = new EnvironmentBean(); 
		       	if(environment != null && !environment.equals(""))
		       		envBean.setName(environment);
		       	else
		       		// no environment given: look up the working one
		       		envBean.setWorking(1L);
	       		
		       	try {
					// Any exception from checkAB is reported as a non-unique environment. A
					// returned bean whose id is null or below 1 counts as not found.
					envBean = (EnvironmentBean)envDao.checkAB(envBean, false);
				} catch (Exception e) {
					outWrite("Error.",counterRow);
			       	errorWrite("Environment ["+environment+"] not unique.",counterRow);
			       	
					return;
				}
		       	if(envBean.getId() == null || envBean.getId() < 1) {
			       	outWrite("Error.",counterRow);
			       	errorWrite("Environment ["+environment+"] not found.", counterRow);
			       	
		       		return;
		       	}
		       	
		       	
	       		EntitlementBean pBean = new EntitlementBean();
	       		// With a code, the probe is the code alone. Otherwise it carries the permission
	       		// type plus name, application and functionality type, so both lookup styles go
	       		// through the same checkAB call.
	       		if(entitlementCode != null && !entitlementCode.equals("")){
	       			pBean.setCode(entitlementCode);
	       		}else{
			       	pBean.setType(EntitlementType.PERMISSION.getCode());
			       	pBean.setName(entitlement);
			       	pBean.setApplication_name(app);
			       	pBean.setFunctionalityType_name(fType);
		       	}


		       	try {
					pBean = (EntitlementBean) dao.checkAB(pBean , false);
					
				} catch (BackendException e) {
					outWrite("Error.",counterRow);
					errorWrite("Error. Permission not unique.", counterRow);
			       	
			       	return;
				}

		       	if(pBean.getId() == null || pBean.getId() < 1){
			       	outWrite("Error.",counterRow);
		       		// Either part may be null here; for example, a code-only row with code P01
		       		// prints "Permission [null] P01 not found".
		       		errorWrite("Permission [" + entitlement + "] " + entitlementCode + " not found. Record skipped.", counterRow);
		       		return;
		       	}

		       
		       	
		       	// A code lookup does not restrict the type, so the entitlement found may be of
		       	// another kind, and such a row is rejected here.
		       	if(pBean.getType() != EntitlementType.PERMISSION.getCode() ){
		       		errorWrite("Error. Entitlement " + entitlementCode+ " is not Permission." , counterRow);
	      	 		return;
		       	}	       	 
		       	
		       	TaskDAO taskDao = new TaskDAO(logger);
		       	taskDao.setDAO(dao);
		       	TaskBean rpdTaskBean = new TaskBean();
		       	rpdTaskBean.setName(activity);
		       	// The probe carries name, code and the resolved environment's id together.
		       	rpdTaskBean.setEnvironment_id(envBean.getId());
		       	rpdTaskBean.setCode(code);
		       	try {
					rpdTaskBean = ( TaskBean ) taskDao.checkAB ( rpdTaskBean, false );
				} catch (BackendException e) {
					outWrite("Error.",counterRow);
			       	errorWrite("Activity ["+activity+"] is not unique.", counterRow);
			       	return;
				}
		       	
		       	if ( rpdTaskBean.getId() == null || rpdTaskBean.getId() < 1 ) {
			       	outWrite("Error.",counterRow);
			       	errorWrite("Activity ["+activity+"] not found.", counterRow);
		       		return;
				}
		       	
		       	
		       	// executeLastAction takes a list, so the single resolved permission is wrapped in
		       	// one.
		       	BeanList<EntitlementBean> permission = new BeanList<EntitlementBean>();
		       	permission.add(pBean);
		       	
		       	// False means the link failed and was already reported. Returning skips commit, so
		       	// the finally rollback discards the row's work.
		       	if(!executeLastAction(dao, permission, rpdTaskBean, envBean, counterRow))
		       		return;

		       	dao.commit ();
		    } catch (BackendException e) {
		    	errorWrite("Error processing row. "+ e, counterRow);
		       	throw e;
		    } finally {
		    	// Runs on every exit, including the early returns and the rethrow; on the success
		    	// path it follows commit.
		    	dao.rollback( true );
		    }	
			    
	    } else {
	    	outWrite("Error.",counterRow);
	    	errorWrite("Activity field missing.", counterRow);
	    }
    }

	/**
	 * Returns false only when addProfile fails. A failure of the LINKED status update writes
	 * "Error." and a warning but still returns true, so the caller commits the link without the
	 * new status. The permission is read from index 0, so the list must hold at least one bean;
	 * the caller passes exactly one.
	 */
	protected boolean executeLastAction (DAO dao, BeanList<EntitlementBean> listPBean, TaskBean tBean, EnvironmentBean envBean, int counterRow) throws BackendException {
		TaskDAO taskDao = new TaskDAO(logger);
       	taskDao.setDAO(dao);
       	EntitlementBean pBean =  (EntitlementBean)listPBean.get(0);
       	try {
			taskDao.addProfile(listPBean, tBean, envBean,false);
			// "Processed." is written before the status update, so a later update failure adds
			// "Error." for the same row.
			outWrite("Processed.",counterRow);
		} catch (BackendException e) {
			outWrite("Error.",counterRow);
			errorWrite("Error adding Permission ["+pBean.getName()+"] " + pBean.getCode() + "  of Application ["+pBean.getApplication_name()+"] to Activity ["+tBean.getName()+"].", counterRow);
			return false;
		}
       	
    	EntitlementDAO daoE = new EntitlementDAO(logger);
    	daoE.setDAO(dao);
    	// Sets the state on the same bean object that is held in the list passed in.
    	pBean.setState(PermissionStatus.LINKED.getCode());
    	try {
			daoE.updateEntitlement(pBean);
		} catch (Exception e) {
			outWrite("Error.",counterRow);
			errorWrite("Warning. Permission Added: error updating Permission ["+pBean.getName()+"] " + pBean.getCode() + " with Permission Status LINKED.", counterRow);
		}
		return true;
	}

    /**
     * A sheet 2 header that fails checkColumnSheet aborts the batch with a BackendException after
     * the expected columns are listed. Row number -1 marks messages that belong to no row.
     */
    @Override
    protected void beforeBatch ( Long operation, String file, XlsUtil xlsUtil ) throws Exception {
    	ArrayList<String> colSecondSheet = new ArrayList<String>();
    	colSecondSheet.add(REFERENCE);
    	colSecondSheet.add(CODE);
    	colSecondSheet.add(ACTIVITY_NAME);
    	colSecondSheet.add(ENVIRONMENT);

    	if(!xlsUtil.checkColumnSheet(colSecondSheet, 2)) {
    		errorWrite("Error during check second sheet: column name is not valid for sheet 2",-1);
    		errorWrite("The expected column names are: "+colSecondSheet.toString(),-1);
    		errorWrite("Batch execution aborted." ,-1);
    		throw new BackendException();
    	}
    	// Any exception from readSecondSheet is reported as an empty second sheet, whatever its
    	// cause.
    	try {
    		readSecondSheet(xlsUtil);
    	} catch ( Exception e ) {
    		errorWrite( "Error. Second sheet is empty.", -1 );
    		errorWrite( "Batch execution aborted.", -1 );
    		throw new BackendException("Second sheet is empty");
    	}
    }
       
    /**
     * Sheet 2 rows keyed by their ACTIVITY_REF cell, each row held as a column-to-cell map. Null
     * until readSecondSheet fills it.
     */
    private HashMap< String, HashMap< String, String > > secondSheetValue = null;
    
    private void readSecondSheet ( XlsUtil xlsUtil ) throws Exception {
    	// Loads only once per instance; later calls keep the map already read.
    	if ( secondSheetValue == null ) {
    		secondSheetValue = xlsUtil.readAllSheet(REFERENCE, 2);

    	}
    }
    
    /**
     * One pass over the rows; processRow does not read its iterationNumber.
     */
    @Override
    protected int getTotalIterationNumber () {
       return 1;
    }
   
   
}
