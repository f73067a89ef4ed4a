// Stand-in for the product's remote interface ISecApi, which is not to be had (see README).
package com.jaldefen.profilemanager.common.interfaces;

public interface ISecApi {
}
