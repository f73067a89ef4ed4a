// Stand-in for the product's PwdManagementAttrValBean, which is not to be had (see README).
package com.jaldefen.profilemanager.common.bean.targetattr;

public class PwdManagementAttrValBean {
}
