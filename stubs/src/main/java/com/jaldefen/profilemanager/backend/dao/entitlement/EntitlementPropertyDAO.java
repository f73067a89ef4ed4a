// Stand-in for the product's EntitlementPropertyDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao.entitlement;

public class EntitlementPropertyDAO {
}
