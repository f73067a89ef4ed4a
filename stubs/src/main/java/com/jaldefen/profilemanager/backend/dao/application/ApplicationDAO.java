// Stand-in for the product's ApplicationDAO, which is not to be had (see README).
package com.jaldefen.profilemanager.backend.dao.application;

public class ApplicationDAO {
}
