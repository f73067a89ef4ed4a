/*
 * Deletes one application by name for each spreadsheet row. Besides the error messages, each row
 * gets "Processed." or "Error." in the output file. Only the APPLICATION cell is read; the other
 * template columns are accepted but ignored. The lookup treats a BackendException as a duplicate
 * name and an id of null or less than 1 as not found. Any failure returns before commit, and
 * rollback(true) runs in finally.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.profilemanager.backend.dao.application.ApplicationDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoveApplication extends ABatch {
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5725-T18\n" + "(C)Copyright IBM Corp. 2014-2016.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    /**
     * The NAME field holds the header "APPLICATION", which is the only column processRow reads.
     */
    private static String NAME = "APPLICATION";
    private static String DESCRIPTION = "DESCRIPTION";
    private static String CONFIGURATION = "CONFIGURATION";
    private static String DISABLE_SYNC = "DISABLE_SYNC";
    private static String TARGET = "TARGET";

    @Override
    protected String getErrorFileName() {
        return "REM_APPLICATION";
    }

    @Override
    protected String getOutputFileName() {
        return "REM_APPLICATION";
    }

    @Override
    protected List<String> getTemplate(int sheetNumber) {
        List<String> columnName = new ArrayList<String>();
        switch (sheetNumber) {
            case 1:
                columnName.add(NAME);
                columnName.add(DESCRIPTION);
                columnName.add(CONFIGURATION);
                columnName.add(DISABLE_SYNC);
                columnName.add(TARGET);
                break;
        }
        return columnName;
    }

    @Override
    protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber)
            throws BackendException {

        String name = row.get(NAME);

        // Each rejected row writes to both files: "Error." in the output file and the reason in
        // the error file.
        if (name == null || name.equals("")) {
            outWrite("Error.", counterRow);
            errorWrite("Application name missing.", counterRow);
            return;
        }
        

        ApplicationDAO dao = new ApplicationDAO(logger);
        try {
            //
            // reset connessione al database
            //
            dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

            ApplicationBean appBean = new ApplicationBean(); 
        	
            appBean.setName(name);
            try {
            	// With the flag false, a BackendException means more than one application has this
            	// name, and the returned bean's id decides whether one was found.
            	appBean = (ApplicationBean) dao.checkAB(appBean, false);			
			} catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("Application ["+name+"] not unique.", counterRow);
				return;
			}
            if( appBean.getId() == null || appBean.getId() <1 ){
    			outWrite("Error.", counterRow);
    			errorWrite("Application ["+name+"] not found.", counterRow);
    			return;
    		}
            
            // Any Exception from the delete, not only BackendException, is turned into a row
            // error, and the method returns before commit.
            try{
            	dao.deleteApplication(appBean);
            	outWrite("Processed.", counterRow);
            }catch(Exception e){
    			outWrite("Error.", counterRow);
                errorWrite("Error removing Application ["+name+"].", counterRow);
    			return;
            }


            //
            // commit of all include DAO level
            //
            dao.commit();
        } catch (BackendException e) {
            throw e;
        } finally {
            //
            // release/clean all	
            // even in exception case
            //
            dao.rollback(true);
        }
    }


    @Override
    protected int getTotalIterationNumber() {
        return 1;
    }

}
