// Stand-in for the product's EntitlementFamily, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.hbean.entitlement;

public class EntitlementFamily {
}
