/*
 * Links permissions to domains from a single-sheet spreadsheet, creating a domain when none
 * matches. For each row, processRow validates the cells, opens its own connection and resolves the
 * permission by code or by name, application and type. It then resolves the environment by name or
 * by id 1, finds or inserts the domain under that environment, adds the permission to it and
 * commits. A finally block rolls back on every exit, so work from a row that stops before commit
 * is rolled back.
 */
package com.jaldefen.pm.scheduler.job.rpd;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.rpd.backend.dao.DomainDAO;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.common.bean.DomainBean;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddProfile2Domain extends ABatch {

	public static final String COPYRIGHT =
		"Licensed Materials - Property of Example Vendor\n" +
			"5725-T18\n" +
			"(C)Copyright Example Vendor 2014-2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
	
	private static String ENTITLEMENT = "PERMISSION";
	private static String PERMISSION_TYPE = "PERMISSION_TYPE";
	private static String ENTITLEMENT_CODE = "PERMISSION_CODE";
	private static String APPLICATION = "APPLICATION";
	private static String DOMAIN = "DOMAIN";
	private static String ENVIRONMENT = "ENVIRONMENT";

    @Override
    protected String getErrorFileName () {
        return "ENTITLEMENT_2_DOMAIN";
    }

    @Override
    protected String getOutputFileName () {
        return "ENTITLEMENT_2_DOMAIN";
    }

    /**
     * Only sheet 1 has columns; any other sheet number yields an empty list.
     */
    @Override
    protected List<String> getTemplate ( int sheetNumber ) {

        List<String> columnName = new ArrayList<String>();
        switch (sheetNumber) {
        case 1:

        	columnName.add(ENTITLEMENT);          //ProfileManager
        	columnName.add(PERMISSION_TYPE);   
        	columnName.add(ENTITLEMENT_CODE);          //ProfileManager
        	columnName.add(APPLICATION); 
        	columnName.add(DOMAIN);
        	columnName.add(ENVIRONMENT);
            break;
        }
        
        return columnName;
    }

    @Override
    protected void processRow ( int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber )
    		throws BackendException {
       String entitlement = row.get( ENTITLEMENT );
       String pType = row.get( PERMISSION_TYPE );
       String entitlementCode = row.get( ENTITLEMENT_CODE );
       String app = row.get( APPLICATION );
       String domain = row.get( DOMAIN );
       String env = row.get( ENVIRONMENT );
       
       // Permission name, application and type are checked only when no code is given, since the
       // code alone is then used as the lookup key.
       if (entitlementCode == null || entitlementCode.equals("")){
		       if(entitlement == null || entitlement.equals("")){
		    	   outWrite("Error.",counterRow);
		    	   errorWrite("Error. Entitlement name missing.",counterRow);
		    	   return;
		       }
		       
		       if(app == null || app.equals("")) {
		    	   outWrite("Error.",counterRow);
		    	   errorWrite("Error. Application element missing.",counterRow);
		    	   return;
		       }
		       if(pType == null || pType.equals("")){
		    	   errorWrite("Error. Permission type element missing.",counterRow);
		    	   return;
		       }
       }
       
       
       // A row without a domain does no database work and goes to the final else branch.
       if(domain != null && !domain.equals("")) {

	       	EntitlementDAO dao = new EntitlementDAO(logger);
	       	try {
   				dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
	       		EntitlementBean pBean = new EntitlementBean();
	       		// Either a code-only probe or a probe with type, name, application and
	       		// functionality type, matching the two validation paths above.
	       		if(entitlementCode != null && !entitlementCode.equals("")){
	       			pBean.setCode(entitlementCode);
	       		}else{
			       	pBean.setType(EntitlementType.PERMISSION.getCode());
			       	pBean.setName(entitlement);
			       	pBean.setApplication_name(app);
			       	pBean.setFunctionalityType_name(pType);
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
	       			errorWrite("Error. Permission ["+ entitlement +"] "+ entitlementCode +" on Application [" + app + "] not found.", counterRow);
	       			return;
		       	}
		       	
		       	// A code lookup does not restrict the type, so a non-permission entitlement can
		       	// come back and is rejected here.
		       	if(pBean.getType() != EntitlementType.PERMISSION.getCode() ){
		       		errorWrite("Error. Entitlement " + entitlementCode+ " is not Permission." , counterRow);
	      	 		return;
		       	}	       	 
		       	
		       	BeanList<EntitlementBean> list = new BeanList<EntitlementBean>();
		       	list.add(pBean);
		       	
		       	EnvironmentDAO envDao = new EnvironmentDAO(logger);
		       	envDao.setDAO(dao);
		       	
		       	EnvironmentBean eBean = new EnvironmentBean();
		       	// With no environment cell, the probe is id 1 instead of a name.
		       	if(env != null && !env.equals(""))
		       		eBean.setName(env);
		       	else
		       		eBean.setId(1L);
	       		
	       		try {
				 	eBean = (EnvironmentBean)dao.checkAB(eBean, false);
	       		} catch (BackendException e) {
		       		outWrite("Error.",counterRow);
	       			errorWrite("Environment not unique.",counterRow);
	       			return;
	       		}
				// A missing named environment does not stop the row. It switches to id 1, writes
				// "Error." with a warning, and later writes "Processed." if linking succeeds; for
				// example, a row naming an absent environment TEST gets its domain in environment
				// 1.
				if(eBean.getId() == null || eBean.getId() < 1) {
					// fall back to the default environment
					eBean.setName(null);
					eBean.setId(1L);
					
				 	try {
						eBean = (EnvironmentBean)dao.checkAB(eBean, false);
					} catch (BackendException e) {
			       		outWrite("Error.",counterRow);
		       			errorWrite("Error. Environment not unique.",counterRow);
		       			return;
					}
					
					
		       		outWrite("Error.",counterRow);
		       		errorWrite("Warning. Environment ["+env+"] not found. Using default Environment.",counterRow);
				}
				
				
				
				DomainDAO dDao = new DomainDAO(logger);
				dDao.setDAO(dao);
				DomainBean dBean = new DomainBean();
				dBean.setName(domain);
				// The probe pairs the domain name with the resolved environment's name, not its
				// id.
				dBean.setEnvironment_name(eBean.getName());

		       	try {
		       		dBean = (DomainBean) dDao.checkAB(dBean, false);
		       	} catch (BackendException e) {
		       		outWrite("Error.",counterRow);
		       		errorWrite("Error. Domain [" + domain + "] not unique.",counterRow);

					return;
				}		       	
		       	
		       	// When nothing matches, the domain is created under the resolved environment, and
		       	// the permission is then added to the new domain.
		       	if ( dBean.getId() == null || dBean.getId() < 1 ) {
		       		try {
		       			dBean = (DomainBean)dDao.insertDomain(dBean, eBean);
		       		} catch (Exception e) {
						outWrite("Error.",counterRow);
			       		errorWrite("Error inserting Domain [" + domain + "].", counterRow);
			       		
			       		return;
		       		} 
		       	}


				try {
					// A failure here returns before commit, so a domain inserted just above is
					// rolled back with the rest of the row.
					dDao.addProfile(list, dBean, eBean);
					outWrite("Processed.",counterRow);
				} catch(Exception e) {
					outWrite("Error.",counterRow);
		       		errorWrite("Error adding Entitlement ["+entitlement+"] to Domain ["+domain + "].", counterRow);

		       		return;
				}
				
		       	dao.commit ();

	       	} catch(BackendException e) {
	       		errorWrite ("Error processing row. "+ e, counterRow);
	       		throw e;
	       	} finally {
	       		// Runs on every exit, early returns and the rethrow included, and after commit on
	       		// success.
	       		dao.rollback( true );
	       	}

       } else {
    	   outWrite("Error.",counterRow);
    	   errorWrite("Error. Domain element missing.",counterRow);
       }

    }

    /**
     * One pass over the rows.
     */
    @Override
    protected int getTotalIterationNumber () {
       return 1;
    }
   
   
}
