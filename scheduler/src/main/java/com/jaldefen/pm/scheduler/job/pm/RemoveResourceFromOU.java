/*
 * Removes a resource's assignment from an organizational unit, one spreadsheet row at a time.
 * processRow checks that the OU code and the resource name, type and family are present. It then
 * resolves, in order, the OU, the family, the type within that family, and the resource from both
 * ids, all over one GroupResourceDAO connection. Finally it confirms the resource is assigned to
 * the OU, removes it and commits. A failed check, lookup or removal writes a reason to the error
 * file and ends the row before commit.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.backend.dao.group.GroupResourceDAO;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.ResourceBean;
import com.jaldefen.profilemanager.common.bean.ResourceFamilyBean;
import com.jaldefen.profilemanager.common.bean.ResourceTypeBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoveResourceFromOU extends ABatch {

	public static final String			COPYRIGHT	= "Licensed Materials - Property of Example Vendor\n5725-T18\n(C)Copyright Example Vendor Inc. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n\n";

	// Campi comuni a tutti i fogli
	private static String	CODE			= "OU_CODE";
	private static String	NAME			= "RESOURCE_NAME";
	private static String	TYPE			= "RESOURCE_TYPE";
	private static String	FAMILY			= "RESOURCE_FAMILY";
	private static String	HIERARCHY		= "HIERARCHY";



	@Override
	protected String getErrorFileName() {
		return "REMOVE_RESOURCE_FROM_OU";
	}

	@Override
	protected String getOutputFileName() {
		return "REMOVE_RESOURCE_FROM_OU";
	}



	// Ritorna un vettore di stringhe contenente i nomi delle colonne che
	// corrispondono all'elenco dei parametri permessi.
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		// Only sheet 1 defines columns; other sheet numbers get an empty list.
		switch (sheetNumber) {
		case 1:
			columnName.add(CODE);
			columnName.add(NAME);
			columnName.add(TYPE);
			columnName.add(FAMILY);
			columnName.add(HIERARCHY);
			break;
		}
		return columnName;
	}

	@Override
	protected void processRow(int counterRow,HashMap<String,String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {

		// Leggo i dati presenti nella riga in attuale trattamento
		String code = row.get(CODE);
		String name = row.get(NAME);
		String type = row.get(TYPE);
		String family = row.get(FAMILY);
		String hierarchy = row.get(HIERARCHY);
		boolean hier = false;
		
		// Fields are checked in this order and the first missing one ends the row, so a row with
		// neither code nor name reports only the code.
		if (code == null || "".equals(code)) {
			outWrite("Error.",counterRow);
			errorWrite("Error. OrgUnit code missing.",counterRow);
			return;
		}
		if (name == null || "".equals(name)) {
			outWrite("Error.",counterRow);
			errorWrite("Error. Resource name missing.",counterRow);
			return;
		}
		if (type == null || "".equals(type)) {
			outWrite("Error.",counterRow);
			errorWrite("Error. Resource type missing.",counterRow);
			return;
		}
		if (family == null || "".equals(family)) {
			outWrite("Error.",counterRow);
			errorWrite("Error. Resource family missing.",counterRow);
			return;
		}
		
		// Only a value equal to "TRUE" in any letter case sets hier: "true" gives true, while
		// "yes" or an empty cell gives false. hier is then passed to removeResource.
		if (hierarchy != null && !"".equals(hierarchy) && hierarchy.equalsIgnoreCase("TRUE")) 
			hier = true;
		
		GroupResourceDAO dao = new GroupResourceDAO(logger);
		
		try {
			// One connection and transaction per row, shared by every lookup and by the removal
			// below.
			dao.setConnection(true, dbUser, "batch", "BATCH",IdeasApplications.ACCESSGOVERNANCECORE.getName());
			
			GroupBean ouBean = new GroupBean();
			ouBean.setHierarchy_id(1l);
			ouBean.setCode(code);
			
			try {
				// Each checkAB result replaces the bean passed in, so later steps read ids from
				// the resolved beans; a BackendException is reported as not found.
				ouBean = (GroupBean) dao.checkAB(ouBean, true);
			}
			catch (BackendException e) {
				logger.error(e);
				outWrite("Error.",counterRow);
				errorWrite("Error. OrgUnit [" + code + "] not found.",counterRow);
				return;
			}
			
			ResourceFamilyBean resFamilyBean = new ResourceFamilyBean();
			resFamilyBean.setName(family);
			
			try {
				resFamilyBean = (ResourceFamilyBean) dao.checkAB(resFamilyBean, true);
			}
			catch (BackendException e) {
				logger.error(e);
				outWrite("Error.",counterRow);
				errorWrite("Error. Resource Family [" + family + "] not found.",counterRow);
				return;
			}

			ResourceTypeBean resTypeBean = new ResourceTypeBean();
			resTypeBean.setName(type);
			// The type is looked up with the id of the family just resolved, so the family lookup
			// must come first.
			resTypeBean.setResourcefamily_id(resFamilyBean.getId());
			
			try {
				resTypeBean = (ResourceTypeBean) dao.checkAB(resTypeBean, true);
			}
			catch (BackendException e) {
				logger.error(e);
				outWrite("Error.",counterRow);
				errorWrite("Error. Resource Type [" + type + "] not found.",counterRow);
				return;
			}
			
			ResourceBean resBean = new ResourceBean();
			resBean.setName(name);
			// Built from both resolved ids, which is why the family and type lookups come before
			// it.
			resBean.setResourcefamily_id(resFamilyBean.getId());
			resBean.setResourcefamily_name(family);
			resBean.setResourcetype_id(resTypeBean.getId());
			resBean.setResourcetype_name(type);

			try {
				resBean = (ResourceBean) dao.checkAB(resBean, true);
			}
			catch (BackendException e) {
				logger.error(e);
				outWrite("Error.",counterRow);
				errorWrite("Error. Resource [" + name + "] Type " + type + " Family " + family + " not found.",counterRow);
				return;
			}
			
			BeanList<ResourceBean> blResource = new BeanList<ResourceBean>();
			try {
				// An empty result here is reported as the resource not being assigned to the OU.
				blResource = dao.findResource(resBean,ouBean,"1",new Paging());
			} 
			catch (BackendException e) {
				logger.error(e);
				outWrite("Error.",counterRow);
				errorWrite("Error finding Resource "+ name + " for OrgUnit " + code,counterRow);
				return;
			}

			// An empty list writes only to the error file, with no "Error." in the output; a null
			// list skips this check, and the removal goes ahead.
			if (blResource != null && blResource.size() < 1) {
				errorWrite("Error. Resource " + name + " is not assigned to the OU " + code,counterRow);
				return;
			}
			
			BeanList<ResourceBean> bl = new BeanList<ResourceBean>();
			// removeResource takes a list, so the single resolved resource is wrapped in one.
			bl.add(resBean);
			
			try {
				dao.removeResource(ouBean,bl,hier,"1");
			}
			catch (BackendException e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Error removing Resource [" + name + "] from OU " + code, counterRow);
				return;
			}

			// Reached only when the removal succeeded; every earlier failure returned without
			// committing.
			dao.commit();
		}
		catch (BackendException e) {
			throw e;
		}
		finally {
			// Runs on every exit, including the early returns above, so anything this row did
			// without reaching commit is rolled back.
			dao.rollback(true);
		}
	}

	@Override
	protected int getTotalIterationNumber() {
		// A single iteration; processRow does not read iterationNumber.
		return 1;
	}
}
