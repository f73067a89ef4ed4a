// Stand-in for the product's remote interface IUser, which is not to be had (see README).
package com.jaldefen.profilemanager.common.interfaces;

public interface IUser {
}
