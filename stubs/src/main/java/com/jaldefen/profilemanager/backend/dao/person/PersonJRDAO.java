// Stand-in for the product's PersonJRDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao.person;

public class PersonJRDAO {
}
