// Stand-in for the product's I18nEntityBean, which is not to be had (see README).
package com.jaldefen.profilemanager.common.bean;

public class I18nEntityBean {
}
