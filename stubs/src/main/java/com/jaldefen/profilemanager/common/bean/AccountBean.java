// Stand-in for the product's AccountBean, which is not to be had (see README).
package com.jaldefen.profilemanager.common.bean;

public class AccountBean {
}
