/*
 * Maps each entitlement id to the codes of its tasks, and keeps side maps from task code to
 * TaskBean and from id to EntitlementBean. addEntTask fills all three maps, and getTaskByEntId
 * turns the stored codes back into beans.
 */
package com.jaldefen.pm.scheduler.job.rpd.profilegroup;

import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.rpd.common.bean.TaskBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

class EntTaskMapping extends HashMap<Long, ArrayList<String>>
{
   private static final long                 serialVersionUID = 814697121016210381L;
   private HashMap<String, TaskBean>         taskCnt          = new HashMap<String, TaskBean>();
   private HashMap<Long, EntitlementBean>    entCnt           = new HashMap<Long, EntitlementBean>();


   public void addEntTask(EntitlementBean ent, TaskBean task)
   {
      // A later task with the same code replaces the stored bean, and adding the same pair twice
      // lists the code twice.
      taskCnt.put(task.getCode(), task);
      entCnt.put(ent.getId(), ent);

      if(!containsKey(ent.getId()))
         this.put(ent.getId(), new ArrayList<String>());

      this.get(ent.getId()).add(task.getCode());
   }


   public ArrayList<TaskBean> getTaskByEntId(Long entId)
   {
      ArrayList<TaskBean> taskList = new ArrayList<TaskBean>();
      // entId must have been added through addEntTask; otherwise get returns null and the loop
      // throws.
      for(String taskCode : this.get(entId))
      {
         taskList.add(taskCnt.get(taskCode));
      }
      return taskList;
   }


   public Set<Long> getAllEntitlementsId()
   {
      // Returns the map's live key set, so later additions show up in it.
      return entCnt.keySet();
   }


   public EntitlementBean getEntitlementBean(Long id)
   {
      return entCnt.get(id);
   }
}
