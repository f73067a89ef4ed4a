// Stand-in for the product's factory of direct (in-process) service interfaces (see README).
package common.direct;

import com.ibm.igi.mapping.backend.business.direct.AttributePermMappingDirect;
import com.jaldefen.job.backend.business.direct.JobDirect;

public class DirectFactory {

	/** The service of that name: job.JobEJB is the job service, mappingService the
	 * attribute-permission mapping service; any other name gives null. */
	public static Object getDirectInterface(String name) {
		switch (name) {
			case "job.JobEJB":
				return new JobDirect();
			case "mappingService":
				return new AttributePermMappingDirect();
			default:
				return null;
		}
	}
}
