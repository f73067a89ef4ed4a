/*
 * Holds a profile-group forest in memory as a HashMap from Root keys to lists of Child nodes.
 * addPgb files a bean without a parent as a root. A bean with a parent goes under a Root that
 * carries only its root id. Lookups build such id-only Roots too, so they depend on Node's equals
 * and hashCode. Two entitlement-to-task mappings are kept alongside: one for direct permission
 * links, one for everything else. A map of service attributes by id sits beside them.
 */
package com.jaldefen.pm.scheduler.job.rpd.profilegroup;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.common.bean.ServiceAttributeBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.rpd.common.bean.ProfileGroupBean;
import com.jaldefen.rpd.common.bean.TaskBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PgTreeContainer extends HashMap<Root,ArrayList<Child>>
{
  
  public static final String COPYRIGHT = "Licensed Materials - Property of Acme Inc.\n5725-T18\n(C)Copyright Acme Inc. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Inc.\n\n";
  
  private static final long serialVersionUID = -461548777237206568L;
  
  
  
  /**
   * Service attributes keyed by id, filled through addServAttr and exposed as the live map.
   */
  private HashMap<Long,ServiceAttributeBean> sAttrList = new HashMap<Long,ServiceAttributeBean>();
  
  
  private EntTaskMapping entTaskMapping = new EntTaskMapping();
  private EntTaskMapping entTaskMappingDirect = new EntTaskMapping();
  
  
  public static void main(String[] args)
  {
  }
  
  public PgTreeContainer()
  {
    super();
    
  }
  
  
  public void addPgb(ProfileGroupBean pgb){
    if(pgb.getParent() == null) {
      //ROOT
      Root root = new Root(pgb,true);
      // put on an existing equal key keeps the old key object. Removing first swaps in this
      // full-data Root while keeping its children, even when they were filed under an id-only
      // placeholder.
      if(this.containsKey(root)) {
        ArrayList<Child> tmp = this.get(root);
        this.remove(root);
        this.put(root, tmp);
      } else {
      
        this.put(root,new ArrayList<Child>()); 
      }
    }else{
      // Children can arrive before their root, so they are filed under a placeholder that the real
      // root later replaces.
      Root fakeRoot = new Root();
      fakeRoot.setId(pgb.getRoot());
      
      if(this.containsKey(fakeRoot)){
        (this.get(fakeRoot)).add(new Child(pgb));
      }else{
        ArrayList<Child> list = new ArrayList<Child>();
        list.add(new Child(pgb));
        this.put(fakeRoot,list);
      }    
      
    }
  }
  
  /**
   * Linear scan over every root, comparing entitlement ids as ints; returns null when no root
   * matches.
   */
  public ProfileGroupBean getProfileGroupRoot(EntitlementBean profile){
    for(Root root: this.keySet()){
      if(profile.getId().intValue()==root.getPgBean().getEntitlement_id().intValue())
        return root.getPgBean();
    }
    return null;
  }
  

  /**
   * Scans only the child list stored under the parent's root id and keeps entries whose parent id
   * equals the given parent's id.
   */
  public BeanList<ProfileGroupBean> getChild(ProfileGroupBean parent){
    BeanList<ProfileGroupBean> ret = new BeanList<ProfileGroupBean>();
    Root r = new Root();
    r.setId(parent.getRoot());
    ArrayList<Child> childs= this.get(r);
    for(Child child:childs){
      if(child.getParent()==(parent.getId().longValue()))
        ret.add(child.getPgBean());
    }
    return ret;
  }
  
  public void addEntTaks(EntitlementBean entBean, TaskBean taskBean,boolean direct){
    // Only direct links of PERMISSION type go to the direct mapping; a direct link of any other
    // type lands in the general one.
    if(direct && entBean.getType().equals(EntitlementType.PERMISSION.getCode()))
      this.entTaskMappingDirect.addEntTask(entBean, taskBean);
    else
      this.entTaskMapping.addEntTask(entBean, taskBean);
  }
  
  public void addServAttr(Long id, ServiceAttributeBean sab){
    this.sAttrList.put(id, sab);
  }
  
  public EntitlementBean getEntById(Long id){
    return this.entTaskMapping.getEntitlementBean(id);
  }
  
  public EntitlementBean getEntDirectById(Long id){
    return this.entTaskMappingDirect.getEntitlementBean(id);
  }
  
  public ArrayList<TaskBean> getTaskByEntId(Long id){
    return this.entTaskMapping.getTaskByEntId(id);
  }
  
  public ArrayList<TaskBean> getTaskByEntDirectId(Long id){
    return this.entTaskMappingDirect.getTaskByEntId(id);
  }
  
  
  public Set<Long> getAllEntitlementsId(){
    return this.entTaskMapping.getAllEntitlementsId();
  }
  
  public Set<Long> getAllEntitlementsDirectId(){
    return this.entTaskMappingDirect.getAllEntitlementsId();
  }

  public HashMap<Long, ServiceAttributeBean> getsAttrList()
  {
    return sAttrList;
  }

  public EntTaskMapping getEntTaskMapping() {
    return entTaskMapping;
  }

}
