// Stand-in for the product's PwdCfgAttrKeyBean, which is not to be had (see README).
package com.jaldefen.profilemanager.common.bean.targetattr;

public class PwdCfgAttrKeyBean {
}
