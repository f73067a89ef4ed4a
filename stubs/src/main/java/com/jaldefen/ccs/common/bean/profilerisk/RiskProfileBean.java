// Stand-in for the product's RiskProfileBean, which is not to be had (see README).
package com.jaldefen.ccs.common.bean.profilerisk;

public class RiskProfileBean {
}
