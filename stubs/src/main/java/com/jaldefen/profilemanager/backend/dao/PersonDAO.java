// Stand-in for the product's PersonDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao;

public class PersonDAO {
}
