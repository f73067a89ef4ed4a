// Stand-in for the product's remote interface of the job EJB, which is not to be had (see README).
package com.jaldefen.job.common.interfaces;

public interface IJob {
}
