// Stand-in for the product's bean base of the rpd module (see README).
package com.jaldefen.rpd.common.bean;

public abstract class AbstractBean extends com.jaldefen.pm.web.bean.AbstractBean {

	private static final long serialVersionUID = 1L;
}
