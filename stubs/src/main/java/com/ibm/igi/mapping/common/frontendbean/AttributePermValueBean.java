// Stand-in for the product's AttributePermValueBean, which is not to be had (see README).
package com.ibm.igi.mapping.common.frontendbean;

public class AttributePermValueBean {
}
