// Stand-in for the product's Pwdcfg, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.hbean;

public class Pwdcfg {
}
