// Stand-in for the product's FieldBean, which is not to be had (see README).
package com.jaldefen.ccs.common.bean;

public class FieldBean {
}
