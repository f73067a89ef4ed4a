// Stand-in for the product's remote interface ITask, which is not to be had (see README).
package com.jaldefen.rpd.common.interfaces;

public interface ITask {
}
