// Stand-in for the product's TargetDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao.application;

public class TargetDAO {
}
