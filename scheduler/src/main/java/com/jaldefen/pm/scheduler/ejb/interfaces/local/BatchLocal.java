/*
 * Local EJB view of IBatch, for callers in the same application.
 */
package com.jaldefen.pm.scheduler.ejb.interfaces.local;

import com.jaldefen.pm.scheduler.ejb.interfaces.IBatch;

import javax.ejb.Local;

@Local
public interface BatchLocal extends IBatch {

}
