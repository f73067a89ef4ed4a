// Stand-in for the product's LocalizationBean, which is not to be had (see README).
package com.jaldefen.localizationservice.common.bean;

public class LocalizationBean {
}
