// Stand-in for the product's TaskDAO, which is not to be had (see README).
package com.jaldefen.rpd.backend.dao;

public class TaskDAO {
}
