/*
 * Remote EJB view of IBatch, whose arguments and results are passed by value.
 */
package com.jaldefen.pm.scheduler.ejb.interfaces.remote;

import com.jaldefen.pm.scheduler.ejb.interfaces.IBatch;

import javax.ejb.Remote;

@Remote
public interface BatchRemote extends IBatch {

}
