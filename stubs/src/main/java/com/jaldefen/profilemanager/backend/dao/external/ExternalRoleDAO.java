// Stand-in for the product's ExternalRoleDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao.external;

public class ExternalRoleDAO {
}
