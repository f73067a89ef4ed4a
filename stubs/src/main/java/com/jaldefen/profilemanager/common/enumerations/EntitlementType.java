// Stand-in for the product's EntitlementType, which is not to be had (see README).
package com.jaldefen.profilemanager.common.enumerations;

public class EntitlementType {
}
