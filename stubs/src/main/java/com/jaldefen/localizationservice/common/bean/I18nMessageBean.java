// Stand-in for the product's I18nMessageBean, which is not to be had (see README).
package com.jaldefen.localizationservice.common.bean;

public class I18nMessageBean {
}
