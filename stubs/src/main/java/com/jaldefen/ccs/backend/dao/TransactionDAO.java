// Stand-in for the product's TransactionDAO, which is not to be had (see README).
package com.jaldefen.ccs.backend.dao;

public class TransactionDAO {
}
