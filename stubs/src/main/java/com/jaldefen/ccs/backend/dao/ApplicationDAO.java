// Stand-in for the product's ApplicationDAO, which is not to be had (see README).
package com.jaldefen.ccs.backend.dao;

public class ApplicationDAO {
}
