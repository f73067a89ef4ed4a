// Stand-in for the product's Environment, which is not to be had (see README).
package com.jaldefen.rpd.backend.hbean;

public class Environment {
}
