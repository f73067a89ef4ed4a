// Stand-in for the product's AuthObjBean, which is not to be had (see README).
package com.jaldefen.ccs.common.bean;

public class AuthObjBean {
}
