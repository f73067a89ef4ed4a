// Stand-in for the product's GroupBean, which is not to be had (see README).
package com.jaldefen.profilemanager.common.bean;

public class GroupBean {
}
