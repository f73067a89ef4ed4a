// Stand-in for the product's AccountDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao;

public class AccountDAO {
}
