// Stand-in for the product's DomainBean, which is not to be had (see README).
package com.jaldefen.rpd.common.bean;

public class DomainBean {
}
