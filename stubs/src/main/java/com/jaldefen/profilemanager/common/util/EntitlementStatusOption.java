// Stand-in for the product's EntitlementStatusOption, which is not to be had (see README).
package com.jaldefen.profilemanager.common.util;

public class EntitlementStatusOption {
}
