// Stand-in for the product's EntitlementDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao.entitlement;

public class EntitlementDAO {
}
