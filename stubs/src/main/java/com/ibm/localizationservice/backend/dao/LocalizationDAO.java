// Stand-in for the product's LocalizationDAO, which is not to be had (see README).
package com.ibm.localizationservice.backend.dao;

public class LocalizationDAO {
}
