/*
 * Stand-in for the Bmob cloud database SDK (cn.bmob.v3): the answer to BmobQuery.getObject.
 */
package cn.bmob.v3.listener;

public abstract class GetListener<T> {
	public abstract void onSuccess(T object);

	public abstract void onFailure(int code, String msg);
}
