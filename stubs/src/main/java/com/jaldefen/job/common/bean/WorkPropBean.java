// Stand-in for the product's work property bean (see README): a named value that a job class
// asks of the engine before it runs.
package com.jaldefen.job.common.bean;

import com.jaldefen.pm.web.bean.AbstractBean;

public class WorkPropBean extends AbstractBean {

	private static final long serialVersionUID = 1L;
}
