// Stand-in for the product's GroupResourceDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao.group;

public class GroupResourceDAO {
}
