// Stand-in for the product's EntitlementBean, which is not to be had (see README).
package com.jaldefen.profilemanager.common.bean.entitlement;

public class EntitlementBean {
}
