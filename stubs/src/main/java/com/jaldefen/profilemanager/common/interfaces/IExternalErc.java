// Stand-in for the product's remote interface IExternalErc, which is not to be had (see README).
package com.jaldefen.profilemanager.common.interfaces;

public interface IExternalErc {
}
