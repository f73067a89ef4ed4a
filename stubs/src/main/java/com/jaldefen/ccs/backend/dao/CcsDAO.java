// Stand-in for the product's CcsDAO, which is not to be had (see README).
package com.jaldefen.ccs.backend.dao;

public class CcsDAO {
}
