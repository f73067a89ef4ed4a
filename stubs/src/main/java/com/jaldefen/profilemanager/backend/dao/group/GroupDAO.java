// Stand-in for the product's GroupDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao.group;

public class GroupDAO {
}
