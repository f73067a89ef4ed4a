/*
 * Reads a job's spreadsheet input and hands its rows out in packets for micro-engines to process.
 * init must run first: it takes the job id, file name and application from the job properties,
 * opens a database connection, fetches the job's input blob and builds the XlsUtil reader against
 * the first sheet of the subclass template. If that reader cannot be built, init marks the job as
 * errored. getNextPacket is then called repeatedly, each call draining up to getMaxLine rows into
 * a BulkLoadPacket that shares the one ErrorMessages instance created by init, and end closes the
 * reader. Separately, getXlsTemplate builds a blank workbook whose sheets carry only the template
 * header rows.
 */
package com.jaldefen.pm.scheduler.job.performance;

import com.jaldefen.job.backend.business.direct.JobDirect;
import com.jaldefen.job.backend.dao.db.JobAbstractDAO;
import com.jaldefen.job.backend.hbean.JobBlob;
import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.JobStatus;
import com.jaldefen.job.backend.utility.JobBlobType;
import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.job.common.interfaces.IJobDirect;
import com.jaldefen.job.performance.ADispatcher;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.Global;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.ClientInfo;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.pm.scheduler.job.performance.util.XLSTemplate;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.security.xlswrapper.writer.XlsSheetWriterUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Bulk load dispatcher
 */
public abstract class BulkLoadDispatcher extends ADispatcher {
    /**
     * XlsUtil
     */
    public static final String PROPERTY_XLS_UTIL = "XLS_UTIL";
    /**
     * ErrorMessages
     */
    public static final String PROPERTY_ERROR_MESSAGES = "ERROR_MESSAGES";
    /**
     * XLS_TEMPLATE
     */
    public static final String XLS_TEMPLATE = "XLS_TEMPLATE";

    /**
     * ErrorMessages
     */
    protected ErrorMessages errorMessages;
    /**
     * XlsUtil
     */
    protected XlsUtil xlsUtil;

    /**
     * Job id
     */
    protected Long jobId;

    /**
     * Initializes the dispatcher reading the input file of the job
     *
     * @param jobProperties Properties
     * @param realm         Realm
     */
    public void init(List<JobProperty> jobProperties, String realm) {
        JobAbstractDAO dao = null;
        InputStream inputStream = null;
        // Cleared first so nothing from a previous init survives if this one fails early.
        this.xlsUtil = null;
        this.jobId = null;
        String fileName = null;
        String application = null;
        // Property names match case-insensitively and a later duplicate overwrites an earlier one;
        // a non-numeric ID value makes parseLong throw NumberFormatException before any of the try
        // blocks below.
        for (JobProperty jobProperty : jobProperties) {
            if (jobProperty.getName().equalsIgnoreCase(JobKey.ID.getValue())) {
                this.jobId = Long.parseLong(jobProperty.getValue());
            }
            if (jobProperty.getName().equalsIgnoreCase(JobKey.FILE_NAME.getValue())) {
                fileName = jobProperty.getValue();
            }
            if (jobProperty.getName().equalsIgnoreCase(JobKey.APPLICATION_NAME.getValue())) {
                application = jobProperty.getValue();
            }
        }
        // Created before the try, keyed to the file name, so it exists even when reading fails;
        // every packet produced later shares this instance.
        errorMessages = new ErrorMessages(fileName);
        try {
            // Without an APPLICATION_NAME property the job falls back to
            // IdeasApplications.ACCESSGOVERNANCECORE, which then selects both the DB user and the
            // connection's client application.
            if (application == null) {
                application = IdeasApplications.ACCESSGOVERNANCECORE.getName();
            }
            this.dbUser = Global.getDBUser(application, realm);
            dao = new JobAbstractDAO(this.logger);
            ClientInfo clientInfo = new ClientInfo(realm);
            clientInfo.setClientApplication(IdeasApplications.get(application));
            // Each connection gets a fresh operation code from randomOperationCode, such as
            // BULK_42.
            dao.setConnection(true, clientInfo, "Batch", randomOperationCode(), application);
            IJobDirect direct = new JobDirect();
            // The input file is the job's INPUT blob stored under the file name taken from the
            // properties.
            JobBlob blob = direct.getBlob(new JobBean(this.jobId.longValue(), null), fileName, JobBlobType.INPUT, dao);
            inputStream = blob.getBinaryStream();
            // A blob without a stream ends init here: the BackendException goes to the outer
            // catch, which only logs it, so xlsUtil stays null.
            if (inputStream == null) {
                throw new BackendException(311);
            }
            List<String> columnTemplate = null;
            try {
                // The reader is checked only against the columns of the first template sheet;
                // further sheets are left to beforeStart overrides.
                XLSTemplate.Sheet sheet = this.getTemplate().get(0);
                columnTemplate = sheet.getAll();
                this.xlsUtil = new XlsUtil(inputStream, columnTemplate, null);
                // beforeStart runs inside this try so that a subclass rejecting the file makes the
                // job fail through the catch below.
                beforeStart(xlsUtil);
            } catch (Exception e) {
                // mark the job as failed
                JobBean job = new JobBean(this.jobId.longValue(), null);
                // Any exception from building the reader or from beforeStart is recorded on the
                // job row itself: the job is looked up by id and, only when exactly one match
                // comes back, set to the error state with an end time and a message.
                BeanList<JobBean> list = direct.find(job, null, IdeasApplications.get(application), dao);
                if (list.size() == 1) {
                    job = list.get(0);
                    job.setState(JobStatus.JOB_ERROR.getValue());
                    job.setEndTime(new Date());
                    String errorMessage = e.getMessage();
                    // Exceptions without a message, such as a bare BackendException, fall back to
                    // a text naming the file.
                    if (errorMessage == null) errorMessage = fileName + " is not correctly formed.";
                    job.setError(errorMessage);
                    direct.update(job, IdeasApplications.get(application), dao);
                } else {
                    this.logger.debug("Job " + this.jobId + " not found.");
                }
                // The exception is logged and not rethrown, so init returns normally even after
                // marking the job failed.
                this.logger.error(e);
            }
        } catch (BackendException | SQLException e) {
            this.logger.error("", e);
            // A reader that was already built is closed here; the inner catch does not close it.
            if (xlsUtil != null) {
                xlsUtil.closeReader();
            }
        } finally {
            // Runs on every path so that the blob stream and the connection are released; a
            // failure while closing is only logged.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (dao != null) {
                    dao.closeConnection();
                }
            } catch (Exception e) {
                this.logger.error("", e);
            }
        }
    }

    /**
     * Method to get next packet.
     *
     * @return next packet
     */
    public Packet getNextPacket() {
        // Rows are pulled until the reader is exhausted or getMaxLine rows have been read; null
        // rows still count toward the limit but are dropped, so with the default 500 a file of
        // 1200 rows yields packets of 500, 500 and 200, then null.
        List<BulkRow> elements = new ArrayList<>();
        int counter = 0;
        while (this.xlsUtil.hasNextRow() && counter < getMaxLine()) {
            counter++;
            BulkRow row = this.xlsUtil.getNextRow();
            if (row != null) {
                elements.add(row);
            }
        }
        // An empty batch gives null rather than an empty packet.
        if (elements.size() > 0) {
            return new BulkLoadPacket(new Packet(elements), errorMessages, getTemplate());
        } else {
            return null;
        }
    }

    /**
     * Method invoked at the end of job execution
     *
     * @param jobProperties Properties
     */
    public void end(List<JobProperty> jobProperties) {
        // Closes the reader built by init; the input stream itself was already closed in init's
        // finally block.
        xlsUtil.closeReader();
    }

    /**
     * Method to get engine job class name to access to
     *
     * @return Engine job class name
     *
     */
    public abstract String getEngineJobClassName();

    /**
     * Method to get xls file template
     *
     * @return XLSTemplate
     */
    public abstract XLSTemplate getTemplate();

    /**
     * maximum number of rows per packet
     *
     * @return max line
     */
    public int getMaxLine() {
        // Default batch size used by getNextPacket; subclasses may override it, as one does with
        // 800.
        return 500;
    }

    /**
     * Method invoked after the xls reader has been created
     *
     * @param xlsUtil xlsUtil
     * @throws Exception Exception
     */
    protected void beforeStart(XlsUtil xlsUtil) throws Exception {

    }

    /**
     * Method to get dependency packages
     *
     * @return list of Packet
     */
    public List<Packet> getDependencyPackages() {
        return null;
    }

    /**
     * Method to create a random operation code for the connection
     *
     * @return Operation code
     */
    protected String randomOperationCode() {
        // A negative random long has its sign flipped, so both -42 and 42 give BULK_42.
        long l = Global.generateRandom().nextLong();
        l = l < 0 ? l *= -1 : l;
        String applKey = "BULK";
        return applKey + "_" + l;
    }

    /**
     * Method to get total packet number
     *
     * @return Total packet number
     */
    public int getTotalPacket() {
        return 0;
    }

    /**
     * method to get template
     *
     * @param sheetNumber 1-based
     * @return list of column names
     */
    public List<String> getTemplate(int sheetNumber) {
        List<String> columnName = new ArrayList<String>();
        // Only sheet 1 is handled here; any other number gives an empty list, which is what stops
        // the loop in getAllTemplate.
        switch (sheetNumber) {
            case 1:
                // The pre-decrement turns the 1-based sheet number into the zero-based index of
                // the template's sheet list.
                columnName.addAll(getTemplate().get(--sheetNumber).getAll());// zero-based
                break;
        }
        return columnName;
    }

    /**
     * sheet name -> column name
     *
     * @return HashMap
     */
    private HashMap<String, List<String>> getAllTemplate() {
        HashMap<String, List<String>> sheetList = new HashMap<String, List<String>>();
        Integer sheetNumber = 1;
        // Sheets are probed from 1 upward until getTemplate(int) returns an empty list, and each
        // probe rebuilds the template; with the base switch the map holds just Sheet_1, and with
        // AssignmentDispatcher's override it holds Sheet_1 and Sheet_2.
        while (getTemplate(sheetNumber) != null && getTemplate(sheetNumber).size() > 0) {
            sheetList.put("Sheet_" + sheetNumber, getTemplate(sheetNumber));
            sheetNumber++;
        }
        return sheetList;
    }

    /**
     * generate template file base on job-specific configuration
     *
     * @param logger ILogger logger
     * @throws BackendException BackendException
     * @return InputStream
     */
    public InputStream getXlsTemplate(ILogger logger) throws BackendException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            HashMap<String, List<String>> allTemplates = getAllTemplate();
            ArrayList<String> sheetList = new ArrayList<String>(allTemplates.keySet());
            // HashMap key order is unspecified, so sorting by name puts Sheet_1 before Sheet_2 in
            // the workbook.
            Collections.sort(sheetList);// sort list to get new xls in the same order
            XlsSheetWriterUtil writer = new XlsSheetWriterUtil(os, sheetList, logger);
            for (String sheetName : sheetList) {
                // Each sheet receives one row, at index 0, holding its column names, so the result
                // is a header-only template.
                writer.writeRow(sheetName, 0, allTemplates.get(sheetName));
            }
            writer.closeWriter();
            is = new ByteArrayInputStream(os.toByteArray());
        } catch (Exception e) {
            // Any failure is logged with this dispatcher's own logger rather than the one passed
            // in, and it leaves is null, so callers get null instead of an exception.
            this.logger.error(e);
        }
        return is;
    }
}
