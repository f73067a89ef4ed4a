/*
 * Wraps a profile group bean as a Node and takes the parent from the bean.
 */
package com.jaldefen.pm.scheduler.job.rpd.profilegroup;

import com.jaldefen.rpd.common.bean.ProfileGroupBean;

class Child extends Node
{
   public Child(ProfileGroupBean pgBean)
   {
      super(pgBean);
      this.parent = pgBean.getParent();
   }
}
