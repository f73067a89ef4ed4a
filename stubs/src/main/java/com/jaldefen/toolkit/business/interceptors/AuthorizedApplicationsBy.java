// Stand-in for the product's EJB interceptor annotation (see README): names the applications
// that may call a bean; the container that enforces it is not to be had.
package com.jaldefen.toolkit.business.interceptors;

import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AuthorizedApplicationsBy {
	IdeasApplications[] applications();
}
