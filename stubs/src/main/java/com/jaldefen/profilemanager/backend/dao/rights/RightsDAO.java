// Stand-in for the product's RightsDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao.rights;

public class RightsDAO {
}
