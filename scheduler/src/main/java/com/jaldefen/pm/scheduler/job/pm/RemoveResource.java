/*
 * Deletes one resource per spreadsheet row, identified by its name, type and family. The batch
 * base class drives the run: getTemplate declares the accepted columns, and processRow handles
 * each row. For each row it checks the three key fields, looks the resource up through
 * ResourceDAO, deletes it and commits. Each outcome writes a status to the output file under the
 * row number, and failures also write a reason to the error file.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.profilemanager.backend.dao.ResourceDAO;
import com.jaldefen.profilemanager.common.bean.ResourceBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoveResource extends ABatch {

	public static final String			COPYRIGHT	= "Licensed Materials - Property of Example Vendor\n5725-T18\n(C)Copyright Example Vendor Inc. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n\n";

	// Campi comuni a tutti i fogli
	private static String	NAME			= "RESOURCE_NAME";
	private static String	TYPE			= "RESOURCE_TYPE";
	private static String	FAMILY			= "RESOURCE_FAMILY";
	private static String	ATTR1			= "ATTR1";
	private static String	ATTR2			= "ATTR2";



	@Override
	protected String getErrorFileName() {
		return "REM_RESOURCE";
	}

	@Override
	protected String getOutputFileName() {
		return "REM_RESOURCE";
	}



	// Ritorna un vettore di stringhe contenente i nomi delle colonne che
	// corrispondono all'elenco dei parametri permessi.
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		// Only sheet 1 defines columns; any other sheet number yields an empty list.
		switch (sheetNumber) {
		case 1:
			columnName.add(NAME);
			columnName.add(TYPE);
			columnName.add(FAMILY);
			columnName.add(ATTR1);
			columnName.add(ATTR2);
			break;
		}
		return columnName;
	}

	@Override
	protected void processRow(int counterRow,HashMap<String,String> row, XlsUtil xlsUtil, int iterationNumber)
		throws BackendException
		{

		// Leggo i dati presenti nella riga in attuale trattamento
		String name = row.get(NAME);
		String type = row.get(TYPE);
		String family = row.get(FAMILY);

		// Controllo presenza delle colonne chiave
		if (name != null && !name.equals("")) {
			if (type != null && !type.equals("")) {
				if (family != null && !family.equals("")) {

					ResourceDAO dao = new ResourceDAO(logger);
					try {
						// Each row opens its own connection and transaction, so each row's delete
						// is committed or undone apart from the others.
						dao.setConnection(true, dbUser, "batch", "BATCH",IdeasApplications.ACCESSGOVERNANCECORE.getName());

						// Verifico se la Risorsa passata
						// esiste ed e' univoca
						ResourceBean resBean = new ResourceBean();
						resBean.setName(name);
						resBean.setResourcefamily_name(family);
						resBean.setResourcetype_name(type);

						try {
							// The lookup result replaces the bean, and its id is read next; a
							// BackendException here is reported as the resource not being unique.
							resBean = (ResourceBean) dao.checkAB(resBean, false);
						}
						catch (BackendException e) {
							outWrite("Error.",counterRow);
							errorWrite("Resource [" + name + "] not unique.",counterRow);
							return;
						}

						// A null or non-positive id, such as 0, is reported as not found.
						if (resBean.getId() == null || resBean.getId().longValue() <= 0) {
							outWrite("Error.",counterRow);
							errorWrite("Resource [" + name + "] not found.",counterRow);
							return;
						}
						
						try {
							dao.deleteResource(resBean);
							
							outWrite("Processed.",counterRow);
						}
						catch (Exception e) {
							outWrite("Error.",counterRow);
							errorWrite("Error removing Resource [" + name + "].",counterRow);
							return;
						}

						// Reached only after a successful delete.
						dao.commit();
					}
					catch (BackendException e) {
						throw e;
					}
					finally {
						// Runs on every exit, including the early returns above, so work that was
						// not committed is rolled back.
						dao.rollback(true);
					}
				}
				else {
					// Il tag 'Resource Family' non è stato valorizzato
					outWrite("Error.",counterRow);
					errorWrite("Resource family missing.",counterRow);
					return;
				}
			}
			else {
				// Il tag 'Resource Type' non è stato valorizzato
				outWrite("Error.",counterRow);
				errorWrite("Resource type missing.",counterRow);
				return;
			}
		}
		else {
			// Il tag 'Resource > Name' non è stato valorizzato
			outWrite("Error.",counterRow);
			errorWrite("Resource name missing.",counterRow);
			return;
		}
	}
	
	@Override
	protected int getTotalIterationNumber() {
		// A single iteration; processRow does not read iterationNumber.
		return 1;
	}
}
