/*
 * Root key for PgTreeContainer, flagged as either wrapping a real profile-group bean or being an
 * id-only placeholder.
 */
package com.jaldefen.pm.scheduler.job.rpd.profilegroup;

import com.jaldefen.rpd.common.bean.ProfileGroupBean;

class Root extends Node
{
  
  private boolean realBean = false;
  public  Root(ProfileGroupBean pgBean, boolean fullData){
    super(pgBean);
    this.realBean=fullData;
  }
  
  /**
   * Placeholder root: no bean, flag false.
   */
  public  Root(){
    super(null);
    this.realBean = false;
  }
  
  public boolean isFullData()
  {
    return realBean;
  }
  public void setFullData(boolean fullData)
  {
    this.realBean = fullData;
  }

}
