// Stand-in for the product's EnvironmentBean, which is not to be had (see README).
package com.jaldefen.rpd.common.bean;

public class EnvironmentBean {
}
