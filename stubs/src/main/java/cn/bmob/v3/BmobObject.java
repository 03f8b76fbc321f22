/*
 * Stand-in for the Bmob cloud database SDK (cn.bmob.v3): the base class of the stored objects.
 */
package cn.bmob.v3;

public class BmobObject {
}
