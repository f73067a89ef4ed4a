// Stand-in for the product's RiskDAO, which is not to be had (see README).
package com.jaldefen.rpd.backend.dao.risk;

public class RiskDAO {
}
