// Stand-in for the product's IAttributePermMappingDirect, which is not to be had (see README).
package com.ibm.igi.mapping.backend.business.interfaces;

public class IAttributePermMappingDirect {
}
