// Stand-in for the product's AttributeMappingDAO, which is not to be had (see README).
package com.ibm.igi.mapping.backend.attribute.dao;

public class AttributeMappingDAO {
}
