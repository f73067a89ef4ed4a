/*
 * Base of the profile-group tree nodes. The node's id is taken from its bean once at construction,
 * and subclasses set the parent id. Equality and hashing use only the exact class and the id.
 */
package com.jaldefen.pm.scheduler.job.rpd.profilegroup;

import com.jaldefen.rpd.common.bean.ProfileGroupBean;

import java.util.Objects;

/**
 * A node of a profile-group tree in PgTreeContainer: its bean, its id and its parent's id. Two
 * nodes of one kind are equal when their ids are.
 */
abstract class Node
{
  protected ProfileGroupBean pgBean;
  protected Long parent;
  private Long id;

  protected Node(ProfileGroupBean pgBean)
  {
    this.pgBean = pgBean;
    if (pgBean != null)
      this.id = pgBean.getId();
  }

  public ProfileGroupBean getPgBean()
  {
    return pgBean;
  }

  public Long getParent()
  {
    return parent;
  }

  public Long getId()
  {
    return id;
  }

  /**
   * hashCode follows the id, so changing it while the node is in a hash set or map breaks lookup.
   */
  public void setId(Long id)
  {
    this.id = id;
  }

  @Override
  public boolean equals(Object o)
  {
    // Nodes of different subclasses are never equal, while two nodes of one class with null ids
    // are.
    return o != null && o.getClass() == getClass() && Objects.equals(id, ((Node) o).id);
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(id);
  }
}
