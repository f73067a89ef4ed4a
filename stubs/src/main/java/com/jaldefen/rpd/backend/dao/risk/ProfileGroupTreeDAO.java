// Stand-in for the product's ProfileGroupTreeDAO, which is not to be had (see README).
package com.jaldefen.rpd.backend.dao.risk;

public class ProfileGroupTreeDAO {
}
