// Stand-in for the product's Entitlement, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.hbean.entitlement;

public class Entitlement {
}
