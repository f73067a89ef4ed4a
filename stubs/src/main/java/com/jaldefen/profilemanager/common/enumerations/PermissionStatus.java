// Stand-in for the product's PermissionStatus, which is not to be had (see README).
package com.jaldefen.profilemanager.common.enumerations;

public class PermissionStatus {
}
