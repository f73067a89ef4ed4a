// Stand-in for the product's remote interface IApplication, which is not to be had (see README).
package com.jaldefen.profilemanager.common.interfaces;

public interface IApplication {
}
