// Stand-in for the product's EntitlementI18nDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao.entitlement;

public class EntitlementI18nDAO {
}
