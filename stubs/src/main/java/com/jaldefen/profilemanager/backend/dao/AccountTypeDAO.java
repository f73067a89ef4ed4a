// Stand-in for the product's AccountTypeDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao;

public class AccountTypeDAO {
}
