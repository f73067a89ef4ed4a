// Stand-in for the product's direct interface of the job engine (see README).
package com.jaldefen.job.common.interfaces;

import com.jaldefen.job.backend.dao.db.JobAbstractDAO;
import com.jaldefen.job.backend.hbean.JobBlob;
import com.jaldefen.job.backend.utility.JobBlobType;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.job.common.bean.PropertyBean;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

public interface IJobDirect {

	JobBean insert(JobBean job, BeanList<PropertyBean> properties, IdeasApplications application, JobAbstractDAO dao)
			throws BackendException;

	BeanList<JobBean> find(JobBean job, Paging paging, IdeasApplications application, JobAbstractDAO dao)
			throws BackendException;

	void update(JobBean job, IdeasApplications application, JobAbstractDAO dao) throws BackendException;

	void insertBlob(JobBean job, String fileName, JobBlobType type, String filePath, JobAbstractDAO dao)
			throws BackendException;

	JobBlob getBlob(JobBean job, String fileName, JobBlobType type, JobAbstractDAO dao) throws BackendException;
}
